// Stand-in for the MoPub SDK's NativeAd: pairs a loaded ad with its renderer and holds the listener for its impressions and clicks.
package com.mopub.nativeads;

import android.view.View;

public class NativeAd {
    public interface MoPubNativeEventListener {
        void onImpression(View view);
        void onClick(View view);
    }

    private final BaseNativeAd mBaseNativeAd;
    private final MoPubStaticNativeAdRenderer mRenderer;
    MoPubNativeEventListener mListener;

    NativeAd(BaseNativeAd baseNativeAd, MoPubStaticNativeAdRenderer renderer) {
        mBaseNativeAd = baseNativeAd;
        mRenderer = renderer;
        baseNativeAd.mNativeAd = this;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }

    public MoPubStaticNativeAdRenderer getMoPubAdRenderer() {
        return mRenderer;
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        mListener = listener;
    }
}
