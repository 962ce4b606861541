/*
 * Runs a small Processing game with a title screen, one playable stage and a game-over screen,
 * each a GameState that the sketch forwards frames and key events to. Screen changes are requested
 * by setting newState through startGame, goToTitleScreen or gameOver, and are applied at the end
 * of draw: cleanup on the old state, then setup on the new one. In the stage, the player steers a
 * floating eye that slowly sinks and drops missiles onto walking people. A struck person becomes a
 * rising soul, and a soul touching the eye pushes it back upward. If the eye sinks to its lowest
 * point while over a person, the game ends.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class righteous extends PApplet {

	/**
	 * Fixed indices: 0 is the title, 1 the stage, 2 game over. The instances are reused, so each
	 * setup must reset every field it relies on.
	 */
	GameState[] states;
	GameState currState;
	/**
	 * Pending transition; null means none is requested.
	 */
	GameState newState;

	public void setup() {
		size(800, 600, JAVA2D);
		frameRate(30);

		states = new GameState[3];
		states[0] = new TitleScreen();
		states[1] = new Stage01();
		states[2] = new GameOver();

		currState = states[0]; // select title screen
		newState = null;
		// Must run before the first draw, since draw uses what setup loads.
		currState.setup();
	}
	
	public void draw() {
		currState.draw();

		// switch to a requested state only after the current frame is drawn
		if (newState != null) {
			currState.cleanup();
			newState.setup();
			currState = newState;
			newState = null;
		}
	}

	public void keyPressed() {
		currState.keyPressed();
	}

	public void keyReleased() {
		currState.keyReleased();
	}

	/**
	 * Only records the request, so a state that calls this from its own draw still finishes the
	 * current frame.
	 */
	public void startGame() {
		newState = states[1];
	}

	public void goToTitleScreen() {
		newState = states[0];
	}

	public void gameOver() {
		newState = states[2];
	}
	
	// CLASSES

	class GameOver implements GameState {

		int fader;
		int counter;
		int stage;

		public void setup() {
			textFont(loadFont("libsans.vlw"));
			fader = 255;
			counter = 0;
			stage = 0;
		}

		public void cleanup() {
		}

		public void draw() {
			background(0);

			switch (stage) {
			case 0:
				fill(255, 255, 255, fader);
				noStroke();
				rect(0, 0, width, height);

				// From 255 in steps of 5, the fader reaches 0 after 51 frames, and the following
				// frame switches to stage 1.
				if (fader > 0)
					fader -= 5;
				else
					stage = 1;
				break;
			case 1:
				noStroke();
				textAlign(CENTER);
				fill(255);
				text("GAME OVER", width/2, height/2);
				counter++;
				// The counter passes 60 on the 61st text frame, about two seconds at 30 fps.
				if (counter > 60)
					goToTitleScreen();
				break;
			}
		}

		public void keyPressed() {
		}

		public void keyReleased() {
		}
	}

	class Stage01 implements GameState {

		Backdrop bg;
		TheEye eye;
		ArrayList drops;
		PImage doll;
		ArrayList people;
		ArrayList souls;

		public void setup() {
			bg = new Backdrop();
			eye = new TheEye(this);
			drops = new ArrayList();
			doll = loadImage("person.png");
			
			people = new ArrayList();
			souls = new ArrayList();
			
			bg.setup();
			eye.setup();
			// Ten people start on the row at y 430, with x drawn from [100, width-100).
			for (int p = 0; p < 10; p++)
				people.add(new Person(random(100, width - 100), 430, this));
		}

		/**
		 * Only bg and eye are cleared; setup rebuilds every list, so a new game starts empty.
		 */
		public void cleanup() {	
			bg = null;
			eye = null;
		}
		
		public void draw() {
			bg.draw();
			eye.draw();
			
			// Iterating backward lets remove(p) run without skipping the element that shifts into
			// index p.
			for (int p=people.size()-1; p >= 0; p--) {
				Person pr = (Person) people.get(p);
				pr.draw();
				if (pr.dead) 
					people.remove(p);			
			}
			
			for (int d=drops.size()-1; d >= 0; d--) {
				Drop drp = (Drop) drops.get(d);
				drp.draw();
				if (drp.dead)
					drops.remove(d);
			}
			
			for (int s=souls.size()-1; s >= 0; s--) {
				Soul sl = (Soul) souls.get(s);
				sl.draw();
				if (sl.dead)
					souls.remove(s);
			}
			
			// a drop hitting a person turns that person into a soul
			for (int d=drops.size()-1; d >= 0; d--) {
				Drop drp = (Drop) drops.get(d);
				// Scans people for the first one within 30 px. The break leaves only the while
				// loop, so index d is not used after its drop is removed.
				int p=people.size()-1;
				while (p >= 0) {
					Person pr = (Person)people.get(p);			
					if (dist(drp.x, drp.y, pr.x, pr.y) < 30) {
						people.remove(p);
						drops.remove(d);
						souls.add(new Soul(pr.x, pr.y));
						break;
					}
					p--;			
				}			
			}
			
			// Adds at most one person per frame, so several hits refill over several frames.
			if (people.size() < 10) {
				people.add(new Person(random(100, width-100), 430, this));
			}
			
			// collected souls give the eye a lift
			for (int s=souls.size()-1; s >= 0; s--) {
				Soul sl = (Soul)souls.get(s);			
				// A soul of radius 15 touching the eye of radius 75 means centers closer than 90
				// px.
				if (dist(sl.x, sl.y, eye.eyeX, eye.eyeHeight) < 15+eye.eyeDiameter/2) {
					eye.power = true;
					souls.remove(s);
				}			
			}
			
			// 450-75 is 375, equal to minHeight, so the check only runs while the eye is clamped
			// at its lowest position.
			if (eye.eyeHeight >= eye.shadowHeight-eye.eyeDiameter/2)
				for (int p=people.size()-1; p >= 0; p--) {
					Person pr = (Person)people.get(p);
					if (dist(pr.x, pr.y, eye.eyeX, eye.eyeHeight) < 20+eye.eyeDiameter/2) {
						gameOver();
						// gameOver only sets the request, so stopping at the first contact is
						// enough.
						break;
					}
				}
		}
		
		public void keyPressed()
		{
			eye.keyPressed();
		}
		
		public void keyReleased()
		{
			eye.keyReleased();
		}
		
		public void createDrop(float x, float y) {
			drops.add(new Drop(x, y));
		}
	}

	class Backdrop {
		int[] buildingHeights;
		int[] buildingColors;
		int buildingWidth;
		int buildingOffset;
		
		public void setup() {
			buildingHeights = new int[6];
			buildingColors = new int[6];
			// Six buildings of width/5 (160 px at 800 wide) span 960 px, so the row still covers
			// the screen while it scrolls up to one building to the left.
			buildingWidth = width/5;
			
			for (int b=0; b < buildingHeights.length; b++) {
				buildingHeights[b] = (int) random(120, 200);
				buildingColors[b] = lerpColor(color(0xFF9BD5DB), color(0xFFDBD99B), random(1));
			}
			buildingOffset = 0;
		}
		
		public void draw() {
			pushStyle();
			background(0xFFD1E3FA);
			noStroke();
			
			int xIndex = buildingOffset;
			int yIndex = height/2;
			for (int b=0; b < buildingHeights.length; b++) {
				fill(buildingColors[b]);
				rect(xIndex, yIndex-buildingHeights[b], buildingWidth, buildingHeights[b]);
				xIndex += buildingWidth;
			}
			
			fill(0xFF9B9291);
			// The ground fills from the horizon down; height/2 works as the rectangle height
			// because the horizon is at half the screen.
			rect(0, yIndex, width, yIndex);

			// scroll left; once a full building has passed, shift the row and add a new one
			buildingOffset -= 2;		
			// The offset moves 0, -2, …, -160 over 80 frames, then wraps to 0 as the arrays shift
			// by one.
			if (buildingOffset <= -buildingWidth) {
				buildingOffset += buildingWidth;
				// Assumes six entries: the last slot is refilled after the shift.
				for (int i=0; i < 5; i++) {
					buildingHeights[i] = buildingHeights[i+1];
					buildingColors[i] = buildingColors[i+1];
				}
				buildingHeights[5] = (int)random(120, 200);
				buildingColors[5] = lerpColor(color(0xFF9BD5DB), color(0xFFDBD99B), random(1));
			}
			
			popStyle();
		}
		
	}

	class TheEye {
		Stage01 parent;
		float eyeX; 
		float thrust;
		float speed;
		
		/**
		 * A screen y coordinate, so larger means lower. minHeight (375) is the largest allowed y
		 * and maxHeight (75) the smallest.
		 */
		float eyeHeight;
		float minHeight;
		float maxHeight;
		int shadowHeight;
		
		int eyeDiameter;
		boolean power;
		float steam;
		
		boolean shoot;
		
		TheEye(Stage01 parent) {
			this.parent = parent;
		}
		
		public void setup() {
			eyeX = width / 2;
			eyeHeight = 200;
			shadowHeight = 450;
			eyeDiameter = 150;
			minHeight = shadowHeight-eyeDiameter/2;
			maxHeight = eyeDiameter/2;
			steam= 0;
			power = false;
			thrust = 0;
			speed = 0;
			shoot = false;
		}
		
		public void draw() {
			// Moves by last frame's speed before thrust updates it, then keeps the whole eye on
			// screen.
			eyeX += speed;
			if (eyeX < eyeDiameter / 2)
				eyeX = eyeDiameter / 2;
			else if (eyeX > width-eyeDiameter/2)
				eyeX = width-eyeDiameter/2;				
			// Each frame adds thrust and removes 10% of the speed. Full thrust of 1 would settle
			// near 10, so the ±4 clamp is what limits it.
			speed = speed + thrust - 0.1f * speed;
			if (speed < -4)
				speed = -4;
			else if (speed > 4)
				speed = 4;
			
			// steam is vertical velocity; positive values make the eye sink.
			eyeHeight += steam;
			if (eyeHeight < maxHeight)
				eyeHeight = maxHeight;
			else if (eyeHeight > minHeight)
				eyeHeight = minHeight;
			
			// A collected soul gives a single upward kick of -1.5. Otherwise the eye accelerates
			// downward by 0.02 per frame.
			if (power) {
				power = false;
				steam = -1.5f;				
			} else {
				steam += 0.02f;
			}
			
			if (shoot) {
				shoot = false;
				// Each shot also adds a little sinking speed and releases one drop at the eye's
				// center.
				steam += 0.04f;
				parent.createDrop(eyeX, eyeHeight);
			}
			
			// Caps only the downward speed.
			if (steam > 4)
				steam = 4;
			
			pushStyle();
			fill(59, 52, 51, 128);
			// the shadow grows as the eye rises
			int eyeShadow = (int)lerp(eyeDiameter, 1.5f*eyeDiameter, (minHeight-eyeHeight)/(minHeight-maxHeight));
			ellipse(eyeX, shadowHeight, eyeShadow, eyeShadow/3);
			fill(255);
			ellipse(eyeX, eyeHeight, eyeDiameter, eyeDiameter);
			fill(0xFF645553);
			ellipse(eyeX, eyeHeight, eyeDiameter/3, eyeDiameter/3);
			fill(0x000000);
			ellipse(eyeX, eyeHeight, 20, 20);
			popStyle();
		}
		
		public void keyPressed() {
			if (key == CODED) {
				switch (keyCode) {
				case LEFT:
					thrust = -1;
					break;
					
				case RIGHT:
					thrust = 1;
					break;
				}
			}			
		}
		
		public void keyReleased() {
			if (key == CODED) {
				switch (keyCode) {
				case LEFT:
				case RIGHT:
					thrust = 0;
					break;
				}
			} else if (key == ' ') {	
				// Fires on release, and draw clears shoot after one drop, so each press gives at
				// most one drop.
				shoot = true;
			}
		}

	}

	class Drop {
		float x, y;
		boolean dead;
		
		Drop(float x, float y) {
			this.x = x;
			this.y = y;
			dead = false;
		}
		
		public void draw() {
			// Falls 4 px per frame and is marked dead at the shadow line, y 450.
			y += 4;
			if (y >= 450) 
				dead = true;
		
			pushStyle();
			noStroke();
			fill(0xFFF0EA46);
			ellipse(x, y, 20, 20);
			popStyle();
		}
	}

	class Person {
		float x, y;
		float speed;
		boolean dead;
		Stage01 parent;
		
		Person(float x, float y, Stage01 parent) {
			this.x = x;
			this.y = y;
			// Random direction, with a speed magnitude between 1 and 5 px per frame.
			speed = random(100) > 50 ? random(1, 5) : random(-5, -1); 
			this.parent = parent;
			dead = false;
		}
		
		public void draw() {
			x += speed;
			// Bounces 20 px from either edge. Nothing here sets dead, so people leave the list
			// only when a drop hits them.
			if ((x < 20) || (x > width-20))
				speed = -speed;
			
			pushStyle();
			imageMode(CENTER);
			image(parent.doll, x, y);
			popStyle();
		}
	}

	class Soul {
		float x, y;
		boolean dead;
		Soul(float x, float y) {
			this.x = x;
			this.y = y;
			dead = false;
		}
		
		public void draw() {
			// Rises 2 px per frame and is marked dead once above the top edge.
			y -= 2;
			if (y < 0)
				dead = true;
			
			pushStyle();
			noFill();
			stroke(255);
			strokeWeight(3);
			ellipse(x, y, 30, 30);
			popStyle();         
		}
	}

	class TitleScreen implements GameState {

		PImage backg;
		int fader;
		int blinker;
		int stage;
				
		public void setup() {
			backg = loadImage("righteous4.png");
			textFont(loadFont("libsans.vlw"));
			fader = 255;
			blinker = 0;
			stage = 0;
		}
		
		public void cleanup() {
			backg = null;
		}
		
		public void draw() {
			image(backg, 0, 0, width, height);
			
			switch (stage) {
			case 0:
				fill(0, 0, 0, fader);
				noStroke();
				rect(0, 0, width, height);
				
				if (fader > 0)
					fader -= 5;
				else
					stage = 1;
				break;
			case 1:
				noStroke();
				// The blinker cycles 0 to 9, showing the prompt for 5 frames and hiding it for 5.
				if (blinker < 5)
					fill(255);
				else
					fill(0, 0, 0, 0);
					
				textAlign(CENTER);
				text("PRESS SPACE TO PLAY", width/2, 500);
				blinker = (blinker + 1) % 10;
				break;
			}		
		}
		
		public void keyReleased() {
		}

		public void keyPressed() {
			// Space is ignored until the fade-in has finished.
			if (key == ' ' && stage == 1)
				startGame(); 
		}
	}
	
	static public void main(String args[]) {
		PApplet.main(new String[] {"--bgcolor=#ECE9D8", "righteous" });
	}

	/**
	 * setup runs when a state is entered, cleanup when it is left, and draw once per frame in
	 * between.
	 */
	interface GameState {
		void setup();

		void cleanup();

		void draw();

		void keyPressed();

		void keyReleased();
	}

}
