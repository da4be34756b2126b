import javax.microedition.lcdui.Image;

public class Sprite {
	// frames, size, frame delay, loop and screen bounds are taken for the
	// sprites' own drawing (Hero cuts its frames itself); the base class
	// keeps the position and moves it by the speed.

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

	public boolean update() {
		if (finished) {
			removed = true;
		}
		x += xSpeed;
		y += ySpeed;
		return true;
	}
}
