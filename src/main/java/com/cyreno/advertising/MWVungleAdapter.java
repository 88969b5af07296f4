/*
 * Connects Vungle placements to the VunglePub singleton, one zoneID per adapter instance,
 * registered in a static map during adapterInit. The first startNet initializes the SDK with every
 * placement registered so far and marks that instance primary; on success the primary becomes the
 * sole event listener. Its callbacks forward events for other placements to the owning instance
 * through the map, so adapterInit of all instances must precede the first startNet for their
 * placements to be included. request loads a placement once the SDK is initialized,
 * onAdAvailabilityUpdate answers a pending request, and onAdEnd reports click, completion,
 * dismissal and reward. Only the primary forwards onPause and onResume.
 */
package com.cyreno.advertising;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VungleAdEventListener;
import com.vungle.publisher.VungleInitListener;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class MWVungleAdapter extends MWAdNetAdapter implements VungleAdEventListener {

   private static boolean started;
   private VunglePub ad;
   private boolean primary;
   /**
    * Always equals this; the init listener uses it to register the primary adapter.
    */
   private MWVungleAdapter instance;
   /**
    * completedView holds the outcome of the last ad end and is reported by addInfoToEvent.
    */
   boolean noSkip, completedView;
   private static HashMap<String, MWVungleAdapter> vungleAdapters;

   @Override
   public void adapterInit(JSONObject json){
      netName = "Vungle";
      instance = this;
      // Returns before noskip is read or the adapter is registered, so this instance never enters
      // the map.
      if(zoneID == null){
         unusable = true;
         controller.logConfigError("zoneid missing source=" + sourceName);
         return;
      }
      // Only a noskip value of 1 disables skipping; the default 0 or any other value leaves it
      // off.
      if(1 == getPositiveIntParam(json, "noskip", 0))
         noSkip = true;
      else
         noSkip = false;
      if(vungleAdapters == null)
         vungleAdapters = new HashMap<String, MWVungleAdapter>();
      vungleAdapters.put(zoneID, this);
      checkUnity();
   }

   @Override
   public void addInfoToEvent(HashMap<String, Object> m){
      if(completedView)
         m.put("ad_completed", "Y");
      else
         m.put("ad_completed", "N");
   }

   @Override
   public String getSDKVersion(){
      return "VungleDroid/5.1.0";
   }

   @Override
   public boolean startNet(){
      // Every instance takes the singleton so isAdReady and request work, but only the first runs
      // init.
      ad = VunglePub.getInstance();
      if(!started){
         started = true;
         primary = true;
         // The placement list is taken from the map at this moment; adapters initialized later are
         // not passed to init.
         Set<String> keys = vungleAdapters.keySet();
         Object[] objs = keys.toArray();
         String[] placements = new String[objs.length];
         for(int i = 0; i < objs.length; i++){
            placements[i] = objs[i].toString();
            log(placements[i]);
         }
         ad.init(activity, netID, placements, new VungleInitListener() {
            @Override
            public void onSuccess(){
               log("Vungle initialized");
               ad.clearAndSetEventListeners(instance);
            }

            @Override
            public void onFailure(Throwable e){
               // Init failure is only logged; request keeps checking isInitialized and returns
               // false meanwhile.
               controller.logCriticalError("Vungle init failed: " + e.getLocalizedMessage(), e);
            }
         });
      }
      return true;
   }

   @Override
   public boolean doesNotifyOfReward(){
      return true;
   }

   @Override
   public boolean isAdReady(){
      // False until startNet has fetched the singleton.
      if(ad == null)
         return false;
      return ad.isAdPlayable(zoneID);
   }

   @Override
   public boolean request(){
      boolean rc = true;
      if(isAdReady())
         requestSuccess();
      else if(!ad.isInitialized()){
         log("request: not yet initialized");
         rc = false;
      } else
         ad.loadAd(zoneID);
      return rc;
   }

   @Override
   public boolean display(){
      boolean rc = false;
      if(isAdReady()){
         AdConfig cfg = new AdConfig();
         // The back button is delayed for rewarded or noskip ads; only plain skippable ads enable
         // it immediately.
         if(rewarded)
            cfg.setBackButtonImmediatelyEnabled(false);
         else if(noSkip)
            cfg.setBackButtonImmediatelyEnabled(false);
         else
            cfg.setBackButtonImmediatelyEnabled(true);
         controller.setNoStartStop();
         ad.playAd(zoneID, cfg);
         rc = true;
      }
      return rc;
   }

   @Override
   public void onPause(){
      // Only the primary forwards lifecycle events, so the SDK gets one call per event however
      // many instances exist.
      if((ad != null) && primary)
         ad.onPause();
   }

   @Override
   public void onResume(){
      if((ad != null) && primary)
         ad.onResume();
   }

   @Override
   public void onAdEnd(String placement, boolean wasSuccessFulView, boolean wasCallToActionClicked){
      // Events for another placement go to its adapter; an unregistered placement is dropped.
      if(!placement.equals(zoneID)){
         MWVungleAdapter a = vungleAdapters.get(placement);
         if(a != null)
            a.onAdEnd(placement, wasSuccessFulView, wasCallToActionClicked);
         return;
      }
      // The click is reported first, and completedView is set before dismissal so it reflects this
      // view.
      if(wasCallToActionClicked)
         reportClick();
      completedView = wasSuccessFulView;
      adDismissed();
      if(rewarded && wasSuccessFulView)
         adRewarded();
   }

   @Override
   public void onAdStart(String placement){
   }

   @Override
   public void onUnableToPlayAd(String placement, String reason){
      if(!placement.equals(zoneID)){
         MWVungleAdapter a = vungleAdapters.get(placement);
         if(a != null)
            a.onUnableToPlayAd(placement, reason);
         return;
      }
      log("onUnableToPlayAd: " + reason);
      // A failure to play disables this adapter.
      disableAdapter();
   }

   public void onVideoView(boolean isCompletedView, int watchedMillis, int videoMillis){
   }

   @Override
   public void onAdAvailabilityUpdate(String placement, boolean isAdAvailable){
      if(!placement.equals(zoneID)){
         MWVungleAdapter a = vungleAdapters.get(placement);
         if(a != null)
            a.onAdAvailabilityUpdate(placement, isAdAvailable);
         return;
      }
      log("onAdAvailabilityUpdate isAdAvailable=" + isAdAvailable);
      // Availability updates arriving outside a pending request are only logged.
      if(requestInProgress){
         if(isAdAvailable)
            requestSuccess();
         else
            requestError();
      }
   }
}
