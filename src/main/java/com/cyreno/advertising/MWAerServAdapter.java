/*
 * Connects the AerServ interstitial SDK to MWAdNetAdapter. startNet builds a preloading config
 * with the listener, and request makes a new interstitial from it. Listener events run on the UI
 * thread and become success, error, dismissal or click callbacks, while adReady gates display.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;

import java.util.List;

import org.json.JSONObject;

public class MWAerServAdapter extends MWAdNetAdapter {

	private boolean adReady;

	private AerServInterstitial ad;
	private AerServConfig config;

	@Override
	public void adapterInit(JSONObject jo) {

		netName = "AerServ";

		// Below KitKat the adapter is marked unusable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			unusable = true;
		} else {
			checkUnity();
		}
	}

	@Override
	public boolean startNet() {
		config = new AerServConfig(activity, netID);
		config.setPreload(true);
		config.setPrecache(true);
		config.setEventListener(listener);
		config.enableBackButton(true);
		config.setBackButtonTimeout(5000);

		return true;
	}

	@Override
	public boolean request() {
		// Readiness is reset before each new interstitial, so display refuses until PRELOAD_READY
		// arrives; the result comes only through the listener.
		adReady = false;

		ad = new AerServInterstitial(config);

		return true;
	}

	private AerServEventListener listener = new AerServEventListener() {
		@Override
		public void onAerServEvent(AerServEvent event, List<Object> args) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Any other event type is ignored.
					switch (event) {
						case PRELOAD_READY: {
							adReady = true;
							MWAerServAdapter.this.requestSuccess();
							break;
						}
						case AD_FAILED: {
							MWAerServAdapter.this.requestError();
							break;
						}
						case AD_DISMISSED: {
							MWAerServAdapter.this.adDismissed();
							break;
						}
						case AD_CLICKED: {
							MWAerServAdapter.this.reportClick();
							break;
						}
					}
				}
			});
		}
	};

	@Override
	public boolean isAdReady() {
		return adReady;
	}

	@Override
	public boolean display() {
		boolean success;

		if (isAdReady()) {
			controller.setNoStartStop();
			ad.show();
			success = true;
		} else {
			success = false;
		}

		return success;
	}

}
