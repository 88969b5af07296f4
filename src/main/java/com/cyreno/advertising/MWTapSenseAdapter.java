/*
 * Wraps a TapSense interstitial: request lazily creates one TapSenseInterstitial with this adapter
 * as listener and reuses it for later loads, display shows it only when ready, and the listener
 * callbacks report load success, load failure and dismissal to the base adapter.
 */
package com.cyreno.advertising;

import com.tapsense.android.publisher.TSErrorCode;
import com.tapsense.android.publisher.TapSenseAds;
import com.tapsense.android.publisher.TapSenseInterstitial;
import com.tapsense.android.publisher.TapSenseInterstitialListener;

import org.json.JSONObject;

public class MWTapSenseAdapter extends MWAdNetAdapter implements TapSenseInterstitialListener {

   /**
    * Created on the first request and reused for every later one.
    */
   private TapSenseInterstitial ad;

   @Override
   public void adapterInit(JSONObject json){
      netName = "TapSense";
      checkUnity();
   }

   @Override
   public String getSDKVersion(){
      return TapSenseAds.getSDKVersion();
   }

   @Override
   public boolean startNet(){
      return true;
   }

   @Override
   public boolean isAdReady(){
      // Reports false until the first request has created the interstitial.
      return ((ad != null) && ad.isReady());
   }

   @Override
   public boolean request(){
      if(ad == null){
         ad = new TapSenseInterstitial(activity, netID, false);
         ad.setListener(this);
      }
      ad.requestAd();
      return true;
   }

   @Override
   public boolean display(){
      boolean rc = false;
      if(isAdReady()){
         // Called before showAd, matching the other adapters' display order.
         controller.setNoStartStop();
         ad.showAd();
         rc = true;
      }
      return rc;
   }

   @Override
   public void onInterstitialLoaded(TapSenseInterstitial interstitial){
      requestSuccess();
   }

   @Override
   public void onInterstitialFailedToLoad(TapSenseInterstitial interstitial, TSErrorCode errorCode){
      requestError();
   }

   /**
    * Showing needs no action; only dismissal is reported.
    */
   @Override
   public void onInterstitialShown(TapSenseInterstitial interstitial){
   }

   @Override
   public void onInterstitialDismissed(TapSenseInterstitial interstitial){
      adDismissed();
   }

}
