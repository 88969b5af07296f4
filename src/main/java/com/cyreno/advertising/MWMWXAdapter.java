/*
 * Adapts a CyrenoInterstitial to the MWAdNetAdapter lifecycle, with support for switching to
 * backup ad servers. adapterInit reads a primary host and an optional list of alternate hosts from
 * the JSON config. request builds the ad against the current host, adds slot and bid keywords, and
 * loads it. Listener callbacks report load success, failure, expiry, clicks and dismissal to the
 * base class. preemptDeadman, and load failures other than no-fill, take the next alternate host
 * into primaryHost and discard the ad so it is rebuilt against that host; both paths consume the
 * same alternateHosts list from the front.
 */
package com.cyreno.advertising;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.CyrenoInterstitial;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWMWXAdapter extends MWAdNetAdapter implements MoPubInterstitial.InterstitialAdListener
{
    /**
     * Created lazily by request and dropped, with its listener detached, whenever the host
     * switches, so a non-null ad is always bound to the current primaryHost.
     */
    private CyrenoInterstitial ad;
    private String primaryHost;
    /**
     * Null when the config has no usable array; otherwise a queue of hosts consumed from index 0.
     */
    private ArrayList<String> alternateHosts;
        
    /**
     * Resets alternateHosts to null, then copies the "alternatehosts" array, skipping null
     * entries; for example ["a","b"] becomes [a, b]. If an exception occurs partway through, the
     * hosts read before it are kept.
     */
    private void processAltHosts(JSONObject params)
    {
        JSONArray alt = null;
        
        alternateHosts = null;
        
        // getJSONArray throws when the key is missing or is not an array; swallowing it means the
        // adapter simply has no alternates.
        try { alt = params.getJSONArray("alternatehosts"); }
        catch (Throwable t) {}
        
        if (alt != null) {
            alternateHosts = new ArrayList<String>();
            
            try {
                for (int i = 0; i < alt.length(); ++i) {
                    String host = alt.getString(i);
                    
                    if (host != null) { 
                        alternateHosts.add(host);
                    }
                }
            }
            catch (Throwable t) {}
        }
    }
    
    /**
     * Config problems are only logged. The adapter is marked unusable only below Jelly Bean, and
     * on those devices alternate hosts are not read and checkUnity is not called.
     */
    public void adapterInit(JSONObject params)
    {
        netName = "MWX";
        
        if (netID.length() != 36) {
            controller.logConfigError("netid may be the wrong length source: " + sourceName);
        }
        
        // A missing key leaves primaryHost null; request then falls back to its built-in default
        // host.
        try { primaryHost = params.getString("primaryhost"); }
        catch (Throwable t) { primaryHost = null; }
        
        if (primaryHost == null) {
            controller.logConfigError("Source=" + sourceName + ", primaryhost missing");
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;
        }
        else {
            processAltHosts(params);
            checkUnity();
        }
    }
    
    /**
     * Reads the public static MBW_SDK_VERSION field by reflection; because the field is static,
     * the object passed to get is ignored. If the class or field is missing or not a String, the
     * result is "Unknown".
     */
    public String getSDKVersion()
    {
        String version = "Unknown";
        
        try {
            Class<?> mopub = Class.forName("com.mopub.common.MoPub");
            Field version_f = mopub.getField("MBW_SDK_VERSION");
            version = (String) version_f.get(mopub);
        }
        catch (Throwable t) {}
        
        return version;
    }
    
    /**
     * Returns false and changes nothing when no alternates remain or the network is down.
     * Otherwise it counts an attempt, advances the host and reports a request error. For example,
     * alternates [h1, h2] become primaryHost h1 with [h2] left.
     */
    public boolean preemptDeadman()
    {
        if (alternateHosts == null || alternateHosts.size() <= 0) return false;
        if (!controller.isNetAvail()) return false;
        
        ++attempts;
        
        primaryHost = alternateHosts.get(0);
        alternateHosts.remove(0);
        
        log("switching to alternate host: " + primaryHost);
        
        // Detaching first stops late callbacks from the abandoned ad from reaching this adapter.
        if (ad != null) {
            ad.setInterstitialAdListener(null);
            ad = null;
        }
        
        requestError();
        
        return true;
    }
    
    public boolean startNet()
    {
        return true;
    }
    
    /**
     * Always returns true; the outcome arrives later through the listener callbacks. The server
     * URL is the host with "/ads/adserver" appended.
     */
    public boolean request()
    {
        adID = null;
        
        if (ad == null) {
            if (primaryHost != null) {
                ad = new CyrenoInterstitial(activity, netID, (primaryHost + "/ads/adserver"), MWAdNetController.CyrenoID);
            }
            else {
                ad = new CyrenoInterstitial(activity, netID, "api.ads.example/ads/adserver", MWAdNetController.CyrenoID);
            }
            
            ad.setInterstitialAdListener(this);
        }       
        
        // Example: keywords "a:b", 2 ads shown and bid 1.5 give "a:b,mwadslot:3,mwbidprice:1.5".
        // With no keywords and no bid, the result is just "mwadslot:3".
        StringBuffer kw = new StringBuffer();
        
        if (keywords != null) {
            kw.append(keywords);
        }
        
        if (kw.length() > 0) {
            kw.append(",");
        }
        
        // One-based number of the ad that would be shown next.
        kw.append("mwadslot:" + (controller.getAdsShown() + 1));
        
        double bid = controller.getBidPrice();
        
        if (bid > 0) {
            kw.append(",mwbidprice:" + bid);
        }
        
        ad.setKeywords(kw.toString());
        
        ad.load();
        
        return true;
    }
    
    @Override
    public boolean isAdReady() { return ad == null ? false : ad.isReady(); }
    
    /**
     * setNoStartStop is called before show, and the result is whatever show returns.
     */
    public boolean display()
    {
        boolean presented = false;
        
        if (isAdReady()) {
            controller.setNoStartStop();
            presented = ad.show();
        }
        
        return presented;
    }

    public void onInterstitialLoaded(MoPubInterstitial interstitial)
    {
        log("onInterstitialLoaded");
        
        requestSuccess();
    }

    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
    {
        log("onInterstitialFailed: " + errorCode);
        
        // Expiry is not a load failure. It only clears an in-flight request flag and reports
        // adExpired if an ad is still held.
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
            
            // Host switching applies only to real server errors: never for no-fill or no-content,
            // and only with the network up and hosts left.
            if (errorCode != MoPubErrorCode.NETWORK_NO_FILL && errorCode != MoPubErrorCode.MBW_NO_CONTENT && controller.isNetAvail() && alternateHosts != null && alternateHosts.size() > 0) {
                primaryHost = alternateHosts.get(0);
                alternateHosts.remove(0);
                
                log("switching to alternate host: " + primaryHost);
                
                if (ad != null) {
                    ad.setInterstitialAdListener(null);
                    ad = null;
                }
                
                // Retries at once only within 15 seconds of requestStartTime. Since request
                // returns true, the early return skips requestError. Otherwise the attempt is
                // counted, and the new host is used on the next request.
                if ((System.currentTimeMillis() - requestStartTime) < 15000 && request()) {
                    return;
                }
                
                ++attempts;
            }
            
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
     * A null creativeId clears adID; only non-null IDs are logged.
     */
    public void readCreativeId(String creativeId) 
    {
        if (creativeId != null) {
            log("creativeId=" + creativeId);
        }
        
        adID = creativeId;
    }
}
