// Stand-in for the AerServ SDK's AerServInterstitial: a preload is answered on the main looper, no network.
package com.aerserv.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class AerServInterstitial {
	private final AerServConfig config;

	public AerServInterstitial(AerServConfig config) {
		this.config = config;
		if (config.preload)
			new Handler(Looper.getMainLooper()).post(() -> config.eventListener.onAerServEvent(AerServEvent.PRELOAD_READY, new ArrayList<Object>()));
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(() -> config.eventListener.onAerServEvent(AerServEvent.AD_DISMISSED, new ArrayList<Object>()));
	}
}
