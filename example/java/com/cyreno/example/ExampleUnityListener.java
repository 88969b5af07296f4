package com.cyreno.example;

import com.cyreno.advertising.UnityAdControl;
import com.cyreno.advertising.UnityAdControlListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine's part: like the Unity plugin, it creates UnityAdControl on the engine's current
 * activity with itself as the listener, and passes every callback on (here: prints it).
 */
public class ExampleUnityListener implements UnityAdControlListener {

	/**
	 * Built in the constructor on UnityPlayer.currentActivity, which must already be set.
	 */
	final UnityAdControl ads;
	volatile boolean paramsReady;

	static void say(String s) {
		System.out.println("    unity <- " + s);
	} //say

	public ExampleUnityListener() {
		ads = new UnityAdControl(UnityPlayer.currentActivity, this, "assets://adparams.json", false);
		ads.verifyActivity();
	} //ExampleUnityListener

	public void adParamsReady() {
		paramsReady = true;
		say("adParamsReady");
	} //adParamsReady

	public void adDisplayTimeout() {
		say("adDisplayTimeout");
	} //adDisplayTimeout

	/**
	 * The value comes before the key, as in UnityAdControlListener.
	 */
	public void adCrashData(String value, String key) {
		say("adCrashData " + key + "=" + value);
	} //adCrashData

	public void adDismissed() {
		say("adDismissed");
	} //adDismissed

	public void adRewarded() {
		say("adRewarded");
	} //adRewarded

	/** The event arrives as {"eventdata":[{"key":..,"value":..},..]}; a few keys are shown. */
	public void logAdData(String json) {
		StringBuilder sb = new StringBuilder("logAdData");
		try {
			// Flattens the key/value pairs into one object; a repeated key keeps its last value.
			JSONObject event = new JSONObject();
			JSONArray a = new JSONObject(json).getJSONArray("eventdata");
			for (int i = 0; i < a.length(); i++) {
				event.put(a.getJSONObject(i).getString("key"), a.getJSONObject(i).get("value"));
			}
			// optString gives "" for a key that is absent.
			sb.append(" " + event.optString("td_session_event") + " source=" + event.optString("source") + " network="
					+ event.optString("network") + " tier=" + event.optString("tier") + " clicked=" + event.optString("clicked"));
		} catch (Exception e) {
			// If the JSON is malformed or a pair lacks key or value, the raw string is printed
			// instead.
			sb.append(" " + json);
		}
		say(sb.toString());
	} //logAdData

	public void requestSuccess() {
		say("requestSuccess");
	} //requestSuccess

	public void requestError() {
		say("requestError");
	} //requestError

} //ExampleUnityListener
