/*
 * Wraps one Facebook Audience Network interstitial per adapter. startNet or request creates it on
 * first need, with this adapter as its listener. Around those SDK calls the process's default
 * uncaught exception handler is captured and put back if the SDK replaced it. The listener
 * callbacks map to the inherited request, dismissal and click reporting methods. expireAd drops
 * the ad so the next request builds a fresh one.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MWFANAdapter extends MWAdNetAdapter implements InterstitialAdListener {

	private InterstitialAd ad;
	com.facebook.ads.BuildConfig buildConfig;
	
	@Override
	public int getAdExpirationTime() {
		return 25;
	}
	
	@Override
	public void expireAd() {
		log("expireAd");
		// The listener is detached before the ad is dropped so late callbacks from the discarded
		// object no longer reach this adapter.
		ad.setAdListener(null);
		ad = null;
		adExpired();
	}

	@Override
	public void adapterInit(JSONObject json) {
		netName = "FAN";
		// On devices below API level 15 the adapter is marked unusable and not set up further.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			unusable = true;
		}
		else {
			// A version other than the expected one is only logged as a config error; it does not
			// make the adapter unusable.
			if (!getSDKVersion().equals("4.26.1"))
				controller.logConfigError("Source=" + sourceName + ", sdk version mismatch " + getSDKVersion());
			checkUnity();
		}
	}

	@Override
	public boolean startNet() {
		// The SDK may replace the default exception handler; put ours back if it did.
		Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (ad == null) {
			ad = new InterstitialAd(activity, netID);		
			ad.setAdListener(this);
		}
		if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			log("restoring default exception handler");
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}
		return true;
	}

	@Override
	public String getSDKVersion() {
		String sdkVersion = "Unknown";
		try {
			// Reads the SDK's static VERSION_NAME by reflection; any failure, such as a missing
			// class or field, yields "Unknown".
			Class<?> clazz = Class.forName("com.facebook.ads.BuildConfig");
			Field field = clazz.getField("VERSION_NAME");
			sdkVersion = (String)field.get(clazz);
		}
		catch (Throwable e) {}
		return sdkVersion;
	}

	@Override
	public boolean request() {
		// Same handler check as in startNet, here also covering loadAd.
		Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (ad == null) {
			ad = new InterstitialAd(activity, netID);		
			ad.setAdListener(this);
		}
		ad.loadAd();
		if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()) {
			log("restoring default exception handler");
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}
		return true;
	}

	@Override
	public boolean isAdReady() {
		return (ad == null) ? false : ad.isAdLoaded();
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
	public void onAdClicked(Ad ad) {
		reportClick();
	}
	
	@Override
	public void onInterstitialDismissed(Ad ad) {
		adDismissed();
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {}
	
	@Override
	public void onAdLoaded(Ad ad) {
		requestSuccess();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		requestErrorMsg = error.getErrorMessage();
		requestError();
	}

	@Override
	public void onLoggingImpression(Ad ad) {}

	
}
