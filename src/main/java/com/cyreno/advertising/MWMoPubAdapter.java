/*
 * Adapts the MoPub SDK for three formats: interstitials through MoPubInterstitial, rewarded video
 * through static MoPub calls keyed by netID when rewarded is set, and banners through MoPubView.
 * Load callbacks fetch the response details from MWAdTrackMoPub into info, which feeds getAdPrice,
 * getAdResponseInfo and addInfoToEvent and is cleared at each request. Rewarded completion and
 * close may arrive in either order; two flags ensure adRewarded runs after adDismissed. Banners
 * bypass request and display: getBanner creates and loads the view, callbacks record timing and
 * notify Unity, and clearBanner tears the view down and reports the display event.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWMoPubAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener, MoPubRewardedVideoListener, MoPubView.BannerAdListener
{
    private MoPubInterstitial ad;
    private MoPubView bannerView;
    /**
     * Set when completion arrives before close, so the reward is paid at close.
     */
    private boolean needReward;
    /**
     * Set at close, so a later completion pays the reward at once.
     */
    private boolean rewardDismissed;
    /**
     * Null until a load succeeds; reset by every request.
     */
    private MWMoPubAdInfo info;
    
    public void adapterInit(JSONObject params)
    {
        netName = "MoPub";

        // A short netID is only logged; the adapter stays usable.
        if (netID.length() < 32) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;
        }
        else {
            checkUnity();
        }
    }   
    
    public String getSDKVersion()
    {
        String version = "Unknown";
        
        try {
            Class<?> mopub = Class.forName("com.mopub.common.MoPub");
            Field version_f = mopub.getField("SDK_VERSION");
            version = (String) version_f.get(mopub);
        }
        catch (Throwable t) {}
        
        return version;
    }
    
    public boolean doesNotifyOfReward() { return true; }

    public boolean startNet()
    {
        if (rewarded) {
            MoPub.initializeRewardedVideo(activity);
            MoPub.setRewardedVideoListener(this);
        }
        
        return true;
    }

    /**
     * Falls back to the base price when there is no info, no charge price or unparseable text, and
     * gives 0 when info exists but the ad is no longer ready. For example, a chargePrice of "0.85"
     * on a ready ad gives 0.85.
     */
    public double getAdPrice()
    {
        double adPrice;
        
        if (info == null) adPrice = super.getAdPrice();
        else if (info.chargePrice == null) adPrice = super.getAdPrice();
        else if (!isAdReady()) adPrice = 0;
        else {
            try {   
                adPrice = Double.parseDouble(info.chargePrice); 
            }
            catch (Throwable t) {
                adPrice = super.getAdPrice();
            }
        }
        
        return adPrice;
    }
    
    /**
     * Clearing the reward flags and info first keeps a previous ad's state from leaking into this
     * load. Rewarded loads go through the static SDK by ad unit, with no interstitial object.
     */
    public boolean request()
    {
        rewardDismissed = false;
        needReward = false;
        info = null;
        
        if (rewarded) {
            MoPub.loadRewardedVideo(netID);
        }
        else {
            if (ad == null) {
                ad = new MoPubInterstitial(activity, netID);
                ad.setInterstitialAdListener(this);
            }
                    
            if (keywords != null) {
                ad.setKeywords(keywords);
            }

            ad.load();
        }
        
        return true;
    }

    public boolean isAdReady()
    {
        if (rewarded) {
            return MoPub.hasRewardedVideo(netID);
        }
        else {
            return ad == null ? false : ad.isReady();
        }
    }

    public boolean display()
    {  
        boolean presented = false;
        
        // A rewarded show is counted as presented with no confirmation from the SDK; an
        // interstitial uses show's result.
        if (isAdReady()) {
            controller.setNoStartStop();
            
            if (rewarded) {
                MoPub.showRewardedVideo(netID);
                presented = true;
            }
            else if (ad.show()) presented = true;
        }
        
        return presented;
    }

    public String getAdResponseInfo()
    {
        return info == null ? null : info.toString();
    }
    
    /**
     * Copies only non-null details into the event; fullAdType takes priority over adType for
     * "adtype".
     */
    public void addInfoToEvent(HashMap<String,Object> event)
    {
        if (info != null) {
            if (info.adDomain != null) event.put("advertiser", info.adDomain);
            if (info.bidderName != null) event.put("bidder", info.bidderName);
            if (info.bidPrice != null) event.put("bid", info.bidPrice);
            if (info.chargePrice != null) event.put("price", info.chargePrice);
            if (info.fullAdType != null) event.put("adtype", info.fullAdType);
            else if (info.adType != null) event.put("adtype", info.adType);
            if (info.networkType != null) event.put("networktype", info.networkType);
        }
    }

    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        log("onInterstitialLoaded");
        
        info = MWAdTrackMoPub.getResponse(netID);
        
        requestSuccess();
    }

    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        log("onInterstitialFailed");
        
        // Expiry only clears an in-flight request flag and reports adExpired if an ad is held;
        // other codes become load errors.
        if (errorCode == MoPubErrorCode.EXPIRED) {
            if (requestInProgress) {
                log("expired with request in progress");
                
                requestInProgress = false;
            }
            
            if (ad != null) {
                adExpired();
            }
        }
        else {
            requestErrorMsg = errorCode.toString();
            
            requestError();
        }
    }

    public void onInterstitialShown(MoPubInterstitial interstitial) {}

    public void onInterstitialClicked(MoPubInterstitial interstitial)
    {
        reportClick();
    }

    public void onInterstitialDismissed(MoPubInterstitial interstitial)
    {
        adDismissed();
    }
    
    /**
     * This adapter takes creative details from info instead, so any call here is logged as a
     * critical error.
     */
    public void readCreativeId(String creativeId)
    {
        controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
    }
    
    @Override
    public void	onRewardedVideoLoadSuccess(String adUnitId)
    {
        info = MWAdTrackMoPub.getResponse(netID);
        
        requestSuccess();
    }
    
    @Override
    public void	onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode)
    {
        requestErrorMsg = errorCode.toString();
        
        requestError();
    }
    
    @Override
    public void	onRewardedVideoStarted(String adUnitId)
    {
    }
    
    @Override
    public void	onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode)
    {
    }
    
    /**
     * Dismissal is reported before any pending reward, for example a completion that arrived
     * earlier.
     */
    @Override
    public void	onRewardedVideoClosed(String adUnitId)
    {
        rewardDismissed = true;
        
        adDismissed();
        
        if (needReward) {
            adRewarded();
        }
    }
    
    /**
     * Ignored when not in rewarded mode. Completed then closed: needReward is set, and the close
     * then runs adDismissed followed by adRewarded. Closed then completed: the reward is paid here
     * at once.
     */
    @Override
    public void	onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward)
    {
        if (rewarded) {
            if (rewardDismissed) { 
                adRewarded();
            }
            else {
                needReward = true;
            }
        }
    }
    
    @Override
    public void	onRewardedVideoClicked(String adUnitId)
    {
        reportClick();
    }
    
    @Override
    public boolean supportsBanners() { return true; }

    /**
     * Builds a fresh view on each call, resets clicked, and starts the clock used for
     * responseTime. Returns null if any step throws.
     */
    public View getBanner(Activity act)
    {
        try {
            log("getBanner");
            
            clicked = false;
            
            bannerView = new MoPubView(act);
            bannerView.setAdUnitId(netID);
            bannerView.setBannerAdListener(this);
            
            if (keywords != null) {
                bannerView.setKeywords(keywords);
            }
            
            requestStartTime = System.currentTimeMillis();
            
            bannerView.loadAd();
            
            return bannerView;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        
        return null;
    }

    /**
     * Autorefresh and the listener are turned off before destroy, so the torn-down view triggers
     * no more callbacks. The display event fires only if a banner existed, and bannerView is
     * nulled even after an exception.
     */
    public void clearBanner()
    {
        try {
            log("clearBanner");
            
            if (bannerView != null) {
                bannerView.setAutorefreshEnabled(false);
                bannerView.setBannerAdListener(null);
                
                ViewGroup parent = (ViewGroup) bannerView.getParent();
                
                if (parent != null) {
                    parent.removeView(bannerView);
                }
                
                bannerView.destroy();
                
                dismissTime = System.currentTimeMillis();
                controller.adDisplayEvent(this);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        
        bannerView = null;
    }
    
    /**
     * Density scale factor of the activity's default display.
     */
    private float getScreenDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        return metrics.density;
    }
    
    /**
     * responseTime is measured from getBanner, and displayTime is set at load time. Unity is
     * notified only while a banner is still held.
     */
    @Override
    public void onBannerLoaded(MoPubView banner)
    {
        try {
            log("onBannerLoaded");
            
            responseTime = System.currentTimeMillis() - requestStartTime;
            
            info = MWAdTrackMoPub.getResponse(netID);
            displayTime = System.currentTimeMillis();
            
            if (bannerView != null && controller.unity && UnityAdControl.instance != null) {
                UnityAdControl.instance.onBannerLoaded();
            }
        }
        catch (Throwable t) {}
    }
    
    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode)
    {
        try {
            log("onBannerFailed");
            
            responseTime = System.currentTimeMillis() - requestStartTime;
            
            // Stops further automatic loads on the failed view.
            if (bannerView != null) {
                bannerView.setAutorefreshEnabled(false);
            }
            
            if (controller.unity && UnityAdControl.instance != null) {
                UnityAdControl.instance.onBannerFailed();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * Reset by each getBanner call.
     */
    @Override
    public void onBannerClicked(MoPubView banner) { clicked = true; }
    @Override
    public void onBannerExpanded(MoPubView banner) {}
    @Override
    public void onBannerCollapsed(MoPubView banner) {}
}
