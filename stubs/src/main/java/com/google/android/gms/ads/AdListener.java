// Stand-in for the ad SDK's AdListener (no registry serves the SDK): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

}
