/*
 * Adapts the Google Mobile Ads interstitial and rewarded-video APIs to the MWAdNetAdapter
 * lifecycle. adapterInit reads the app id, startNet builds one ad object depending on the rewarded
 * flag, request loads it, and display shows it on the UI thread. Listener callbacks report load
 * success or failure, dismissal, clicks and rewards through the base class methods.
 */
package com.cyreno.advertising;

import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

public class MWAdMobAdapter extends MWAdNetAdapter {
	private boolean adReady, adShowing, needReward, rewardDismissed, started;
	private String appID;
	private InterstitialAd ad;
	private RewardedVideoAd rewardedAd;
	private AdRequest adRequest;

	public void adapterInit(JSONObject params) {
		netName = "AdMob";

		// A unit id that is not 38 characters long and does not start with "/" is only logged as a
		// configuration warning; init continues.
		if(netID.length() != 38 && !netID.startsWith("/"))
			controller.logConfigError("netid may be the wrong length source: " + sourceName);

		try {
			appID = params.getString("appid");
		} catch (Throwable t) {
			appID = null;
		}
		// started belongs to each adapter object, so each instance initializes MobileAds at most
		// once; without "appid", no initialization happens here.
		if (appID != null && !started) {
			log("appid=" + appID);
			started = true;
			MobileAds.initialize(activity, appID);
		}
	}

	public boolean doesNotifyOfReward() {
		return true;
	}

	public boolean startNet() {
		if(rewarded)
		{
			rewardedAd = MobileAds.getRewardedVideoAdInstance(activity);
			rewardedAd.setRewardedVideoAdListener(new rewardDelegate());
		}
		else
		{
			ad = new InterstitialAd(activity);
			ad.setAdUnitId(netID);
			ad.setAdListener(new admobDelegate());
		}
		return true;
	}

	public boolean request() {
		adReady = false;
		adRequest = new AdRequest.Builder().build();
		if(rewarded)
			rewardedAd.loadAd(netID, adRequest);
		else
			ad.loadAd(adRequest);
		return true;
	}

	/**
	 * The SDK's isLoaded is asked only on the main thread; from other threads, the adReady flag
	 * set by the load callbacks is returned.
	 */
	public boolean isAdReady() {
		if(rewarded) {
			if(rewardedAd == null)
				return false;
			try {
				if(Looper.getMainLooper().getThread() == Thread.currentThread())
					return rewardedAd.isLoaded();
			} catch (Throwable t) {}
		} else {
			if(ad == null)
				return false;
			try {
				if(Looper.getMainLooper().getThread() == Thread.currentThread())
					return ad.isLoaded();
			} catch (Throwable t) {}
		}
		return adReady;
	}

	private void displayOnUIThread() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					adShowing = true;
					if(rewarded)
						rewardedAd.show();
					else
						ad.show();
				} catch (Throwable t) {
					controller.logCriticalError("Exception showing AdMob", t);
				}
			}
		});
	}

	/**
	 * Clears the ready and reward flags before showing, so state left from an earlier ad cannot
	 * trigger a reward. Shows the ad directly on the main thread and posts it there otherwise.
	 */
	public boolean display() {
		if(isAdReady()) {
			adReady = false;
			rewardDismissed = false;
			needReward = false;
			controller.setNoStartStop();
			if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
				adShowing = true;
				if(rewarded)
					rewardedAd.show();
				else
					ad.show();
			}
			else
				displayOnUIThread();
			return true;
		}
		return false;
	}

	private class rewardDelegate implements RewardedVideoAdListener {
		public void onRewardedVideoAdLoaded() {
			adReady = true;
			requestSuccess();
		}
		public void onRewardedVideoAdOpened() {}
		public void onRewardedVideoStarted() {}
		/**
		 * The close and reward callbacks can arrive in either order, and whichever comes second
		 * calls adRewarded, so it fires once, after both. For example, reward then close:
		 * onRewarded sets needReward, and the close then calls adRewarded.
		 */
		public void onRewardedVideoAdClosed() {
			adShowing = false;
			adDismissed();
			if(rewarded)
			{
				if(needReward)
					adRewarded();
				else
					rewardDismissed = true;
			}
		}

		public void onRewarded(RewardItem reward) {
			if(rewarded)
			{
				if(rewardDismissed)
					adRewarded();
				else
					needReward = true;
			}
		}
		public void onRewardedVideoAdLeftApplication() {}
		public void onRewardedVideoAdFailedToLoad(int error) {
			requestError();
		}
	}

	private class admobDelegate extends AdListener {
		public void onAdClosed() {
			adShowing = false;
			adDismissed();
		}

		public void onAdOpened() {}

		public void onAdLoaded() {
			adReady = true;
			requestSuccess();
		}

		public void onAdFailedToLoad(int errorCode) {
			adReady = false;
			requestError();
		}

		public void onAdLeftApplication() {
			reportClick();
		}
	}
}
