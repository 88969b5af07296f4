/*
 * Adapts the Millennial Media interstitial SDK. adapterInit checks the device level, the zone ID
 * and the SDK version. startNet initializes the SDK once per process. request lazily creates the
 * interstitial for zoneID and loads it. Listener callbacks record the creative ID and report load
 * results, clicks, expiry and dismissal; isAdReady also rejects expired ads.
 */
package com.cyreno.advertising;

import com.millennialmedia.AppInfo;
import com.millennialmedia.CreativeInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MWMillennialMediaAdapter extends MWAdNetAdapter implements InterstitialAd.InterstitialListener
{
    private InterstitialAd ad;
    
    private static boolean initialized = false;
    
    /**
     * Only an old device or a missing zoneID makes the adapter unusable. A version that differs
     * from the fixed expected string, including "Unknown", is just logged.
     */
    public void adapterInit(JSONObject params)
    {
        netName = "Millennial Media";
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            unusable = true;
        }
        else if (zoneID == null) {
            unusable = true;
            controller.logConfigError("zoneid missing source=" + sourceName);
        }
        else if (!getSDKVersion().equals("6.6.1-da9a646")) {
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch: " + getSDKVersion());
        }
    }
    
    /**
     * Returns false on devices below Jelly Bean or when SDK setup throws. The site ID comes from
     * netID.
     */
    public boolean startNet()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // Static flag: only the first instance that initializes the SDK without an exception
            // sets it; after a failing init the next call tries again.
            if (initialized) return true;

            try {
                MMSDK.initialize(activity.getApplication());
                AppInfo ai = new AppInfo();
                ai.setSiteId(netID);
                MMSDK.setAppInfo(ai);
                initialized = true;
                return true;
            }
            catch (Throwable t) {
                log("startNet exception: " + t.getMessage());
            }
        }
        
        return false;
    }
    
    /**
     * Reads the public static VERSION field by reflection; any failure gives "Unknown".
     */
    public String getSDKVersion() 
    {   
        String version = "Unknown";

        try {
            Class<?> mmsdk = Class.forName("com.millennialmedia.MMSDK");
            Field version_f = mmsdk.getField("VERSION");
            version = (String) version_f.get(mmsdk);
        }
        catch (Throwable t) {}

        return version;
    }

    /**
     * If createInstance throws, it returns false with ad still null, so the next call retries
     * creation. adID is cleared so that only onLoaded for this load sets it.
     */
    public boolean request()
    {
        if (ad == null)
        {
            try
            {
                ad = InterstitialAd.createInstance(zoneID);
                ad.setListener(this);
            }
            catch (MMException me) {
                log("Request Exception: " + me.getMessage());
                return false;
            }
        }
        
        adID = null;

        ad.load(activity, null);

        return true;
    }

    @Override
    public boolean isAdReady()
    {
        // Expiry is checked before readiness, so an expired but loaded ad is never reported ready.
        if (ad == null || ad.hasExpired())
            return false;

        return ad.isReady();
    }

    /**
     * presented stays false if show throws.
     */
    public boolean display()
    {
        boolean presented = false;
        
        if (isAdReady()) {
            controller.setNoStartStop();
            
            try { ad.show(activity); presented = true; }
            catch (MMException me) { log("Display Exception: " + me.getMessage()); }
        }
        
        return presented;
    }

    @Override
    public void onClosed(InterstitialAd interstitialAd) { adDismissed(); }
    
    @Override
    public void onShown(InterstitialAd interstitialAd)
    {
    }

    /**
     * A failed show is reported the same way as a close, so the controller's display cycle still
     * ends.
     */
    @Override
    public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus) { adDismissed(); }

    /**
     * adID joins demand source and creative ID; for example "x" and "123" give "x-123". With no
     * creative ID, adID stays null. Errors reading the info are ignored, so requestSuccess still
     * runs.
     */
    @Override
    public void onLoaded(InterstitialAd interstitialAd)
    {
        try {
            CreativeInfo ci = interstitialAd.getCreativeInfo();
            
            if (ci != null) {
                String cid = ci.getCreativeId();
                String ds = ci.getDemandSource();
                
                if (cid != null) {
                    if (ds != null) adID = ds + "-" + cid;
                    else adID = cid;
                }
            }
        }
        catch (Throwable e) {}
        
        requestSuccess();
    }

    @Override
    public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus errorStatus)
    {
        // The description is stored before requestError, so the error report can include it.
        requestErrorMsg = errorStatus.getDescription();
        requestError();
    }
    
    @Override
    public void onClicked(InterstitialAd interstitialAd) { reportClick(); }
    
    @Override
    public void onAdLeftApplication(InterstitialAd interstitialAd)
    {
    }
    
    @Override
    public void onExpired(InterstitialAd interstitialAd) { adExpired(); }
}
