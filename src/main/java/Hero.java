/*
 * Draws and advances one on-screen figure: kinds 1 to 3 cycle a four-step animation cut from one
 * row of the shared hero image, while kinds 11 to 18 draw a fixed 20 by 20 cell of the arrows
 * image and move. paint draws the current frame and then calls update, so each paint call is also
 * one step of movement. When an arrow rises above y 32, update marks it finished and writes
 * highlight flags, its kind and a lane-derived x into static GameScreen fields. drawFrame shows
 * one sprite-sheet cell by clipping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends Sprite {
	// kind of hero:
	// 1 to 3 - animated hero, one row of the hero image each
	// greater than 3 - arrow graphic that moves up and highlights a lane

	private byte frameIndex = 0;
	private int lastFrame = 0;
	/**
	 * Counts paint calls; frameIndex advances when this passes 8, so each frame lasts 9 calls.
	 */
	private int frameTick = 0;
	private byte kind;
	private GameScreen game;
	/**
	 * Static and passed to the superclass constructor, so it must be assigned before any Hero is
	 * built.
	 */
	public static Image[] frames;

	public Hero(int x, int y, int width, int height, int frameDelay,
			boolean loop, int screenWidth, int screenHeight, int xSpeed,
			int ySpeed, byte kind, GameScreen gameScreen) {
		super(frames, x, y, width, height, frameDelay, loop, xSpeed, ySpeed,
				screenWidth, screenHeight);
		this.kind = kind;
		this.game = gameScreen;
		lastFrame = -1;
	}

	public boolean paint(Graphics g) {

		boolean painted = true;
		try {
			switch (kind) {
			case 1:
				// Index 0 draws nothing, so the hero is blank for one step in four; indexes 1 to 3
				// pick columns 0, 32 and 64.
				switch (frameIndex) {
				case 0:
					break;
				case 1:
					drawFrame(x + 3, y, 32, 48, 0, 0, game.heroImage, g);
					break;
				case 2:
					drawFrame(x, y, 32, 48, 32, 0, game.heroImage, g);
					break;
				case 3:
					drawFrame(x, y, 32, 48, 64, 0, game.heroImage, g);
					break;
				case 4:
					break;
				}
				frameTick++;

				if (frameTick > 8) {
					frameTick = 0;
					frameIndex++;
				}

				if (frameIndex >= 4) {
					frameIndex = 0;
				}
				break;

			case 2:
				switch (frameIndex) {
				case 0:
					break;
				case 1:
					// Kind 2 runs row 48 in reverse column order, 64 then 32 then 0.
					drawFrame(x, y, 32, 48, 64, 48, game.heroImage, g);
					break;
				case 2:
					drawFrame(x, y, 32, 48, 32, 48, game.heroImage, g);
					break;
				case 3:
					drawFrame(x + 3, y, 32, 48, 0, 48, game.heroImage, g);
					break;
				case 4:
					break;
				}
				frameTick++;

				if (frameTick > 8) {
					frameTick = 0;
					frameIndex++;
				}

				if (frameIndex >= 4) {
					frameIndex = 0;
				}
				break;
			case 3:

				switch (frameIndex) {
				case 0:
					break;
				case 1:
					drawFrame(x + 3, y, 32, 48, 0, 96, game.heroImage, g);
					break;
				case 2:
					drawFrame(x, y, 32, 48, 32, 96, game.heroImage, g);
					break;
				case 3:
					drawFrame(x, y, 32, 48, 64, 96, game.heroImage, g);
					break;
				case 4:
					break;
				}
				frameTick++;

				if (frameTick > 8) {
					frameTick = 0;
					frameIndex++;
				}

				if (frameIndex >= 4) {
					frameIndex = 0;
				}
				break;
				
			case 11:
				drawFrame(x, y, 20, 20, 0, 20, game.arrowsImage, g);
				break;
			case 12:
				drawFrame(x, y, 20, 20, 21, 20, game.arrowsImage, g);
				break;
			case 13:
				drawFrame(x, y, 20, 20, 42, 20, game.arrowsImage, g);
				break;
			case 14:
				drawFrame(x, y, 20, 20, 63, 20, game.arrowsImage, g);
				break;
			case 15:
				drawFrame(x, y, 20, 20, 0, 113, game.arrowsImage, g);
				break;
			case 16:
				drawFrame(x, y, 20, 20, 21, 113, game.arrowsImage, g);
				break;
			case 17:
				drawFrame(x, y, 20, 20, 42, 113, game.arrowsImage, g);
				break;
			case 18:
				drawFrame(x, y, 20, 20, 63, 113, game.arrowsImage, g);
				break;
			}

		}

		catch (Exception e) {
			
			// update still runs below, so the figure keeps moving even when drawing failed.
			painted = false;
		}
		update();

		return painted;
	}

	public void drawFrame(int tx, int ty, int tw, int th, int fx, int fy,
			Image fimage, Graphics g) {
		try {
			// Drawing the whole image at (tx - fx, ty - fy) lands cell (fx, fy) on (tx, ty); e.g.
			// fx 32, tx 100 places the image at 68. The clip hides the rest, then the full-screen
			// clip is restored.
			g.setClip(tx, ty, tw, th);
			g.drawImage(fimage, tx - fx, ty - fy, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0,GameScreen.screenWidth, GameScreen.screenHeight);
		} catch (Exception e) {

		}
	}

	public boolean update() {
		boolean updated = false;
		try {

			// Only arrows call the superclass update, so heroes of kinds 1 to 3 do not move here.
			if (kind > 3)
			{
				super.update();
				// checks to see if the arrow has moved far enough up
				if (y < 32) {
					finished = true;
					GameScreen.highlightActive = true;
					GameScreen.arrowMissPending = true;
					GameScreen.highlightType = kind;

					// Kinds 11 and 15 both map to lane 1, 12 and 16 to lane 2, and so on;
					// highlightX is the screen width minus that lane's x.
					switch (kind) {
					case 11:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane1X);
						break;
					case 12:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane2X);
						break;
					case 13:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane3X);
						break;
					case 14:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane4X);
						break;
					case 15:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane1X);
						break;
					case 16:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane2X);
						break;
					case 17:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane3X);
						break;
					case 18:
						GameScreen.highlightX = (GameScreen.screenWidth - GameScreen.lane4X);
						break;
					}

				}
			}

			updated = true;
		} catch (Exception e) {
			System.out.println("Err in Hero Update : " + e);

		}

		// True unless an exception was caught above.
		return updated;
	}

}
