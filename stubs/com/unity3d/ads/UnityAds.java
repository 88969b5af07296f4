// Stand-in for the Unity Ads SDK's UnityAds: ads are ready after initialize, no network.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {
	public enum FinishState {
		COMPLETED
	}

	public enum UnityAdsError {
		SHOW_ERROR
	}

	private static IUnityAdsListener listener;
	private static boolean initialized;
	private static String showing;

	/**
	 * Always true here; the SDK checks the device's Android version.
	 */
	public static boolean isSupported() {
		return true;
	}

	public static String getVersion() {
		return "2.1.1";
	}

	public static void setListener(IUnityAdsListener unityAdsListener) {
		listener = unityAdsListener;
	}

	// Every placement is ready once initialized; the ready call names the default placements.
	public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
		listener = unityAdsListener;
		new Handler(Looper.getMainLooper()).post(() -> {
			initialized = true;
			listener.onUnityAdsReady("video");
			listener.onUnityAdsReady("rewardedVideo");
		});
	}

	public static boolean isReady(String placementId) {
		return initialized && !placementId.equals(showing);
	}

	// The SDK caches the next ad by itself, so the placement is ready again when it finishes.
	public static void show(Activity activity, String placementId) {
		showing = placementId;
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onUnityAdsStart(placementId);
			showing = null;
			listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
		});
	}
}
