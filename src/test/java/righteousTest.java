/*
 * JUnit tests run the righteous sketch without a window: start() gives it an offscreen 800x600
 * Java2D buffer, frames() repeats the animation loop, and key() fakes keyboard events. Tests
 * advance a set number of frames, then check game.currState against game.states, fields of the
 * Stage01 objects, or sampled pixels. play() moves from the title into the stage, so most tests
 * begin there.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphicsJava2D;

public class righteousTest {

	righteous game;

	@Before
	public void start() {
		game = new righteous();
		// The buffer is attached before setup() runs, and its size matches the pixel loops and
		// sampled coordinates below.
		PGraphicsJava2D g = new PGraphicsJava2D();
		g.setParent(game);
		g.setPrimary(false);
		g.setSize(800, 600);
		game.g = g;
		game.setup();
	}

	// draws frames as PApplet's animation thread does
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			game.g.beginDraw();
			game.draw();
			game.g.endDraw();
		}
	}

	/**
	 * The sketch's handlers read key and keyCode, so both are set before the handler is called.
	 */
	void key(int key, int keyCode, boolean pressed) {
		game.key = (char) key;
		game.keyCode = keyCode;
		if (pressed)
			game.keyPressed();
		else
			game.keyReleased();
	}

	/**
	 * The low byte of an ARGB pixel is blue, so this counts near-white pixels; the tests use any
	 * such pixel as a sign that text is showing.
	 */
	int brightPixels() {
		int n = 0;
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 800; x++)
				if ((game.g.get(x, y) & 0xFF) > 200)
					n++;
		return n;
	}

	righteous.Stage01 play() {
		// The title picture is fully shown on frame 52, and the state switches only on the frame
		// after the space press.
		frames(52);
		key(' ', ' ', true);
		frames(1);
		return (righteous.Stage01) game.currState;
	}

	@Test
	public void titleFadesInThenBlinksPressSpace() {
		assertSame(game.states[0], game.currState);
		int picture = ((righteous.TitleScreen) game.currState).backg.get(400, 300);
		// The first frame is black, frame 51 differs from the picture, and frame 52 matches it
		// exactly.
		frames(1);
		assertEquals(0xFF000000, game.g.get(400, 300));
		frames(50);
		assertNotEquals(picture, game.g.get(400, 300));
		frames(1);
		assertEquals(picture, game.g.get(400, 300));
		String blink = "";
		for (int i = 0; i < 10; i++) {
			frames(1);
			blink += brightPixels() > 0 ? "1" : "0";
		}
		// The prompt shows for five frames, then hides for five.
		assertEquals("1111100000", blink);
	}

	@Test
	public void spaceStartsTheGameOnlyAfterTheFade() {
		frames(10);
		key(' ', ' ', true);
		// A press on frame 10 is ignored, and a press after the fade still waits for the next
		// drawn frame.
		frames(42);
		assertSame(game.states[0], game.currState);
		key(' ', ' ', true);
		assertSame(game.states[0], game.currState);
		frames(1);
		assertSame(game.states[1], game.currState);
	}

	@Test
	public void streetScrollsWalkersTurnAndShadowGrows() {
		righteous.Stage01 s = play();
		assertEquals(10, s.people.size());
		int[] heights = s.bg.buildingHeights.clone();
		frames(79);
		// Buildings move 2 pixels a frame, so 79 frames give -158. The 80th frame wraps to 0 and
		// shifts the heights left by one.
		assertEquals(-158, s.bg.buildingOffset);
		frames(1);
		assertEquals(0, s.bg.buildingOffset);
		assertArrayEquals(Arrays.copyOfRange(heights, 1, 6), Arrays.copyOfRange(s.bg.buildingHeights, 0, 5));

		righteous.Person p = (righteous.Person) s.people.get(0);
		p.x = 778;
		p.speed = 3;
		frames(1);
		assertEquals(-3, p.speed, 0);

		s.eye.eyeHeight = s.eye.maxHeight;
		frames(1);
		assertNotEquals(0xFF9B9291, game.g.get(490, 460));
		s.eye.eyeHeight = s.eye.minHeight;
		frames(1);
		assertEquals(0xFF9B9291, game.g.get(490, 460));
	}

	@Test
	public void arrowsSteerTheEyeWithinTheWindow() {
		righteous.TheEye eye = play().eye;
		key(PApplet.CODED, PApplet.RIGHT, true);
		// After 90 frames, speed is capped at 4 and eyeX is held at 725.
		frames(90);
		assertEquals(4, eye.speed, 0);
		assertEquals(725, eye.eyeX, 0);
		key(PApplet.CODED, PApplet.RIGHT, false);
		assertEquals(0, eye.thrust, 0);
		frames(1);
		// Releasing the key zeroes thrust, and one frame of decay turns 4 into 3.6.
		assertEquals(3.6, eye.speed, 1e-4);
		key(PApplet.CODED, PApplet.LEFT, true);
		frames(10);
		assertEquals(-4, eye.speed, 0);
		eye.eyeX = 76;
		frames(1);
		// 76 - 4 = 72, which is clamped up to 75.
		assertEquals(75, eye.eyeX, 0);
	}

	@Test
	public void releasedSpaceWeepsADropThatTurnsAWalkerIntoASoul() {
		righteous.Stage01 s = play();
		// Releasing space drops a tear at eyeX and sets steam to 0.06. The tear falls 4 per frame
		// and is gone after the frame it reaches y 446.
		key(' ', ' ', false);
		frames(1);
		assertEquals(1, s.drops.size());
		assertEquals(0.06, s.eye.steam, 1e-4);
		righteous.Drop d = (righteous.Drop) s.drops.get(0);
		assertEquals(s.eye.eyeX, d.x, 0);
		float y = d.y;
		frames(1);
		assertEquals(y + 4, d.y, 0);
		d.y = 446;
		frames(1);
		assertTrue(s.drops.isEmpty());

		righteous.Person p = (righteous.Person) s.people.get(9);
		p.x = 300;
		p.speed = 0;
		// A tear on a stopped walker removes both and adds a soul. A new walker keeps the count at
		// 10.
		s.drops.add(game.new Drop(300, 420));
		frames(1);
		assertTrue(s.drops.isEmpty());
		assertFalse(s.people.contains(p));
		assertEquals(10, s.people.size());
		assertEquals(1, s.souls.size());
	}

	@Test
	public void soulsRiseAndLiftTheEye() {
		righteous.Stage01 s = play();
		righteous.TheEye eye = s.eye;
		s.souls.add(game.new Soul(50, 300));
		s.souls.add(game.new Soul(50, 1));
		s.souls.add(game.new Soul(eye.eyeX, eye.eyeHeight + 80));
		frames(1);
		assertEquals(1, s.souls.size());
		// Souls rise 2 per frame. The soul at y 1 and the one at the eye are removed.
		assertEquals(298, ((righteous.Soul) s.souls.get(0)).y, 0);
		frames(1);
		assertEquals(-1.5, eye.steam, 0);
		eye.eyeHeight = eye.maxHeight + 1;
		frames(1);
		assertEquals(eye.maxHeight, eye.eyeHeight, 0);
	}

	@Test
	public void eyeSinkingOntoWalkersEndsTheGameThenTitleReturns() {
		righteous.Stage01 s = play();
		righteous.TheEye eye = s.eye;
		righteous.Person p = (righteous.Person) s.people.get(9);
		eye.eyeX = 100;
		p.x = 100;
		p.speed = 0;
		// The loop stops as soon as the state changes, with 300 frames as the limit.
		for (int i = 0; i < 300 && game.currState == s; i++)
			frames(1);
		assertSame(game.states[2], game.currState);
		assertEquals(eye.minHeight, eye.eyeHeight, 0);
		frames(1);
		assertEquals(0xFFFFFFFF, game.g.get(400, 300));
		frames(52);
		assertTrue(brightPixels() > 0);
		frames(59);
		assertSame(game.states[2], game.currState);
		frames(1);
		// The end screen lasts 113 frames. Playing again reuses the same Stage01 but gives it a
		// new eye at height 200.
		assertSame(game.states[0], game.currState);
		assertSame(s, play());
		assertNotSame(eye, s.eye);
		assertEquals(200, s.eye.eyeHeight, 0);
	}

	@Test
	public void onlyAnEyeOnTheGroundEndsTheGame() {
		righteous.Stage01 s = play();
		righteous.Person p = (righteous.Person) s.people.get(9);
		s.eye.eyeX = 700;
		// A raised eye over a walker does not end the game; only minHeight does.
		s.eye.eyeHeight = 340;
		p.x = 700;
		p.speed = 0;
		frames(1);
		assertSame(s, game.currState);
		s.eye.eyeHeight = s.eye.minHeight;
		frames(1);
		assertSame(game.states[2], game.currState);
	}
}
