/*
 * Runs a live wallpaper whose engine draws three layers on a handler-driven loop: a background
 * image that scrolls left and wraps, a foreground image shifted by the launcher's page offset, and
 * spark particles spawned where the user touches. onCreate reads the preferences (frame delay,
 * image choices, touch sparks) and registers for changes. onSurfaceCreated loads both images and
 * posts the first draw message, after which every drawPaper posts the next one after interval ms.
 * Particles that leave the canvas move from the active list to a recycle list, and touches reuse
 * up to two recycled particles before creating new ones. Surface and engine destruction both
 * remove pending draw messages, which ends the loop.
 */
package top.live.wallpaper.moving_bird_wallpaper;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class Moving_Bird_Service extends WallpaperService
{
	
	/**
	 * Each onCreateEngine call replaces this field, so only the newest engine is referenced;
	 * onDestroy clears it.
	 */
	private WallpaperEngine myEngine;
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public Engine onCreateEngine()
	{
		System.out.println("Service: onCreateEngine");
		myEngine = new WallpaperEngine();
		return myEngine;
	}

	@Override
	public void onDestroy()
	{
		myEngine = null;
		super.onDestroy();
	}

	private class WallpaperEngine extends Engine implements GestureDetector.OnGestureListener,
			SharedPreferences.OnSharedPreferenceChangeListener
	{
		/**
		 * Indexed by a particle's color field in drawBackground, so that field must stay within
		 * 0..2.
		 */
		private Bitmap[] mSparkImages = new Bitmap[3];
		private GestureDetector detector;
		private Canvas canvas;
		private Paint paint;
		private int heightOfCanvas;
		private int widthOfCanvas;
		private Random rand;
		/**
		 * Delay in ms between frames, taken from "leaf_falling_speed" and used as the delay for
		 * every re-posted DRAW_MSG.
		 */
		private int interval;
		private int count;
		private int amount;
		private boolean fallingDown;
		private static final int DRAW_MSG = 0;
		/**
		 * A single DRAW_MSG draws one frame, and drawPaper re-posts the message, so one queued
		 * message keeps the loop alive until removeMessages drops it.
		 */
		private Handler mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case DRAW_MSG:
					try
					{
						drawPaper();
					}
					catch (NullPointerException e)
					{
						drawPaper();
					}
					break;
				}
			}
		};
		private String colorFlag;

		/**
		 * Horizontal page offset from onOffsetsChanged; drawBackground shifts the foreground left
		 * by mDisplayWidth * mOffset, e.g. offset 0.5 with width 1080 gives a 540 px shift.
		 */
		float mOffset;
		int mDisplayWidth;
		int mDisplayHeight;
		private Bitmap foreBitmap;
		private String foreground;
		long firstTime;
		double totalTime;
		long lastTime;
		double dt;
		private Bitmap currentBackgroundBitmap;

		private static final int MAX_SIZE = 101;

		/**
		 * Decodes a drawable at full size, then scales it by getScaleDimension. On
		 * OutOfMemoryError it sleeps 500 ms and tries again, three times in all, and then returns
		 * the unscaled image. An interrupt does not end the loop.
		 */
		public Bitmap decodeSampledBitmapFromResource(Resources res, int resId)
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass reads only the image's width and height into options, without allocating
			// pixels, so the scale can be computed before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, resId, options);

			int height = options.outHeight;
			int width = options.outWidth;
			float scaleTo = getScaleDimension(options, width, height);

			width = (int) (width * scaleTo);
			height = (int) (height * scaleTo);

			final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inDither = false;
			decodeOptions.inPurgeable = true;
			decodeOptions.inInputShareable = true;

			Bitmap roughBitmap = BitmapFactory.decodeResource(res, resId,
					decodeOptions);
			// Retry scaling a few times in case memory frees up
			for (int attempt = 0; attempt < 3; attempt++)
			{
				try
				{
					return Bitmap.createScaledBitmap(roughBitmap, width,
							height, false);
				}
				catch (OutOfMemoryError e)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e1)
					{
						e.printStackTrace();
					}
				}
			}
			return roughBitmap;
		}

		/**
		 * Scales so the image height matches the display width, then widens it to at least twice
		 * the display width. Example: display width 1080 and image 2000x1500 give 1080/1500 =
		 * 0.72, but 2000 * 0.72 = 1440 < 2160, so the result is 2160/2000 = 1.08.
		 */
		private float getScaleDimension(BitmapFactory.Options options,
				int width, int height)
		{
			float scaleTo = (float) mDisplayWidth / height;
			Log.i("IL", width + " " + height + " " + scaleTo);
			if (width * scaleTo < mDisplayWidth * 2)
			{
				scaleTo = (float) (mDisplayWidth * 2) / width;
			}
			return scaleTo;

		}

		private int mBGFarMoveX = 0;
		private int mBGNearMoveX = 0;
		/**
		 * Display metrics only seed the size; onSurfaceChanged overwrites it with the surface's
		 * own dimensions.
		 */
		WallpaperEngine()
		{
			DisplayMetrics dm = getResources().getDisplayMetrics();

			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			System.out.println("Engine: onCreate");
			paint = new Paint();
			paint.setAntiAlias(true);
			// Starting at -1 means the first drawPaper call raises count to 0.
			count = -1;
			rand = new Random();
			detector = new GestureDetector(this);
			touchX = -1;
			touchY = -1;
			mParticleList = new ArrayList<Moving_Bird_Particle>();
			mRecycleList = new ArrayList<Moving_Bird_Particle>();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Moving_Bird_Service.this);
			pref.registerOnSharedPreferenceChangeListener(this);
			String speedStr = pref.getString("leaf_falling_speed", "20");
			String amountStr = pref.getString("leaf_number", "50");
			// Integer.parseInt throws NumberFormatException if either stored string is not a
			// number.
			interval = Integer.parseInt(speedStr);
			amount = Integer.parseInt(amountStr);
			colorFlag = pref.getString("leaf_color", "0");
			backgroundFlag = pref.getString("paper_background", "2");
			foreground = pref.getString("fore_ground", "0");

			String directionFlag = pref.getString("leaf_moving_direction", "1");
			showtouch = pref.getBoolean("touchshow", true);

			mSparkImages[0] = BitmapFactory.decodeResource(getResources(),
					R.drawable.spark);
			mSparkImages[1] = BitmapFactory.decodeResource(getResources(),
					R.drawable.spark_2);
			mSparkImages[2] = BitmapFactory.decodeResource(getResources(),
					R.drawable.spark_3);

			if (directionFlag.equals("0"))
			{
				fallingDown = true;
			}
			else
			{
				fallingDown = false;
			}
			// Without this, onTouchEvent would never receive events and no sparks would spawn.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy()
		{
			System.out.println("Engine: onDestroy");
			// Dropping the queued draw message stops the frame loop, and the listener is
			// unregistered so later preference edits no longer reach this engine.
			mHandler.removeMessages(DRAW_MSG);
			PreferenceManager.getDefaultSharedPreferences(
					Moving_Bird_Service.this)
					.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			// The shorter side is always stored as the width. Example: 1920x1080 becomes width
			// 1080 and height 1920, so image scaling does not change with rotation.
			if (width < height)
			{
				mDisplayWidth = width;
				mDisplayHeight = height;
			}
			else
			{
				mDisplayWidth = height;
				mDisplayHeight = width;
			}
		}

		private int mImagesArrayIndex = 0;

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			System.out.println("Engine: onSurfaceCreate");
			try
			{
				// The canvas is locked only to read its size. Both bitmaps must be loaded before
				// the first DRAW_MSG, because drawBackground dereferences them. If any step
				// throws, the exception is caught and no draw message is posted.
				canvas = holder.lockCanvas();
				heightOfCanvas = canvas.getHeight();
				widthOfCanvas = canvas.getWidth();
				System.out.println("Width = " + widthOfCanvas + ", "
						+ "Height = " + heightOfCanvas);
				updateBackgroundForIndex(backgroundFlag);
				updateForeForIndex(foreground);
				if (canvas != null)
				{
					holder.unlockCanvasAndPost(canvas);
				}
				mHandler.sendEmptyMessage(DRAW_MSG);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			System.out.println("Engine: onSurfaceDestroyed");
			mHandler.removeMessages(DRAW_MSG);
			// Only the background is recycled here; foreBitmap is kept until updateForeForIndex
			// replaces it.
			if (currentBackgroundBitmap != null)
			{
				currentBackgroundBitmap.recycle();
				currentBackgroundBitmap = null;
			}
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset)
		{
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			mOffset = xOffset;
			System.out.println("xPixelOffset: " + xPixelOffset
					+ ", yPixelOffset: " + yPixelOffset);
			bgX = xPixelOffset;
		}
		private float bgX = 0;

		/**
		 * count cycles through 0..499. If locking or drawing throws, the exception is swallowed
		 * and the next frame is still posted, so the loop goes on.
		 */
		private void drawPaper()
		{
			count++;
			if (count >= 500)
			{
				count = 0;
			}
			try
			{
				SurfaceHolder holder = getSurfaceHolder();
				canvas = holder.lockCanvas();
				drawBackground(canvas);
				holder.unlockCanvasAndPost(canvas);
			}

			catch (Exception e)
			{
			}
			// The message is posted after the try block, so a frame that fails still schedules the
			// next one.
			mHandler.sendEmptyMessageDelayed(DRAW_MSG, interval);
		}

		private void drawBackground(Canvas c)
		{
			long now = System.currentTimeMillis();
			// lastTime starts at 0, so the first frame's dt is the full current epoch time in
			// seconds.
			dt = (now - lastTime) / 1000.0;
			totalTime += dt;
			lastTime = now;
			// The far layer moves 1 px per frame.
			mBGFarMoveX--;
			mBGNearMoveX -= 4;
			// Scroll the background and draw a second copy to fill the gap
			int newFarX = currentBackgroundBitmap.getWidth() + mBGFarMoveX;
			// Example: with a 2160 px wide bitmap at mBGFarMoveX = -100, copies are drawn at -100
			// and 2060. After 2160 frames newFarX reaches 0 and the offset resets to 0.
			if (newFarX <= 0)
			{
				mBGFarMoveX = 0;
				c.drawBitmap(currentBackgroundBitmap, mBGFarMoveX, 0, null);
			}
			else
			{
				c.drawBitmap(currentBackgroundBitmap, mBGFarMoveX, 0, null);
				c.drawBitmap(currentBackgroundBitmap, newFarX, 0, null);
			}
			c.save();
			// save/restore confines the page-offset translation to the foreground, so particles
			// are drawn in unshifted canvas coordinates.
			c.translate(-mDisplayWidth * mOffset, 0);
			c.drawBitmap(foreBitmap, 0, 0, null);
			c.restore();
			// The list is locked for the whole move-draw-remove pass.
			synchronized (mParticleList)
			{
				for (int i = 0; i < mParticleList.size(); i++)
				{
					Moving_Bird_Particle p = mParticleList.get(i);
					p.move();
					// Each spark is drawn 10 px left of and above the particle's coordinates,
					// using the particle's own paint.
					c.drawBitmap(mSparkImages[p.color], p.x - 10, p.y - 10,
							p.alphaPaint);
					// Particles outside the canvas go to the recycle list. The i-- keeps the element
					// that slides into slot i from being skipped.
					if ((p.x < 0 || p.x > c.getWidth()) || p.y < 0 || p.y > c.getHeight())
					{
						mRecycleList.add(mParticleList.remove(i));
						i--;
					}
				}
			}

		}

		private String backgroundFlag;

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			super.onTouchEvent(event);
			detector.onTouchEvent(event);
			// Each move event adds two sparks at the finger position while "touchshow" is on.
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				int size = 0;
				if (showtouch)
				{
					// Reuses min(2, recycled count) particles and creates 2 minus that many new
					// ones. Example: one recycled particle gives one reused and one new.
					if (mRecycleList.size() > 1)
					{
						size = 2;
					}
					else
					{
						size = mRecycleList.size();
					}
					for (int i = 0; i < size; i++)
					{
						Moving_Bird_Particle p = mRecycleList.remove(0);
						p.init((int) event.getX(), (int) event.getY(), 225);
						mParticleList.add(p);
					}
					for (int i = 0; i < 2 - size; i++)
					{
						mParticleList.add(new Moving_Bird_Particle((int) event
								.getX(), (int) event.getY()));
					}
				}
			}
		}

		private float touchX;

		private float touchY;
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// The down position is stored in touchX and touchY, and two sparks are added the same
			// way as on a move.
			touchX = e.getX();
			touchY = e.getY();
			if (showtouch)
			{
				int size = 0;
				if (mRecycleList.size() > 1)
				{
					size = 2;
				}
				else
				{
					size = mRecycleList.size();
				}
				for (int i = 0; i < size; i++)
				{
					Moving_Bird_Particle p = mRecycleList.remove(0);
					p.init((int) e.getX(), (int) e.getY(), 225);
					mParticleList.add(p);
				}
				for (int i = 0; i < 2 - size; i++)
				{
					mParticleList.add(new Moving_Bird_Particle((int) e.getX(),
							(int) e.getY()));
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			return false;
		}

		/**
		 * Each recognised key updates its matching field. Image keys reload their bitmap at once,
		 * and a new interval applies to the next posted frame.
		 */
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key)
		{
			if (key.equals("leaf_falling_speed"))
			{
				String speedStr = sharedPreferences.getString(key, "20");
				interval = Integer.parseInt(speedStr);
			}
			else if (key.equals("leaf_number"))
			{
				String amountStr = sharedPreferences.getString(key, "50");
				amount = Integer.parseInt(amountStr);
			}
			else if (key.equals("leaf_moving_direction"))
			{
				if (sharedPreferences.getString(key, "1").equals("0"))
				{
					fallingDown = true;
				}
				else
				{
					fallingDown = false;
				}
			}
			else if (key.equals("leaf_color"))
			{
				colorFlag = sharedPreferences.getString(key, "0");
			}
			else if (key.equals("paper_background"))
			{
				backgroundFlag = sharedPreferences.getString(key, "2");
				updateBackgroundForIndex(backgroundFlag);
			}
			else if (key.equals("fore_ground"))
			{
				foreground = sharedPreferences.getString(key, "0");
				updateForeForIndex(foreground);
			}
			else if (key.equals("touchshow"))
			{
				showtouch = sharedPreferences.getBoolean(key, true);
			}
		}
		
		/**
		 * The old bitmap is recycled before the new one is decoded. An index other than "0".."4"
		 * leaves foreBitmap null.
		 */
		private void updateForeForIndex(String index)
		{
			if (foreBitmap != null && !foreBitmap.isRecycled())
			{
				System.out.println("Bitmap will be recycled!");
				foreBitmap.recycle();
				foreBitmap = null;
			}
			Bitmap temp = null;
			if (index.equals("0"))
			{
				temp = decodeSampledBitmapFromResource(
						getResources(),
						R.drawable.bird_1);
			}
			else if (index.equals("1"))
			{
				temp = decodeSampledBitmapFromResource(
						getResources(),
						R.drawable.bird_2);
			}
			else if (index.equals("2"))
			{
				temp = decodeSampledBitmapFromResource(
						getResources(),
						R.drawable.bird_3);
			}
			else if (index.equals("3"))
			{
				temp = decodeSampledBitmapFromResource(
						getResources(),
						R.drawable.bird_4);
			}
			else if (index.equals("4"))
			{
				temp = decodeSampledBitmapFromResource(
						getResources(),
						R.drawable.bird_5);
			}
			foreBitmap = temp;
		}

		/**
		 * Works the same way as updateForeForIndex. An unmatched index leaves
		 * currentBackgroundBitmap null, and drawBackground dereferences that field.
		 */
		private void updateBackgroundForIndex(String index)
		{
			if (currentBackgroundBitmap != null && !currentBackgroundBitmap.isRecycled())
			{
				System.out.println("Bitmap will be recycled!");
				currentBackgroundBitmap.recycle();
				currentBackgroundBitmap = null;
			}
				Bitmap temp = null;
				if (index.equals("0"))
				{
					temp = decodeSampledBitmapFromResource(
							getResources(),
							R.drawable.bg_1);
				}
				else if (index.equals("1"))
				{
					temp = decodeSampledBitmapFromResource(
							getResources(),
							R.drawable.bg_2);
				}
				else if (index.equals("2"))
				{
					temp = decodeSampledBitmapFromResource(
							getResources(),
							R.drawable.bg_3);
				}
				else if (index.equals("3"))
				{
					temp = decodeSampledBitmapFromResource(
							getResources(),
							R.drawable.bg_4);
				}
				else if (index.equals("4"))
				{
					temp = decodeSampledBitmapFromResource(
							getResources(),
							R.drawable.bg_5);
				}
				currentBackgroundBitmap = temp;
		}
		private boolean showtouch;
		private ArrayList<Moving_Bird_Particle> mParticleList;
		private ArrayList<Moving_Bird_Particle> mRecycleList;

	}

}
