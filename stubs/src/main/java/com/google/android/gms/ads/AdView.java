// Stand-in for the ad SDK's banner view (no registry serves the SDK): once loadAd is called it
// shows a plain placeholder marked as an ad, with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		setGravity(Gravity.CENTER);
		setPadding(0, 24, 0, 24);
	}

	public void destroy() {
		// The stand-in holds no network request or timer to release.
	}

}
