/*
 * Checks what the user sees in the settings activity and what taps start there: summaries built
 * from the stored list choices, the share chooser, the image link rows and their URLs, and the
 * interstitial dialog. Rows are found by matching each Preference object in the list adapter.
 * Clicks go through the ListView, so the activity's own item handling runs, and the intent it
 * starts is read back from the shadow activity.
 */
package top.live.wallpaper.moving_bird_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Moving_Bird_SettingsTest {

	/**
	 * JUnit builds a new test instance per test, so every test gets a freshly created, started,
	 * resumed and visible activity.
	 */
	private final Moving_Bird_Settings activity = Robolectric.buildActivity(Moving_Bird_Settings.class).setup().get();

	/** Finds the row of the given key in the list, as the user sees it. */
	private int position(String key) {
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity against the adapter's items. A key missing from the list fails
			// with an AssertionError rather than returning a bad index.
			if (activity.findPreference(key) == adapter.getItem(i)) {
				return i;
			}
		}
		throw new AssertionError(key + " is not in the list");
	}

	private Intent click(String key) {
		ListView list = activity.getListView();
		// The click carries no view and id 0, so the activity can tell rows apart only by
		// position.
		list.performItemClick(null, position(key), 0);
		// getNextStartedActivity() removes the intent it returns, so each click yields its own
		// intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertSummaries(int background, int bird) {
		// Each summary is the prefix string, ": " and the chosen entry's name.
		assertEquals(activity.getString(R.string.background_image_summary_prefix) + ": " + activity.getString(background),
				activity.findPreference("paper_background").getSummary());
		assertEquals(activity.getString(R.string.Bird_image_summary_prefix) + ": " + activity.getString(bird),
				activity.findPreference("fore_ground").getSummary());
	}

	@Test
	public void openShowsTheStoredChoicesAsSummaries() {
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity).getString("paper_background", null));
		assertSummaries(R.string.background_image_3, R.string.Bird_image_1);
	}

	@Test
	public void pickingAnotherImageUpdatesItsSummary() {
		((ListPreference) activity.findPreference("paper_background")).setValue("4");
		((ListPreference) activity.findPreference("fore_ground")).setValue("1");
		// Value "4" names the fifth background and "1" the second bird, the same n to n + 1
		// mapping as the stored default "2" and background 3.
		assertSummaries(R.string.background_image_5, R.string.Bird_image_2);
	}

	@Test
	public void shareRowOpensAChooserOverATextSend() {
		Intent chooser = click("sharing");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual SEND intent inside its EXTRA_INTENT extra.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the app name followed directly by the share URL, with no separator.
		assertEquals(activity.getString(R.string.app_name) + activity.getString(R.string.share_url),
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linkRowsShowTheirImageAndTitleAndOpenTheirUrls() {
		// Parallel arrays: index i gives one row's key, title, image and URL.
		String[] keys = { "rate", "app1", "app2" };
		int[] titles = { R.string.rate_title, R.string.app3_title, R.string.app4_title };
		int[] images = { R.drawable.moving_bird_icon, R.drawable.ganesh_icon, R.drawable.galaxy_3d_bubble_icon };
		int[] urls = { R.string.rate_url, R.string.app3_url, R.string.app4_url };
		for (int i = 0; i < keys.length; i++) {
			ListView list = activity.getListView();
			// getView() binds the row, so the image preference fills its image and title exactly
			// as the list shows them.
			View row = list.getAdapter().getView(position(keys[i]), null, list);
			assertEquals(activity.getString(titles[i]), ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(images[i], shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
			Intent view = click(keys[i]);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(activity.getString(urls[i]), view.getDataString());
		}
	}

	@Test
	public void interstitialIsShownOnceLoadedUnlessCanceledOrClosed() {
		// InterstitialAd.loadAd posts onAdLoaded to the main looper, and by the time setup()
		// returns the dialog is showing and the banner reads "Ad".
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

		// Clears the remembered dialog so the next check sees only dialogs shown from here on.
		ShadowDialog.reset();
		ActivityController<Moving_Bird_Settings> controller = Robolectric.buildActivity(Moving_Bird_Settings.class).create();
		// Set after create, where the ad is requested, but before start, so the flag is in place
		// when the load callback runs.
		controller.get().interstitialCanceled = true;
		controller.start().resume().visible();
		assertNull(ShadowDialog.getLatestDialog());

		// Destroyed before the looper idles, so the posted load callback runs only after destroy;
		// no dialog must follow.
		Robolectric.buildActivity(Moving_Bird_Settings.class).create().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

}
