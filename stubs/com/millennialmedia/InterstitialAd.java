// Stand-in for the Millennial Media SDK's InterstitialAd: a load is answered on the main looper, no network.
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	public interface InterstitialListener {
		void onClosed(InterstitialAd ad);

		void onShown(InterstitialAd ad);

		void onShowFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

		void onLoaded(InterstitialAd ad);

		void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

		void onClicked(InterstitialAd ad);

		void onAdLeftApplication(InterstitialAd ad);

		void onExpired(InterstitialAd ad);
	}

	public static class InterstitialErrorStatus {
		private final String description;

		public InterstitialErrorStatus(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}

	public static class InterstitialAdMetadata {
	}

	private final String placementId;
	private InterstitialListener listener;
	private boolean ready;

	private InterstitialAd(String placementId) {
		this.placementId = placementId;
	}

	public static InterstitialAd createInstance(String placementId) throws MMException {
		return new InterstitialAd(placementId);
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	/**
	 * The context and metadata are ignored and the load never fails, unlike the real SDK, which
	 * can call onLoadFailed.
	 */
	public void load(Context context, InterstitialAdMetadata metadata) {
		new Handler(Looper.getMainLooper()).post(() -> {
			ready = true;
			listener.onLoaded(this);
		});
	}

	/**
	 * Fixed at false in this stub; in the real SDK a loaded ad can expire, and this then returns
	 * true.
	 */
	public boolean hasExpired() {
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public void show(Context context) throws MMException {
		ready = false;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onShown(this);
			listener.onClosed(this);
		});
	}

	// The creative id is the placement id; there is no demand source.
	public CreativeInfo getCreativeInfo() {
		return new CreativeInfo(placementId, null);
	}
}
