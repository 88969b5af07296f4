/*
 * Runs ad mediation for one host activity, using network adapters that are loaded by class name
 * from a JSON parameter set. The constructor starts background advertising-ID lookups, loads
 * persisted history and demographic answers, registers for application lifecycle callbacks and
 * schedules ParamTask. Once parameters arrive, paramsChanged parses the Options, Disable, Sources,
 * Tiers, FirstLook and Backup sections, and ActivateTask then starts the adapters and their first
 * requests. displayAd tries first-look, then the tiers with a price override from the bidder tier
 * or backup, then the backup, then internal ads. Adapters report back through requestSuccess,
 * requestError, adExpired and adDismissed, which reschedule work on the shared Handler. A static
 * instance lets the internal ad activity report clicks and dismissals.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to every activity in the application but reacts only to the host activity, passing its
 * start, stop, pause and resume on to each adapter. As a ParamListener it is told through
 * paramsChanged when AdParams2 has parameters.
 */
public class MWAdNetController implements Application.ActivityLifecycleCallbacks, ComponentCallbacks, ParamListener {

	/**
	 * Private file holding the JSON params of the first usable backup adapter. processBackup
	 * writes it, and initRapidAds reads it on the next launch so a backup request can begin before
	 * fresh parameters load.
	 */
	private static final String RapidAdInfoFile = "MWRapidAdInfo";
	protected static String CyrenoID = "";

  /**
   * Gates every log() call; the test constructor path forces it on.
   */
  public static boolean logging = false;
  /**
   * Most recently constructed controller; internalDismissed and internalAdClicked route through
   * it.
   */
  private static MWAdNetController _instance;

  public String deviceAdvertisingID;
  /**
   * Written by TrackingEnabledTask on a worker thread, so it reads false until that lookup
   * finishes.
   */
  protected boolean limitAdTracking;
  protected boolean sounds;
  protected String placement;
  protected boolean testMode;
  protected boolean analytics;
  protected AdTestListener2 testListener;
  protected AudioManager audio; 
  /**
   * Set when a first-look preRequest is accepted and cleared on that request's success or error;
   * takeSourceOutOfService uses it to decide whether to pick another first-look adapter.
   */
  protected boolean firstLookRequested;
  /**
   * SystemClock.uptimeMillis stamp of the last non-rewarded ad; isTimeForAd measures minAdTime
   * from it, and setting it to 0 lets the next check pass.
   */
  protected long lastAdTime;
  /**
   * Uptime stamp of the last rewarded ad or reward; checked against minAdTimeReward only when that
   * option is above zero.
   */
  protected long lastAdTimeReward;
  protected String carrierName;
  /**
   * Newest-first history of "prefix:net time" strings; at most eight are persisted as LastNet0 to
   * LastNet7.
   */
  private ArrayList<String> lastAdNet;
  /**
   * Used as a set: keys are network names from matching Disable entries and values are always
   * empty strings.
   */
  protected HashMap<String, String> disabledNets;
  protected boolean unity;
  protected boolean adWasDisplayed;
  /**
   * Backup adapters in config order; requestBackup rotates through them with backupIdx.
   */
  protected ArrayList<MWAdNetAdapter> backups;
  protected ArrayList<MWAdNetAdapter> firstLook;
  /**
   * Sum of all first-look weights and the exclusive upper bound for the random draw in
   * findFirstLookByWeight.
   */
  protected int totalFirstLookWeight;
  protected MWAdNetAdapter backupSource;
  /**
   * Adapter whose first-look request succeeded; displayFirstLook shows only this one.
   */
  protected MWAdNetAdapter firstLookSource;
  protected int backupIdx;
  /**
   * Ordinary tiers in config order, each storing its own position in index; the rewarded, banner,
   * native and bidder tiers are held in the four fields below instead.
   */
  protected ArrayList<MWAdNetTier> tiers;
  protected MWAdNetTier rewardedTier;
  protected MWAdNetTier bannerTier;
  protected MWAdNetTier nativeTier;
  protected MWAdNetTier bidderTier;
  /**
   * Runs on its own thread because AdvertisingIdClient lookups may not run on the main thread; any
   * failure leaves limitAdTracking unchanged.
   */
  private Runnable TrackingEnabledTask = new Runnable() {
    public void run() {
      try {
        AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(activity);
        limitAdTracking = ai.isLimitAdTrackingEnabled();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  };
  /**
   * These four lists are parallel, one entry per ad in mwinternalads.json, and are read with the
   * same index internalAdNbr.
   */
  private ArrayList<String> newInternalKochavaURL;
  private ArrayList<String> newInternalAltClickURL;
  private ArrayList<String> newInternalClickURL;
  private ArrayList<String> newInternalCreatives;
  private boolean newStyleInternalAd;
  protected String mwAgeRange;
  protected String mwGender;
  /**
   * Persisted counts of how often each demographic question was shown; compared against
   * allowedDemoAsks.
   */
  private int ageAskCount;
  private int genderAskCount;
  private int allowedDemoAsks;
  private AdParams2 adParams;
  protected boolean gotParams;
  /**
   * Milliseconds to wait before displaying; values of 0 or less display at once.
   */
  protected int adDelayTime;
  private boolean internalAds;
  /**
   * Milliseconds between non-rewarded ads; processOptions never sets it below 6000.
   */
  private int minAdTime;
  private int minAdTimeReward;
  private boolean adWasDismissed;
  private int currentInternalImageID;
  public String currentInternalURL;
  public String currentInternalKochavaURL;
  public String backupInternalURL;
  /**
   * internalAdCount counts internal ads shown, while internalAdNbr is the rotating index of the
   * next internal creative.
   */
  private int internalAdCount;
  private int internalAdNbr;
  /**
   * Milliseconds DisplayTask waits for a pending backup request on the first ad; 0 turns rapid ads
   * off.
   */
  public int rapidAdDelay;
  /**
   * adsShown counts every ad shown, including internal ones; realAds counts only network ads.
   */
  public int adsShown;
  private int realAds;
  /**
   * Set just before an ad activity is launched so that the host's next pause, stop and start are
   * not passed to the adapters; adcResume clears it.
   */
  private boolean adStopStart;
  protected boolean internalAdShowing;
  private boolean internalClick;
  protected static boolean tablet = false;
  private long startTime;
  public boolean ready;
  /**
   * rapidAdInProgress marks that the current display depends on the startup backup; rapidAdInit
   * marks that initRapidAds started one.
   */
  private boolean rapidAdInProgress;
  private boolean rapidAdInit;
  protected int unityDisplayTimeout;
  private boolean localMusic;
  private int displayInternalCalled;
  private boolean verifyMode;
  private String paramsName;
  private boolean allowDemoAds;
  protected MWActivity mwActivity;
  private Activity activity;
  private boolean activityActive;
  public Activity currentActivity;
  /**
   * Milliseconds; set to 62 seconds by initRapidAds and from the deadman option in processOptions.
   */
  protected int deadmanTime;
  private boolean onStartSeen;
  private boolean alertOnErrors;
  private int demoAd;
  private boolean musicPaused;
  /**
   * Wall-clock start of the current internal ad, reported as display_Time when it is dismissed.
   */
  private long internalDisplayTime;
  /**
   * Held as Object and cast to OnAudioFocusChangeListener where used; restoreVolume abandons focus
   * with this same instance.
   */
  private Object audioListener;
  private boolean volumeSilenced;
  private int prevVolume;
  private String prevDispAdInfo;
  String appName;
  String appURL;
  /**
   * Newline-joined messages kept for inspection; reinitialize resets both buffers to null.
   */
  public StringBuffer criticalError;
  public StringBuffer configError;
  private ArrayList<MWAdNetAdapter> sources;
  /**
   * Adapters disabled after a failure; kept for reference and never restarted here.
   */
  protected ArrayList<MWAdNetAdapter> sourcesOutOfService;
  /**
   * Maps source name to adapter, including unusable ones, so that backup and first-look names
   * still resolve.
   */
  private HashMap<String, MWAdNetAdapter> sourcesByName;
  private boolean newDay;
  /**
   * True once parameters have been processed; displayAd uses it to spot the cold-start case.
   */
  private boolean adNetInit;
  /**
   * Reflected FlurryAgent methods; null when that library is absent or after an invoke has failed.
   */
  private Method FlurryLogParam;
  private Method FlurryLog;
  private boolean needSave;
  protected Handler handler;
  private Class Flurry;
  protected boolean alwaysFinishActivitiesOptionEnabled;
  /**
   * Package names that isAdBLocking checks with isInstalled.
   */
  private static final String[] ADBLOCKEAPPS = new String[] {
       "de.ub0r.android.adBlock",           
       "org.adblockplus.android",      
       "com.bigtincan.android.adfree", 
       "org.adaway",                   
       "org.czzsunset.adblock",      
       "com.pasvante.adblocker",    
       "com.perlapps.MyInternetSecurity", 
       "net.xdevelop.adblocker_t",        
       "net.xdevelop.adblocker",          
       "com.jrummy.apps.ad.blocker",  
       "com.atejapps.advanishlite", 
       "com.atejapps.advanish",   
       "com.atejapps.norootadremover",        
       "com.atejapps.litenorootadremover", 
       "pl.adblocker.free",     
       "de.resolution.blockit",  
       "com.adblock.android",
  };
  /**
   * True when LocalBroadcastManager could not be obtained; isNetDisabled then reports the network
   * named FAN as disabled.
   */
  private boolean FANDisabled;
  protected Random rand;
  protected String version;
  /**
   * Production constructor; a non-null test listener switches on test mode and logging.
   */
  public MWAdNetController(MWActivity act, String paramsName, AdTestListener2 test) {
  	_instance = this;
  	startTime = System.currentTimeMillis();
  	alertOnErrors = false;
  	testListener = test;
  	if (testListener != null) {
  		testMode = true;
  	}
  	if (testMode) {
  		logging = true;
  	}
    verifyMode = false;
  	allowDemoAds = false;
  	this.paramsName = paramsName;
  	mwActivity = act;
  	activity = mwActivity.getActivity();
  	activityActive = true;
  	currentActivity = activity;
  	// A bad activity is only recorded; construction continues, and most later calls that use the
  	// activity sit inside try blocks.
  	if (activity == null || !(activity instanceof Activity)) {
  		logCriticalError("getActivity returned an invalid Activity object", null);
  	}
  	checkLimitAdTracking();
  	minAdTime = 15000;
  	internalAds = true;
    tablet = isTablet();
  	handler = new Handler();
  	MWAdNetAdapter.amazonConfigured = false;
  	FANDisabled = (!testForSupportV4());
  	alwaysFinishActivitiesOptionEnabled = isAlwaysFinishActivitiesOptionEnabled();
  	// The crash flag is set to 1 before rapid-ad setup and reset to 0 in paramsChanged. If the app
  	// dies in between, the flag stays 1 and the next launch skips initRapidAds.
  	if (getCrashFlag() == 0) {
  		setCrashFlag(1);
  		initRapidAds();
    }
  	AdParams2.userAgent = AdControl2.VERSION;
  	adParams = new AdParams2(activity, paramsName);
  	adParams.addListener(this);
  	// ParamTask runs after 100 ms when cached parameters are ready, or after 5 s as a fallback;
  	// paramsChanged acts only once, so a listener call and this task can both arrive.
  	if (adParams.ready) {
  		handler.postDelayed(ParamTask, 100);
  	} else {
  		handler.postDelayed(ParamTask, 5000);
  	}
  	requestDeviceAdvertisingID();
  	getCarrierName(activity);
    // The list must exist before loadLastAdNets appends to it.
    lastAdNet = new ArrayList<String>();  
  	loadLastAdNets();
  	loadDemoData();
  	setupFlurry();
  	setupLifecycleCallbacks();
  	initNewStyleInternalAds();
  }

  /**
   * Verify-mode constructor: it skips rapid ads, ID lookups, persisted state and lifecycle
   * registration, and ActivateTask will only mark the controller ready. The paramsName field is
   * left unset here, so a null adp passes a null name to AdParams2.
   */
  public MWAdNetController(MWActivity act, String paramsName, Boolean tab, final AdParams2 adp) {
  	_instance = this;
  	startTime = System.currentTimeMillis();
  	alertOnErrors = false;
  	testMode = true;
    verifyMode = true;
    tablet = tab;
  	mwActivity = act;
    activity = mwActivity.getActivity();
    activityActive = true;
 		handler = new Handler();
 		MWAdNetAdapter.amazonConfigured = false;
 		if (adp == null) {
	 		adParams = new AdParams2(activity, paramsName);
 		} else {
	  	adParams = adp;
 		}
  	adParams.addListener(this);
  	if (adParams.ready) {
  		handler.postDelayed(ParamTask, 100);
  	} else {
  		handler.postDelayed(ParamTask, 5000);
  	}
  }

	/**
	 * Prefers the SIM operator name and falls back to the network operator name when that is null
	 * or empty; failures leave carrierName null.
	 */
	private void getCarrierName(Context context) {
  	try {
  		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  		carrierName = tm.getSimOperatorName();
  		if (carrierName == null || carrierName.length() == 0) {
  			carrierName = tm.getNetworkOperatorName();
  		}
  	} catch (Throwable t) {
  		t.printStackTrace();
  	}
	}

	/**
	 * Probes for the support library by calling it; any Throwable, including a missing class,
	 * counts as absent.
	 */
	private boolean testForSupportV4() {
		try {
			LocalBroadcastManager.getInstance(activity);
			return true;
		} catch (Throwable t) {
			logCriticalError("*** android support v4 is missing", t);
			return false;
		}
	}

	protected void allowDemographicAds() {
		allowDemoAds = true;
	}

	/**
	 * Loads internal ads from the mwinternalads.json asset. Any failure, such as a missing asset
	 * or a missing creative, clickurl or altclickurl key, leaves newStyleInternalAd false, so
	 * displayInternal uses the host's internal ad info instead.
	 */
	private void initNewStyleInternalAds() {
  	newStyleInternalAd = false;
    
  	try {
  		InputStream in = activity.getAssets().open("mwinternalads.json");
  		if (in != null) {
	 			String s = AdParams2.getJSONString(in);
  			JSONObject json  = new JSONObject(s);
  			in.close();
  			JSONArray a = json.getJSONArray("ads");
  			if (a == null) {
  				log("cannot find ads element in mwinternalads.json");
  			} else {
  				newInternalCreatives = new ArrayList<String>();
  				newInternalClickURL = new ArrayList<String>();
  				newInternalAltClickURL = new ArrayList<String>();
  				newInternalKochavaURL = new ArrayList<String>();
  				for (int i = 0; i < a.length(); i++) {
  					JSONObject o = a.getJSONObject(i);
  					newInternalCreatives.add(o.getString("creative"));
  					newInternalClickURL.add(o.getString("clickurl"));
  					newInternalAltClickURL.add(o.getString("altclickurl"));
  					// kochavaurl is optional; an empty string keeps the four lists aligned by
  					// index.
  					try {
  						newInternalKochavaURL.add(o.getString("kochavaurl"));
  					} catch (JSONException e) {
  						newInternalKochavaURL.add("");
  					}
  				}
  				newStyleInternalAd = true;
  			}
  		}
  	} catch (Throwable e) {
  		newStyleInternalAd = false;
  	}
	}

	/**
	 * Starts a thread that refreshes limitAdTracking; called again before reinitialize.
	 */
	private void checkLimitAdTracking() {
		try {
			Thread thread = new Thread(TrackingEnabledTask);
			thread.start();
		} catch (Throwable e) {
		}
	}

  /**
   * Restores the backup adapter saved by saveRapidAdInfo so an ad can be requested at once, before
   * parameters arrive. In test mode nothing is loaded.
   */
  private void initRapidAds() {
  	String adapterClass = null;

  	try {
  		if (!testMode)
  		{
	  		String s;
	    	InputStream instream = activity.openFileInput(RapidAdInfoFile);
	   		s = AdParams2.getJSONString(instream);
	   		instream.close();
	   		JSONObject json  = new JSONObject(s);
	  		if (json != null) {
	  			log("initRapidAds: " + json.toString());
	    		adapterClass = json.getString("class");
	    		// Adapter classes must live in this package; the saved "class" value is only the
	    		// simple name.
	    		Class adapterType = Class.forName("com.cyreno.advertising." + adapterClass);
	    		MWAdNetAdapter adapter = (MWAdNetAdapter) adapterType.newInstance();
	    		adapter.init(this, activity, json, false);
	    		if (!adapter.unusable) {
	    			// get delay
	       		SharedPreferences prefs = null;
	    	  	try {
	    		  	prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	    		  	// rapidaddelay was persisted by processOptions in the previous session; the
	    		  	// default is 0.
	    		  	rapidAdDelay = prefs.getInt("rapidaddelay", 0);
	    			} catch (Throwable t) { }
	    			log("rapidAdDelay=" + rapidAdDelay);
	    			// The adapter is registered both as backup and under its source name, so
	    			// processSources later accepts the same name without a duplicate error.
	    			backupSource = adapter;
	    			backupSource.backup = true;
	    			sources = new ArrayList<MWAdNetAdapter>();
	    			sourcesByName = new HashMap<String, MWAdNetAdapter>();
	    			sourcesByName.put(adapter.sourceName, adapter);
	    			// Only an adapter that starts is listed in sources and enabled; requestBackup
	    			// then uses it directly, since ready is still false.
	    			if (adapter.startNet()) {
	    				sources.add(adapter);
	    				adapter.enabled = true;
	    				deadmanTime = (62 * 1000);
	    				rapidAdInit = true;
	    				requestBackup();
	    			}
	    		}
	  		}
  		}
  	} catch (FileNotFoundException e) {
  		
  	} catch (Throwable t) {
  		t.printStackTrace();
  		// Any other failure drops the rapid backup and turns rapid ads off for this session.
  		backupSource = null;
  		rapidAdDelay = 0;
  	}
  }

  public void setAlertOnErrors(boolean b) {
  	alertOnErrors = b;
  }

	/**
	 * Fetches the advertising ID on a worker thread; the field stays null until it finishes or if
	 * it fails.
	 */
	private void requestDeviceAdvertisingID() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					deviceAdvertisingID = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
					log("deviceAdvertisingID=" + deviceAdvertisingID);
				} catch (Throwable e) {
				}
			}
		});
		thread.start();
	}

	/**
	 * Registers this controller for every activity's lifecycle and for configuration changes;
	 * onActivityDestroyed unregisters it.
	 */
	private void setupLifecycleCallbacks() {
		try {
			Application app = activity.getApplication();
			app.registerActivityLifecycleCallbacks(this);
  		app.registerComponentCallbacks(this);
		} catch (Throwable t) {
			logCriticalError("setupLifecycleCallbacks", t);
		}
	}
	
	// ComponentCallbacks
	public void onLowMemory() {
	}

	// ComponentCallbacks
	public void onConfigurationChanged(Configuration newConfig) {
		// Keeps the internal ad layout in step with rotation while it is showing.
		switchOrientation(newConfig.orientation);
 	}

	// ActivityLifecycleCallbacks
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	// ActivityLifecycleCallbacks
	public void onActivityDestroyed(Activity activity) {
		// Only the host activity's destruction unregisters the callbacks and persists history.
		if (activity == this.activity) {
			try {
				Application app = this.activity.getApplication();
				app.unregisterActivityLifecycleCallbacks(this);
	  		app.unregisterComponentCallbacks(this);
			} catch (Throwable e) {
			}
			adcDestroy(this.activity);
		}
	}

	// ActivityLifecycleCallbacks
	public void onActivityPaused(Activity activity) {
		// activityActive feeds isAdDisplaying: a network ad counts as showing while the host is
		// paused.
		if (activity == this.activity) {
			activityActive = false;
			adcPause();
		}
	}

	// ActivityLifecycleCallbacks
	public void onActivityResumed(Activity activity) {
		if (activity == this.activity) {
			activityActive = true;
			adcResume();
		}
	}

	// ActivityLifecycleCallbacks
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	// ActivityLifecycleCallbacks
	public void onActivityStarted(Activity activity) {
		// Tracks whichever activity started last, including ad activities, before checking for the
		// host.
		currentActivity = activity;
		if (activity == this.activity) {
			activityActive = true;
			onStart();
		}
	}

	// ActivityLifecycleCallbacks
	public void onActivityStopped(Activity activity) {
		if (activity == this.activity) {
			activityActive = false;
			onStop();
		}
	}

  Handler getHandler() {
  	return handler;
  }

  /**
   * Shows a cancelable dialog with only a cancel button; failures, for example when the activity
   * is gone, are swallowed.
   */
  private void errorAlert(final String s) {

    try {
      final AlertDialog alert = (new AlertDialog.Builder(activity)).setMessage(s).setTitle("AdControl")
      .setCancelable(true)
      .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).create();
      alert.show();
    } catch (Throwable t) {
    }
	}

  /**
   * Accumulates configuration problems and always logs them, independent of the logging flag.
   */
  protected void logConfigError(String s) {
  	if (configError == null) {
  		configError = new StringBuffer(s);
  	} else {
  		configError.append("\n" + s);
  	}
  	Log.e("CONFIGURATION ERROR", s);
  }

  /**
   * Always logs; also shows a dialog when alertOnErrors is set.
   */
  protected void logError(String s) {
    Log.e("MWAdNetController", s);
    if (alertOnErrors) {
      errorAlert(s);
    }
  }
  
  /**
   * Logs the message three times, appends it to criticalError and prints any stack trace. A dialog
   * appears in test mode or when alertOnErrors is set.
   */
  protected void logCriticalError(String s, Throwable t) {
  	int i;
  	
  	for (i = 0; i < 3; i++) {
    	Log.e("MWAdNetController", "*CRITICAL ERROR:" + s);
  	}
  	if (criticalError == null) {
  		criticalError = new StringBuffer(s);
  	} else {
  		criticalError.append("\n" + s);
  	}
  	if (testMode) {
      if (t != null) {
      	t.printStackTrace();
      }
      errorAlert(s);
  	} else if (alertOnErrors) {
      if (t != null) {
      	t.printStackTrace();
      }
      errorAlert(s);
  	} else {
      if (t != null) {
      	t.printStackTrace();
      }
  	}
  }

  protected void log(String s) {
    if (logging) {
    	Log.e("MWAdNetController", s);
    }
  }

  /**
   * Returns true for FAN when FANDisabled, otherwise true only when disabledNets holds the name.
   * For example, with no Disable section any name gives false.
   */
  protected boolean isNetDisabled(String net) {
  	boolean result = true;
  	
  	if (FANDisabled && net.equals("FAN")) {
  	} else {
	  	if (disabledNets == null) {
	  		result = false;
	  	} else {
	  		String s = disabledNets.get(net);
	  		if (s == null) {
	  			result = false;
	  		}
	  	}
  	}
  	return result;
  }

  /**
   * @return full screen height including system bars (the larger dimension on API 17+)
   */
  public int getRawScreenHeight() {
  	int rawHeight = 0;

  	try {
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	       Point p = new Point();
	       display.getRealSize(p);
	       if (p.x > p.y) {
	       	rawHeight = p.x;
	       } else {
	       	rawHeight = p.y;
	       }
	    } else {
	    	Method mGetRawH = Display.class.getMethod("getRawHeight");
  			rawHeight = (Integer) mGetRawH.invoke(display);
	    }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  	return rawHeight;
  }
	
  /**
   * @return full screen width including system bars (the smaller dimension on API 17+)
   */
   public int getRawScreenWidth()
   {
   	int rawWidth = 0;

    try  {
      Display display = activity.getWindowManager().getDefaultDisplay();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         Point p = new Point();
         display.getRealSize(p);
         if (p.x < p.y) {
         	rawWidth = p.x;
         } else {
         	rawWidth = p.y;
         }
      } else {
      	Method mGetRawW = Display.class.getMethod("getRawWidth");
  			rawWidth = (Integer) mGetRawW.invoke(display);
      }
    } catch (Throwable t)  {
      t.printStackTrace();
    }
    return rawWidth;
   }

   /**
    * Starts from the metrics height, which excludes system bars, and replaces it with the raw
    * height when that is positive. On API 17 and up this is the longer side, so a 1080x1920 phone
    * gives 1920 in either orientation.
    */
   public int calculateHeight() {
   	int height = 0;
   	
    try {
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    height = metrics.heightPixels;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				int rawHeight = getRawScreenHeight();
				if (rawHeight > 0) {
					height = rawHeight;
				}
			}
   	} catch (Throwable t) {
  	}
    return height;
  }

  /**
   * Same approach as calculateHeight; on API 17 and up the result is the shorter side of the
   * display.
   */
  public int calculateWidth() {
   	int width = 0;

   	try {
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    width = metrics.widthPixels;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	int rawWidth = getRawScreenWidth();
				if (rawWidth > 0) {
					width = rawWidth;
				}
			}
   	} catch (Throwable t) {
  	}
    return width;
  }

	/**
	 * Diagonal in inches from pixel width and height over densityDpi; -1 on failure. Example:
	 * 1080x1920 at 480 dpi gives sqrt(1166400 + 3686400) / 480, about 4.59.
	 */
	public double calculateScreenDiagonal() {
  	double screenInches = -1.0;

  	try {
	  	DisplayMetrics metrics = new DisplayMetrics();
	  	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	  	int densityDpi = metrics.densityDpi;
	  	int w = calculateWidth();
	  	int h = calculateHeight();
	  	screenInches = Math.sqrt(w*w + h*h) / densityDpi;
  	} catch (Throwable t) {
  	}

  	return screenInches;
  }
  

	/**
	 * A tablet needs a diagonal of at least 7 inches and, after ordering the sides, a short side
	 * of 768 px or more and a long side of 1024 px or more. Example: 1536x2048 at 320 dpi gives
	 * 2560 / 320 = 8.0 inches, so it is a tablet; a failed diagonal of -1 gives false.
	 */
	public boolean isTablet() {
  	boolean result = false;
    double screenInches = calculateScreenDiagonal();
    if (screenInches < 7.0) {
    } else {
    	int w = calculateWidth();
    	int h = calculateHeight();
    	if (w > h) {
      	int temp = h;
      	h = w;
      	w = temp;
    	}
    	if (w >= 768 && h >= 1024) {
    		result = true;
    	}
    }
    return result;
	}

	/**
	 * An adapter is started only if it is usable and has some role: an active tier, tier
	 * membership, backup, a first-look entry, or any role at all in test mode.
	 */
	private boolean shouldStartSource(MWAdNetAdapter net) {
		boolean result = false;
		
		if (net == null || net.unusable) {
		} else if (net.activeTier != null) {
			result = true;
		} else if (net.tiers != null && net.tiers.size() > 0) {	// net must be part of at least one Tier
			result = true;
		} else if (net == backupSource) {
			result = true;
		} else if (backups != null && backups.contains(net)) {
			result = true;
		} else if (firstLook != null && firstLook.contains(net)) {
			result = true;
		} else if (testMode) {
			result = true;
		}
		return result;
	}

  /**
   * Starts every qualifying adapter that is not yet enabled, then begins requests. Without any
   * sources it only marks the controller ready.
   */
  public void activateSources() {
    MWAdNetAdapter adapter;
    ArrayList<MWAdNetAdapter> failed = null;
    boolean started;

    log("activateSources");
    if (sources == null) {
      ready = true;
      return;
    }
    for (int i = 0; i < sources.size(); i++) {
    	adapter = null;
      try {
      	adapter = sources.get(i);
      } catch (Throwable t) {
      }
	  	if (shouldStartSource(adapter)) {
	   		started = false;
		    try {
		    	// Adapters already enabled, such as the rapid-ad backup, are skipped rather than
		    	// started twice.
		    	if (!adapter.enabled) {
		    		started = adapter.startNet();
		    	} else {
		    		continue;
		    	}
		    } catch (Throwable t) {
		    	t.printStackTrace();
		    	logCriticalError("startNet exception", t);
		    }
		    if (started) {
		    	adapter.enabled = true;
		    } else {
		    	if (failed == null) {
		    		failed = new ArrayList<MWAdNetAdapter>();
		    	}
		    	if (adapter != null) {
		    		failed.add(adapter);
		    	}
		    }
	   	}
    }
    // Failures are handled after the loop, because takeSourceOutOfService can start first-look or
    // tier requests while later adapters are still unstarted.
    if (failed != null) {
    	for (MWAdNetAdapter a : failed) {
    		takeSourceOutOfService(a);
    	}
    }
    // Request order: bidder tier, then first-look or else the tiers, then the backup, and the
    // rewarded tier 5 s later. Test mode makes no automatic requests.
    if (!testMode) {
    	if (bidderTier != null) {
    		bidderTier.startRequests();
    	}
    	if (!requestFirstLook()) {
    		startTierProcessing();
			}
    	requestBackup();
			if (rewardedTier != null) {
      	handler.postDelayed(StartRewardTierTask, 5000);
			}
    }
    ready = true;
    if (analytics) {
      try {
  			// The AdLimit event is sent only for users with ad tracking limited; 99 stands in when
  			// no country is known.
  			if (limitAdTracking) {
          HashMap<String, String> p = new HashMap<String, String>();
          if (adParams.getCountry() != null) {
            p.put("Country", adParams.getCountry());
          } else {
            p.put("Country", "99");
          }
          p.put("OS", android.os.Build.VERSION.RELEASE);
          p.put("Device", android.os.Build.MODEL);
          logEvent("AdLimit", p);
  			}
      } catch (Throwable t) { }
    }
  }

	/**
	 * Keeps one backup request outstanding. It returns early if the current backup already has an
	 * ad or a request in flight. Once ready, it selects backups[backupIdx], wrapping to 0; for
	 * example, with 3 backups an index of 3 becomes 0.
	 */
	private void requestBackup() {
		if (testMode) {
			return;
		}
		log("requestBackup");
		if (backupSource != null && backupSource.enabled) {
			if (backupSource.isAdReady() || backupSource.requestInProgress) {
				return;
			}
		}
    if (ready) {
    	if (backups != null && backups.size() > 0) {
        if (backupIdx >= backups.size()) {
          backupIdx = 0;
        }
        backupSource = backups.get(backupIdx);
    	}
    }
    if (backupSource != null && backupSource.enabled) {
  		if (backupSource.isAdReady() || backupSource.requestInProgress) {
  			return;
  		}
  		backupSource.preRequest(null);
    }
	}

	/**
	 * Cancels any other queued copy so repeated posts collapse into a single start.
	 */
	private Runnable StartTierTask = new Runnable() {
    public void run() {
      try {
        handler.removeCallbacks(StartTierTask);
      } catch (Throwable t) {
      }
			startTierProcessing();
    }
  };	

  /**
   * Starts the first tier whose startRequests returns true, in priority order.
   */
  private void startTierProcessing() {
  	log("startTierProcessing");
  	if (tiers == null || tiers.size() <= 0) {
      log("startTierProcessing: unable to startRequests on any Tier");
  		return;
  	}
		for (MWAdNetTier tier : tiers) {
			if (tier.startRequests()) {
				return;
			}
		}
		log("startTierProcessing: unable to startRequests on any Tier");
	}

	/**
	 * Zeroing each adapter's weights matters because requestError, adDismissed and
	 * takeSourceOutOfService test firstLookWeight > 0 to treat an adapter as first-look.
	 */
	private void clearFirstLook() {
		if (firstLook != null) {
			for (MWAdNetAdapter a : firstLook) {
				a.firstLookWeight = 0;
				a.firstLookWeightLimit = 0;
			}
			firstLook = null;
			firstLookSource = null;
		}
	}
 	
	/**
	 * Picks one first-look adapter at random, in proportion to its weight. It relies on
	 * calculateFirstLook having stored a running total in each firstLookWeightLimit. Example:
	 * weights 3 and 5 give limits 3 and 8 and a total of 8, so r falls in 0..7. The first adapter
	 * matches r 0..2 and the second matches the rest. Each range includes its lower end and excludes
	 * its limit, so each adapter gets as many values as its weight. Returns null when the list is
	 * empty or the total weight is 0.
	 */
	private MWAdNetAdapter findFirstLookByWeight() {
		MWAdNetAdapter a = null;
		int r;
		
		if (firstLook == null || firstLook.size() == 0) {
    } else {
      if (rand == null) {
      	rand = new Random();
      }
      // A total of 0 would be an illegal bound for nextInt, so no adapter is chosen.
      if (totalFirstLookWeight > 0) {
        r = rand.nextInt(totalFirstLookWeight);
        for (MWAdNetAdapter adapter : firstLook) {
          if (r < adapter.firstLookWeightLimit) {
            if (r >= (adapter.firstLookWeightLimit - adapter.firstLookWeight)) {
            	return adapter;
            }
          }
        }
      }
    }
		return a;
	}

	/**
	 * Picks a first-look adapter by weight and sends it a request. If preRequest refuses, that
	 * adapter's weight is zeroed, it is removed, the limits are rebuilt and another is drawn.
	 * Returns true once a request starts, or false when none remain.
	 */
	private boolean requestFirstLook() {
		MWAdNetAdapter adapter;
		
		log("requestFirstLook");
		if (firstLook == null) {
			return false;
		}
		if (firstLook.size() == 0) {
			clearFirstLook();
			return false;
		}
		adapter = findFirstLookByWeight();
		while (adapter != null) {
			if (adapter.preRequest(null)) {
				firstLookRequested = true;
				return true;
			}
			adapter.firstLookWeight = 0;
			adapter.firstLookWeightLimit = 0;
			if (firstLook == null) {
				return false;
			}
			firstLook.remove(adapter);
			calculateFirstLook();
			adapter = findFirstLookByWeight();
		}
		return false;
	}

	/**
	 * Rebuilds the running totals that findFirstLookByWeight reads; it must be rerun after any
	 * weight change or removal.
	 */
	private void calculateFirstLook() {
		if (firstLook != null) {
	    totalFirstLookWeight = 0;
	    for (int i = 0; i < firstLook.size(); i++) {
	      MWAdNetAdapter a = firstLook.get(i);
	      totalFirstLookWeight += a.firstLookWeight;
	      a.firstLookWeightLimit = totalFirstLookWeight;
	    }
	  }
	}

	/**
	 * Special tiers do not chain. For an ordinary tier, the tiers after it are tried in order,
	 * wrapping to the first, for tiers.size() attempts. Example with 3 tiers where index 1
	 * finished: 2, then 0, then 1.
	 */
	protected void tierFinished(MWAdNetTier tier) {
    log("tierFinished: " + tier.name);
		if (tiers == null || tiers.size() == 0) {
    } else {
    	MWAdNetTier t = null;
    	if (tier == bidderTier || tier == rewardedTier || tier == bannerTier || tier == nativeTier) {
    	} else {
    		t = tier;
	      for (int i = 0; i < tiers.size(); i++) {
		    	if ((t.index + 1) >= tiers.size()) {
		    		log("reset to 1st Tier");
		    		t = tiers.get(0);
		    	} else {
		    		t = tiers.get(t.index + 1);
		    	}
		      if (t.startRequests()) {
		        return;
		      }
	      }
	      log("tierFinished: unable to startRequests on any Tier");
    	}
    }
	}

	/**
	 * Disables the adapter and removes it from every role. If it was first-look and a first-look
	 * request was pending, another first-look adapter or the tiers are started in its place.
	 */
	protected void takeSourceOutOfService(MWAdNetAdapter adapter) {
    log("takeSourceOutOfService: " + adapter.sourceName);
    adapter.enabled = false;
    if (sourcesOutOfService == null) {
      sourcesOutOfService = new ArrayList<MWAdNetAdapter>();
    }
    sourcesOutOfService.add(adapter);
    if (adapter.firstLookWeight > 0) {
      adapter.firstLookWeight = 0;
      adapter.firstLookWeightLimit = 0;
      if (firstLook != null) {
        firstLook.remove(adapter);
      }
      calculateFirstLook();
      if (firstLookRequested) {
        if (!requestFirstLook()) {
        	startTierProcessing();
        }
      }
    }
    if (adapter.tiers != null) {
    	int cnt = adapter.tiers.size();
    	// Reads index 0 on each pass with the count captured before the loop; the size check
    	// covers passes after the list has shrunk.
    	for (int i = 0; i < cnt; i++) {
    		if (adapter.tiers.size() > 0) {	// just in case
    			MWAdNetTier tier = adapter.tiers.get(0);
    			tier.removeAdapter(adapter);
    		}
    	}
    }
    if (backups != null) {
    	backups.remove(adapter);
    }
    if (backupSource == adapter) {
    	backupSource = null;
    }
  }

	/**
	 * Matches on netName, the network, not on the source name.
	 */
	protected boolean isSourceConfiguredForNetwork(String net) {
	  boolean result = false;
	  
		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
       MWAdNetAdapter a = sources.get(i);
       if (a.netName.equals(net)) {
       	return true;
       }
      }
		}
		return result;
	}

  /**
   * Runs only once per load, whether triggered by the listener or by ParamTask. It clears the
   * crash flag, processes the sections, then starts adapters on the UI thread.
   */
  public void paramsChanged() {
    if (!gotParams) {
      setCrashFlag(0);
    	gotParams = true;
      initNewDay();
      processParams();
      activity.runOnUiThread(ActivateTask);
      adNetInit = true;
    }
  }
  
  /**
   * This lookup and the ones below return a default when the name is unknown: null, 0,
   * "Unavailable" or "(None)".
   */
  public String getAdResponseInfoFromSource(String source) {
  	MWAdNetAdapter adapter;
  	String result = null;
  	
  	adapter = sourcesByName.get(source);
  	if (adapter != null) {
    	result = adapter.getAdResponseInfo();
  	}
  	return result;
  }

	public long getResponseTimeFromSource(String source) {
  	MWAdNetAdapter adapter;
  	long result = 0;
  	
  	adapter = sourcesByName.get(source);
  	if (adapter != null) {
    	result = adapter.responseTime;
  	}
  	return result;
	}

  public String getSDKVersionFromSource(String source) {
  	MWAdNetAdapter adapter;
  	String result = "Unavailable";
  	
  	adapter = sourcesByName.get(source);
  	if (adapter != null) {
    	result = adapter.getSDKVersion();
  	}
  	return result;
	}

  public String getNetIDFromSource(String source) {
  	MWAdNetAdapter adapter;
  	String result = "(None)";
  	
  	adapter = sourcesByName.get(source);
  	if (adapter != null) {
    	result = adapter.netID;
  	}
  	return result;
	}
  
  public String getExtInfoFromSource(String source) {
  	MWAdNetAdapter adapter;
  	String result = "(None)";
  	
  	adapter = sourcesByName.get(source);
    if (adapter != null) {
    	try {
	    	if (adapter.adapterParams != null) {
	    		// Pretty-printed JSON with an indent of 2.
	    		result = adapter.adapterParams.toString(2);
	    	}
    	} catch (Throwable t) {}
    }
  	return result;
  }

  public String getNetName(String source) {
  	MWAdNetAdapter adapter;
  	String result = "(None)";
  	
  	adapter = sourcesByName.get(source);
    if (adapter != null) {
    	result = adapter.netName;
    }
  	return result;
  }

  /**
   * Saves ad history only when storeLastAdNet has changed it since the last save.
   */
  protected void adcDestroy(Activity act) {
    log("onDestroy");
    if (needSave) {
    	saveLastAdNets();
    }
  }

  /**
   * Skipped while an ad activity holds the host; adapters that throw are taken out of service
   * after the loop.
   */
  protected void adcPause() {
    ArrayList<MWAdNetAdapter> failed = null;
    MWAdNetAdapter adapter;

    if (adStopStart) {
      log("onPause early exit");
    } else {
      log("onPause");
      if (sources != null) {
        for (int i = 0; i < sources.size(); i++) {
        	adapter = null;
          try {
          	adapter = sources.get(i);
          	adapter.onPause();
          } catch (Throwable t) {
          	logCriticalError("onPause exception", t);
          	if (failed == null) {
          		failed = new ArrayList<MWAdNetAdapter>();
          	}
          	if (adapter != null) {
          		failed.add(adapter);
          	}
          }
        }
      }
      if (failed != null) {
      	for (MWAdNetAdapter a : failed) {
      		takeSourceOutOfService(a);
      	}
      }
    }
  }

	protected void adcResume() {
    ArrayList<MWAdNetAdapter> failed = null;
    MWAdNetAdapter adapter;

    // Resume ends the ad-display bracket: both flags clear and the adapters are not told.
    if (adStopStart) {
      log("onResume early exit");
      adStopStart = false;
      onStartSeen = false;
    } else {
      log("onResume");
      if (sources != null) {
    		for (int i = 0; i < sources.size(); i++) {
          adapter = null;
          try {
          	adapter = sources.get(i);
          	adapter.onResume();
          } catch (Throwable t) {
          	logCriticalError("onResume exception", t);
          	if (failed == null) {
          		failed = new ArrayList<MWAdNetAdapter>();
          	}
          	if (adapter != null) {
          		failed.add(adapter);
          	}
          }
        }
      }
      if (failed != null) {
      	for (MWAdNetAdapter a : failed) {
      		takeSourceOutOfService(a);
      	}
      }
    }
	}

  private long stopTime;
  private boolean adBlockCalled;
	private boolean adBlock;
  private long reinitializePeriod;

	/**
	 * True when the app has been stopped longer than the reinitialize option. Example:
	 * reinitialize 10 gives 600000 ms, so an onStart more than 10 minutes after onStop reloads
	 * everything.
	 */
	private boolean shouldReinitialize() {
  	if (stopTime != 0 && reinitializePeriod != 0) {
  		long diff = System.currentTimeMillis() - stopTime;
  		if (diff > reinitializePeriod) {
    		return true;
  		}
  	}
    return false;
  }

  /**
   * Discards all adapter, tier and counter state, cancels every pending Handler task and reloads
   * parameters. Listeners and the listener timeout are carried over to the new AdParams2.
   */
  private void reinitialize() {
  	AdParams2 save;
  	
  	try {
			handler.removeCallbacksAndMessages(null);
		} catch (Throwable e) {
		}
  	startTime = System.currentTimeMillis();
		configError = null;
		criticalError = null;
		sources = null;
    sourcesByName = null;
    tiers = null;
    sourcesOutOfService = null;
		firstLook = null;
		firstLookRequested = false;
		firstLookSource = null;
    disabledNets = null;
    backupSource = null;
  	rewardedTier = null;
  	bannerTier = null;
  	nativeTier = null;
  	bidderTier = null;
  	gotParams = false;
  	ready = false;
  	rapidAdDelay = 0;
  	displayInternalCalled = 0;
  	adsShown = 0;
  	realAds = 0;
    MWAdNetAdapter.amazonConfigured = false;
  	initRapidAds();
  	save = adParams;
  	adParams = new AdParams2(activity, paramsName);
  	if (save != null) {
  		adParams.setListeners(save.getListeners());
  		if (save.listenerTimeoutValue > 0) {
  			adParams.setListenerTimeout(save.listenerTimeoutValue);
  		}
  	} else {
  		adParams.addListener(this);
  	}
  	if (adParams.ready) {
  		handler.postDelayed(ParamTask, 100);
  	} else {
  		handler.postDelayed(ParamTask, 5000);
  	}
  }
  
	/**
	 * Passes start to adapters, or reloads everything when shouldReinitialize holds. During an ad
	 * bracket it only records that a start was seen.
	 */
	private void onStart() {
    ArrayList<MWAdNetAdapter> failed = null;
    MWAdNetAdapter adapter;

    if (adStopStart) {
      log("onStart early exit");
      onStartSeen = true;
    } else {
      log("onStart");
      if (sources != null) {
    		if (shouldReinitialize()) {
    			log("need to reinitialize");
      	  checkLimitAdTracking();
    			reinitialize();
    		} else {
	    		for (int i = 0; i < sources.size(); i++) {
		        adapter = null;
		        try {
		        	adapter = sources.get(i);
		        	adapter.onStart();
			      } catch (Throwable t) {
			      	logCriticalError("onStart exception", t);
			      	if (failed == null) {
			      		failed = new ArrayList<MWAdNetAdapter>();
			      	}
			      	if (adapter != null) {
			      		failed.add(adapter);
			      	}
		      	}
	    		}
	    		if (failed != null) {
	    			for (MWAdNetAdapter a : failed) {
	    				takeSourceOutOfService(a);
	    			}
	    		}
    		}
      }
    }
	}

	/**
	 * stopTime is recorded even for skipped stops so that shouldReinitialize measures from the
	 * last real stop. If a start was already swallowed and a stop arrives before any resume, the
	 * bracket closes and this stop is processed.
	 */
	private void onStop() {
    ArrayList<MWAdNetAdapter> failed = null;
    MWAdNetAdapter adapter;

    stopTime = System.currentTimeMillis();
    if (adStopStart) {
      if (onStartSeen) {
        adStopStart = false;
        onStartSeen = false;
      } else {
        log("onStop early exit");
        return;
      }
    }
    log("onStop");
    saveLastAdNets();
    if (sources != null) {
      for (int i = 0; i < sources.size(); i++) {
      	adapter = null;
        try {
        	adapter = sources.get(i);
        	adapter.onStop();
        } catch (Throwable t) {
        	logCriticalError("onStop exception", t);
        	if (failed == null) {
        		failed = new ArrayList<MWAdNetAdapter>();
        	}
        	if (adapter != null) {
        		failed.add(adapter);
        	}
        }
      }
      if (failed != null) {
      	for (MWAdNetAdapter a : failed) {
      		takeSourceOutOfService(a);
      	}
      }
    }
	}
	
  /**
   * The first adapter that consumes back returns true; adapters that throw are taken out of
   * service and the press is not consumed.
   */
  protected boolean onBackPressed() {
    ArrayList<MWAdNetAdapter> failed = null;
    MWAdNetAdapter adapter;

    if (sources == null) {
    	return false;
    }
    for (int i = 0; i < sources.size(); i++) {
    	adapter = null;
      try {
      	adapter = sources.get(i);
      	if (adapter.onBackPressed()) {
      		return true;
      	}
      } catch (Throwable t) {
      	logCriticalError("onBackPressed exception", t);
      	if (failed == null) {
      		failed = new ArrayList<MWAdNetAdapter>();
      	}
      	if (adapter != null) {
      		failed.add(adapter);
      	}
      }
    }
    if (failed != null) {
    	for (MWAdNetAdapter a : failed) {
    		takeSourceOutOfService(a);
    	}
    }
		return false;
	}

	/**
	 * Writes at most eight history entries; older keys beyond the list size are left as they were.
	 */
	protected void saveLastAdNets() {
  	final int MAXNETS = 8;
  	
		try {
			if (needSave && lastAdNet != null) {
		  	int k = lastAdNet.size();
		  	if (k > MAXNETS) {
		  		k = MAXNETS;
		  	}
		  	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
		  	SharedPreferences.Editor editor = prefs.edit();
				for (int i = 0; i < k; i++) {
					editor.putString("LastNet" + i, lastAdNet.get(i));
				}
		  	editor.commit();
		  	needSave = false;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads LastNet0 to LastNet7 in order, skipping absent keys.
	 */
	private void loadLastAdNets() {
  	final int MAXNETS = 8;
  	String s;
  	
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			if (prefs != null) {
				for (int i = 0; i < MAXNETS; i++) {
					s = prefs.getString("LastNet" + i, null);
					if (s != null) {
						lastAdNet.add(s);
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Committed synchronously so the value survives a crash right after.
	 */
	private void setCrashFlag(int x) {
  	try {
    	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt("CrashFlag", x);
    	editor.commit();
  	} catch (Throwable t) {
  	}
  }

	private int getCrashFlag() {
  	int result;
  	
  	result = 0;
  	try {
	  	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
			if (prefs != null) {
				result = prefs.getInt("CrashFlag", 0);
			}
  	} catch (Throwable t) {
  	}
  	return result;
  }

  /**
   * Looks up FlurryAgent by reflection so the library is optional; any failure leaves all three
   * handles null.
   */
  private void setupFlurry() {
    try {
    	@SuppressWarnings("rawtypes")
			Class types[] = new Class[] { String.class };
    	@SuppressWarnings("rawtypes")
			Class typesParam[] = new Class[] { String.class, Map.class };
      Flurry = Class.forName("com.flurry.android.FlurryAgent");
      FlurryLog = Flurry.getDeclaredMethod("logEvent", types);
      FlurryLogParam = Flurry.getDeclaredMethod("logEvent", typesParam);
    } catch (Throwable e) {
      Flurry = null;
      FlurryLog = null;
      FlurryLogParam = null;
    }
  }
	
	/**
	 * FlurryAgent logging runs only with analytics on; a failed invoke nulls the method so later
	 * calls skip it. The host receives the event whenever it implements MWAdEvents.
	 */
	protected void logEvent(String event) {
		if (analytics) {
      try {
        if (FlurryLog != null) {
          FlurryLog.invoke(null, event);
        }
      } catch (Throwable e) {
          	FlurryLog = null;
      }
		}
		try {
			if (mwActivity instanceof MWAdEvents) {
		    ((MWAdEvents)mwActivity).logAdEvent(event, null);
			}
		} catch (Throwable t) { }
	}

	protected void logEvent(String event, HashMap params) {
		if (analytics) {
      try {
        if (FlurryLogParam != null) {
          FlurryLogParam.invoke(null, event, params);
        }
      } catch (Throwable e) {
      	FlurryLogParam = null;
      }
		}
		try {
			if (mwActivity instanceof MWAdEvents) {
		    ((MWAdEvents)mwActivity).logAdEvent(event, params);
			}
		} catch (Throwable t) { }
	}

  /**
   * Formats as year-month-day hours:minutes:seconds with zone offset, always in GMT.
   */
  private String formatDate(long time) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    Date date = new Date(time);
    return sdf.format(date);
  }

  /**
   * Gender and age are filled only when unset, so values already in memory are kept; ask counts
   * are always reloaded.
   */
  private void loadDemoData() {
  	SharedPreferences prefs;
  	
    try {
    	prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
      if (mwGender == null) {
      	mwGender = prefs.getString("MWGender", null);
      }
      if (mwAgeRange == null) {
      	mwAgeRange = prefs.getString("MWAgeRange", null);
      }
      genderAskCount = prefs.getInt("MWGenderAskCount", 0);
      ageAskCount = prefs.getInt("MWAgeAskCount", 0);
    } catch (Throwable t) {
    }
  }

  /**
   * Builds the per-impression record sent to the host through logAdData. Network ads carry source,
   * timing, click and tier data; internal ads carry click, network availability, ad-block and
   * demographic markers.
   */
  protected void adDisplayEvent(MWAdNetAdapter net) {
  	HashMap<String, Object> event;
  	
  	try {
	  	if (mwActivity instanceof MWAdEvents) {
	  		event = new HashMap<String, Object>();
	      if (net != null && net.banners) {
	        event.put("td_session_event", "Banner");
	      } else if (net != null && net.nativeAds) {
	        event.put("td_session_event", "NativeAd");
	      } else {
	        event.put("td_session_event", "Ad");
	      }
	      if (deviceAdvertisingID != null) {
	      	event.put("idfa", deviceAdvertisingID);
	      	if (limitAdTracking) {
      	    event.put("limittracking", "1");
      	  } else {
	      	  event.put("limittracking", "0");
	      	}
	      }
	      event.put("displayed", "Y");
	      if (adParams.getCountry() == null) {
	          event.put("country", "99");
	      } else {
		      event.put("country", adParams.getCountry());
	      }
	      if (carrierName != null && carrierName.length() > 0) {
	      	event.put("carrier", carrierName);
	      }
	      // A slot number is sent only for internal, banner and native ads.
	      if (net == null || net.banners || net.nativeAds) {
	      	event.put("slot", String.valueOf(adsShown));
    		}
	  		if (net != null) {
	  			event.put("network", net.netName);
	  			event.put("source", net.sourceName);
	  			event.put("response_time", net.responseTime);
	  			if (net.clicked) {
	  				event.put("clicked", "Y");
	  			} else {
	  				event.put("clicked", "N");
	  			}
	  			event.put("dismiss_Time", formatDate(net.dismissTime));
	  			event.put("display_Time", formatDate(net.displayTime));
	  			// Tier label precedence: backup, then first-look, then the adapter's active tier,
	  			// else Unknown.
	  			if (backupSource == net) {
	  	  		event.put("tier", "BACKUP");
	  			} else if (firstLookSource == net) {
	  	  		event.put("tier", "First Look");
	  			} else if (net.activeTier != null) {
		  	  		event.put("tier", net.activeTier.name);
		  	  		if (net.activeTier.select == null) {
		  	  			event.put("tierselect", "U");
		  	  		} else {
		  	  			event.put("tierselect", net.activeTier.select);
		  	  		}
	  			} else {
	  				event.put("tier", "Unknown");
	  			}
	  			net.addInfoToEvent(event);
	  		} else {
  	      if (internalClick) {
  	      	event.put("clicked", "Y");
  	  		} else {
  	  			event.put("clicked", "N");
  	  		}
   	      event.put("network", "Internal");
   	      event.put("source", "Internal");
  	  		event.put("display_Time", formatDate(internalDisplayTime));
  	      event.put("dismiss_Time", formatDate(System.currentTimeMillis()));
	      	if (demoAd == 1) {
  	  			event.put("advertiser", "Gender");
	      	} else if (demoAd == 2) {
  	  			event.put("advertiser", "Age");
  	  		}
	      	if (isNetAvail()) {
  	  			event.put("netavail", "Y");
  	  		} else {
  	  			event.put("netavail", "N");
  	  		}
  	  		if (isAdBLocking()) {
  		  		event.put("adblock", "Y");
  	  		} else {
  	  			event.put("adblock", "N");
  	  		}
	  		}
	      if (placement != null) {
	        event.put("placement", placement);
	      }
	  	  ((MWAdEvents)mwActivity).logAdData(event);
	  	}
  	} catch (Throwable t) {
  		t.printStackTrace();
  	}
  }

  /**
   * Moves the current ad entry out of the crash strings, keeping the last displayed ad as prev.
   */
  private void clearCrashData() {
    mwActivity.setCrashString("ad", "");
    if (prevDispAdInfo != null) {
      mwActivity.setCrashString("prev", prevDispAdInfo);
    }
  }

  /**
   * Adds the entry at the front and trims the oldest first when more than eight are held, so the
   * list peaks at nine entries; only eight are shown or saved. The D prefix marks a display, which
   * also updates the crash strings.
   */
  public void storeLastAdNet(String net, String prefix) {
    needSave = true;
    try {
      if (lastAdNet.size() > 8) {
        lastAdNet.remove(lastAdNet.size() - 1);
      }
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm");
      sdf.setTimeZone (TimeZone.getTimeZone ("GMT"));
      Date date = new Date();
      lastAdNet.add(0, (prefix  + ":" + net + " " + sdf.format(date)));
      if (prefix.equals("D")) {
        mwActivity.setCrashString("ad", net);
        prevDispAdInfo = net;
      }
    } catch (Throwable e) {
    }
    if (analytics) {
      if (prefix.equals("D") && net != null) {
        try {
        	HashMap<String, String> p = new HashMap<String, String>();
          // The AdImp event uses only the first whitespace-separated token of net.
          StringTokenizer t = new StringTokenizer(net);
          p.put("Net", t.nextToken());
          if (placement != null) {
            p.put("Placement", placement);
          }
          logEvent("AdImp", p);
        } catch (Throwable e) { }
      }
    }
  }

  /**
   * Comma-joined, newest first, at most eight entries; "No ad" when empty.
   */
  public String getLastAdNets() {
		String result;
		
  	if (lastAdNet == null || lastAdNet.size() == 0) {
  		result = "No ad";
  	} else {
  		StringBuilder sb = new StringBuilder();
    	int k = lastAdNet.size();
    	if (k > 8) {
    		k = 8;
    	}
  	
    	for (int i = 0; i < k; i++) {
    		if (i > 0) {
    			sb.append(", ");
    		}
    		sb.append(lastAdNet.get(i));
    	}
    	result = sb.toString();
  	}
  	return result;
	}

	/**
	 * Missing or non-integer keys give the default; a negative value is logged as a configuration
	 * error and returned unchanged.
	 */
	private int getPositiveIntParam(JSONObject params, String key, int defaultValue) {
		int i;

		try {
			i = params.getInt(key);
			if (i < 0) {
				logConfigError("negative value for " + key);
			}
		} catch (Throwable e) {
			i = defaultValue;
		}
		return i;
	}

	/**
	 * Stores today's day of year in MWAds2 on the first call of a day; test mode always counts as
	 * a new day.
	 */
	private void initNewDay() {
  	if (testMode) {
  		newDay = true;
  	} else {
			try {
				int lastDay;
				SharedPreferences prefs;
				SharedPreferences.Editor editor;
				
				int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				prefs = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
				lastDay = prefs.getInt("LastAdDay", 0);
				if (lastDay == day) {
					newDay = false;
				} else {
					newDay = true;
					editor = prefs.edit();
					editor.putInt("LastAdDay", day);
					editor.commit();
				}
			} catch (Throwable t) {
			}
  	}
	}

	/**
	 * Creates one adapter per Sources entry from its class name. Usable ones go into sources,
	 * while every initialised adapter is registered by name.
	 */
	private void processSources(JSONArray a) {
		String adapterClass = null;
		String name = null;
		Class adapterType;
		
		log("processSources");
		try {
			if (sources == null) {
				sources = new ArrayList<MWAdNetAdapter>();
			}
		  if (sourcesByName == null) {
		  	sourcesByName = new HashMap<String, MWAdNetAdapter>();
		  }
			for (int i = 0; i < a.length(); i++) {
				JSONObject o  = a.optJSONObject(i);
		    MWAdNetAdapter adapter;
				try {
		  		adapterClass = o.getString("class");
			  } catch (Throwable e) {
			  	logConfigError("Source with no class");
			  	continue;
			  }
				try {
		    	adapterType = Class.forName("com.cyreno.advertising." + adapterClass);
		    	adapter = (MWAdNetAdapter) adapterType.newInstance();
			  } catch (Throwable e) {
			  	logConfigError("class not found, com.cyreno.advertising." + adapterClass);
			  	continue;
			  }
			  name = o.getString("name");
			  // The rapid-ad backup from initRapidAds is already registered under this name, so
			  // meeting it again is not reported; that entry is not reinitialised.
			  if (name != null && sourcesByName.get(name) != null) {
				  if (backupSource == null || backupSource.sourceName == null || !backupSource.sourceName.equals(name)) {
				  	logConfigError("Duplicate source name: " + name);
				  }
			  }	else {
		    	adapter.init(this, activity, o, testMode);
		    	if (!adapter.unusable) {
			    	sources.add(adapter);
		    	}
			  	sourcesByName.put(adapter.sourceName, adapter);	// need to do this, even if unusable, for the case
			  																					// of a backup source that is unusable
		    }
		  }
		} catch (Throwable t) {
			t.printStackTrace();
			logConfigError("Exception processSources");
		}
	}

  /**
   * Reads the developer option that destroys activities once they leave the screen, using
   * Settings.Global from API 17 up.
   */
  private boolean isAlwaysFinishActivitiesOptionEnabled() {
  	try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return Settings.System.getInt(activity.getApplicationContext().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
			} else { 
				return Settings.System.getInt(activity.getApplicationContext().getContentResolver(), 
						Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
			}
  	} catch (Throwable t) {
  		return false;
  	}
  }

	/**
	 * Reads timing and feature options, converting seconds to milliseconds. Example: minadtime 4
	 * gives 4000, which is raised to 6000; the default of 20 gives 20000.
	 */
	private void processOptions(JSONObject o) {
		log("processOptions");
    int delay;
    String s;
		
    try {
      minAdTime = getPositiveIntParam(o, "minadtime", 20);
      minAdTime = minAdTime * 1000;
      if (minAdTime < 6000) {
      	log("minadtime cannot be < 6");
        minAdTime = 6000;
      }
			minAdTimeReward = getPositiveIntParam(o, "minadtimereward", 0);
      minAdTimeReward = minAdTimeReward * 1000;
			deadmanTime = getPositiveIntParam(o, "deadman", 62);
			deadmanTime = deadmanTime * 1000;
      if (getPositiveIntParam(o, "analytics", 1) == 1) {
        analytics = true;
      }
      internalAds = true;
      if (getPositiveIntParam(o, "internalads", 1) == 0) {
        internalAds = false;
      }
      adDelayTime = getPositiveIntParam(o, "addelaytime", 0);
      // With activities destroyed on leaving, displays wait at least 250 ms.
      if (adDelayTime < 250) {
      	if (alwaysFinishActivitiesOptionEnabled) {
      		adDelayTime = 250;
      		log("adDelayTime override");
      	}
      }
      log("addelaytime=" + adDelayTime);
			// Minutes, with a floor of 5 when set. Example: 3 becomes 5, then 300000 ms; 0 leaves
			// reinitialising off.
			reinitializePeriod = getPositiveIntParam(o, "reinitialize", 0);
			if (reinitializePeriod > 0) {
				if (reinitializePeriod < 5) {
					reinitializePeriod = 5;
				}
				reinitializePeriod = reinitializePeriod * 60000;
				log("reinitializePeriod=" + reinitializePeriod);
			}
      unityDisplayTimeout = getPositiveIntParam(o, "displaytimeout", 0);
      if (unityDisplayTimeout > 0) {
      	unityDisplayTimeout = unityDisplayTimeout * 1000;
      	log("unityDisplayTimeout=" + unityDisplayTimeout);
      }
			if (getPositiveIntParam(o, "trackmopub", 0) == 1) {
	  		MWAdTrackMoPub.TrackMoPub = true;
			} else {
	  		MWAdTrackMoPub.TrackMoPub = false;
			}
      // Read from the whole parameter set rather than from the Options object.
      allowedDemoAsks = adParams.getInt("alloweddemoasks", 0);
		  delay = getPositiveIntParam(o, "rapidaddelay", 0);
		  // The new delay is persisted so the next launch's initRapidAds uses it before parameters
		  // load.
		  if (rapidAdDelay != delay) {
  	  	try {
    	  	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
    	  	SharedPreferences.Editor editor = prefs.edit();
      		editor.putInt("rapidaddelay", delay);
      		editor.commit();
    	  } catch (Throwable t) { }
		  	rapidAdDelay = delay;
		  }
		  log("rapidaddelay=" + rapidAdDelay);
      try {
      	s = o.getString("appname");
      } catch (Throwable t) {
      	s = null;
      }
      appName = s;
      if (appName == null) {
        logConfigError("Missing appname");
        appName = "";
      }
      try {
      	s = o.getString("appurl");
      } catch (Throwable t) {
      	s = null;
      }
      appURL = s;
      // An appurl containing this substring is flagged as probably not Android parameters.
      if (appURL != null && appURL.indexOf("itunes.apple.com") != -1) {
        logConfigError("Warning: These AdParams may not be for Android");
      }
      if (appURL == null) {
        appURL = "";
      }
    } catch (Throwable t) {
    	t.printStackTrace();
    	logConfigError("Exception processOptions");
    }
	}
	
	/**
	 * Each of the four special tier kinds may occur once. Ordinary tiers are appended with their
	 * position as index and should have non-decreasing priority. Example: priorities 1, 3, 2 log
	 * an error at 2, but that tier is still added.
	 */
	private void processTiers(JSONArray a) {
		int prevPriority = -1;
		JSONObject o;
		
    log("processTiers");
    try {
      tiers = new ArrayList<MWAdNetTier>();
			for (int i = 0; i < a.length(); i++) {
				o = a.optJSONObject(i);
      	try {
      		MWAdNetTier tier = new MWAdNetTier(this, o);
			    if (!tier.unusable) {
			    	if (tier.banners) {
			    		if (bannerTier != null) {
			    			logConfigError("Only one banner Tier allowed");
			    		} else {
			    			bannerTier = tier;
			    		}
			    	} else if (tier.rewarded) {
			    		if (rewardedTier != null) {
			    			logConfigError("Only one rewarded Tier allowed");
			    		} else {
			    			rewardedTier = tier;
			    		}
			    	} else if (tier.nativeAds) {
			    		if (nativeTier != null) {
			    			logConfigError("Only one native Tier allowed");
			    		} else {
			    			nativeTier = tier;
			    		}
			    	} else if (tier.bidder) {
			    		if (bidderTier != null) {
			    			logConfigError("Only one bidder Tier allowed");
			    		} else {
			    			bidderTier = tier;
			    		}
			    	} else {
				    	if (tier.priority < prevPriority) {
				    		logConfigError("Tiers are not in priority order");
				    	} else {
				    		prevPriority = tier.priority;
				    	}
				      tiers.add(tier);
				      tier.index = tiers.size() - 1;
			    	}
			    }
      	} catch (Throwable t2) {
      		logConfigError(t2.getMessage());
      	}
      }
    } catch (Throwable t) {
    	t.printStackTrace();
    	logConfigError("Exception processTiers");
    }
	}

  /**
   * Replaces the saved file with the adapter's current params as JSON text.
   */
  private void saveRapidAdInfo(MWAdNetAdapter adapter) {
  	deleteRapidAdInfo();
  	try {
    	FileOutputStream os = activity.openFileOutput(RapidAdInfoFile, Context.MODE_PRIVATE);
    	try {
        os.write(adapter.adapterParams.toString().getBytes());
    	} finally {
        os.close();
    	}
      log("saved rapid ad info");
    } catch (Throwable t) {
    	t.printStackTrace();
    }
  }

  private void deleteRapidAdInfo() {
  	try {
    	if (!activity.deleteFile(RapidAdInfoFile)) {
        log("unable to delete rapid ad info");
      } else {
        log("deleted rapid ad info");
      }
    } catch (Throwable t) {
    	t.printStackTrace();
    }
    return;
  }

	/**
	 * Builds the backup rotation from source names. It rejects names that are unknown, owned by a
	 * tier or used for first-look, and skips unusable adapters.
	 */
	private void processBackup(JSONArray a) {
		MWAdNetAdapter tempBackup;
		String s;
		MWAdNetAdapter saveBackup = null;
		
		log("processBackup");
    backups = new ArrayList<MWAdNetAdapter>();
    backupIdx = 0;
    try {
      for (int i = 0; i < a.length(); i++) {
				s = a.getString(i);
				tempBackup = sourcesByName.get(s);
	      if (tempBackup == null) { 
	        logConfigError("Backup source not found: " + s);
	        continue;
	      }
	      if (tempBackup.tiers != null && tempBackup.tiers.size() > 0) {
	        logConfigError("Backup source already owned by a Tier");
	        backupSource = null;
	        continue;
	      }
	      if (tempBackup.firstLookWeight > 0) {
	        logConfigError("Backup source cannot be FirstLook source");
	        backupSource = null;
	        continue;
	      }
	      if (tempBackup.unusable) {
	        if (backupSource == tempBackup) {
	          backupSource = null;
	        }
	      } else {
	      	backups.add(tempBackup);
	      	if (saveBackup == null) {
	      		saveBackup = tempBackup;
	      	}
	      }
			}
		} catch (Throwable e) {
      logConfigError("Exception processBackup");
		}
		// Rapid info is kept only when Options asked for a rapid delay; otherwise the file is
		// deleted and the delay zeroed.
		if (saveBackup != null && !saveBackup.unusable && rapidAdDelay > 0) {
			saveRapidAdInfo(saveBackup);
		} else {
    	deleteRapidAdInfo();
    	rapidAdDelay = 0;
		}
		// A backup restored by initRapidAds stays current unless cleared above; otherwise the
		// first usable backup is used.
		if (backupSource == null) {
			backupSource = saveBackup;
		}
		if (backupSource != null) {
			backupSource.backup = true;
		}
	}

	/**
	 * Assigns first-look weights by source name. Adapters that are unknown, unusable or weighted 0
	 * are left out, and the running limits are rebuilt at the end.
	 */
	private void processFirstlook(JSONArray a) {
		JSONObject o;
		String s;
		MWAdNetAdapter adapter;
		
    totalFirstLookWeight = 0;
    firstLook = new ArrayList<MWAdNetAdapter>();
    for (int i = 0; i < a.length(); i++) {
      try {
				o = a.getJSONObject(i);
      } catch (Throwable t) {
      	t.printStackTrace();
        logConfigError("Exception processFirstlook");
        continue;
      }
      try {
        s = o.getString("source");
      } catch (Throwable e) {
      	logConfigError("Unable to get source for FirstLook");
      	continue;
      }
      adapter = sourcesByName.get(s);
      if (adapter == null) {
      	logConfigError("Unable to find FirstLook source: " + s);
        continue;
      }
      if (adapter.unusable) {
      	continue;
      }
      adapter.firstLookWeight = getPositiveIntParam(o, "weight", 0);
      totalFirstLookWeight = totalFirstLookWeight + adapter.firstLookWeight;
    	if (adapter.firstLookWeight > 0) {
    		firstLook.add(adapter);
    	}
    }
    calculateFirstLook();
	}

	/**
	 * Returns the package versionName, or "0" when it cannot be read.
	 */
	private String getAppVersion() {
		String s;
		
		s = "0";
		try {
			Context context = activity.getApplicationContext();
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			s = pi.versionName;
		} catch (Throwable t) {
		}
		return s;
	}

	/**
	 * A Disable entry applies when its version equals the device model, manufacturer or OS
	 * release, ignoring case, or reads "appv." plus the app version or "acv." plus
	 * AdControl2.VERSION. Example: "appv.2.1" matches versionName 2.1. All nets of a matching
	 * entry are added.
	 */
	private void processDisable(JSONArray a) {
		Boolean appVersionMatch, acVersionMatch;
		String s;
		JSONObject o;
		JSONArray nets;
		
		String appVersion = getAppVersion();
		for (int i = 0; i < a.length(); i++) {
      try {
        o = a.getJSONObject(i);
        s = o.getString("version");
        appVersionMatch = false;
        acVersionMatch = false;
        if (s.startsWith("appv.") && appVersion.equals(s.substring(5))) {
        	appVersionMatch = true;
        }
      	if (s.startsWith("acv.") && AdControl2.VERSION.equals(s.substring(4))) {
      		acVersionMatch = true;
      	}
        if (s.equalsIgnoreCase(android.os.Build.MODEL) || 
        	s.equalsIgnoreCase(android.os.Build.MANUFACTURER) ||
      		s.equalsIgnoreCase(android.os.Build.VERSION.RELEASE) ||
      		appVersionMatch ||
      		acVersionMatch) {	
        	nets = o.getJSONArray("nets");
          if (disabledNets == null) {
            disabledNets = new HashMap<String, String>();
          }
          for (int j = 0; j < nets.length(); j++) {
            s = nets.getString(j);
            disabledNets.put(s, "");
          }
        }
      } catch (Throwable t) {
      	t.printStackTrace();
        logConfigError("Exception processDisable");
      }
    }
	}

	/**
	 * Order matters: Options sets rapidAdDelay before processBackup reads it, and Sources fills
	 * sourcesByName before FirstLook and Backup look names up. Without Sources the remaining
	 * sections are not read.
	 */
	protected void processParams() {
		log("processParams");
    JSONObject o;
    JSONArray a;
		
    o = adParams.getSectionObject("Options");
    if (o != null) {
    	processOptions(o);
    }
    a = adParams.getSectionArray("Disable");
    if (a != null) {
    	processDisable(a);
    }
    a = adParams.getSectionArray("Sources");
    if (a == null) {
      logConfigError("No Sources found");
      return;
    }
    processSources(a);
    a = adParams.getSectionArray("Tiers");
    if (a == null) {
      logConfigError("No Tiers found");
    } else {
      processTiers(a);
    }
    a = adParams.getSectionArray("FirstLook");
    if (a != null) {
      processFirstlook(a);
    }
    a = adParams.getSectionArray("Backup");
  	if (a == null) {
      log("No Backup source found");
		} else {
	  	processBackup(a);
	  	if (backupSource != null) {
  			log("Backup source=" + backupSource.sourceName);
	  	}
		}
	}

  /**
   * With no network only an internal ad is tried. Online, sound is silenced and then first-look,
   * tiers, backup and, if allowed, an internal ad are tried in that order. Network ads also count
   * toward realAds.
   */
  private boolean privateDisplayAd(boolean internal) {
  	boolean result = true;

  	log("privateDisplayAd");
  	lastAdTime = SystemClock.uptimeMillis();
  	if (!isNetAvail()) {
  		log("no network for displayAd");
  		if (displayInternal()) {
  			adsShown++;
  		} else {
  			result = false;
  		}
  	} else {
  		silence();
  		if (displayFirstLook()) {
  			adsShown++;
  			realAds++;
  		} else if (displayTiers()) {
  			adsShown++;
  			realAds++;
  		} else if (displayBackup()) {
  			adsShown++;
  			realAds++;
  		} else if (internal && displayInternal()) {
  			adsShown++;
  		} else {
  			result = false;
  		}
  	}
  	return result;
  }

  /**
   * Both gaps must have elapsed. Example: minAdTime 20000 and the last ad 15000 ms ago gives
   * false.
   */
  public boolean isTimeForAd() {
  	long currTime = SystemClock.uptimeMillis();

  	if (currTime - lastAdTime < minAdTime) {
  		return false;
  	}
  	if (minAdTimeReward > 0 && currTime - lastAdTimeReward < minAdTimeReward) {
  		return false;
  	}
  	return true;
  }

  /**
   * For the first ad: shows the startup backup at once if it has an ad, or schedules DisplayTask
   * after rapidAdDelay when its request is still pending.
   */
  private boolean rapidAd() {
  	boolean result = false;

  	if (rapidAdDelay != 0 && backupSource != null && backupSource.enabled && !backupSource.unusable && isNetAvail()) {
  		if (backupSource.isAdReady()) {
  			rapidAdInProgress = true;
  			if (displayBackup()) {
  				adWasDisplayed = true;
  				mwActivity.adWasDisplayed();
  				return true;
  			}
  		}
  		if (backupSource.requestInProgress) {
  			rapidAdInProgress = true;
  			handler.postDelayed(DisplayTask, rapidAdDelay);
  			result = true;
  		}
  	}
  	return result;
  }

  /**
   * Displays an ad now or schedules one. The result is true when an ad showed or a later attempt
   * was scheduled.
   */
  public boolean displayAd(Boolean checkIsTimeForAd) {
  	log("displayAd");
  	adWasDisplayed = false;
  	adWasDismissed = false;
  	rapidAdInProgress = false;
  	if (checkIsTimeForAd && !isTimeForAd()) {
  		log("displayad: not time for ad");
  		return false;
  	}
    lastAdTime = SystemClock.uptimeMillis();
    if (audio == null) {
    	try {
        	audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    	} catch (Throwable t) {}
    }
    log("adsShown=" + adsShown + " adParams.ready=" + adParams.ready + " adNetInit=" + adNetInit);
    // Cold start with no parameters yet: try a rapid ad, or process cached parameters now and
    // retry in one second.
    if (adsShown == 0 && !adParams.ready && !adNetInit) {
      log("first ad nets not ready");
      if (rapidAd()) {
      	return true;
      }
      if (adParams.cacheReady) {
      	paramsChanged();
        handler.postDelayed(DisplayTask, 1000);
        return true;
      }
    }
    // With a delay the result is reported later through DisplayTask, by setting adWasDisplayed and
    // notifying the host, or by a fake dismiss.
    if (adDelayTime <= 0) {
      if (!privateDisplayAd(false)) {
        if (adsShown == 0) {
      	  if (rapidAd()) {
    	  		return true;
      	  }
        }
        if (displayInternal()) {
          adWasDisplayed = true;
  	  		mwActivity.adWasDisplayed();
  	  		adsShown++;
        } else {
          adWasDisplayed = false;
          return false;
        }
      } else {
  	  	adWasDisplayed = true;
        mwActivity.adWasDisplayed();
      }
    } else {
      handler.postDelayed(DisplayTask, adDelayTime);
    }
    return true;
  }

  /**
   * Requires a rewarded tier and a network connection; otherwise it returns false without trying.
   */
  protected boolean displayRewardedAd() {
  	boolean result = false;
  	
  	adWasDisplayed = false;
  	adWasDismissed = false;
  	if (rewardedTier != null) {
	    if (!isNetAvail()) {
	      log("no network unable to display rewarded");
	    } else {
		  	adWasDisplayed = rewardedTier.displayRewardedAd();
		  	result = adWasDisplayed;
	    }
  	}
    return result;
  }

  protected boolean isRewardedAdAvailable() {
  	boolean result = false;
  	if (rewardedTier != null && isNetAvail()) {
  		result = rewardedTier.isRewardedAdAvailable();
  	}
    return result;
  }

  /**
   * An internal ad counts while its flag is set; a network ad counts while the host activity is
   * inactive.
   */
  protected boolean isAdDisplaying() {
  	boolean result = false;
  	
  	if (adWasDisplayed && !adWasDismissed) {
      if (internalAdShowing) {
      	result = true;
  	  } else {
    			if (!activityActive) {
    				result = true;
    			}
      }
    }
    return result;
  }

  /**
   * Defaults to true when the connectivity lookup throws.
   */
  protected boolean isNetAvail() {
  	boolean result = true;

    try {
	    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
	    if (ni != null && ni.isConnected()) {
	    } else {
	      result = false;
	    }
    } catch (Throwable t) { }
    return result;
  }

	private void sendOrderedAudioBroadcast(Intent i, boolean order) {
    if (order) {
  		activity.sendOrderedBroadcast(i, null);
    } else {
    	activity.sendBroadcast(i);
    }
	}

  /**
   * Reverses silence(): it restarts the music player or gives up audio focus, and restores the
   * saved volume only if host sound is still off.
   */
  private void restoreVolume() {
  	Intent i;
    if (audio != null) {
      if (musicPaused) {
        try {
          if (localMusic && !audio.isMusicActive()) {
            i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "play"); 
            sendOrderedAudioBroadcast(i, true);
          } else if (audioListener != null) {
            audio.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener);
          }
        	musicPaused = false;
        } catch (Throwable t) {
        }
      }
      if (volumeSilenced) {
	      if (!mwActivity.isSoundOn()) {
	        try {
	          audio.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
	        } catch (Throwable t) {
	        }
	      	volumeSilenced = false;
	      }
      }
    }
  }

  /**
   * Acts only when host sound is off. Active music is asked to pause, then the thread blocks 500
   * ms; if music stopped it is marked for restart, otherwise transient audio focus is requested.
   * With no music, or with the unity flag, the music stream is muted instead.
   */
  private void silence() {
    Intent i;
    
    if (audio != null) {
      try {
        prevVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
      } catch (Throwable t) {
      }
      sounds = mwActivity.isSoundOn();
      if (sounds) {
      	musicPaused = false;
      	volumeSilenced = false;
      } else {
        try {
          if (!unity && audio.isMusicActive()) {
            localMusic = false;
            musicPaused = false;
            i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause"); 
            sendOrderedAudioBroadcast(i , false);
            Thread.sleep(500);
            if (!audio.isMusicActive()) {
              localMusic = true;
            	musicPaused = true;
            } else {
              audioListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                }
              };
              if (audio.requestAudioFocus((AudioManager.OnAudioFocusChangeListener) audioListener, AudioManager.STREAM_MUSIC, 
              		AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
              	musicPaused = true;
              }
            }
          } else {
            try {
              audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } catch (Throwable t) {
            }
          	volumeSilenced = true;
          }
        } catch (Throwable t) {
        }
      }
    }
  }

  /**
   * A null adapter reports the click as Internal for both source and network.
   */
  protected void reportClick(MWAdNetAdapter adapter) {
    try {
      if (mwActivity instanceof MWAdEvents) {
      	if (adapter == null) {
          ((MWAdEvents)mwActivity).adClick("Internal", "Internal", placement);
      	} else {
          ((MWAdEvents)mwActivity).adClick(adapter.sourceName, adapter.netName, placement);
      	}
      }
    } catch (Throwable t) {
    }
  }

  /**
   * Only an expired backup ad triggers a new backup request, one second later.
   */
  protected void adExpired(MWAdNetAdapter net) {
  	if (!testMode) {
    	if (net == backupSource) {
        handler.postDelayed(RequestBackupTask, 1000);
      }
  	}
  }

  /**
   * Restarts the ad's timer and restores audio. Except for fake dismissals, it logs the impression
   * and schedules the next request. The delay is minAdTime minus 5000 ms, so with the default
   * 20000 the request goes out after 15000 ms and the ad can be ready when the next is allowed.
   */
  protected void adDismissed(MWAdNetAdapter adapter, boolean fakeDismiss) {
    if (adapter == null) {
    	lastAdTime = SystemClock.uptimeMillis();
    } else if (adapter.rewarded) {
    	lastAdTimeReward = SystemClock.uptimeMillis();
    } else {
    	lastAdTime = SystemClock.uptimeMillis();
    }
    restoreVolume();
    adWasDismissed = true;
    mwActivity.adDismissed();
    clearCrashData();
    if (fakeDismiss) {
      return;
    }
    if (demoAd > 0) {
    	loadDemoData();
    }
    adDisplayEvent(adapter);
    demoAd = 0;
    
    if (testMode || adapter == null) {
      return;
    }
    if (adapter == backupSource) {
    	handler.postDelayed(RequestBackupTask, minAdTime - 5000); 
    } else {
      if (adapter.firstLookWeight > 0) {
      	clearFirstLook();
      }
    	if (adapter.rewarded && adapter.activeTier == rewardedTier) {
    		handler.postDelayed(StartRewardTierTask, 3000);
    	} else if (adapter.bidder && adapter.activeTier == bidderTier) {
    		handler.postDelayed(StartBidderTierTask, minAdTime - 5000);
      } else { 
      	// An adapter shared by several tiers has its state cleared in each of them.
      	if (adapter.tiers != null && adapter.tiers.size() > 1) {
      		for (MWAdNetTier t : adapter.tiers) {
      			t.clearAdapterState(adapter);
      		}
      	}
     		handler.postDelayed(StartTierTask, minAdTime - 5000);
      }
    }
  }

  protected void adRewarded(MWAdNetAdapter adapter) {
  	lastAdTimeReward = SystemClock.uptimeMillis();
    mwActivity.adRewarded();
  }

  /**
   * Backup errors retry after 15 s with one backup, or move to the next backup after 2 s.
   * First-look errors drop that adapter and pick another or fall back to the tiers. Other errors
   * go to the adapter's tier.
   */
  protected void requestError(MWAdNetAdapter adapter) {
    if (testMode) {
      if (testListener != null) {
        testListener.requestFailed(adapter.sourceName, adapter.requestErrorMsg);
      }
    } else if (adapter == backupSource) {
      log("backup request error");
      rapidAdInProgress = false;
      if (backups == null || backups.size() <= 1) {
    		handler.postDelayed(RequestBackupTask, 15000);
      } else {
    		backupIdx++;
    		handler.postDelayed(RequestBackupTask, 2000);
      }
    } else {
      if (adapter == firstLookSource) {
        firstLookSource = null;
      }
      if (adapter.firstLookWeight > 0) {
        log("first look request error");
        firstLookRequested = false;
    	  firstLook.remove(adapter);
        adapter.firstLookWeight = 0;
        adapter.firstLookWeightLimit = 0;
        calculateFirstLook();
        if (!requestFirstLook()) {
	     		startTierProcessing();
        }
      } else if (adapter.activeTier != null) {
      	adapter.activeTier.requestError(adapter);
      } else {
      	log("activeTier is null adapter: " + adapter.sourceName);
      } 
    }
  }

  /**
   * A backup success on the first ad during a rapid ad replaces the pending DisplayTask with one
   * 10 ms away.
   */
  protected void requestSuccess(MWAdNetAdapter adapter) {
    if (testMode) {
      if (testListener != null) {
        testListener.requestSuccessfull(adapter.sourceName);
      }
    } else if (adapter == backupSource) {
      log("backup request success");
    	if (adsShown == 0 && rapidAdInProgress && rapidAdDelay > 0) {
        log("RapidAd display now");
        try {
          handler.removeCallbacks(DisplayTask);
      	} catch (Throwable t) { }
        handler.postDelayed(DisplayTask, 10);
    	} else {
    		// this request success is too late to be a rapid ad
    		if (displayInternalCalled > 0 && rapidAdInProgress) {
      		// RapidAdMiss is logged only if an internal ad was shown while this backup request was
      		// pending.
      		HashMap<String, String>p = new HashMap<String, String>();
      		long msec = System.currentTimeMillis() - startTime;
      		log("RapidAd milliseconds=" + msec);
      		p.put("Seconds", String.valueOf(msec / 1000));
      		if (adParams.getCountry() != null) {
      			p.put("Country", adParams.getCountry());
      		} else {
      			p.put("Country", "99");
      		}
      		log("RapidAdMiss Event: " + p.toString());
      		logEvent("RapidAdMiss", p);
    		}
    		rapidAdInProgress = false;
    	}
    } else if (adapter.firstLookWeight > 0) {
      log("first look request success");
      firstLookSource = adapter;
      firstLookRequested = false;
    } else if (adapter.activeTier != null) {
    	adapter.activeTier.requestSuccess(adapter);
    } else {
  		log("activeTier is null adapter: " + adapter.sourceName);
    } 
  }
  
  /**
   * Outside test mode, or before sources exist, only InternalAd is listed. Banner and native
   * sources are left out.
   */
  public ArrayList<String> getSourceNames() {
  	ArrayList<String> names;
  	
  	if (sources == null || !testMode) {
  		names = new ArrayList<String>();
  		names.add("InternalAd");
  		return names;
  	}
  	names = new ArrayList<String>();
  	for (MWAdNetAdapter adapter : sources) {
  		if (adapter.unusable) {
  			continue;
  		}
  		if (adapter.enabled) {
  			if (!adapter.banners && !adapter.nativeAds) {
  				names.add(adapter.sourceName);
  			}
  		}
  	}
  	// InternalAd is offered unless a rewarded tier exists and there are no ordinary tiers.
  	if (rewardedTier == null || tiers.size() != 0) {
  		names.add("InternalAd");
  	}
  	return names;
  }

  /**
   * Test mode only: InternalAd reports success whenever internal ads are enabled, and other names
   * send a request to that adapter.
   */
  public boolean requestAdFromSource(String source) {
  	MWAdNetAdapter adapter;
  	boolean result = false;
  	
  	if (testMode) {
  		log("test request: " + source);
  		if (source.equals("InternalAd")) { 
  			if (internalAds) {
    			if (testListener != null) {
  	        testListener.requestSuccessfull("InternalAd");
  	      }
  	      return true;
  			}
  		} else {
	    	adapter = sourcesByName.get(source);
	    	if (adapter == null) {
		  		log("cannot find source");
	    	} else {
	    		result = adapter.preRequest(null);
	    	}
  		}
  	}
  	return result;
  }

  /**
   * Test mode only; placement is set to Test, and sound is restored if the adapter declines to
   * display.
   */
  public boolean displayAdFromSource(String source) {
  	MWAdNetAdapter adapter;
  	boolean result = false;
    
  	if (testMode) {
    	log("test display: " + source);
	  	adWasDismissed = false;
	  	adWasDisplayed = false;
    	placement = "Test";
  		if (source.equals("InternalAd")) { 
  			result = displayInternal();
  			if (result) {
  				adsShown++;
  				adWasDisplayed = true;
  			}
  		} else {
	    	adapter = sourcesByName.get(source);
	    	if (adapter == null) {
		  		log("cannot find source");
	    	} else {
            silence();
		  			if (adapter.preDisplay(null)) {
                  adsShown++;
                  realAds++;
                  adWasDisplayed = true;  
		  				result = true;
                } else {
                  restoreVolume();
                }
	    	}
    	}
  	}
  	return result;
  }

	private boolean displayFirstLook() {
		if (firstLookSource != null) {
  	  if (firstLookSource.preDisplay(null)) {
  	  	return true;
  	  }
		}
    return false;
	}

  /**
   * Logs a RapidAd event when the backup is shown as a rapid ad, either through the rapid path
   * (Method 1) or as the first ad from the startup backup (Method 2).
   */
  private boolean displayBackup() {
  	boolean result = false;

  	if (backupSource != null) {
	  	if (backupSource.preDisplay(null)) {
	  		if (rapidAdInProgress || (rapidAdInit && adsShown == 0)) {
	  			HashMap<String, String> p = new HashMap<String, String>();
	  			long msec = System.currentTimeMillis() - startTime;
	  			log("RapidAd milliseconds=" + msec);
	  			p.put("Seconds", String.valueOf(msec / 1000));
	  			if (adParams.getCountry() != null) {
	  				p.put("Country", adParams.getCountry());
	  			} else {
	  				p.put("Country", "99");
	  			}
	  			if (rapidAdInProgress) {
	  				p.put("Method", "1");
	  			} else {
	  				p.put("Method", "2");
	  			}
	  			log("RapidAd Event: " + p.toString());
	  			logEvent("RapidAd", p);
	  		}
	  		rapidAdInProgress = false;
	  		result = true;
	  	}
  	}
  	return result;
  }

  protected double getBidPrice() {
  	if (bidderTier == null) {
  		return 0;
  	} else {
  		return bidderTier.getAdPrice();
  	}
  }

  /**
   * Compares the higher of the bidder and backup prices with the tier's price and shows the
   * higher-priced one instead. Example: backup 1.5, bidder 2.0, tier 1.0 shows the bidder tier. A
   * zero tier price means no override.
   */
  private boolean overrideOnPrice(MWAdNetTier tier) {
  	boolean result = false;
  	double bidderPrice, backupPrice, highPrice, tierPrice;
  	
  	backupPrice = 0;
  	bidderPrice = 0;
  	if (backupSource != null) {
  		backupPrice = backupSource.getAdPrice();
  	}
  	if (bidderTier != null) {
  		bidderPrice = bidderTier.getAdPrice();
  	}
	  if (backupPrice != 0 || bidderPrice != 0) {
	  	if (bidderPrice > backupPrice) {
	  		highPrice = bidderPrice;
	  		backupPrice = 0;
	  	} else {
	  	  highPrice = backupPrice;
	  	  bidderPrice = 0;
	  	}
  		tierPrice = tier.getAdPrice();
	  	log("overrideOnPrice tierPrice=" + tierPrice + " highPrice=" + highPrice);
	  	if (highPrice != 0 && tierPrice != 0) {
		  	if (highPrice > tierPrice) {
		  		if (bidderPrice > 0) {
		  			log("overrideOnPrice try bidder");
		  			result = bidderTier.display();
		  		} else if (backupPrice > 0) {
		  			log("overrideOnPrice try backup");
			      result = displayBackup();
		  		}
		  	}
	  	}
	  }
	  return result;
  }

  /**
   * Before each tier, in priority order, a higher bidder or backup price may take the slot.
   */
  private boolean displayTiers() {
    if (tiers != null) {
    	for (MWAdNetTier tier : tiers) {
        if (overrideOnPrice(tier)) {
          return true;
        }
        if (tier.display()) {
        	return true;
        }
    	}
    }
    return false;
  }

  /**
   * Lays the internal ad out horizontally in landscape and vertically otherwise.
   */
  private void switchOrientation(int orientation) {
    try {
      if (internalAdShowing) {
      	LinearLayout ll = (LinearLayout) activity.findViewById(mwActivity.getInternalAdLayoutId());
    		if (ll != null) {
    			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ll.setOrientation(LinearLayout.HORIZONTAL);
    			} else {
    	      ll.setOrientation(LinearLayout.VERTICAL);
    			}
    		}
      }
    } catch (Throwable t) {
  	}
  }

  /**
   * Scans the full installed package list; any failure gives false.
   */
  private boolean isInstalled(String packageName) {
  	boolean result = false;
  	
  	try {
	    final List<PackageInfo> packs = activity.getPackageManager().getInstalledPackages(0);  
	    for (int i = 0; i < packs.size(); i++) {
	        final PackageInfo p = packs.get(i);
	        if (p.packageName != null) {
	        	if (p.packageName.equals(packageName)) {
	        		return true;
	        	}
	        }
	    }
  	} catch (Throwable t) {
  	}
  	return result;
  }

	/**
	 * Computed once and cached. It checks the hosts file for lines with either ad-domain
	 * substring, then the ADBLOCKEAPPS packages; if both checks fail with exceptions, the cached
	 * answer is false.
	 */
	private boolean isAdBLocking() {
		if (adBlockCalled) {
  		return adBlock;
  	} else {
  		adBlockCalled = true;
    }
  	try {
  		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
  		String line;
  		while ((line = in.readLine()) != null) {
  			if (line.contains("admob") || line.contains("mopub")) {
  	  		adBlock = true;
  	  		in.close();
  				return adBlock;
  			}
  		}
  		in.close();
  	} catch (Throwable t) {
  		t.printStackTrace();
  	}
  	try {
  		for (String s : ADBLOCKEAPPS) {
  			if (isInstalled(s)) {
  				adBlock = true;
			  		return adBlock;
			  }
  		}
  	} catch (Throwable t) {
  		t.printStackTrace();
  	}
  	adBlock = false;
		return adBlock;
  }

  /**
   * Slot is the number of the ad about to be counted. The first ad reports seconds since start and
   * later ones report realAds.
   */
  private void addEventParams(HashMap p) {
  	p.put("Slot", String.valueOf(adsShown + 1));
  	if (adParams.getCountry() != null) {
  		p.put("Country", adParams.getCountry());
  	} else {
  		p.put("Country", "99");
  	}
  	if (adsShown > 0) {
  		p.put("RealAds", String.valueOf(realAds));
  	} else {
  		p.put("Seconds", String.valueOf((System.currentTimeMillis() - startTime) / 1000));
  	}
  	p.put("AdBlock", String.valueOf(isAdBLocking()));
  	p.put("Android", android.os.Build.VERSION.RELEASE);
   	p.put("AdParams", adParams.status);
  }

	/**
	 * Reads the host's entry at internalAdNbr, wrapping to 0 at getMaxInternalAds. It needs at
	 * least four items: image resource ID, click URL, tracking URL and backup URL. A short list or
	 * a non-numeric ID resets the index and gives false.
	 */
	protected boolean getInternalInfo() {
  	boolean result = false;
  	
  	if (internalAdNbr >= mwActivity.getMaxInternalAds()) {
  		internalAdNbr = 0;
  	}
		ArrayList<String> a = mwActivity.getInternalAdInfo(internalAdNbr);
  	if (a != null && a.size() >= 4) {
  	  internalAdNbr++;
  	  try {
				currentInternalImageID = Integer.parseInt(a.get(0));
  	  } catch (Throwable t) {
				internalAdNbr = 0;
				return false;
  	  }
			currentInternalURL = a.get(1);
			currentInternalKochavaURL = a.get(2);
			backupInternalURL = a.get(3);
			result = true;
  	} else {
  		internalAdNbr = 0;
  	}
		return result;
  }
  
  private boolean displayNewStyleInternalAd() {
  	String clickurl = null;
  	try {
	  	demoAd = 0;
	  	if (internalAdNbr >= newInternalCreatives.size()) {
	  		internalAdNbr = 0;
	  	}
	    while (internalAdNbr < newInternalCreatives.size()) {
	    	clickurl = newInternalClickURL.get(internalAdNbr);
	    	currentInternalURL = clickurl;
		    if (!clickurl.startsWith("market://details?id=") ||
		    		!isInstalled(clickurl.substring(clickurl.indexOf("=") + 1))) {
		    	break;
		    }
		    lastAdTime = 0;
		    logEvent("IntAdHidden");
		    log("internal ad not shown, app installed");
	    	internalAdNbr++;
	    }
	    if (clickurl == null) {
		  	log("no click url for internal ad");
	    	return false;
	    }
	    internalDisplayTime = System.currentTimeMillis();
	    // Marks the ad bracket before the activity starts so the host's coming stop and start are
	    // not passed to adapters.
	    setNoStartStop();
	    Intent internalActivity = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
	    internalActivity.putExtra("creative", newInternalCreatives.get(internalAdNbr));
	    internalActivity.putExtra("clickurl", clickurl);
	    internalActivity.putExtra("altclickurl", newInternalAltClickURL.get(internalAdNbr));
	    internalActivity.putExtra("kochavaurl", newInternalKochavaURL.get(internalAdNbr));
	  	internalActivity.putExtra("advertisingid", deviceAdvertisingID);
  		internalActivity.putExtra("demoad", demoAd);
  		activity.startActivity(internalActivity);
  		internalAdShowing = true;
      internalAdNbr++;
      if (!isNetAvail()) {
        try {
      		logEvent("IntAdNoNet");
        } catch (Throwable t) { }
      } else {
      	HashMap<String, String> p = new HashMap<String, String>();
    		addEventParams(p);
      	logEvent("IntAd", p);
      }
      lastAdTime = SystemClock.uptimeMillis();
      internalAdCount++;
      storeLastAdNet("Internal", "D");
      return true;
  	} catch (Throwable t) {
  		t.printStackTrace();
  		return false;
  	}
  }

  /**
   * Launches the internal ad activity with only the demoad code; the same bookkeeping as a normal
   * internal ad follows.
   */
  private boolean showInternalDemo() {
  	internalDisplayTime = System.currentTimeMillis();
  	setNoStartStop();
  	Intent internalActivity = new Intent(activity.getBaseContext(), MWInternalAdActivity.class);
		internalActivity.putExtra("demoad", demoAd);
		activity.startActivity(internalActivity);
		internalAdShowing = true;
    internalAdNbr++;
    if (!isNetAvail()) {
      try {
  			logEvent("IntAdNoNet");
      } catch (Throwable t) { }
    } else {
    	HashMap<String, String> p = new HashMap<String, String>();
  		addEventParams(p);
    	logEvent("IntAd", p);
    }
    lastAdTime = SystemClock.uptimeMillis();
    internalAdCount++;
    storeLastAdNet("Internal", "D");
    return true;
  }

	/**
	 * Asks for gender first until its count reaches allowedDemoAsks, then age. Counts are
	 * persisted before showing. Example: with a limit of 2 and both unknown, gender is asked
	 * twice, then age twice.
	 */
	private boolean displayInternalDemo() {
  	boolean result = false;
  	
  	try {
	  	if (allowDemoAds && allowedDemoAsks >= 1 && (mwGender == null || mwAgeRange == null)) {
	  		if (mwGender == null && genderAskCount < allowedDemoAsks) {
	  			demoAd = 1;
	  			genderAskCount++;
	      	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	      	SharedPreferences.Editor editor = prefs.edit();
	      	editor.putInt("MWGenderAskCount", genderAskCount);
	      	editor.commit();
	  			result = showInternalDemo();
	  		} else if (mwAgeRange == null && ageAskCount < allowedDemoAsks) {	
	  			demoAd = 2;
	  			ageAskCount++;
	      	SharedPreferences prefs = activity.getSharedPreferences("MWAds", Context.MODE_PRIVATE);
	      	SharedPreferences.Editor editor = prefs.edit();
	      	editor.putInt("MWAgeAskCount", ageAskCount);
	      	editor.commit();
	      	result = showInternalDemo();
	  		}
	  	}
  	} catch (Throwable t) {
  		t.printStackTrace();
  	}
  	return result;
	}
	
	/**
	 * Returns false when internal ads are off. Demographic questions come first, then the
	 * JSON-driven ads, then the host's older layout.
	 */
	protected boolean displayInternal() {
		log("displayInternal");
		demoAd = 0;
	  internalClick = false;
	  
	  boolean result = false;
		try {
			displayInternalCalled++;
			if (!internalAds) {
		  } else {
		  	if (displayInternalDemo()) {
		  		return true;
		  	}
		  	if (newStyleInternalAd) {
		  		return displayNewStyleInternalAd();
		  	} else {
		  		if (!getInternalInfo()) {
		  		} else {
				    if (currentInternalURL.startsWith("market://details?id=") &&
				    		isInstalled(currentInternalURL.substring(currentInternalURL.indexOf("=") + 1))) {
				      lastAdTime = 0;
				      logEvent("IntAdHidden");
				      log("internal ad not shown, app is installed");
				    } else {
				    	internalDisplayTime = System.currentTimeMillis();
				    	internalAdShowing = true;
				      // The older internal ad replaces the host's own content view rather than
				      // starting an activity.
				      activity.setContentView(mwActivity.getInternalAdLayout());
				      ImageButton ib = (ImageButton) activity.findViewById(mwActivity.getInternalAdButton());
				      if (ib != null) {
				      	ib.setImageResource(currentInternalImageID);
				      }
				      Configuration cfg = activity.getResources().getConfiguration();
				      switchOrientation(cfg.orientation);
				      if (!isNetAvail()) {
				        try {
				    			logEvent("IntAdNoNet");
				        } catch (Throwable t) { }
				      } else {
				      	HashMap<String, String> p = new HashMap<String, String>();
				    		addEventParams(p);
				      	logEvent("IntAd", p);
				      }
				      lastAdTime = SystemClock.uptimeMillis();
				      internalAdCount++;
				      storeLastAdNet("Internal", "D");
				      result = true;
				    }
		  		}
		  	}
	    }
		} catch (Throwable t) {
			// Any failure lets the host perform its skip action; the method then returns false.
			try {
	      mwActivity.internalAdSkipAction(null);
			} catch (Throwable t1) {
				t1.printStackTrace();
			}
		}
    return result;
	}

	protected View getBanner(Activity act) {
  	if (bannerTier == null) {
  		return null;
  	} else {
  		return bannerTier.getBanner(act);
  	}
	}

	protected void clearBanner() {
		if (bannerTier != null) {
			bannerTier.clearBanner();
		}
	}

	public boolean getNative(Activity act, ACNativeAdRequest request) {
  	if (nativeTier == null) {
  		return false;
  	} else {
  		return nativeTier.getNative(act, request);
  	}
	}

	/**
	 * Each task below removes its own queued copies first, so repeated posts collapse into one
	 * run.
	 */
	private Runnable RequestBackupTask = new Runnable() {
    public void run() {
      try {
    		handler.removeCallbacks(RequestBackupTask);
      } catch (Throwable t) {
      }
      requestBackup();
    }
  };	

  private Runnable ParamTask = new Runnable() {
    public void run() {
      try {
      	handler.removeCallbacks(ParamTask);
      } catch (Throwable t) {
      }
      paramsChanged();
    }
  };

  /**
   * Runs on the UI thread through runOnUiThread in paramsChanged.
   */
  private Runnable ActivateTask = new Runnable() {
    public void run() {
    	if (verifyMode) {
    		ready = true;
    	} else {
    		activateSources();
    	}
    }
  };

  private Runnable StartRewardTierTask = new Runnable() {
    public void run() {
      try {
        handler.removeCallbacks(StartRewardTierTask);
      } catch (Throwable t) {
      }
    	if (rewardedTier != null) {
    		rewardedTier.startRequests();
    	}
    }
  };	

  private Runnable StartBidderTierTask = new Runnable() {
    public void run() {
      try {
        handler.removeCallbacks(StartBidderTierTask);
      } catch (Throwable t) {
      }
    	if (bidderTier != null) {
    		bidderTier.startRequests();
    	}
    }
  };	

  /**
   * A failed delayed display is reported as a fake dismissal, so the host still hears that the ad
   * is over.
   */
  private Runnable DisplayTask = new Runnable() {
    public void run() {
      try {
        handler.removeCallbacks(DisplayTask);
      } catch (Throwable t) {
      }
      if (MWAdNetController.this.privateDisplayAd(true)) {
      	adWasDisplayed = true;
        mwActivity.adWasDisplayed();
      } else {
      	adWasDisplayed = false;
        MWAdNetController.this.adDismissed(null, true);
      }
    }
  };
  
  /**
   * Static entry points for the internal ad activity; with no controller they do nothing.
   */
  protected static void internalDismissed() {
  	if (_instance != null) {
    	_instance.internalAdDismiss();
  	}
	}

	protected static void internalAdClicked() {
		if (_instance != null) {
  		_instance.internalAdClick();
  	}
	}

  public void internalAdClick() {
  	internalClick = true;
    reportClick(null);
  }

  public void internalAdDismiss() {
    internalAdShowing = false;
    adDismissed(null, false);
  }

  /**
   * Sets the ad-bracket flag here and tells the host to do the same.
   */
  protected void setNoStartStop() {
  	adStopStart = true; 
    mwActivity.setNoStartStop();	// skip adapter lifecycle calls while the ad activity is in front
  }

	public HashMap<String, MWAdNetAdapter> getSourcesByName() {
		return sourcesByName;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * True on the first parameter load of a calendar day, and always in test mode.
	 */
	public Boolean getNewDay() {
		return newDay;
	}

	public AdParams2 getAdParams() {
		return adParams;
	}

	public ArrayList<MWAdNetAdapter> getSources() {
		return sources;
	}

	public int getAdsShown() {
		return adsShown;
	}

	public int getRealAds() {
		return realAds;
	}

	public int getMinAdTime() {
		return minAdTime;
	}

}
