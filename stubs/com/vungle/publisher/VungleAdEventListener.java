// Stand-in for the Vungle SDK's VungleAdEventListener.
package com.vungle.publisher;

public interface VungleAdEventListener {
	void onAdEnd(String placement, boolean wasSuccessfulView, boolean wasCallToActionClicked);

	void onAdStart(String placement);

	void onUnableToPlayAd(String placement, String reason);

	void onAdAvailabilityUpdate(String placement, boolean isAdAvailable);
}
