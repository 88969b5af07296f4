// Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: the renderer registered for static native ads (AdapterHelper is handed the view binder itself).
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
    }
}
