/*
 * Drives the wallpaper engine under Robolectric in the order a host would: it creates the engine,
 * gives it a surface size and a proxy holder whose locked canvases draw into the shared frame
 * bitmap, then advances the paused main looper's clock so scheduled frames run. Tests compare
 * pixels of frame with pixels decoded from the drawables, and read the engine's private spark
 * lists by reflection. A test that needs another size must replace frame before starting the
 * engine, because the proxy wraps whatever frame holds at each lock.
 */
package top.live.wallpaper.moving_bird_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Moving_Bird_ServiceTest.ShadowEngine.class)
public class Moving_Bird_ServiceTest {

	/** The host's surface: each locked canvas draws into frame. */
	static Bitmap frame;
	/**
	 * Each lockCanvas call wraps the current frame in a new Canvas, so drawing lands directly in
	 * frame. Every other holder call returns null and does nothing, so unlocking or posting leaves
	 * the drawn pixels in place.
	 */
	static final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
			new Class<?>[] { SurfaceHolder.class },
			(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(frame) : null);

	/** The host hands the engine its surface holder; Robolectric has no window to give one. */
	@Implements(WallpaperService.Engine.class)
	public static class ShadowEngine {
		/**
		 * Replaces getSurfaceHolder on every engine in these tests, so the engine's own lookups
		 * also reach the proxy.
		 */
		@Implementation
		protected SurfaceHolder getSurfaceHolder() {
			return holder;
		}
	}

	private Moving_Bird_Service service;
	private WallpaperService.Engine engine;
	private SharedPreferences pref;

	@Before
	public void startAsTheHostDoes() {
		// A new bitmap for each test keeps pixels from carrying over; 480x800 matches the size
		// startEngine() passes by default.
		frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		service = Robolectric.setupService(Moving_Bird_Service.class);
		pref = PreferenceManager.getDefaultSharedPreferences(service);
	}

	private void startEngine() {
		startEngine(480, 800);
	}

	/**
	 * onCreate, onSurfaceChanged, onSurfaceCreated, then idle(), which runs whatever the engine
	 * posted to the main looper without moving the clock.
	 */
	private void startEngine(int width, int height) {
		engine = service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, 0, width, height);
		engine.onSurfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void frames(int count, int interval) {
		// The cast to long comes before the multiplication so the product cannot overflow int;
		// frames(300, 20) advances 6000 ms and runs every delayed task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) count * interval));
	}

	private Bitmap snapshot() {
		// Later frames keep drawing into frame, so an immutable copy freezes the pixels for
		// comparison.
		return frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The colour of a drawable's pixel (x, y), as the placeholder art has it. */
	private int art(int drawable, int x, int y) {
		// Decodes the resource again on each call, so expected colours come from the images
		// themselves rather than from fixed values.
		return BitmapFactory.decodeResource(service.getResources(), drawable).getPixel(x, y);
	}

	/** Row 700 shows only the background; after shift frames it stands shift pixels further left. */
	private void assertScrolled(Bitmap before, Bitmap after, int shift) {
		// With shift 10, after's x 0..469 must equal before's x 10..479.
		for (int x = 0; x + shift < 480; x++) {
			assertEquals("x " + x, before.getPixel(x + shift, 700), after.getPixel(x, 700));
		}
		// Without two differing pixels, a uniform row would pass for any shift.
		assertNotEquals(before.getPixel(100, 700), before.getPixel(300, 700));
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Returns the engine's own list, read by field name, so sizes reflect its live state.
	 */
	private List<?> sparks(String list) {
		return ReflectionHelpers.getField(engine, list);
	}

	@Test
	public void framesScrollTheBackgroundUnderTheBird() {
		startEngine();
		Bitmap before = snapshot();
		// 10 frames of 20 ms must move the background 10 pixels, one per frame at the default
		// speed.
		frames(10, 20);
		assertScrolled(before, snapshot(), 10);
		// The bird's disc (bird_1 by default) lies over the background (bg_3 by default).
		assertEquals(art(R.drawable.bird_1, 10, 15), frame.getPixel(240, 360));
		assertEquals(art(R.drawable.bg_3, 30, 5), frame.getPixel(470, 100));
	}

	@Test
	public void pageOffsetShiftsTheBirdLayer() {
		startEngine();
		// An xPixels of -240 moves the bird layer left, so the bird colour shows at x 10 and no
		// longer at 240.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -240, 0);
		frames(1, 20);
		assertEquals(art(R.drawable.bird_1, 10, 15), frame.getPixel(10, 360));
		assertNotEquals(art(R.drawable.bird_1, 10, 15), frame.getPixel(240, 360));
	}

	@Test
	public void touchesAddSparksThatAreDrawnAndRecycledOffScreen() {
		startEngine();
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, 250, 400);
		// Each touch event adds two sparks: a down and a move give four.
		assertEquals(4, sparks("mParticleList").size());
		frames(1, 20);
		// Round the finger the frame is all bird but where the sparks are drawn.
		int drawn = 0;
		// Counts pixels in a 50x40 box round the finger that differ from the bird's colour.
		for (int x = 220; x < 270; x++) {
			for (int y = 380; y < 420; y++) {
				drawn += frame.getPixel(x, y) == art(R.drawable.bird_1, 10, 15) ? 0 : 1;
			}
		}
		assertTrue(drawn > 0);
		// Each spark moves at least 2 pixels a frame on each axis. At one move per frame, 300
		// frames carry it at least 600 pixels, past every edge of 480x800 from (240, 400).
		frames(300, 20);
		assertEquals(0, sparks("mParticleList").size());
		assertEquals(4, sparks("mRecycleList").size());
		// The move reuses two recycled sparks instead of allocating new ones: two live, two still
		// pooled.
		touch(MotionEvent.ACTION_MOVE, 100, 100);
		assertEquals(2, sparks("mParticleList").size());
		assertEquals(2, sparks("mRecycleList").size());

		// commit() writes synchronously. With touchshow false, new touches add nothing, and with
		// no frame run the two earlier sparks stay.
		pref.edit().putBoolean("touchshow", false).commit();
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, 250, 400);
		assertEquals(2, sparks("mParticleList").size());
	}

	@Test
	public void sparksStayInSightAllOverALargerScreen() {
		// frame is replaced before the engine starts, so the proxy draws into the larger bitmap.
		frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		startEngine(720, 1280);
		touch(MotionEvent.ACTION_DOWN, 600, 1000);
		frames(5, 20);
		// (600, 1000) lies outside 480x800, so both sparks survive only if the engine judges
		// off-screen by the surface it was given. Five frames move them at most 30 pixels.
		assertEquals(2, sparks("mParticleList").size());
	}

	/** Scaling for a huge surface runs out of memory; on a thread of its own a hang fails the test. */
	@Test
	public void aBackgroundTooLargeToScaleIsDrawnUnscaled() throws InterruptedException {
		engine = service.onCreateEngine();
		engine.onCreate(holder);
		engine.onSurfaceChanged(holder, 0, 100000, 200000);
		// A daemon thread lets a hang fail the join below without keeping the JVM alive.
		Thread host = new Thread(() -> engine.onSurfaceCreated(holder));
		host.setDaemon(true);
		host.start();
		host.join(20000);
		assertFalse(host.isAlive());
		frames(1, 20);
		// The expected colour is a bg_3 pixel at native size, not stretched to the 100000x200000
		// surface.
		assertEquals(art(R.drawable.bg_3, 8, 30), frame.getPixel(6, 30));
	}

	@Test
	public void changedSettingsTakeEffectOnTheRunningEngine() {
		startEngine();
		// Values "0" and "3" select bg_1 and bird_4; a list value n names image n + 1.
		pref.edit().putString("paper_background", "0").putString("fore_ground", "3").commit();
		frames(1, 20);
		assertEquals(art(R.drawable.bg_1, 30, 5), frame.getPixel(470, 100));
		assertEquals(art(R.drawable.bird_4, 10, 15), frame.getPixel(240, 360));

		// One frame runs first so the new speed is in effect before the snapshot. At "40", 10
		// frames shift the background 5 pixels instead of 10.
		pref.edit().putString("leaf_falling_speed", "40").commit();
		frames(1, 20);
		Bitmap before = snapshot();
		frames(10, 20);
		assertScrolled(before, snapshot(), 5);
	}

	@Test
	public void noFrameFollowsOnceTheSurfaceIsDestroyed() {
		startEngine();
		engine.onSurfaceDestroyed(holder);
		// The frame is cleared so any later drawing would show. Pixel 0 (transparent) proves no
		// frame ran after the surface went away.
		frame.eraseColor(Color.TRANSPARENT);
		frames(10, 20);
		assertEquals(0, frame.getPixel(240, 400));
		assertNull(ReflectionHelpers.getField(engine, "currentBackgroundBitmap"));

		engine.onDestroy();
		// After onDestroy, a changed background setting leaves the bitmap null, so the engine no
		// longer reacts to preferences.
		pref.edit().putString("paper_background", "1").commit();
		assertNull(ReflectionHelpers.getField(engine, "currentBackgroundBitmap"));
	}

}
