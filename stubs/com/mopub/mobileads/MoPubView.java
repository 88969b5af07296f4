// Stand-in for the MoPub SDK's MoPubView: a 320x50 dp banner view whose loads go through its AdViewController and are answered on the main looper.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    protected AdViewController mAdViewController;
    private BannerAdListener mBannerAdListener;

    public MoPubView(Context context) {
        super(context);
        mAdViewController = new AdViewController(context, this);
    }

    public void setAdUnitId(String adUnitId) {
        mAdViewController.setAdUnitId(adUnitId);
    }

    public void setKeywords(String keywords) {
        mAdViewController.setKeywords(keywords);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mBannerAdListener = listener;
    }

    // There is no refresh timer here, so there is nothing to switch.
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        mAdViewController.loadAd();
    }

    // Called by the controller when a load is answered.
    void adLoaded() {
        if (mBannerAdListener != null) mBannerAdListener.onBannerLoaded(this);
    }

    // A destroyed view reports nothing more.
    public void destroy() {
        mBannerAdListener = null;
    }

    /**
     * Fixed here; the SDK reports the loaded ad's size, which is zero before any load.
     */
    public int getAdWidth() {
        return 320;
    }

    public int getAdHeight() {
        return 50;
    }
}
