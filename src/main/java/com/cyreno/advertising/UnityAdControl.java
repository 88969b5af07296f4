/*
 * Bridges a Unity game to the AdControl2 ad library, forwarding Unity's calls to it and its
 * callbacks back to a UnityAdControlListener. The constructor builds adControl on the UI thread,
 * so until that runnable runs, most public methods take their null branch and return false, an
 * empty string or the caller's default. Banner views are created, placed and removed only inside
 * UI-thread runnables. A native ad is fetched through nativeAdRequest, and its images download on
 * a background thread; they are kept only if that request is still the current one, and a lock on
 * this object guards that check. Dismiss, reward and display-timeout callbacks are delivered to
 * Unity on the UI thread.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.mopub.common.util.Drawables;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.StaticNativeAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java Proxy for Unity
 */

public class UnityAdControl implements AdTestListener2, MWActivity, MWAdEvents, ParamListener {

    /**
     * Set by every construction; the constructor's runnable hands it to AdControl2 as activity
     * host, params listener and, in test mode, test listener.
     */
    protected static UnityAdControl instance = null;

    private Activity activity;
    private AdControl2 adControl;
    private UnityAdControlListener unityListener;
    private RelativeLayout bannerLayout;
    private PopupWindow bannerPopup;
    /**
     * The banner view from adControl; while non-null, showBanner only moves it instead of building
     * a new one.
     */
    private View banner;
    /**
     * Position code 0 to 6 read by setBannerGravity; it is stored before posting so the UI
     * runnable sees the latest value.
     */
    private int bannerPosition;
    private boolean sounds;
    private boolean logging;
    private boolean demoAds;
    /**
     * Volatile because Unity polls these fields while the download thread and requestNativeAd
     * write them.
     */
    private volatile ACNativeAdRequest nativeAdRequest;
    private volatile MWByteArrayBuffer nativeIconImage;
    private volatile MWByteArrayBuffer nativePrivacyImage;

    /**
     * Leaves every field at its default value; the other constructor does all the wiring.
     */
    public UnityAdControl(){
    }

    /**
     * adControl is still null when this returns, because it is assigned in a UI-thread runnable.
     * logging and demoAds are read inside that runnable, so setLogging or allowDemographicAds
     * called in the meantime still take effect.
     */
    public UnityAdControl(Activity act, UnityAdControlListener unity, final String paramsName, final boolean test){

        this.activity = act;
        unityListener = unity;
        instance = this;
        // Sounds start on; the ad library reads this through isSoundOn.
        sounds = true;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (test) {
                    adControl = new AdControl2(instance, paramsName, instance);
                } else {
                    adControl = new AdControl2(instance, paramsName, null);
                }
                adControl.setUnity(true);
                if(logging) {
                    adControl.setLogging(true);
                }
                if(demoAds){
                    adControl.allowDemographicAds();
                }
                AdParams2 adparams = adControl.getAdParams();
                adparams.addListener(instance);
                // If the params were already loaded before the listener was added, Unity is told
                // right away; otherwise it hears later through paramsChanged.
                if(adparams.ready){
                    notifyUnityReady();
                }
                adControl.setAudioManager((AudioManager)activity.getSystemService(Activity.AUDIO_SERVICE));
            }
        });

    }

    // same as method in adcontrol but needed for Unity
    public static void setCyreNoID(String newID) {
        // Static, so Unity can set the id before any instance exists.
        AdControl2.setCyreNoID(newID);
    }

    /**
     * Looks up UnityPlayer.currentActivity by reflection, so there is no compile-time link to
     * Unity classes. A mismatch is only logged: the saved activity is kept, and any lookup failure
     * is printed.
     */
    public void verifyActivity(){
        try{
            Log.e("UnityAdControl","verifyActivity");
            Class unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Field currentActivity = unityPlayer.getField("currentActivity");
            // currentActivity is a static field, so the object passed to get does not matter.
            Activity act = (Activity)currentActivity.get(unityPlayer);
            if(act != activity){
                // activity changed
                Log.e("UnityAdControl","current activity is different than saved activity");
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Does nothing without a listener; both callers run it on the UI thread.
     */
    void notifyUnityReady(){
        if(unityListener != null){
            unityListener.adParamsReady();
        }
    }

    /**
     * The params callback may come from any thread, so it is posted to keep adParamsReady on the
     * UI thread.
     */
    public void paramsChanged() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyUnityReady();
            }
        });
    }

    /**
     * Ignored until adControl and its params exist; unlike logging, the value is not kept for
     * later.
     */
    public void setListenerTimeout(int timeout){
        if(adControl != null) {
            AdParams2 adparams = adControl.getAdParams();
            if(adparams != null){
                adparams.setListenerTimeout(timeout);
            }
        }
    }

    /**
     * The flag is stored even when adControl is null, so the constructor's runnable can apply it
     * later.
     */
    public void setLogging(boolean log) {

        if(adControl != null){
            adControl.setLogging(log);
        }
        logging = log;
    }

    // two-stage display timeout, each stage waits half of unityDisplayTimeout

    private Runnable displayTimeoutTask1 = new Runnable() {
        @Override
        public void run() {
            // Stage one cancels the pending posts, then schedules stage two for the other half
            // only if no ad is on screen yet. Example: unityDisplayTimeout 4000 gives checks at
            // 2000 ms and at 4000 ms after the display call. Errors from the handler are
            // swallowed.
            clearDisplayTimeout();
            if(!adControl.isAdDisplaying()) {
                try {
                    adControl.getController().handler.postDelayed(displayTimeoutTask2, adControl.getController().unityDisplayTimeout / 2);
                } catch (Throwable t) {
                }
            }
        }
    };

    private Runnable displayTimeoutTask2 = new Runnable() {
        @Override
        public void run() {
            // Stage two reports adDisplayTimeout to Unity on the UI thread only if the ad still
            // isn't displaying.
            clearDisplayTimeout();
            if(unityListener != null && !adControl.isAdDisplaying()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unityListener.adDisplayTimeout();
                    }
                });
            }
        }
    };

    /**
     * Removes both stages, each in its own try so a failure on the first still removes the second.
     * Dismiss and reward call this so no timeout reaches Unity after the ad ends.
     */
    private void clearDisplayTimeout() {
        try {
            adControl.getController().handler.removeCallbacks(displayTimeoutTask1);
        } catch (Throwable t) {
        }
        try {
            adControl.getController().handler.removeCallbacks(displayTimeoutTask2);
        } catch (Throwable t) {
        }
    }

    /**
     * Arms the timer only when there is a listener and the timeout is at least 1000 ms. Example:
     * 800 means no timer; 3000 posts stage one at 1500 ms.
     */
    private void setupDisplayTimeout() {
        if(unityListener != null) {
            int timeout = adControl.getController().unityDisplayTimeout;
            if (timeout >= 1000) {
                try {
                    adControl.getController().handler.postDelayed(displayTimeoutTask1, timeout / 2);
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Codes 0 to 2 are top left, top centre and top right; 3 is the centre; 4 to 6 are bottom
     * left, bottom centre and bottom right. Any other value falls back to top left, like 0.
     * Example: 5 gives CENTER_HORIZONTAL | BOTTOM.
     */
    private void setBannerGravity(int position) {

        switch (position) {
            case 0:
                bannerLayout.setGravity(Gravity.LEFT | Gravity.TOP);
                break;
            case 1:
                bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                break;
            case 2:
                bannerLayout.setGravity(Gravity.RIGHT | Gravity.TOP);
                break;
            case 3:
                bannerLayout.setGravity(Gravity.CENTER);
                break;
            case 4:
                bannerLayout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                break;
            case 5:
                bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                break;
            case 6:
                bannerLayout.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                break;
            default:
                bannerLayout.setGravity(Gravity.LEFT | Gravity.TOP);
                break;
        }
    }

    /**
     * On the first call it asks adControl for a banner and wraps it in a full-screen
     * RelativeLayout added over the activity content; gravity then places the banner in that area.
     * If getBanner returns null, nothing is added and the next call tries again. Later calls only
     * reapply the gravity. Errors are swallowed.
     */
    private void showBannerOnUIThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (banner == null) {
                        banner = adControl.getBanner(activity);
                        if (banner != null) {
                            bannerLayout = new RelativeLayout(getActivity());
                            setBannerGravity(bannerPosition);
                            bannerLayout.addView(banner);
                            // MATCH_PARENT makes the wrapper cover the whole content area, so the
                            // gravity positions the banner relative to the screen.
                            activity.addContentView(bannerLayout, new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            bannerLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        setBannerGravity(bannerPosition);
                    }
                } catch (Throwable t) {
                }
            }
        });
    }

    private void handleShowBanner() {

        try {
            showBannerOnUIThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread, so the nested post in
     * showBannerOnUIThread adds no second delay there.
     */
    public void showBanner(final int position) {
        try {
            bannerPosition = position;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    handleShowBanner();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in order: dismiss the popup, let adControl clear its banner, detach the banner
     * from the wrapper, then detach the wrapper from its parent.
     */
    private void handleClearBanner() {

        try {
            if (bannerPopup != null) bannerPopup.dismiss();
            adControl.clearBanner();
            if (bannerLayout != null) {
                if(banner != null){
                    bannerLayout.removeView(banner);
                }
                ViewGroup p = (ViewGroup) bannerLayout.getParent();
                if (p != null) p.removeView(bannerLayout);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The fields are nulled even after a failure, so the next showBanner builds a fresh
        // wrapper.
        bannerLayout = null;
        banner = null;
        bannerPopup = null;
    }

    public void clearBanner() {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    handleClearBanner();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void onBannerFailed() {}


    /**
     * Returns the display's density scale, for example 2.0 on a screen with two pixels per dp.
     */
    private float getScreenDensity(){

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return  metrics.density;
    }

    /**
     * The ad size is multiplied by density to set pixel layout sizes; the cast result is
     * truncated. Example: 320 x 50 at density 1.5 gives 480 x 75 px. Any cast or layout failure is
     * swallowed and leaves the size unchanged.
     */
    private void onBannerLoadedOnUIThread(){

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    MoPubView bv = (MoPubView) banner;
                    int height = bv.getAdHeight();
                    int width = bv.getAdWidth();
                    float density = getScreenDensity();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bv.getLayoutParams();
                    params.width = (int)(width * density);
                    params.height = (int)(height * density);
                    bv.setLayoutParams(params);
                } catch (Throwable t) {}
            }
        });
    }

    protected void onBannerLoaded(){
        onBannerLoadedOnUIThread();
    }

    /**
     * Returns false while adControl is not built; the display timeout is armed only when adControl
     * accepted the display.
     */
    public boolean displayAd(){

        boolean rslt;

        if(adControl == null){
            rslt = false;
        } else {
            rslt = adControl.displayAd();
            if(rslt){
                setupDisplayTimeout();
            }
        }
        return rslt;
    }


    /**
     * Same flow as displayAd, applied to the rewarded ad.
     */
    public boolean displayRewardedAd(){

        boolean rslt;

        if(adControl == null){
            rslt = false;
        } else {
            rslt = adControl.displayRewardedAd();
            if(rslt){
                setupDisplayTimeout();
            }
        }
        return rslt;
    }

    public boolean isRewardedAdAvailable(){

        if(adControl == null){
            return false;
        }

        return adControl.isRewardedAdAvailable();
    }


    public boolean isAdDisplaying(){

        if(adControl == null){
            return false;
        }

        return adControl.isAdDisplaying();
    }


    public boolean isTimeForAd(){

        if(adControl == null){
            return false;
        }

        return adControl.isTimeForAd();
    }

    /**
     * Gives an empty string before adControl exists.
     */
    public String getLastAdNets(){
        if(adControl == null){
            return "";
        }
        return adControl.getLastAdNets();
    }


    public String getVersion(){
        return AdControl2.VERSION;
    }

    /**
     * Returns an empty string both before adControl exists and when it has no gender.
     */
    public String getGender(){

        if(adControl == null){
            return "";
        }
        String gender = adControl.getGender();

        if(gender == null){
            gender = "";
        }
        return gender;
    }


    /**
     * Like setLogging, the flag is stored so the constructor's runnable applies it if adControl
     * arrives later.
     */
    public void allowDemographicAds() {

        if(adControl != null){
            adControl.allowDemographicAds();
        }
        demoAds = true;
    }


    public String getAgeRange(){

        if(adControl == null){
            return "";
        }
        String age = adControl.getAgeRange();

        if(age == null){
            age = "";
        }
        return age;
    }

    /**
     * Returns the names as {"arraydata":[...]}, or an empty string when there are none.
     */
    public String getSourceNames(){

        String s;

        ArrayList<String> sn = adControl.getController().getSourceNames();
        if(sn == null || sn.size() == 0){
            s = "";
        } else {
            s = convertArrayToJSON(sn);
        }        
        return s;

    }

    /**
     * On the UI thread it returns the real result. From any other thread it posts the request and
     * returns true at once, and a failure reaches Unity later through requestError. The main
     * thread is recognised by comparing thread ids.
     */
    public boolean requestAdFromSource(final String source) {

        boolean rslt;

        if(Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()){
            rslt = adControl.getController().requestAdFromSource(source);
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(!adControl.getController().requestAdFromSource(source)){
                        unityListener.requestError();
                    }
                }
            });
            // assume success
            rslt = true;
        }
        return rslt;
    }

    /**
     * Builds a multi-line report for display. A null info becomes empty, while other null values
     * are printed as "null" by string concatenation.
     */
    public String getAdSourceInfo(String source) {
        String version = adControl.getSDKVersionFromSource(source);
        String params = adControl.getController().getExtInfoFromSource(source);
        long respTime = adControl.getController().getResponseTimeFromSource(source);
        String info = adControl.getController().getAdResponseInfoFromSource(source);

        if(info == null){
            info = "";
        }
        return
            "AdParams from " + adControl.getAdParams().status +
                    "\nCountry: " + adControl.getAdParams().getCountry() +
                    "\n\nNetwork: " + adControl.getController().getNetName(source) +
                    "\nSDK Version: " + version +
                    "\nResponse time milliseconds: " + respTime +
                    "\nParams:\n" + params +
                    "\n\n" + info
        ;
    }

    public boolean displayAdFromSource(String source) {
        return adControl.getController().displayAdFromSource(source);
    }

    /**
     * Joins the params parse error, the config error and the critical error, separated by blank
     * lines, and returns null when none is set. Example: a parse error plus a configError gives
     * two paragraphs.
     */
    public String getAdcontrolError(){
        StringBuilder sb = new StringBuilder();

        if(adControl.getAdParams().parseError){
            sb.append("A JSON parsing error occured while parsing the adparams.");
        }
        if(adControl.getController().configError != null){
            if(sb.length() > 0){
                sb.append("\n\n");
            }
            sb.append(adControl.getController().configError);
        }
        if(adControl.getController().criticalError != null){
            if(sb.length() > 0){
                sb.append("\n\n");
            }
            sb.append(adControl.getController().criticalError);
        }

        return (sb.length() == 0) ? null : sb.toString();
    }


    /**
     * The body is read one byte at a time into a buffer that starts at 1024 bytes. On any failure
     * this returns null and sets the given request's error flag. The streams are closed either
     * way; close errors are ignored.
     */
    private MWByteArrayBuffer downloadFromURL(String webUrl, ACNativeAdRequest request){
        InputStream is = null;
        BufferedInputStream bis = null;
        MWByteArrayBuffer baf;
        try{
            URL url = new URL(webUrl);
            URLConnection ucon = url.openConnection();
            // Caching is turned off so each native ad downloads its image again.
            ucon.setUseCaches(false);

            is = ucon.getInputStream();
            bis = new BufferedInputStream(is);
            baf = new MWByteArrayBuffer(1024);
            int current;
            // read returns -1 at end of stream; each other value is one byte appended to the
            // buffer.
            while((current = bis.read()) != -1){
                baf.append((byte) current);
            }
        } catch(Throwable t){
            t.printStackTrace();
            request.error = true;
            return null;
        } finally {
            try{
                bis.close();
                is.close();
            } catch(Throwable t){
            }
        }
        return baf;
    }


    /**
     * Encodes the bundled privacy icon as PNG bytes, so Unity gets the same encoded-image form as
     * a downloaded icon.
     */
    private void loadPrivacyFromDrawable(){

        Bitmap b = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        nativePrivacyImage = new MWByteArrayBuffer(stream.toByteArray());
    }


    /**
     * Both images load on a background thread, so the fields fill in later. isNativeAdReady stays
     * false until the icon buffer exists. The privacy image uses the built-in drawable when its
     * URL is empty. Images that arrive after the request was replaced or finished are dropped.
     */
    protected void loadNativeImages() {

        // A snapshot of the request lets the thread detect that requestNativeAd or
        // nativeDisplayAdFinished replaced it.
        final ACNativeAdRequest request = nativeAdRequest;
        if (request == null) return;

        // Attribute URLs are read on the calling thread before the download starts.
        final String iconURL = getNativeAdAttribute("IconImageUrl");
        final String privacyURL = getNativeAdAttribute("PrivacyInformationIconImageUrl");

        new Thread(new Runnable() {
            public void run() {
                // download is asynchronous
                if (privacyURL != null && privacyURL.length()>0) {
                    MWByteArrayBuffer privacy = downloadFromURL(privacyURL, request);
                    // The lock makes the current-request check and the write one step against the
                    // reset in requestNativeAd.
                    synchronized (UnityAdControl.this) {
                        if (request == nativeAdRequest)
                            nativePrivacyImage = privacy;
                    }
                }
                else {
                    synchronized (UnityAdControl.this) {
                        if (request == nativeAdRequest)
                            loadPrivacyFromDrawable();
                    }
                }

                // getNativeAdAttribute returns "" rather than null, so this always runs; an empty
                // URL makes downloadFromURL fail, set request.error and leave the icon null. Since
                // the icon loads after the privacy image, a non-null icon means the privacy step
                // has already finished.
                if (iconURL != null) {
                    MWByteArrayBuffer icon = downloadFromURL(iconURL, request);
                    synchronized (UnityAdControl.this) {
                        if (request == nativeAdRequest)
                            nativeIconImage = icon;
                    }
                }
            }
        }).start();
    }

    /**
     * Clears both images and installs the new request under the lock, so downloads still running
     * for an older request drop their results. The request is then passed to adControl to fill.
     */
    public void requestNativeAd(){
        synchronized (this) {
            nativeIconImage = null;
            nativePrivacyImage = null;
            nativeAdRequest = new ACNativeAdRequest(0,0,0,0,0,0,0);
        }
        adControl.getNative(activity, nativeAdRequest);
    }

    /**
     * Needs both the request's ready flag and a downloaded icon; the privacy image may still be
     * null.
     */
    public boolean isNativeAdReady(){

        if(nativeAdRequest == null || nativeIconImage == null){
            return false;
        }
        return nativeAdRequest.ready;
    }

    public boolean isNativeAdError(){

        if(nativeAdRequest == null){
            return false;
        }
        return  nativeAdRequest.error;
    }

    public byte [] getNativeAdIconImage(){

        if(nativeIconImage == null){
            return null;
        }
        return nativeIconImage.toByteArray();
    }


    public byte [] getNativeAdPrivacyImage(){

        if(nativePrivacyImage == null){
            return null;
        }
        return nativePrivacyImage.toByteArray();
    }

    /**
     * Calls the no-argument getter named "get" plus attr, declared on the immediate superclass of
     * the base ad's runtime class. Example: "IconImageUrl" calls getIconImageUrl. A missing ad or
     * getter, an exception or a null result all give "", so this never returns null.
     */
    public String getNativeAdAttribute(String attr) {
        String s;
        if(nativeAdRequest == null || nativeAdRequest.nativeAd == null){
            s = "";
        } else {
            BaseNativeAd ba = nativeAdRequest.nativeAd.getBaseNativeAd();
            if(ba == null){
                s = "";
            }else {
                try {
                    Class c = ba.getClass();
                    // the getters are looked up on the superclass
                    c = c.getSuperclass();
                    // A null parameter-type array is treated as empty, which selects the
                    // no-argument overload.
                    Method m = c.getDeclaredMethod("get" + attr, null);
                    s = (String) m.invoke(ba);
                    if (s != null) {
                        return s;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                s = "";
            }
        }
        return s;
    }


    /**
     * Stamps the adapter's display time and records an impression on the StaticNativeAd; any
     * failure is printed, not thrown.
     */
    public void readyToDisplayNativeAd(){

        if(nativeAdRequest != null && nativeAdRequest.nativeAd != null) {

            try {

                if(nativeAdRequest.nativeAdapter != null) {
                    nativeAdRequest.nativeAdapter.displayTime = System.currentTimeMillis();
                }
                StaticNativeAd a = (StaticNativeAd)nativeAdRequest.nativeAd.getBaseNativeAd();
                a.recordImpression(null);

            } catch(Throwable t){
                t.printStackTrace();
            }
        }
    }

    /**
     * The click is handled on the UI thread, and nativeAdRequest is read when the runnable runs;
     * failures are printed.
     */
    private void clickOnUIThread(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    StaticNativeAd a = (StaticNativeAd)nativeAdRequest.nativeAd.getBaseNativeAd();
                    a.handleClick(null);
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
        });
    }

    public void clickOnNativeAd(){

        if(nativeAdRequest != null && nativeAdRequest.nativeAd != null) {
            try{
                clickOnUIThread();
            } catch(Throwable t){
                t.printStackTrace();
            }
        } else {
            Log.e("UnityAdControl","clickOnNativeAd exit");
        }
    }

    /**
     * After displayFinished the field is nulled, so later queries return false or "" and pending
     * image downloads discard their results.
     */
    public void nativeDisplayAdFinished(){

        if(nativeAdRequest != null) {
            nativeAdRequest.displayFinished();
            nativeAdRequest = null;
        }
    }

    private void clickPrivacyOnUIThread(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The URL comes from the same reflection lookup, which returns "" when the
                    // getter is missing.
                    String privacyURL = getNativeAdAttribute("PrivacyInformationIconClickThroughUrl");
                    if (privacyURL != null) {
                        Uri uri = Uri.parse(privacyURL);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // FLAG_ACTIVITY_NEW_DOCUMENT opens the link as its own document task
                        // instead of stacking it on the game.
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        activity.startActivity(viewIntent);
                    }
                } catch (Throwable t){
                    t.printStackTrace();
                }
            }
        });
    }

    public void clickOnNativePrivacy(){

        if(nativeAdRequest != null && nativeAdRequest.nativeAd != null) {
            try{
                clickPrivacyOnUIThread();
            } catch(Throwable t){
                t.printStackTrace();
            }
        } else {
            Log.e("UnityAdControl","clickOnNativePrivacy exit");
        }
    }

    // adparams

    public String getAdparamString(String key, String defaultReturnValue) {

        // Each adparam getter returns the caller's default while adControl or its params are
        // missing.
        if (adControl != null){
            AdParams2 adparams = adControl.getAdParams();
            if (adparams != null) {
                return adparams.getString(key, defaultReturnValue);
            }
        }
        return defaultReturnValue;
    }

    public int getAdparamInt(String key, int defaultReturnValue) {

        if (adControl != null){
            AdParams2 adparams = adControl.getAdParams();
            if (adparams != null) {
                return adparams.getInt(key, defaultReturnValue);
            }
        }
        return defaultReturnValue;
    }

    public boolean getAdparamBool(String key, boolean defaultReturnValue) {

        if (adControl != null){
            AdParams2 adparams = adControl.getAdParams();
            if (adparams != null) {
                return adparams.getBool(key, defaultReturnValue);
            }
        }
        return defaultReturnValue;
    }


    @SuppressWarnings("unchecked")
    public String getAdparamArray(String key, String defaultReturnValue) {
        // The default is also returned when the key has no array; otherwise the array comes back
        // in the same {"arraydata":[...]} shape as getSourceNames.
        if (adControl != null){
            AdParams2 adparams = adControl.getAdParams();
            if (adparams != null) {
                ArrayList<String> a = adparams.getArray(key);
                if(a != null){
                    return convertArrayToJSON(a);
                }
            }
        }
        return defaultReturnValue;
    }


    /**
     * Puts each element, in iteration order, into the "arraydata" array. Example: ["x","y"]
     * becomes {"arraydata":["x","y"]}; on a JSONException the object built so far is returned.
     */
    @SuppressWarnings("unchecked")
    private String convertArrayToJSON(ArrayList a){

        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            Iterator it = a.iterator();

            while(it.hasNext()) {
                entries.put(it.next());
            }
            json.put("arraydata", entries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    public void setSound(boolean s){
        // Only read back by the ad library through isSoundOn.
        sounds = s;
    }

    // MWActivity implementation to hook AdControl into host

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void setNoStartStop() {
    }

    @Override
    public boolean isSoundOn() {
        return sounds;
    }

    /**
     * The internal ad hooks below return zero or null, or do nothing.
     */
    @Override
    public int getInternalAdLayoutId() {
        return 0;
    }

    @Override
    public int getInternalAdLayout() {
        return 0;
    }

    @Override
    public int getInternalAdButton() {
        return  0;
    }

    @Override
    public void internalAdSkipAction(View view) {
    }

    @Override
    public void setCrashString(String key, String value) {
        // Passes the value before the key to adCrashData.
        unityListener.adCrashData(value, key);
    }

    // needed for interface, not implemented

    @Override
    public void adWasDisplayed() {
    }

    @Override
    public void adDismissed() {
        // Cancels any pending timeout first, then calls Unity directly if already on the main
        // thread, or posts to it otherwise.
        clearDisplayTimeout();
        if(unityListener != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                unityListener.adDismissed();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityListener.adDismissed();
                    }
                });
            }
        }
    }

    @Override
    public void adRewarded() {
        // Same order as adDismissed: cancel the timeout, then report on the UI thread.
        clearDisplayTimeout();
        if(unityListener != null) {
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                unityListener.adRewarded();
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        unityListener.adRewarded();
                    }
                });
            }
        }
    }

    @Override
    public ArrayList<String> getInternalAdInfo(int n) {
        return null;
    }

    @Override
    public int getMaxInternalAds() {
        return 0;
    }

    // analytics helpers

    @Override
    public void adClick(String adSource, String adNet, String placement) {
    }

    @Override
    public void logAdEvent(String eventName, HashMap params) {
    }

    /**
     * Each map entry becomes {"key":k,"value":v} inside "eventdata", in the map's key order.
     * Example: {"level":3} gives {"eventdata":[{"key":"level","value":3}]}.
     */
    @SuppressWarnings("unchecked")
    private String convertEventToJSON(Map<String, Object> event){

        JSONObject json = new JSONObject();
        try {
            JSONArray entries = new JSONArray();
            Iterator it = event.keySet().iterator();

            while(it.hasNext()) {
                String key = (String)it.next();
                JSONObject kv = new JSONObject();
                kv.put("key", key);
                kv.put("value", event.get(key));
                entries.put(kv);
            }
            json.put("eventdata", entries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void logAdData(Map<String, Object> event){
        // Unlike dismiss and reward, this is forwarded on the calling thread with no switch to the
        // UI thread.
        String json = convertEventToJSON(event);
        unityListener.logAdData(json);
    }

    // AdTestListener2 implementation

    public void requestSuccessfull(String source){
        // The constructor passes this object as the test listener only when test is true; the
        // source argument is dropped.
        unityListener.requestSuccess();
    }

    public void requestFailed(String source, String reason){
        // The source and reason are not passed on; Unity only learns that the request failed.
        unityListener.requestError();
    }
}
