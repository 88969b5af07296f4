package com.cyreno.advertising;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

/**
 * The host of the ad controller: the app's activity, its sound setting, the layout-based
 * internal ads and the display, dismiss and reward notices.
 */
public interface MWActivity {

	public Activity getActivity();

	public void setNoStartStop();

	public boolean isSoundOn();

	/**
	 * This is a view id inside the layout from getInternalAdLayout.
	 */
	public int getInternalAdLayoutId();

	/**
	 * This is a layout resource id.
	 */
	public int getInternalAdLayout();

	public int getInternalAdButton();

	/**
	 * The View parameter lets it serve as an android:onClick handler.
	 */
	public void internalAdSkipAction(View view);

	public void setCrashString(String key, String value);

	public void adWasDisplayed();

	public void adDismissed();

	public void adRewarded();

	/** image resource id, click URL, second URL and backup URL of internal ad n */
	public ArrayList<String> getInternalAdInfo(int n);

	/**
	 * Gives the count of internal ads the host offers through getInternalAdInfo.
	 */
	public int getMaxInternalAds();

} //MWActivity
