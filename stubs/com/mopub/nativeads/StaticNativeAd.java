// Stand-in for the MoPub SDK's StaticNativeAd: a native ad made of texts and image URLs; impressions and clicks go to the NativeAd's event listener.
package com.mopub.nativeads;

import android.view.View;

public abstract class StaticNativeAd extends BaseNativeAd {
    protected String mTitle;
    protected String mText;
    protected String mCallToAction;
    protected String mIconImageUrl;
    protected String mMainImageUrl;
    protected String mPrivacyInformationIconImageUrl;
    protected String mPrivacyInformationIconClickThroughUrl;

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getCallToAction() {
        return mCallToAction;
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public String getMainImageUrl() {
        return mMainImageUrl;
    }

    public String getPrivacyInformationIconImageUrl() {
        return mPrivacyInformationIconImageUrl;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return mPrivacyInformationIconClickThroughUrl;
    }

    public void recordImpression(View view) {
        if (mNativeAd.mListener != null) mNativeAd.mListener.onImpression(view);
    }

    public void handleClick(View view) {
        if (mNativeAd.mListener != null) mNativeAd.mListener.onClick(view);
    }
}
