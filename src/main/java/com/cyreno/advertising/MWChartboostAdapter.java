/*
 * Connects the Chartboost SDK to the MWAdNetAdapter contract, using each adapter's netID as its
 * Chartboost location. The first adapter to call startNet starts the SDK once per process, becomes
 * primary and registers its own delegate. A static map from location to adapter lets that single
 * delegate pass each callback to the adapter that owns the location. request caches an ad only
 * after didInitialize sets the static initialized flag. display shows the cached ad and sets a
 * one-shot flag that the delegate's shouldDisplay callbacks consume. The reward is granted once
 * both the completion and the dismissal callbacks have arrived, in either order.
 */
package com.cyreno.advertising;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

import org.json.JSONObject;

public class MWChartboostAdapter extends MWAdNetAdapter {
	/**
	 * Static and set only by the delegate's didInitialize callback, so one SDK initialization
	 * unlocks request on every Chartboost adapter.
	 */
	private static boolean initialized = false;
	/**
	 * Static, so the SDK is started at most once per process, by whichever adapter calls startNet
	 * first.
	 */
	private static boolean started = false;
	private String appID;
	private String appSignature;
	/**
	 * True only on the adapter that started the SDK; only that adapter forwards activity lifecycle
	 * calls and back presses to Chartboost, so the SDK receives each of them once.
	 */
	private boolean primary;
	/**
	 * Maps each adapter's netID, which is also its Chartboost location, to the adapter so the one
	 * registered delegate can route callbacks; a second adapter with the same netID replaces the
	 * first.
	 */
	private static HashMap<String, MWChartboostAdapter> chartboostAdapters;
	private ChartboostDelegate cbDelegate;
	private boolean adShowing;
	
	@Override
	public void adapterInit(JSONObject json) {
		netName = "Chartboost";
		try {
			// getString throws when the key is absent, and the catch swallows that, leaving appID
			// null so the check below marks the adapter unusable.
			appID = json.getString("appid");
		} catch (Throwable e) {}
		if (appID == null) {
			unusable = true;
			controller.logConfigError("appid missing source=" + sourceName);
		}
		else {
			try {
				appSignature = json.getString("appsignature");
			} catch (Throwable e) {}
			if (appSignature == null) {
				unusable = true;
				controller.logConfigError("appsignature missing source=" + sourceName);
			}
			else {
				// Only adapters with both an id and a signature are registered; the first one
				// creates the map.
				if (chartboostAdapters == null)
					chartboostAdapters = new HashMap<String, MWChartboostAdapter>();
				chartboostAdapters.put(netID, this);
			}
		}
	}
	
	@Override
	public String getSDKVersion() {
		return Chartboost.getSDKVersion();
	}

	@Override
	public boolean startNet() {
		// Every adapter gets its own delegate, even if it never registers it, so the primary
		// delegate has a per-adapter target to forward callbacks to.
		cbDelegate = new chartBoostDelegate(); 
		if (!started) {
			started = true;
			primary = true;
			Chartboost.setAutoCacheAds(false);
			Chartboost.setShouldPrefetchVideoContent(false);
			// The SDK is started and this delegate registered before the onCreate and onStart
			// lifecycle calls are passed on.
			Chartboost.startWithAppId(activity, appID, appSignature);
			Chartboost.setDelegate(cbDelegate);
			Chartboost.setAutoCacheAds(false);
			Chartboost.onCreate(activity);
			Chartboost.onStart(activity);
		}
		return true;
	}
	
	@Override
	public boolean doesNotifyOfReward() {
		return true;
	}

	@Override
	public boolean request() {
		// Caching fails until didInitialize has fired; the location passed is this adapter's netID
		// so the cache callbacks can be routed back to it.
		if (!initialized) {
			log("Not initialized");
			return false;
		}
		else if (rewarded)
			Chartboost.cacheRewardedVideo(netID);
		else
			Chartboost.cacheInterstitial(netID);
		return true;
	}

	@Override
	public boolean isAdReady() {
		return rewarded ? Chartboost.hasRewardedVideo(netID) : Chartboost.hasInterstitial(netID);
	}
	
	private boolean needReward, rewardDismissed;
	
	private boolean chartboostShouldShow;
	
	@Override
	public boolean display() {
		// Reward state is reset on each display so flags left by an earlier ad cannot trigger or
		// hold back this one's reward.
		needReward = false;
		rewardDismissed = false;
		if (isAdReady()) {
			adShowing = true;
			// One-shot permission consumed by the delegate's shouldDisplay callbacks, so only a
			// show started here is allowed and any later unrequested show is refused.
			chartboostShouldShow = true;
			controller.setNoStartStop();
			if (rewarded)
				Chartboost.showRewardedVideo(netID);
			else
				Chartboost.showInterstitial(netID);
			return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		if (enabled && primary)
			Chartboost.onPause(activity);
	}

	@Override
	public void onResume() {
		if (enabled && primary)
			Chartboost.onResume(activity);
	}

	@Override
	public void onStart() {
		if (enabled && primary)
			Chartboost.onStart(activity);
	}

	@Override
	public void onStop() {
		if (enabled && primary)
			Chartboost.onStop(activity);
	}
	
	@Override
	public boolean onBackPressed() {
		// A back press goes to the SDK only while an ad is up and only on the primary adapter;
		// otherwise false leaves it to the app.
		return (enabled && adShowing && primary) ? Chartboost.onBackPressed() : false;
	}
	
	// Only the first started adapter's delegate is registered with Chartboost; callbacks
	// for other locations are forwarded to the adapter registered under that location.
	private class chartBoostDelegate extends ChartboostDelegate {
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			// A callback for another adapter's location goes to that adapter's delegate; a null
			// location, this adapter's own location or an unregistered one falls through to this
			// adapter's flag.
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null))
					return adapter.cbDelegate.shouldDisplayInterstitial(location);
			}
			if (chartboostShouldShow) {
				chartboostShouldShow = false;
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null))
					return adapter.cbDelegate.shouldDisplayRewardedVideo(location);
			}
			if (chartboostShouldShow) {
				chartboostShouldShow = false;
				return true;
			}
			return false;
		}

		@Override
		public void didDisplayInterstitial(String location) {}

		@Override
		public void didCacheInterstitial(String location) {
			// Same routing as above; an unrouted cache callback counts as a successful request for
			// this adapter.
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didCacheInterstitial(location);
					return;
				}
			}
			requestSuccess();
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			if ((location != null) && (!location.equals(netID)) && (chartboostAdapters != null)) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didCacheRewardedVideo(location);
					return;
				}
			}
			requestSuccess();
		}

		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didFailToLoadInterstitial(location, error);
					return;
				}
			}
			// A load failure while adShowing is set counts as a failed display: the ad is closed
			// out and the adapter disabled, instead of reporting a failed request.
			if (adShowing) {
				log("error while displaying ad: " + error.toString());
				adShowing = false;
				adDismissed();
				disableAdapter();
			}
			else
				requestError();
		}
		
		@Override
		public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didFailToLoadRewardedVideo(location, error);
					return;
				}
			}
			if (adShowing) {
				log("error while displaying rewarded ad: " + error.toString());
				adShowing = false;
				adDismissed();
				disableAdapter();
			}
			else
				requestError();
		}

		@Override
		public void didFailToRecordClick(String uri, CBError.CBClickError error) {}

		@Override
		public void didDismissInterstitial(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didDismissInterstitial(location);
					return;
				}
			}
			adShowing = false;
			adDismissed();
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didDismissRewardedVideo(location);
					return;
				}
			}
			// The reward needs both dismissal and completion. If completion came first, needReward
			// is set and the reward is given here; otherwise rewardDismissed lets
			// didCompleteRewardedVideo give it later.
			adShowing = false;
			adDismissed();
			if (rewarded) {
				if (needReward) {
					adRewarded();
				}
				else
					rewardDismissed = true;
			}
		}

		@Override
		public void didCloseInterstitial(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didCloseInterstitial(location);
					return;
				}
			}
			// Closing only clears adShowing; dismissal is reported from the dismiss callbacks.
			adShowing = false;
		}

		@Override
		public void didCloseRewardedVideo(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didCloseRewardedVideo(location);
					return;
				}
			}
			adShowing = false;
		}

		@Override
		public void didClickInterstitial(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didClickInterstitial(location);
					return;
				}
			}
			reportClick();
		}

		@Override
		public void didClickRewardedVideo(String location) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didClickRewardedVideo(location);
					return;
				}
			}
			reportClick();
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			if ((location != null) && (!location.equals(netID))) {
				MWChartboostAdapter adapter = chartboostAdapters.get(location);
				if ((adapter != null) && (adapter.cbDelegate != null)) {
					adapter.cbDelegate.didCompleteRewardedVideo(location, reward);
					return;
				}
			}
			// Example: completion then dismissal sets needReward, and didDismissRewardedVideo then
			// calls adRewarded. Dismissal then completion sets rewardDismissed, and adRewarded
			// runs here. Neither callback alone gives a reward.
			if (rewarded) {
				if (rewardDismissed)
					adRewarded();
				else
					needReward = true;
			}
		}

		@Override
		public void willDisplayVideo(String location) {}
		
		@Override
		public void didInitialize() {
			log("didInitialize");
			initialized = true;
		}
	}

}
