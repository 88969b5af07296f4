// Stand-in for the AerServ SDK's AerServConfig: the placement, preload and event listener for an interstitial.
package com.aerserv.sdk;

import android.content.Context;

public class AerServConfig {
	boolean preload;
	AerServEventListener eventListener;

	public AerServConfig(Context context, String placement) {
	}

	public void setPreload(boolean preload) {
		this.preload = preload;
	}

	public void setPrecache(boolean precache) {
	}

	public void setEventListener(AerServEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void enableBackButton(boolean enabled) {
	}

	public void setBackButtonTimeout(int millis) {
	}
}
