// Stand-in for the InMobi SDK's InMobiInterstitial: a load is answered on the main looper, no network.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class InMobiInterstitial {
	public interface InterstitialAdListener2 {
		void onAdDismissed(InMobiInterstitial ad);

		void onAdDisplayFailed(InMobiInterstitial ad);

		void onAdDisplayed(InMobiInterstitial ad);

		void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

		void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

		void onAdLoadSucceeded(InMobiInterstitial ad);

		void onAdReceived(InMobiInterstitial ad);

		void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

		void onAdWillDisplay(InMobiInterstitial ad);

		void onUserLeftApplication(InMobiInterstitial ad);
	}

	private final InterstitialAdListener2 listener;
	private boolean ready;

	public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
		this.listener = listener;
	}

	/**
	 * Always succeeds on the next main-looper turn, unlike the real SDK, which fetches an ad and
	 * can call onAdLoadFailed.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = true;
			listener.onAdLoadSucceeded(this);
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		ready = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onAdDisplayed(this);
			listener.onAdDismissed(this);
		});
	}
}
