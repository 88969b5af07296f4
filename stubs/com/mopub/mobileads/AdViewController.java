// Stand-in for the MoPub SDK's AdViewController: holds a MoPubView's ad unit id and keywords and answers its loads; each load builds its URL through generateAdUrl.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mraid.MraidNativeCommandHandler;

public class AdViewController {
    private final Context mContext;
    private final MoPubView mMoPubView;
    private String mAdUnitId;
    private String mKeywords;
    // The URL the last load asked for (nothing is fetched here).
    String mUrl;

    public AdViewController(Context context, MoPubView view) {
        mContext = context;
        mMoPubView = view;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getKeywords() {
        return mKeywords;
    }

    void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    // No location is gathered here.
    public Location getLocation() {
        return null;
    }

    String generateAdUrl() {
        return new WebViewAdUrlGenerator(mContext, MraidNativeCommandHandler.isStorePictureSupported(mContext))
                .withAdUnitId(getAdUnitId())
                .withKeywords(getKeywords())
                .withLocation(getLocation())
                .generateUrlString("ads.mopub.com");
    }

    /**
     * Every load reports loaded here; unlike the SDK, no request is made and no failure is ever
     * posted.
     */
    void loadAd() {
        mUrl = generateAdUrl();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mMoPubView.adLoaded();
            }
        });
    }
}
