// Stand-in for the AdMob banner: an empty view; every load answers that there is no ad.
package com.google.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

	/**
	 * Unlike AdMob, this never fetches: every load reports NO_FILL on the main thread.
	 */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public boolean isReady() { return false; }

	public boolean isRefreshing() { return false; }

	public void destroy() {}
}
