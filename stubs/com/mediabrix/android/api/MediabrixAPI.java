// Stand-in for the MediaBrix SDK's MediabrixAPI: loads are answered on the main looper, no network.
package com.mediabrix.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MediabrixAPI {
	private static final MediabrixAPI instance = new MediabrixAPI();
	private IAdEventsListener listener;

	public static MediabrixAPI getInstance() {
		return instance;
	}

	// The base URL is kept by the real SDK; nothing is fetched here.
	public void initialize(Context context, String baseUrl, String appId, IAdEventsListener listener) {
		this.listener = listener;
	}

	public void onResume(Context context) {
	}

	public void onPause(Context context) {
	}

	public void load(Context context, String zone) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdReady(zone));
	}

	public void show(Context context, String zone) {
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onAdShown(zone);
			listener.onAdClosed(zone);
		});
	}
}
