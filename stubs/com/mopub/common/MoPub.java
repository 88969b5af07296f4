// Stand-in for the MoPub SDK's MoPub: the version constants the adapters read by reflection and the rewarded video calls, answered on the main looper without any network.
package com.mopub.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.mobileads.MoPubRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPub {
    // The build CyrenoInterstitial reports is 4.17.0.18; SDK_VERSION is its base version.
    public static final String SDK_VERSION = "4.17.0";
    public static final String MBW_SDK_VERSION = "4.17.0.18";

    private static MoPubRewardedVideoListener sRewardedVideoListener;
    // Ad units holding a loaded rewarded video, from the load answer until shown.
    private static final Set<String> sLoadedAdUnits = new HashSet<String>();

    public static void initializeRewardedVideo(Activity activity) {
        // Nothing to set up: loads are answered locally.
    }

    public static void setRewardedVideoListener(MoPubRewardedVideoListener listener) {
        sRewardedVideoListener = listener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        post(new Runnable() {
            public void run() {
                sLoadedAdUnits.add(adUnitId);
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return sLoadedAdUnits.contains(adUnitId);
    }

    /**
     * Unlike the SDK, no video plays: started, completed and closed are posted back to back right
     * after the show.
     */
    public static void showRewardedVideo(final String adUnitId) {
        if (!sLoadedAdUnits.remove(adUnitId)) return;
        post(new Runnable() {
            public void run() {
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoStarted(adUnitId);
            }
        });
        post(new Runnable() {
            public void run() {
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
            }
        });
        post(new Runnable() {
            public void run() {
                if (sRewardedVideoListener != null) sRewardedVideoListener.onRewardedVideoClosed(adUnitId);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
