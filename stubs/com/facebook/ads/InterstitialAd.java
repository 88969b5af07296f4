// Stand-in for the Facebook Audience Network SDK's InterstitialAd: a load is answered on the main looper, no network.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
	}

	// The caller detaches its listener with null; callbacks then reach no one.
	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = true;
			if (listener != null)
				listener.onAdLoaded(this);
		});
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void show() {
		loaded = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onInterstitialDisplayed(this);
				listener.onInterstitialDismissed(this);
			}
		});
	}
}
