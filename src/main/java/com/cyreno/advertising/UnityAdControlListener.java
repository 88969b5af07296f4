package com.cyreno.advertising;

/**
 * Implemented on the engine side and handed to UnityAdControl.
 */
public interface UnityAdControlListener {

	public void adParamsReady();

	public void adDisplayTimeout();

	/**
	 * The value comes before the key.
	 */
	public void adCrashData(String value, String key);

	public void adDismissed();

	public void adRewarded();

	public void logAdData(String json);

	public void requestSuccess();

	public void requestError();

} //UnityAdControlListener
