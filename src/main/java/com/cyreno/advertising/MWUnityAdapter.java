/*
 * Shares one Unity Ads SDK session among all adapter instances, each bound to its own zoneID. The
 * static flags started, fetched and displaying are common to every instance: the first request
 * initializes the SDK once, fetched turns true when the SDK first reports readiness, and
 * displaying blocks readiness everywhere while an ad shows. request answers at once when an ad is
 * ready; otherwise it schedules requestTask to decide later, and onUnityAdsReady shortens that
 * wait. Finish callbacks arrive at the listener instance and are routed through the zones map to
 * the owning adapter.
 */
package com.cyreno.advertising;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;

import org.json.JSONObject;

public class MWUnityAdapter extends MWAdNetAdapter implements IUnityAdsListener {
   /**
    * Static, so shared by all instances; in this code fetched is only ever set to true.
    */
   private static boolean fetched, started = false;
   private static boolean displaying = false;
   /**
    * Maps each zone id to its adapter so callbacks from the single SDK listener reach the right
    * instance.
    */
   private static HashMap<String, MWUnityAdapter> zones = new HashMap<String, MWUnityAdapter>();
   /**
    * True only for the request that started the SDK and is still waiting for its first readiness
    * report.
    */
   private boolean requestWaiting;

   @Override
   public void adapterInit(JSONObject json){
      netName = "Unity";
      if(!UnityAds.isSupported()){
         unusable = true;
         log("Unity ads not supported on device");
      } else{
         String version = getSDKVersion();
         // A version mismatch is only logged; the adapter stays usable.
         if(!version.equals("2.1.1"))
            controller.logConfigError("Source=" + sourceName + ", sdk version mismatch:" + getSDKVersion());
         if((zoneID != null) && (zoneID.length() > 0)){
            zones.put(zoneID, this);
            log("zoneID=" + zoneID);
            checkUnity();
         } else{
            controller.logConfigError("Source=" + sourceName + ", missing zoneid.");
            unusable = true;
         }
      }
   }

   @Override
   public boolean doesNotifyOfReward(){
      return true;
   }

   @Override
   public String getSDKVersion(){
      return UnityAds.getVersion();
   }

   @Override
   public boolean startNet(){
      return true;
   }

   private void realStartNet(){
      // The static guard makes the SDK initialize once, with the first requesting instance as its
      // listener.
      if(!started){
         started = true;
         UnityAds.setListener(this);
         UnityAds.initialize(activity, netID, this);
      }
   }

   private Runnable requestTask = new Runnable() {

      @Override
      public void run(){
         log("requestTask");
         try{
            // Removes any other pending copy of this task so the outcome is reported once.
            controller.getHandler().removeCallbacks(this);
         } catch(Throwable t){}
         if(isAdReady())
            requestSuccess();
         else
            requestError();
      }

   };

   @Override
   public boolean request(){
      boolean rc = true;
      requestWaiting = false;
      // Read before realStartNet, which sets started.
      boolean wasStarted = started;
      realStartNet();
      if(isAdReady())
         requestSuccess();
      else
         try{
            // Once the SDK has fetched but this zone is not ready, fails at once. Otherwise the
            // first request ever waits 30000 ms, later ones 5000 ms.
            if(!fetched){
               if(!wasStarted){
                  requestWaiting = true;
                  controller.getHandler().postDelayed(requestTask, 30000);
               } else
                  controller.getHandler().postDelayed(requestTask, 5000);
            } else
               rc = false;
         } catch(Throwable t){
            t.printStackTrace();
            rc = false;
         }
      return rc;
   }

   @Override
   public boolean isAdReady(){
      boolean rc = false;
      // Because displaying is static, no instance reports ready while any Unity ad is on screen.
      if(fetched && !displaying)
         rc = UnityAds.isReady(zoneID);
      return rc;
   }

   @Override
   public boolean display(){
      boolean rc = true;
      if(!isAdReady())
         rc = false;
      else{
         displaying = true;
         controller.setNoStartStop();
         UnityAds.show(activity, zoneID);
      }
      return rc;
   }

   @Override
   public void onUnityAdsReady(String zoneId){
      fetched = true;

      // Replaces the 30-second timeout of the starting request with a check 100 ms later.
      if(requestWaiting){
         try{
            controller.getHandler().removeCallbacks(requestTask);
         } catch(Throwable t){}
         try{
            requestWaiting = false;
            controller.getHandler().postDelayed(requestTask, 100);
         } catch(Throwable t){}
      }
   }

   @Override
   public void onUnityAdsStart(String zoneId){
   }

   @Override
   public void onUnityAdsFinish(String zoneId, UnityAds.FinishState finishState){
      // Finish events for another registered zone are forwarded to its adapter; an unknown zone is
      // handled by this instance.
      if((zones.size() > 0) && !zoneId.equals(zoneID)){
         MWUnityAdapter a = zones.get(zoneId);
         if(a != null){
            a.onUnityAdsFinish(zoneId, finishState);
            return;
         }
      }
      displaying = false;
      adDismissed();
      // The reward follows dismissal and requires a COMPLETED finish on a rewarded adapter.
      if(rewarded && (finishState == UnityAds.FinishState.COMPLETED))
         adRewarded();
   }

   @Override
   public void onUnityAdsError(UnityAds.UnityAdsError error, String message){
      // Errors are only logged; a pending requestTask still decides the request's outcome.
      try{
         log("onUnityAdsError: error=" + error.toString() + " message=" + message);
      } catch(Throwable t){}
   }

}
