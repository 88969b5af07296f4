// Stand-in for the Amazon DTB SDK's DTBAdRequest: a bid request is answered on the main looper, no network.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
	private DTBAdSize size;

	public void setSizes(DTBAdSize size) {
		this.size = size;
	}

	public void loadAd(DTBAdCallback callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new DTBAdResponse(size.slotUUID)));
	}
}
