// Stand-in for the MoPub SDK's BaseNativeAd: the network-specific part of a NativeAd.
package com.mopub.nativeads;

public abstract class BaseNativeAd {
    // The NativeAd wrapping this ad, whose event listener hears impressions and clicks.
    NativeAd mNativeAd;
}
