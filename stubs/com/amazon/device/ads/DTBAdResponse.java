// Stand-in for the Amazon DTB SDK's DTBAdResponse: the bid's keywords for MoPub, naming the slot.
package com.amazon.device.ads;

public class DTBAdResponse {
	private final String slotUUID;

	DTBAdResponse(String slotUUID) {
		this.slotUUID = slotUUID;
	}

	public String getMoPubKeywords() {
		return "amzn_b:" + slotUUID + ",amznslots:o320x480p1";
	}
}
