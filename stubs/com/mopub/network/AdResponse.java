// Stand-in for the MoPub SDK's AdResponse: a value holder for the ad server's answer, as handed to MWAdTrackMoPub.trackResponse.
package com.mopub.network;

public class AdResponse {
    private final String mAdUnitId;
    private final String mNetworkType;
    private final String mAdType;
    private final String mFullAdType;
    private final String mDspCreativeId;
    private final String mClickTrackingUrl;
    private final String mImpressionTrackingUrl;

    /**
     * Built directly from these seven values in this stub. MoPub builds its AdResponse through a
     * Builder instead.
     */
    public AdResponse(String adUnitId, String networkType, String adType, String fullAdType,
            String dspCreativeId, String clickTrackingUrl, String impressionTrackingUrl) {
        mAdUnitId = adUnitId;
        mNetworkType = networkType;
        mAdType = adType;
        mFullAdType = fullAdType;
        mDspCreativeId = dspCreativeId;
        mClickTrackingUrl = clickTrackingUrl;
        mImpressionTrackingUrl = impressionTrackingUrl;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getFullAdType() {
        return mFullAdType;
    }

    public String getDspCreativeId() {
        return mDspCreativeId;
    }

    public String getClickTrackingUrl() {
        return mClickTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return mImpressionTrackingUrl;
    }
}
