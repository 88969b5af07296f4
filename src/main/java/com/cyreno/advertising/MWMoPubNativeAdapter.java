/*
 * Bridges MoPub native ads into the ad controller, one request at a time: getNative stores an
 * ACNativeAdRequest, finishGetNative builds and sends the MoPub request on the UI thread, and
 * MoPub's listener callbacks onNativeLoad or onNativeFail complete it. The adRequest field holds
 * the single outstanding request; it stays set from getNative until a callback clears it, and a
 * second getNative in that window is refused. The full-screen methods request, isAdReady and
 * display always return false, so ads come only through getNative. Both callbacks measure
 * responseTime from the requestStartTime set just before sending, and put back the default
 * uncaught exception handler captured in adapterInit if another one was installed meanwhile.
 * onNativeLoad also stores auction details that addInfoToEvent later copies into event maps.
 */
package com.cyreno.advertising;

import android.os.Build;
import android.os.Looper;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.RequestParameters.NativeAdAsset;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONObject;

public class MWMoPubNativeAdapter extends MWAdNetAdapter implements MoPubNative.MoPubNativeNetworkListener {

   /**
    * Auction details of the last loaded ad; getNative resets this to null, so addInfoToEvent never
    * reports a previous ad's data for a new request.
    */
   private MWMoPubAdInfo info;
   /**
    * Captured at init so both callbacks can restore it if the process-wide handler was replaced
    * while a request ran.
    */
   private Thread.UncaughtExceptionHandler defaultExceptionHandler;
   /**
    * Non-null exactly while a native request is outstanding; getNative uses it to refuse
    * overlapping requests.
    */
   private ACNativeAdRequest adRequest;

   @Override
   public void adapterInit(JSONObject json){
      netName = "MoPub";
      defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      // The length check only logs a config error; a 31-character id still leaves the adapter
      // usable.
      if(netID.length() != 32)
         controller.logConfigError("netid may be the wrong length source: " + sourceName);
      // Devices below Jelly Bean mark the adapter unusable.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
         unusable = true;
   }

   @Override
   public String getSDKVersion(){
      String ver = "Unknown";
      try{
         // Reflection means a missing class or field leaves "Unknown" instead of failing; any
         // Throwable is swallowed.
         Class cls = Class.forName("com.mopub.common.MoPub");
         Field f = cls.getField("SDK_VERSION");
         ver = (String) f.get(cls);
      } catch(Throwable t){}
      return ver;
   }

   @Override
   public boolean startNet(){
      return true;
   }

   /**
    * Full-screen requests are not offered here: request, isAdReady and display all report false.
    */
   @Override
   public boolean request(){
      return false;
   }

   @Override
   public boolean isAdReady(){
      return false;
   }

   @Override
   public boolean display(){
      return false;
   }

   @Override
   public void addInfoToEvent(HashMap<String, Object> map){
      if(info != null){
         if(info.adDomain != null)
            map.put("advertiser", info.adDomain);
         if(info.bidderName != null)
            map.put("bidder", info.bidderName);
         if(info.bidPrice != null)
            map.put("bid", info.bidPrice);
         if(info.chargePrice != null)
            map.put("price", info.chargePrice);
         // fullAdType takes precedence; both branches write the same key, so at most one ad type
         // is recorded.
         if(info.fullAdType != null)
            map.put("adtype", info.fullAdType);
         else if(info.adType != null)
            map.put("adtype", info.adType);
         if(info.networkType != null)
            map.put("networktype", info.networkType);
      }
   }

   @Override
   public boolean supportsNative(){
      return true;
   }

   /**
    * Used when getNative is called off the main thread; an exception inside the posted runnable is
    * logged instead of escaping on the UI thread.
    */
   private void getNativeOnUIThread(){
      activity.runOnUiThread(new Runnable() {

         @Override
         public void run(){
            try{
               finishGetNative();
            } catch(Throwable t){
               controller.logCriticalError("Exception getnativeOnUIThread", t);
            }
         }
      });
   }

   private void finishGetNative(){
      // Uses the request's activity and the view binder created in getNative; this adapter
      // receives the load and fail callbacks.
      MoPubNative mn = new MoPubNative(adRequest.activity, netID, this);
      MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(adRequest.vb);
      mn.registerAdRenderer(renderer);
      EnumSet<NativeAdAsset> desiredAssets = null;
      // A mainImageId of 0 drops MAIN_IMAGE from the desired assets; title, text, call-to-action
      // text and icon are always requested.
      if(adRequest.mainImageId == 0)
         desiredAssets = EnumSet.of(NativeAdAsset.TITLE, NativeAdAsset.TEXT, NativeAdAsset.CALL_TO_ACTION_TEXT,
                  NativeAdAsset.ICON_IMAGE);
      else
         desiredAssets = EnumSet.of(NativeAdAsset.TITLE, NativeAdAsset.TEXT, NativeAdAsset.CALL_TO_ACTION_TEXT,
                  NativeAdAsset.MAIN_IMAGE, NativeAdAsset.ICON_IMAGE);
      RequestParameters rp = new RequestParameters.Builder().keywords(keywords).desiredAssets(desiredAssets).build();
      // Set immediately before sending, so responseTime in the callbacks covers only the request
      // itself.
      requestStartTime = System.currentTimeMillis();
      mn.makeRequest(rp);
   }

   @Override
   public boolean getNative(ACNativeAdRequest adr){
      boolean rc = false;
      // Refusal returns false and leaves adr untouched.
      if(adRequest != null)
         log("only 1 native ad request can be outstanding at a time");
      else{
         // Flags are reset before the request starts so ready and error describe only this
         // request.
         info = null;
         adr.nativeAdapter = this;
         adr.createViewBinder();
         adr.ready = false;
         adr.error = false;
         adRequest = adr;
         // On the main thread the request is sent directly; otherwise it is posted, and true then
         // means only that the request was started.
         if(Looper.getMainLooper().getThread() == Thread.currentThread())
            finishGetNative();
         else
            getNativeOnUIThread();
         rc = true;
      }
      return rc;
   }

   @Override
   public void nativeDisplayFinished(ACNativeAdRequest adr){
      dismissTime = System.currentTimeMillis();
      clicked = adr.clicked;
      controller.adDisplayEvent(this);
   }

   /**
    * Attributes mediated ads by searching the lower-cased simple class name of the base ad, then
    * of the renderer, for a known network; a base ad class containing "flurry" yields "Flurry".
    * Falls back to "MoPub" when nothing matches or any call throws.
    */
   private String getNetworkName(NativeAd ad){
      String name = "MoPub";
      try{
         String s = ad.getBaseNativeAd().getClass().getSimpleName().toLowerCase();
         if(s.indexOf("facebook") >= 0)
            name = "Facebook";
         else if(s.indexOf("millennial") >= 0)
            name = "Millennial Media";
         else if(s.indexOf("flurry") >= 0)
            name = "Flurry";
         else{
            // The renderer is checked only when the base ad's class name matched no network.
            s = ad.getMoPubAdRenderer().getClass().getSimpleName().toLowerCase();
            if(s.indexOf("facebook") >= 0)
               name = "Facebook";
            else if(s.indexOf("millennial") >= 0)
               name = "Millennial Media";
            else if(s.indexOf("flurry") >= 0)
               name = "Flurry";
         }
      } catch(Throwable t){}
      return name;
   }

   @Override
   public void onNativeLoad(NativeAd nativeAd){
      try{
         responseTime = System.currentTimeMillis() - requestStartTime;
         String network = getNetworkName(nativeAd);
         log("onNativeLoad network=" + network);
         // Restores only when a different handler is now installed, leaving an unchanged one
         // alone.
         if((defaultExceptionHandler != null)
                  && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())){
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
         }
         // Auction details are looked up by this adapter's netID.
         info = MWAdTrackMoPub.getResponse(netID);
         if(adRequest != null){
            adRequest.shown = false;
            adRequest.clicked = false;
            adRequest.finished = false;
            adRequest.adNetwork = network;
            adRequest.ready = true;
            adRequest.nativeAd = nativeAd;
            // The request object becomes the ad's event listener.
            nativeAd.setMoPubNativeEventListener(adRequest);
            adRequest.nativeAdReady();
            // In Unity builds the native images are loaded as well.
            if(controller.unity)
               UnityAdControl.instance.loadNativeImages();
         }
         // Cleared even when no request was stored, so the next getNative is accepted.
         adRequest = null;
      } catch(Throwable t){
         controller.logCriticalError("Exception in onNativeLoad", t);
      }
   }

   @Override
   public void onNativeFail(NativeErrorCode errorCode){
      try{
         responseTime = System.currentTimeMillis() - requestStartTime;
         log("onNativeFail: " + errorCode.toString());
         if((defaultExceptionHandler != null)
                  && (defaultExceptionHandler != Thread.getDefaultUncaughtExceptionHandler())){
            log("restoring default exception handler");
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
         }
         // Marks the request failed before notifying it, so the error flag is set when
         // nativeAdError runs.
         if(adRequest != null){
            adRequest.error = true;
            adRequest.nativeAdError();
         }
         adRequest = null;
      } catch(Throwable t){
         controller.logCriticalError("Exception in onNativeFail", t);
      }
   }

}
