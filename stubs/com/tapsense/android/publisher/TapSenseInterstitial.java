// Stand-in for the TapSense SDK's TapSenseInterstitial: a request is answered on the main looper, no network.
package com.tapsense.android.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TapSenseInterstitial {
	private TapSenseInterstitialListener listener;
	private boolean ready;

	public TapSenseInterstitial(Activity activity, String adUnitId, boolean autoRequest) {
	}

	public void setListener(TapSenseInterstitialListener listener) {
		this.listener = listener;
	}

	public void requestAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = true;
			listener.onInterstitialLoaded(this);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void showAd() {
		ready = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onInterstitialShown(this);
			listener.onInterstitialDismissed(this);
		});
	}
}
