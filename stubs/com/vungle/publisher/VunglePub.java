// Stand-in for the Vungle SDK's VunglePub: init and loads are answered on the main looper, no network.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	private final Set<String> playable = new HashSet<String>();
	private VungleAdEventListener listener;
	private boolean initialized;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId, String[] placements, VungleInitListener initListener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			initialized = true;
			initListener.onSuccess();
		});
	}

	public void clearAndSetEventListeners(VungleAdEventListener eventListener) {
		listener = eventListener;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isAdPlayable(String placement) {
		return playable.contains(placement);
	}

	public void loadAd(String placement) {
		new Handler(Looper.getMainLooper()).post(() -> {
			playable.add(placement);
			listener.onAdAvailabilityUpdate(placement, true);
		});
	}

	/**
	 * Plays even when nothing is loaded here; the SDK reports onUnableToPlayAd instead.
	 */
	public void playAd(String placement, AdConfig config) {
		playable.remove(placement);
		new Handler(Looper.getMainLooper()).post(() -> {
			listener.onAdStart(placement);
			listener.onAdEnd(placement, true, false);
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
