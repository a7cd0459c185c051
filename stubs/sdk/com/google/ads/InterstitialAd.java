// Stand-in for the AdMob interstitial: every load answers that there is no ad.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {}

	/**
	 * Unlike AdMob, this never fetches: every load reports NO_FILL on the main thread.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public boolean isReady() { return false; }

	public void show() {}

	public void stopLoading() {}
}
