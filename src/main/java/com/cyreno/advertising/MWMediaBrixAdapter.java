/*
 * Adapts the MediaBrix SDK, which is initialized once per process and reports every zone's events
 * to a single listener. Each usable adapter registers its zone in a static map during adapterInit.
 * The first instance to call startNet becomes the primary: it initializes the SDK with itself as
 * the listener and forwards pause and resume. Callbacks for a zone other than the receiver's own
 * are relayed to the mapped adapter; zones with no mapping are dropped. Exception handlers are
 * saved before SDK init and put back after init and on ad close if they have changed.
 */
package com.cyreno.advertising;

import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mediabrix.android.service.MediaBrixService;

import java.util.HashMap;

import org.json.JSONObject;

public class MWMediaBrixAdapter extends MWAdNetAdapter implements IAdEventsListener
{
    /**
     * Maps zone ID to adapter, created by the first adapterInit. A later adapter with the same
     * zone replaces the earlier entry.
     */
    private static HashMap<String,MWMediaBrixAdapter> mbAdapters;
    
    /**
     * True only on the instance that ran SDK init; only that instance forwards onPause and
     * onResume.
     */
    private boolean primary;
    /**
     * Set by onAdReady for this zone; cleared by request and display.
     */
    private boolean adReady;
    // Static: saved once by the instance that initializes the SDK, restored by whichever instance
    // gets the close event.
    private static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private static Thread.UncaughtExceptionHandler threadExceptionHandler;
    
    /**
     * Static, so SDK init runs at most once across all instances.
     */
    protected static boolean started = false;
    
    public void adapterInit(JSONObject params)
    {
        netName = "MediaBrix";
        
        if (mbAdapters == null) {
            mbAdapters = new HashMap<String,MWMediaBrixAdapter>();
        }
        
        if (!unusable) {
            mbAdapters.put(zoneID, this);  // map this zone to its adapter object
        }
    }
    
    private void saveExceptionHandler()
    {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        threadExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
    }
    
    /**
     * Waits 20 ms, ignoring interruption, then resets both handlers if either differs from the
     * saved one. Only the calling thread's own handler is restored.
     */
    private void restoreExceptionHandler()
    {
        try { Thread.sleep(20); }
        catch (Throwable t) { }
        
        if (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler()  || threadExceptionHandler != Thread.currentThread().getUncaughtExceptionHandler()) {
            log("restoring default exception handler");
            
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
            Thread.currentThread().setUncaughtExceptionHandler(threadExceptionHandler);
        }
    }
    
    /**
     * Reads the "sdk" entry of the SDK keyword map; a missing entry or any exception gives
     * "Unknown".
     */
    public String getSDKVersion() 
    {   
        try {
            String version = (String) (((HashMap) MediaBrixService.getKeywords()).get("sdk"));
            
            if (version != null) return version;        
        }
        catch (Throwable t) {}
        
        return "Unknown";
    }
    
    /**
     * Always returns true; calls after the first do nothing.
     */
    public boolean startNet()
    {
        if (!started) {
            started = true;
            primary = true;

            // Must run before initialize, so the restore step has the pre-init handlers to compare
            // against.
            saveExceptionHandler();
            
            MediabrixAPI.getInstance().initialize(activity, "https://mobile.mediabrix.com/v2/manifest/", netID, this);  
            MediabrixAPI.getInstance().onResume(activity);
            
            restoreExceptionHandler();
        }
        
        return true;
    }
    
    public boolean isAdReady() { return adReady; }
    
    public boolean request()
    {
        adReady = false;
        
        MediabrixAPI.getInstance().load(activity, zoneID);
        
        return true;
    }
    
    /**
     * adReady is cleared before show, so a repeated display call cannot show the same load twice.
     * Success is assumed without any confirmation from the SDK.
     */
    public boolean display()
    {
        boolean presented = false;
        
        if (isAdReady()) {
            adReady = false;
            MediabrixAPI.getInstance().show(activity, zoneID);
            presented = true;
        }
        
        return presented;
    }
    
    public void onPause()
    {
        if (enabled && primary) {
            MediabrixAPI.getInstance().onPause(activity);
        }
    }
    
    public void onResume()
    {
        if (enabled && primary) {
            MediabrixAPI.getInstance().onResume(activity);
        }
    }

    public void onStarted(String zone) { }

    /**
     * The SDK calls only the primary's listener. Forwarding needs one hop, since the target's own
     * zoneID matches and takes the else branch.
     */
    public void onAdReady(String zone)
    {
        if (!zone.equals(zoneID)) {
            MWMediaBrixAdapter adapter = mbAdapters.get(zone);
            
            if (adapter != null) {
                adapter.onAdReady(zone);
            }
        }
        else {
            adReady = true;
            requestSuccess();
        }
    }

    public void onAdUnavailable(String zone)
    {
        if (!zone.equals(zoneID)) {
            MWMediaBrixAdapter adapter = mbAdapters.get(zone);
            
            if (adapter != null) {
                adapter.onAdUnavailable(zone);
            }
        }
        else {
            requestError();
        }
    }
    
    public void onAdShown(String zone) { }

    public void onAdClicked(String zone)
    {
        if (!zone.equals(zoneID)) {
            MWMediaBrixAdapter adapter = mbAdapters.get(zone);
            
            if (adapter != null) {
                adapter.onAdClicked(zone);
            }
        }
        else {
            reportClick();
        }
    }

    public void onAdRewardConfirmation(String zone) {}

    /**
     * Handlers are restored before adDismissed, so the controller resumes with the app's handlers
     * in place.
     */
    public void onAdClosed(String zone)
    {
        if (!zone.equals(zoneID)) {
            MWMediaBrixAdapter adapter = mbAdapters.get(zone);
            
            if (adapter != null) {
                adapter.onAdClosed(zone);
            }
        }
        else {
            restoreExceptionHandler();
            adDismissed();
        }
    }
}
