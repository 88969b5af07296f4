// Stand-in for the MoPub SDK's WebViewAdUrlGenerator: builds the ad request URL from a host and the ad unit id, keywords and location.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

public class WebViewAdUrlGenerator {
    private String mAdUnitId;
    private String mKeywords;
    private Location mLocation;

    /**
     * Both arguments are ignored here; the SDK adds device and MRAID parameters from them.
     */
    public WebViewAdUrlGenerator(Context context, boolean isStorePictureSupported) {
    }

    public WebViewAdUrlGenerator withAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
        return this;
    }

    public WebViewAdUrlGenerator withKeywords(String keywords) {
        mKeywords = keywords;
        return this;
    }

    public WebViewAdUrlGenerator withLocation(Location location) {
        mLocation = location;
        return this;
    }

    // Example: host "ads.example", id "abc", keywords "a:1" give "http://ads.example/m/ad?id=abc&q=a%3A1".
    public String generateUrlString(String host) {
        StringBuilder url = new StringBuilder("http://").append(host).append("/m/ad?id=").append(Uri.encode(mAdUnitId));
        if (!TextUtils.isEmpty(mKeywords)) url.append("&q=").append(Uri.encode(mKeywords));
        if (mLocation != null) url.append("&ll=").append(mLocation.getLatitude()).append(',').append(mLocation.getLongitude());
        return url.toString();
    }
}
