import javax.microedition.lcdui.Image;

public class Sprite {
	// Hero's base class. It is made with the frames, size, frame delay, loop
	// and screen bounds, but keeps only the position and the speed: Hero cuts
	// and animates its frames itself.

	public int x;
	public int y;
	protected int xSpeed;
	protected int ySpeed;
	public boolean finished = false;
	public boolean removed = false;

	public Sprite(Image[] frames, int x, int y, int width, int height,
			int frameDelay, boolean loop, int xSpeed, int ySpeed,
			int screenWidth, int screenHeight) {
		this.x = x;
		this.y = y;
		this.xSpeed = xSpeed;
		this.ySpeed = ySpeed;
	}

	/**
	 * Moves by the speed on every call and always returns true; a finished sprite is flagged
	 * removed but still moves this once.
	 */
	public boolean update() {
		if (finished) {
			removed = true;
		}
		x += xSpeed;
		y += ySpeed;
		return true;
	}
}
