/*
 * Thin facade over a single MWAdNetController. Most methods read a controller field or delegate to
 * the controller. Display calls first store the placement on the controller and then ask it to
 * show an ad. The CyreNo id is a static value shared by every controller.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;

public class AdControl2 {

	/**
	 * Assigned only in the constructor, so every instance method depends on construction having
	 * succeeded.
	 */
	private MWAdNetController controller;

	/** lets other modules read the version number directly from the compiled SDK */
	public static final String VERSION = "2.4.8";



	public AdControl2 (MWActivity a, String paramsName, AdTestListener2 adTestListener) {
		Log.i("AdControl2", "Version=" + VERSION);
		controller = new MWAdNetController(a, paramsName, adTestListener);
		// Stamps the facade's version on the controller.
		controller.version = VERSION;
	} //AdControl2

	public static void setCyreNoID (String ID) {
		// A null id becomes an empty string.
		if (ID == null) {
			MWAdNetController.CyrenoID = "";
		} else {
			MWAdNetController.CyrenoID = ID;
		} //if
	} //setCyreNoID

	protected void setUnity (boolean isUnity) {
		controller.unity = isUnity;
	} //setUnity

	public AdParams2 getAdParams(){
		return controller.getAdParams();
	} //getAdParams

	public MWAdNetController getController() {
		return controller;
	}

	public void setLogging (boolean log) { controller.logging = log; }

	public void setAudioManager(AudioManager audioManager) {
		controller.audio = audioManager;
	} //setAudioManager

	public boolean onBackPressed () {
		return controller.onBackPressed();
	} //onBackPressed

	public String getGender () {
		return controller.mwGender;
	} //getgender

	public String getAgeRange () {
		return controller.mwAgeRange;
	} //getrange

	public void allowDemographicAds () {
		controller.allowDemographicAds();
	} //allowdemoads

	public int getDisplayTaskDelayTime () {
		// The rapid delay applies only before the first ad and only if it is positive: adsShown 0,
		// rapidAdDelay 3000 and adDelayTime 30000 gives 3000; once adsShown is 1 it gives 30000.
		return (controller.adsShown == 0 && controller.rapidAdDelay>0 ? controller.rapidAdDelay : controller.adDelayTime);
	} //getDisplayTaskDelayTime

	public long getMinTime () {
		return controller.getMinAdTime();
	}

	public boolean getAdWasDisplayed () {
		return controller.adWasDisplayed;
	} //getAdWasDisplayed

	public boolean isAdDisplaying () {
		return controller.isAdDisplaying();
	} //isAdDisplaying

	public String getSDKVersionFromSource (String source) {
		return controller.getSDKVersionFromSource(source);
	} //getSDKVersionFromSource

	public long getLastAdTime () {
		return controller.lastAdTime;
	} //getLastAdTime

	public String getLastAdNets () {
		return controller.getLastAdNets();
	} //getLastAdNets

	public String getAdvertisingID() {
		return controller.deviceAdvertisingID;
	}

	//return true if it is time to trigger the next ad - else false
	public boolean isTimeForAd () {
		return controller.isTimeForAd();
	} //isTimeForAd

	//return true if an ad request is launched - else false
	public boolean displayAd (String placement) {
		// The placement stays on the controller until the next display call; the no-argument
		// overloads pass null, which clears it.
		controller.placement = placement;
		// Passes true to the controller's displayAd.
		return controller.displayAd(true);
	} //displayAd

	//return true if an ad request is launched - else false
	public boolean displayAd () {
		return displayAd(null);
	} //displayAd

	public boolean displayRewardedAd (String placement) {
		// Shares the same placement field as interstitial display, so the last call of either kind
		// wins.
		controller.placement = placement;
		return controller.displayRewardedAd();
	} //displayRewardedAd

	public boolean displayRewardedAd () {
		return displayRewardedAd(null);
	} //displayRewardedAd

	public boolean isRewardedAdAvailable () {
		return controller.isRewardedAdAvailable();
	} //isRewardedAdAvailable

	public View getBanner (Activity a) {
		return controller.getBanner(a);
	} //getBanner

	public void clearBanner () {
		controller.clearBanner();
	} //clearBanner

	public boolean getNative (Activity a, ACNativeAdRequest adRequest) {
		return controller.getNative(a, adRequest);
	} //getNative

	//cross promotion for Kochava
	public String getBackupInternalURL() {
		// These URLs are plain reads of controller fields and may change after any ad request.
		return controller.backupInternalURL;
	}

	public String getCurrentInternalURL() {
		return controller.currentInternalURL;
	}

	public String getCurrentInternalKochavaURL() {
		return controller.currentInternalKochavaURL;
	}

	public boolean getInternalAdShowing() {
		return controller.internalAdShowing;
	}

	public void setInternalAdShowing(boolean showing) {
		// Writes the controller flag directly without notifying anything.
		controller.internalAdShowing = showing;
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (controller != null) {
		}
	}

	public void internalAdDismiss() {
		controller.internalAdDismiss();
	} //internalAdDismiss

} //AdControl2
