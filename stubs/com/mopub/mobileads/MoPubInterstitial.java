// Stand-in for the MoPub SDK's MoPubInterstitial: loads through its interstitial view's AdViewController, answered on the main looper; a show posts shown, then dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public class MoPubInterstitialView extends MoPubView {
        public MoPubInterstitialView(Context context) {
            super(context);
        }

        @Override
        void adLoaded() {
            mReady = true;
            if (mInterstitialAdListener != null) mInterstitialAdListener.onInterstitialLoaded(MoPubInterstitial.this);
        }
    }

    private MoPubInterstitialView mInterstitialView;
    private InterstitialAdListener mInterstitialAdListener;
    private Map<String, Object> mLocalExtras = new HashMap<String, Object>();
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mInterstitialView = new MoPubInterstitialView(activity);
        mInterstitialView.setAdUnitId(adUnitId);
    }

    protected void setInterstitialView(MoPubInterstitialView view) {
        mInterstitialView = view;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mInterstitialAdListener = listener;
    }

    public void setKeywords(String keywords) {
        mInterstitialView.setKeywords(keywords);
    }

    public Map<String, Object> getLocalExtras() {
        return mLocalExtras;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        mLocalExtras = localExtras;
    }

    public void load() {
        mInterstitialView.loadAd();
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Nothing is displayed in this stub. A ready interstitial only posts shown and then dismissed
     * to the listener on the main looper. MoPub opens the ad full screen and reports the dismissal
     * once the user closes it.
     */
    public boolean show() {
        if (!mReady) return false;
        mReady = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (mInterstitialAdListener != null) mInterstitialAdListener.onInterstitialShown(MoPubInterstitial.this);
            }
        });
        handler.post(new Runnable() {
            public void run() {
                if (mInterstitialAdListener != null) mInterstitialAdListener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        return true;
    }
}
