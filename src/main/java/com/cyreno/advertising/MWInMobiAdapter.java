/*
 * Connects the InMobi SDK to the MWAdNetAdapter contract. adapterInit turns zoneID into a numeric
 * placement ID, and the SDK is initialised once per process (static started) with netID. After
 * init, a default uncaught exception handler that the SDK replaced is restored at once; otherwise
 * a single check runs again one second later. Each request builds a new interstitial for the
 * placement, and display shows it once ready. The listener callbacks map to the inherited success,
 * error, dismissal and click reporting methods.
 */
package com.cyreno.advertising;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import org.json.JSONObject;

public class MWInMobiAdapter extends MWAdNetAdapter implements InMobiInterstitial.InterstitialAdListener2 {

	static boolean started = false;
	InMobiInterstitial ad;
	/**
	 * Parsed from zoneID in adapterInit; for example, zoneID "123" gives 123.
	 */
	long placementID;
	
	@Override
	public int getAdExpirationTime() {
		return 55;
	}
	
	@Override
	public void expireAd() {
		log("expireAd");
		ad = null;
		adExpired();
	}

	@Override
	public void adapterInit(JSONObject json) {
		netName = "InMobi";
		if (zoneID == null) {
			unusable = true;
			controller.logConfigError("zoneid missing source=" + sourceName);
		}
		else {
			try {
				// Non-numeric text or a value beyond the long range throws NumberFormatException,
				// which is caught below and makes the adapter unusable.
				placementID = Long.parseLong(zoneID);
			} catch (Throwable e) {
				unusable = true;
				controller.logConfigError("zoneid must be a number source=" + sourceName);
			}
		}
	}

	@Override
	public String getSDKVersion() {
		return InMobiSdk.getVersion();
	}
	
	/**
	 * Captured just before SDK init by the adapter that starts the SDK, and compared against again
	 * by the delayed task.
	 */
	Thread.UncaughtExceptionHandler defaultExceptionHandler;

	@Override
	public boolean startNet() {
		if (!started) {
			started = true;
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			InMobiSdk.init(activity, netID);
			log("InMobi initialized");
			// A changed handler is put back at once; if it is unchanged, or none was set, the
			// check runs once more 1000 ms later on the controller's handler.
			if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
				log("restoring default exception handler");
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			}
			else 
				controller.getHandler().postDelayed(ProtectCrashesTask, 1000);
		}
		return true;
	}
	
	// Checks again later in case the SDK replaces the default exception handler after init.
	private Runnable ProtectCrashesTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Removes any pending copies of this task; it does not repost itself, so the
				// delayed check runs only once.
				controller.getHandler().removeCallbacks(ProtectCrashesTask);
			} catch (Throwable e) {}
			if ((defaultExceptionHandler != null) && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())) {
				log("restoring default exception handler");
				Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			}
		}
	};

	@Override
	public boolean request() {
		// Each request makes a new interstitial with this adapter as listener, replacing any
		// earlier one even if that one was loaded.
		ad = new InMobiInterstitial(activity, placementID, this);
		ad.load();
		return true;
	}

	@Override
	public boolean isAdReady() {
		return (ad != null) ? ad.isReady() : false;
	}

	@Override
	public boolean display() {
		if (!isAdReady())
			return false;
		controller.setNoStartStop();
		ad.show();
		return true;
	}

	@Override
	public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
		adDismissed();
	}

	@Override
	public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
		// A display failure closes the ad out as dismissed and then disables the adapter.
		log("onAdDisplayFailed");
		adDismissed();
		disableAdapter();
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {}

	@Override
	public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
		reportClick();
	}

	@Override
	public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus status) {
		log("onAdLoadFailed: " + status.getMessage());
		requestError();
	}

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
		requestSuccess();
	}

	@Override
	public void onAdReceived(InMobiInterstitial inMobiInterstitial) {}

	@Override
	public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> map) {}

	@Override
	public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {}

	@Override
	public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {}

}
