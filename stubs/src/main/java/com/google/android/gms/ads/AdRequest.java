// Stand-in for the ad SDK's AdRequest (no registry serves the SDK): only what the app calls.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}

	}

}
