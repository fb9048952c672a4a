package top.live.wallpaper.moving_bird_wallpaper;

import android.graphics.Paint;

import java.util.Random;

/**
 * A touch spark. It starts at the finger with a random colour (0, 1 or 2, the index of its spark
 * image) and a random direction, and each move carries it on and fades it, so that it always
 * leaves the screen in the end.
 */
public class Moving_Bird_Particle
{
	private static final Random rand = new Random();

	public int x;
	public int y;
	public int color;
	public Paint alphaPaint = new Paint();
	private int alpha;
	private int speedX;
	private int speedY;

	public Moving_Bird_Particle(int x, int y)
	{
		init(x, y, 225);
	}

	public void init(int x, int y, int alpha)
	{
		this.x = x;
		this.y = y;
		this.alpha = alpha;
		color = rand.nextInt(3);
		// Between 2 and 6 pixels a frame on each axis, in either direction: never zero.
		speedX = (rand.nextInt(5) + 2) * (rand.nextBoolean() ? 1 : -1);
		speedY = (rand.nextInt(5) + 2) * (rand.nextBoolean() ? 1 : -1);
		alphaPaint.setAlpha(alpha);
	}

	public void move()
	{
		x += speedX;
		y += speedY;
		alpha = Math.max(alpha - 3, 0);
		alphaPaint.setAlpha(alpha);
	}

}
