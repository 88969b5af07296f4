package com.cyreno.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.cyreno.advertising.ACNativeAdRequest;
import com.cyreno.advertising.AdControl2;
import com.cyreno.advertising.MWActivity;
import com.cyreno.advertising.MWAdEvents;
import com.cyreno.advertising.ParamListener;
import com.cyreno.advertising.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's part: an Activity that hosts AdControl2 with the params in its assets, gives the
 * library its internal-ad layout and house-ad info, and shows a banner and a native ad in its own
 * containers. Every library callback is printed.
 */
public class ExampleActivity extends Activity implements MWActivity, MWAdEvents, ParamListener {

	/**
	 * Created in onCreate; every other method here assumes onCreate has already run.
	 */
	AdControl2 adControl;
	ACNativeAdRequest nativeRequest;
	/**
	 * Set only by paramsChanged and polled by the runner; volatile so that a read on another
	 * thread sees the write.
	 */
	volatile boolean paramsReady;

	static void say(String s) {
		System.out.println("    app   <- " + s);
	} //say

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The params come from the app's assets.
		adControl = new AdControl2(this, "assets://adparams.json", null);
		// Registered before the posted check below, so params that become ready later are still
		// announced.
		adControl.getAdParams().addListener(this);
		// Params that loaded while the listener was being added are not announced again, so
		// look once more when the main thread is next free.
		new Handler().post(new Runnable() {
			public void run() {
				if (adControl.getAdParams().ready) {
					paramsChanged();
				}
			}
		});
	} //onCreate

	@Override
	public void onBackPressed() {
		// The activity handles the back press only when the controller does not take it.
		if (!adControl.onBackPressed()) {
			super.onBackPressed();
		}
	} //onBackPressed

	/** Puts a banner from the banner tier into the banner container. */
	View showBanner() {
		View banner = adControl.getBanner(this);
		// getBanner can return null; then nothing is added and null is returned to the caller.
		if (banner != null) {
			((ViewGroup) findViewById(R.id.banner_container)).addView(banner);
		}
		return banner;
	} //showBanner

	/** Asks the native tier for an ad; when it is ready its view goes into the native container. */
	boolean requestNative() {
		final ViewGroup container = (ViewGroup) findViewById(R.id.native_container);
		// Each view id must exist inside R.layout.native_ad.
		nativeRequest = new ACNativeAdRequest(R.layout.native_ad, R.id.native_title, R.id.native_text, R.id.native_cta,
				R.id.native_main_image, R.id.native_icon, R.id.native_privacy_icon) {
			@Override
			public void nativeAdReady() {
				say("nativeAdReady network=" + adNetwork);
				// The container is captured at request time, so the ad lands in the container that
				// existed when the request was made.
				container.addView(getViewForDisplay(container));
			}

			@Override
			public void nativeAdError() {
				say("nativeAdError");
			}
		};
		// Replaces any earlier request; only the latest one is reachable through nativeRequest.
		return adControl.getNative(this, nativeRequest);
	} //requestNative

	// ParamListener

	public synchronized void paramsChanged() {
		// Both the listener and the posted check can get here; the flag and the lock make the
		// announcement happen once.
		if (!paramsReady) {
			paramsReady = true;
			say("paramsChanged: params ready from " + adControl.getAdParams().status);
		}
	} //paramsChanged

	// MWActivity

	public Activity getActivity() {
		return this;
	} //getActivity

	public void setNoStartStop() {
		say("setNoStartStop");
	} //setNoStartStop

	public boolean isSoundOn() {
		return true;
	} //isSoundOn

	public int getInternalAdLayoutId() {
		// This is a view id inside the layout below, not a layout resource.
		return R.id.internal_ad_layout;
	} //getInternalAdLayoutId

	public int getInternalAdLayout() {
		return R.layout.internal_ad;
	} //getInternalAdLayout

	public int getInternalAdButton() {
		return R.id.internal_ad_button;
	} //getInternalAdButton

	/** The Close button of the internal-ad layout (android:onClick), and the library's fallback. */
	public void internalAdSkipAction(View view) {
		say("internalAdSkipAction");
		// Dismissing is done only while an internal ad is showing. The main layout is then set
		// again, because the banner and native containers are looked up in it.
		if (adControl.getInternalAdShowing()) {
			adControl.internalAdDismiss();
			setContentView(R.layout.main);
		}
	} //internalAdSkipAction

	public void setCrashString(String key, String value) {
		say("setCrashString " + key + "=" + value);
	} //setCrashString

	public void adWasDisplayed() {
		say("adWasDisplayed");
	} //adWasDisplayed

	public void adDismissed() {
		say("adDismissed");
	} //adDismissed

	public void adRewarded() {
		say("adRewarded");
	} //adRewarded

	/** The one house ad for the layout-based internal ad: image, click URL, Kochava URL, backup URL. */
	public ArrayList<String> getInternalAdInfo(int n) {
		// n is ignored, so every internal ad gets these four entries in the order MWActivity
		// lists. The image is the drawable id written as a decimal string.
		ArrayList<String> info = new ArrayList<String>();
		info.add(String.valueOf(R.drawable.house_ad_art));
		info.add("market://details?id=com.cyreno.example.house");
		info.add("");
		info.add("http://localhost/house-ad");
		return info;
	} //getInternalAdInfo

	public int getMaxInternalAds() {
		// This is one, matching the single house ad above.
		return 1;
	} //getMaxInternalAds

	// MWAdEvents

	public void adClick(String adSource, String adNet, String placement) {
		say("adClick source=" + adSource + " net=" + adNet + " placement=" + placement);
	} //adClick

	public void logAdEvent(String eventName, HashMap params) {
		// A null params map prints nothing after the name.
		say("logAdEvent " + eventName + (params == null ? "" : " " + params));
	} //logAdEvent

	public void logAdData(Map<String, Object> event) {
		// A missing key prints as "null".
		say("logAdData " + event.get("td_session_event") + " source=" + event.get("source") + " network=" + event.get("network")
				+ " tier=" + event.get("tier") + " placement=" + event.get("placement") + " clicked=" + event.get("clicked"));
	} //logAdData

} //ExampleActivity
