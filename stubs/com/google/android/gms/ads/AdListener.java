// Stand-in for Google Mobile Ads (play-services-ads): the listener of a banner or an interstitial.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}
