/*
 * Shows the wallpaper's settings screen: it loads preferences from XML, shows the chosen
 * background and bird image in their list summaries, and turns clicks on four image preferences
 * into share or view intents. onCreate registers for preference changes and onDestroy unregisters,
 * and each change to either image key refreshes its summary. It also loads a banner ad and an
 * interstitial that is shown as soon as it loads, unless the screen has already been destroyed.
 */
package top.live.wallpaper.moving_bird_wallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class Moving_Bird_Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	private ListPreference background;
	private ListPreference bird;
	/**
	 * Set only in onDestroy and read by the interstitial's onAdLoaded callback.
	 */
	protected boolean interstitialCanceled;
	private AdView adView;
	private InterstitialAd interstitialAd;
	private AdRequest adRequest;
	private Moving_Bird_MyImagePreference shareToPreference;
	private Moving_Bird_MyImagePreference rate;
	private Moving_Bird_MyImagePreference app1;
	private Moving_Bird_MyImagePreference app2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.moving_bird_wallpaper_settings);
		setContentView(R.layout.moving_bird_preference_main);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		background = (ListPreference) findPreference("paper_background");
		setBackgroundSummary(pref.getString("paper_background", "0"));
		bird = (ListPreference) findPreference("fore_ground");
		setBirdSummary(pref.getString("fore_ground", "0"));
		
		// Each key must exist in the XML and resolve to a Moving_Bird_MyImagePreference, or the
		// cast fails. Its title and mImage fields are assigned directly.
		shareToPreference = (Moving_Bird_MyImagePreference) findPreference("sharing");
		shareToPreference.setOnPreferenceClickListener(this);
		shareToPreference.title = getResources().getString(R.string.share_title);
		shareToPreference.mImage = R.drawable.moving_bird_icon;
		
		rate = (Moving_Bird_MyImagePreference) findPreference("rate");
		rate.setOnPreferenceClickListener(this);
		rate.title = getResources().getString(R.string.rate_title);
		rate.mImage = R.drawable.moving_bird_icon;

		app1 = (Moving_Bird_MyImagePreference) findPreference("app1");
		app1.setOnPreferenceClickListener(this);
		app1.title = getResources().getString(R.string.app3_title);
		app1.mImage = R.drawable.ganesh_icon;
		
		app2 = (Moving_Bird_MyImagePreference) findPreference("app2");
		app2.setOnPreferenceClickListener(this);
		app2.title = getResources().getString(R.string.app4_title);
		app2.mImage = R.drawable.galaxy_3d_bubble_icon;
		
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adRequest = new AdRequest.Builder().build();
		// The banner reuses the same AdRequest as the interstitial.
		adView = findViewById(R.id.adView);
		adView.loadAd(adRequest);
		// The interstitial is shown as soon as it loads unless interstitialCanceled is set, as
		// onDestroy does. A failed load is ignored.
		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				if (!interstitialCanceled) {
					interstitialAd.show();
				}
			}
			public void onAdFailedToLoad(int errorCode) {
			}
		});
		// Loading starts only after the listener is attached, so onAdLoaded is seen however fast
		// the ad arrives.
		interstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onDestroy() {
		// A closed screen shows no interstitial that loads after it, and releases its banner.
		interstitialCanceled = true;
		adView.destroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * The summary text is read from the ListPreference's current value, not from the
	 * sharedPreferences argument.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("paper_background")) {
			setBackgroundSummary(background.getValue());
		}
		else if (key.equals("fore_ground")){
			setBirdSummary(bird.getValue());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps "0".."4" to string resources. Any other value leaves the title empty, giving just the
	 * prefix and ": ".
	 */
	private void setBirdSummary(String value) {
		String title = "";
		if (value.equals("0")) {
			title = getString(R.string.Bird_image_1);
		} else if (value.equals("1")) {
			title = getString(R.string.Bird_image_2);
		} else if (value.equals("2")) {
			title = getString(R.string.Bird_image_3);
		} else if (value.equals("3")) {
			title = getString(R.string.Bird_image_4);
		} else if (value.equals("4")) {
			title = getString(R.string.Bird_image_5);
		}
		bird.setSummary(getString(R.string.Bird_image_summary_prefix) + ": " + title);
	}

	private void setBackgroundSummary(String value) {
		String title = "";
		if (value.equals("0")) {
			title = getString(R.string.background_image_1);
		} else if (value.equals("1")) {
			title = getString(R.string.background_image_2);
		} else if (value.equals("2")) {
			title = getString(R.string.background_image_3);
		} else if (value.equals("3")) {
			title = getString(R.string.background_image_4);
		} else if (value.equals("4")) {
			title = getString(R.string.background_image_5);
		}
		background.setSummary(getString(R.string.background_image_summary_prefix) + ": " + title);
	}
	
	/**
	 * Preferences are matched by identity against the four stored fields. Returning false leaves
	 * the click unmarked as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference == shareToPreference) {
			shareThisApp();
		}
		if (preference == rate)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.rate_url)));
			startActivity(intent);
		}
		if (preference == app1)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app3_url)));
			startActivity(intent);
		}
		if (preference == app2)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app4_url)));
			startActivity(intent);
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Sends the app name and share URL joined with no separator as plain text, through a chooser
	 * titled with the activity's title.
	 */
	private void shareThisApp() {
		String title = getString(R.string.share_title);
		String text_prefix = getString(R.string.app_name);
		String text_content = getString(R.string.share_url);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text_prefix
				+ text_content);
		startActivity(Intent.createChooser(intent, getTitle()));
	}

}
