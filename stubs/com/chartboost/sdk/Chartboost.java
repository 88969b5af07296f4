// Stand-in for the Chartboost SDK's Chartboost: caches are answered on the main looper, no network.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static ChartboostDelegate delegate;
	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> rewardedVideos = new HashSet<String>();

	public static String getSDKVersion() {
		return "7.0.0";
	}

	public static void setAutoCacheAds(boolean autoCache) {
	}

	public static void setShouldPrefetchVideoContent(boolean prefetch) {
	}

	// The delegate is read when the post runs, so one set just after this call hears didInitialize.
	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		new Handler(Looper.getMainLooper()).post(() -> delegate.didInitialize());
	}

	public static void setDelegate(ChartboostDelegate chartboostDelegate) {
		delegate = chartboostDelegate;
	}

	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static boolean onBackPressed() {
		return false;
	}

	/**
	 * Caching here always succeeds and never calls didFailToLoadInterstitial, unlike the real SDK,
	 * which fetches over the network and can fail.
	 */
	public static void cacheInterstitial(String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			interstitials.add(location);
			delegate.didCacheInterstitial(location);
		});
	}

	public static void cacheRewardedVideo(String location) {
		new Handler(Looper.getMainLooper()).post(() -> {
			rewardedVideos.add(location);
			delegate.didCacheRewardedVideo(location);
		});
	}

	public static boolean hasInterstitial(String location) {
		return interstitials.contains(location);
	}

	public static boolean hasRewardedVideo(String location) {
		return rewardedVideos.contains(location);
	}

	public static void showInterstitial(String location) {
		if (!delegate.shouldDisplayInterstitial(location))
			return;
		interstitials.remove(location);
		// Display, dismiss and close all arrive in one post with no user action; the real SDK
		// reports dismiss and close only once the user closes the ad.
		new Handler(Looper.getMainLooper()).post(() -> {
			delegate.didDisplayInterstitial(location);
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
		});
	}

	public static void showRewardedVideo(String location) {
		if (!delegate.shouldDisplayRewardedVideo(location))
			return;
		rewardedVideos.remove(location);
		new Handler(Looper.getMainLooper()).post(() -> {
			delegate.willDisplayVideo(location);
			delegate.didCompleteRewardedVideo(location, 1);
			delegate.didDismissRewardedVideo(location);
			delegate.didCloseRewardedVideo(location);
		});
	}
}
