/*
 * Base for ad network sources: it turns a JSON source config into targeting, cap and device rules
 * that can mark the source unusable, then wraps the subclass hooks request() and display() with
 * bookkeeping. The controller calls init once, then drives preRequest and preDisplay. The subclass
 * answers a request through requestSuccess or requestError. Both hop to the main thread, clear the
 * dead-man timer, update counters and call back into the controller. The dead-man timer, posted on
 * the controller's handler, treats a request with no reply as an error and disables the source.
 * Displays count toward session and daily caps, which are enforced when the ad is dismissed.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetAdapter
{
	protected final String TAG = "MWAdNetAdapter";
	
	/**
	 * Default returned by getSupportedLevel; processParams marks a source unusable when its
	 * "level" parameter exceeds the adapter's supported level.
	 */
	private static final int MAXLEVEL = 10;

	protected static boolean amazonConfigured = false;
	
	protected MWAdNetController controller;
	/**
	 * Per-instance counters: displays counts successful preDisplay calls and feeds the session and
	 * daily caps, requests counts calls that reached request(), and fills counts successes
	 * received while enabled.
	 */
	protected int displays;
	protected int fills; 
	protected int requests;
	protected int firstLookWeight;
	protected int firstLookWeightLimit;
	/**
	 * enabled gates preRequest and preDisplay and is cleared by disableAdapter or by running out
	 * of attempts; unusable is set by configuration and targeting checks.
	 */
	public boolean enabled;
	public boolean unusable;
	/**
	 * A backup source gets twice the normal dead-man delay in setDeadMan.
	 */
	protected boolean backup;
	protected String netName;
	/**
	 * When true, preRequest skips requests while the active network is mobile.
	 */
	protected boolean wifi;
	protected JSONObject adapterParams;
	/**
	 * Request errors still allowed; requestError decrements it outside test mode and disables the
	 * adapter once it drops below 1.
	 */
	protected int attempts;
	protected boolean testMode;
	protected Activity activity;
	protected String netID;
	protected String zoneID;
	protected String sourceName;
	protected int sessionCap;
	protected int dailyCap;
	protected int requiredLevel;
	protected int adType;
	protected boolean inGeo;
	protected boolean tablet;
	protected boolean phone;
	/**
	 * responseTime is the time from requestStartTime to requestSuccess or requestError; the
	 * dead-man path zeroes it afterwards.
	 */
	protected long requestStartTime;
	protected long displayTime;
	protected long dismissTime;
	protected long responseTime;
	protected MWAdNetTier activeTier;
	/**
	 * Displays recorded in earlier sessions today, loaded from preferences; today's total is this
	 * plus displays.
	 */
	protected int savedDailyDisplays;
	protected String keywords;
	protected boolean clicked;
	protected boolean dismissed;
	protected boolean rewarded;
	
	protected boolean banners;
	protected boolean nativeAds;
	protected boolean bidder;
	protected double priceFloor;

	/**
	 * Tiers this adapter belongs to, kept without duplicates by addTier and created lazily.
	 */
	protected ArrayList<MWAdNetTier> tiers;

	protected boolean errorReceived; // means the request failed
	protected boolean requestInProgress;
	/**
	 * True only while request() runs inside preRequest; requestError checks it to defer handling
	 * until preRequest has finished its own bookkeeping.
	 */
	protected boolean inPrerequest;

	/**
	 * Writes at error level, and only when the controller's static logging flag is set; the source
	 * name is prefixed by the net name when known.
	 */
	protected final void log(String s)
	{
		if (MWAdNetController.logging) {
			if (netName != null)
				Log.e(TAG, netName + ":" + sourceName + ": " + s);
			else
				Log.e(TAG, sourceName + ": " + s);
		}
	}

	protected String requestErrorMsg;

	public MWAdNetAdapter()
	{ 	
	}
	
	public boolean isInGeo()
	{
		return inGeo;
	}

	/**
	 * Order matters: processParams fills netID, sourceName and the flags first, so the netID
	 * check, adapterInit and verifyAdapter all see parsed values. A subclass can skip the netID
	 * requirement through shouldCheckNetID.
	 */
	protected final void init(MWAdNetController c, Activity act, JSONObject params, boolean test)
	{
		controller = c;
		activity = act;
		testMode = test;

		adapterParams = params;

		processParams(params);

		if (netID == null && shouldCheckNetID()) {
			unusable = true;
			controller.logConfigError("netid is missing source=" + sourceName);
		}
		else if (unusable == false) { // unusable may already be set by processParams
			adapterInit(params);
			if (netID != null) {
				log("   netid=" + netID);
			}
			verifyAdapter();
			requestErrorMsg = "No Ad";
		}
	}

	protected void addTier(MWAdNetTier t)
	{
		if (tiers == null) {
			tiers = new ArrayList<MWAdNetTier>();
		}
		if (!tiers.contains(t)) {
			tiers.add(t);
		}
	}

	protected void removeTier(MWAdNetTier t)
	{
		if (tiers != null) {
			tiers.remove(t);
		}
	}
	
	/**
	 * Errors from the handler lookup are printed and swallowed so callers such as preRequest
	 * continue.
	 */
	protected void clearAdExpiredTimer()
	{
		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(ExpireAdTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Posted by startExpirationTimer; when it fires it drops any duplicate posting, then reports
	 * the ad as expired.
	 */
	private Runnable ExpireAdTask = new Runnable() {
		public void run() {
			try {
				controller.getHandler().removeCallbacks(ExpireAdTask);
				expireAd();
			} catch (Throwable t) { }
		}
	};

	protected final void clearDeadMan()
	{
		log("clearDeadman");
		if (controller != null) {
			try {
				if (controller.getHandler() != null) {
					controller.getHandler().removeCallbacks(DeadManTask);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * With deadmanTime 10000 ms, a normal source is timed out after 10000 ms and a backup source
	 * after 20000 ms. clearDeadMan removes the pending task on success or error.
	 */
	protected final void setDeadMan()
	{
		log("setDeadMan");
		if (controller != null && controller.getHandler() != null) {
			if (backup) {
				// backup sources get twice the deadman time
				controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime * 2);
			}
			else {
				controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime);
			}
		}
	}

	/**
	 * Clearing first keeps a single DeadManTask queued; with deadmanTime 10000 the new deadline is
	 * 5000 ms away, for backup sources too.
	 */
	protected final void extendDeadMan()
	{
		log("extendDeadMan");
		clearDeadMan();
		if (controller != null && controller.getHandler() != null) {
			// next line restarts the deadman timer with half its initial value
			controller.getHandler().postDelayed(DeadManTask, controller.deadmanTime / 2);
		}
	}
	
	/**
	 * Fires only when no success or error cleared the timer in time.
	 */
	private Runnable DeadManTask = new Runnable() {
		public void run() {
			try {
				controller.getHandler().removeCallbacks(DeadManTask);									 
			} catch (Throwable t) { }
			// A subclass can return true from preemptDeadman to handle the timeout itself;
			// otherwise the request is failed and the adapter is taken out of service.
			if (!preemptDeadman()) {
				requestError();
				responseTime = 0;
				disableAdapter();
				controller.logCriticalError("Dead man timer expired source: " + sourceName, null);
				HashMap<String,String> p = new HashMap<String,String>();
				p.put("Net", netName);
				controller.logEvent("DeadNet", p);
			}
		}
	};

	/**
	 * Checks run in order and the first failure wins: names present, net not disabled by the
	 * controller, device type allowed, then the daily cap.
	 */
	protected final void verifyAdapter()
	{
		if (sourceName == null || netName == null) {
			unusable = true;
			controller.logConfigError("Adapter missing source or net name");
		}
		else {
			if (controller.isNetDisabled(netName)) {
				unusable = true;
				log("Disabled by Disable param");
			}
			else if (tablet == false && MWAdNetController.tablet) {
				unusable = true;
				log("disabled on tablet");
			}
			else if (phone == false && MWAdNetController.tablet == false) {
				unusable = true;
				log("disabled on phone");
			}
			else {
				// The daily cap is not enforced in test mode; preference errors are swallowed,
				// leaving savedDailyDisplays at its current value.
				if (dailyCap > 0 && !testMode) {
					try {
						SharedPreferences prefs = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
						// On a new day the stored count is reset to 0; otherwise today's stored
						// count is loaded under the key sourceName + "ADailyDisplays".
						if (controller.getNewDay()) {
							savedDailyDisplays = 0;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putInt(sourceName + "ADailyDisplays", 0);
							editor.commit();
						}
						else {
							savedDailyDisplays = prefs.getInt(sourceName + "ADailyDisplays", 0);
						}
					} catch (Throwable t) { }
					
					// Example: with dailycap 5 and 5 displays stored today, the source is unusable
					// before any request.
					if (savedDailyDisplays >= dailyCap) {
						unusable = true;
						log("daily cap met");
					}
				}
			}
		}
	}

	/**
	 * Marks the adapter unusable when the controller reports Unity together with the
	 * always-finish-activities option.
	 */
	protected void checkUnity()
	{
		if (controller.unity && controller.alwaysFinishActivitiesOptionEnabled) {
			log("disabled, Unity and don't keep activities");
			unusable = true;
		}
	}
	
	/**
	 * A missing or non-integer key yields defaultValue. A negative value is logged as a config
	 * error but still returned.
	 */
	protected int getPositiveIntParam(JSONObject params, String key, int defaultValue)
	{
		int value = defaultValue;
		try {
			value = params.getInt(key);
			if (value < 0) {
				controller.logConfigError("negative value for " + key + " Source:" + sourceName);
			}
		} catch (Throwable t) { }
		return value;
	}

	/**
	 * Runs only when the controller knows the country. A single case-insensitive match makes the
	 * source unusable; entries that cannot be read are skipped.
	 */
	protected final void processExGeo(JSONArray a)
	{
		String country = controller.getAdParams().getCountry();

		if (country != null) {
			// processParams handles ingeo before exgeo, so this check sees a source that already
			// has an ingeo list.
			if (inGeo) {
				controller.logConfigError("cannot have exgeo with ingeo Source: " + sourceName);
			}
			else {
				for (int i = 0; i < a.length(); i++) {
					try {
						String c = a.getString(i);
						if (c.equalsIgnoreCase(country)) {
							unusable = true;
							log("exgeo: unusable in current country: " + country);
							return;
						}
					}
					catch (Throwable t) {
					}
				}
			}
		}
	}

	/**
	 * An allow-list: once the country is known, the source starts unusable and becomes usable only
	 * on a case-insensitive match. An empty list is logged and leaves it unusable; an unknown
	 * country applies no restriction.
	 */
	protected final void processInGeo(JSONArray a)
	{

		String country = controller.getAdParams().getCountry();

		if (country != null) {
			inGeo = true;
			unusable = true; // only useable in listed countries

			if (a.length() == 0) {
				controller.logConfigError("ingeo contains no countries Source:" + sourceName);
			}
			else {
				for (int i = 0; i < a.length(); i++) {
					try {
						String c = a.getString(i);
						if (c.equalsIgnoreCase(country)) {
							unusable = false;
							return;
						}
					} catch (Throwable t) {
					}
				}
				log("ingeo: not useable in current country: " + country);
			}
		}
	}

	/**
	 * An empty list means no restriction. Otherwise the user's gender must be known and match one
	 * entry, or the source becomes unusable.
	 */
	protected final void processGender(JSONArray a)
	{
		if (a.length() == 0) {
			return;
		}

		String gender = controller.mwGender;

		if (gender == null) {
			unusable = true;
			log("disabled, user gender unknown");
		}
		else {
			for (int i = 0; i < a.length(); i++) {
				try {
					String g = a.getString(i);
					if (g.equalsIgnoreCase(gender)) {
						return; // ok
					}
					else if (g.equalsIgnoreCase("M") == false && g.equalsIgnoreCase("F") == false) {
						controller.logConfigError(sourceName + ": invalid gender value");
					}
				}
				catch (Throwable t) {
				}
			}
			unusable = true;
			log("disabled, gender does not match");
		}
	}

	/**
	 * Same pattern as processGender: an empty list means no restriction, an unknown age range
	 * disables, and only the four listed ranges are valid entries.
	 */
	protected final void processAgeRange(JSONArray a)
	{
		if (a.length() == 0) {
			return;
		}

		String age = controller.mwAgeRange;

		if (age == null) {
			unusable = true;
			log("disabled, user age range unknown");
		}
		else {
			for (int i = 0; i < a.length(); i++) {
				try {
					String r = a.getString(i);
					if (r.equalsIgnoreCase(age)) {
						return; // ok
					}
					else if (r.equalsIgnoreCase("18-34") == false &&
							 r.equalsIgnoreCase("35-44") == false &&
							 r.equalsIgnoreCase("45-55") == false &&
							 r.equalsIgnoreCase("56+") == false) {
						controller.logConfigError(sourceName + ": invalid agerange value");						
					}
				}
				catch (Throwable t) {
				}
			}
			unusable = true;
			log("disabled, age range does not match");
		}
	}

	/**
	 * Compares the entries with the default locale's language code, ignoring case; an empty list
	 * means no restriction.
	 */
	protected final void processLanguage(JSONArray a)
	{
		if (a.length() == 0) {
			return;
		}

		String lang = null;

		try {
			lang = Locale.getDefault().getLanguage();
		}
		catch (Throwable t) {
		}

		if (lang == null) {
			unusable = true;
			log("disabled, language unknown");
		}
		else {
			for (int i = 0; i < a.length(); i++) {
				try {
					String r = a.getString(i);
					if (r.equalsIgnoreCase(lang)) {
						return; // ok
					}
				}
				catch (Throwable t) {
				}
			}
			unusable = true;
			log("disabled, language does not match");
		}
	}

	/**
	 * Exact, case-sensitive comparison with getSDKVersion, so a subclass that keeps the default
	 * "unknown" matches only that literal.
	 */
	protected final void processDisableSDK(JSONArray a)
	{
		for (int i = 0; i < a.length(); i++) {
			try {
				String v = a.getString(i);
				if (v.equals(getSDKVersion())) {
					unusable = true;
					log("disable sdk for version " + v);
					return;
				}
			}
			catch (Throwable t) {
			}
		}
	}

	/**
	 * Returns null when the package lookup fails; parseKeywords then leaves out the av token.
	 */
	private String getAppVersion() {
		String versionName = null;
		try {
			String pn = activity.getPackageName();
			PackageInfo pi = activity.getPackageManager().getPackageInfo(pn, 0);
			versionName = pi.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Comma-separated tokens whose prefix is a placeholder are replaced with live values; other
	 * tokens pass through. Example: "h:%d,foo" on a 1920-pixel-high display gives "h:1920,foo".
	 */
	private String parseKeywords(String s) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		StringTokenizer st = new StringTokenizer(s, ",");
		StringBuffer sb = new StringBuffer();

		while(st.hasMoreTokens()) {
			String t = st.nextToken();
			if (t.startsWith("h:%d")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("h:" + dm.heightPixels);				
			}
			else if (t.startsWith("w:%d")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("w:" + dm.widthPixels);				
			}
			else if (t.startsWith("bundle:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("bundle:" + activity.getPackageName());				
			}
			else if (t.startsWith("idfa:%s")) {
				// The idfa and av tokens are dropped when their value is unavailable, rather than
				// emitted empty.
				if (controller.deviceAdvertisingID != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("idfa:" + controller.deviceAdvertisingID);				
				}
			}
			else if (t.startsWith("osv:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("osv:" + Build.VERSION.RELEASE);				
			}
			else if (t.startsWith("sdk:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("sdk:" + getSDKVersion());				
			}
			else if (t.startsWith("av:%s")) {
				String av = getAppVersion();
				if (av != null) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append("av:" + av);				
				}
			}
			else if (t.startsWith("ac2:%s")) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append("ac2:" + controller.version);				
			}
			else {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(t);
			}
		}
		// Results of 3 characters or fewer become null, so keywords stays unset.
		return sb.length() > 3 ? sb.toString() : null;
	}

	/**
	 * Only logs config errors; a short or space-padded netid does not make the source unusable.
	 */
	private void checkNetID()
	{
		if (netID != null) {
			if (netID.length() < 2) {
				controller.logConfigError("netid is less than 2 charcters source: " + sourceName);
			}
			else {
				if (netID.charAt(0) == ' ') {
					controller.logConfigError("netid has a leading space source: " + sourceName);
				}
				if (netID.charAt(netID.length() - 1) == ' ') {
					controller.logConfigError("netid has a trailing space source: " + sourceName);
				}
			}
		}
	}

	private void checkZoneID()
	{
		if (zoneID != null) {
			if (zoneID.length() < 2) {
				controller.logConfigError("zoneid is less than 2 charcters source: " + sourceName);
			}
			else {
				if (zoneID.charAt(0) == ' ') {
					controller.logConfigError("zoneid has a leading space source: " + sourceName);
				}
				if (zoneID.charAt(zoneID.length() - 1) == ' ') {
					controller.logConfigError("zoneid has a trailing space source: " + sourceName);
				}
			}
		}
	}

	/**
	 * Any early return leaves the remaining fields at their defaults, with unusable already set.
	 */
	protected final void processParams(JSONObject params)
	{
		// all adapters must have a name
		try {
			sourceName = params.getString("name");
		} catch (Throwable t) {
			controller.logConfigError("Problem with Source name attribute");
			unusable = true;
			return;
		}
		if (sourceName == null || sourceName.length() == 0) {
			controller.logConfigError("Source missing name attribute");
			unusable = true;
			return;
		}

		// all adapters should have netid and zoneid, but not all adapters require them
		try {
			netID = params.getString("netid");
		} catch (Throwable t) {
			netID = null;
		}

		checkNetID();
		
		try {
			zoneID = params.getString("zoneid");
		} catch (Throwable t) {
			zoneID = null;
		}
		
		checkZoneID();

		// The level defaults to 1; a level above getSupportedLevel stops parsing here.
		requiredLevel = getPositiveIntParam(params, "level", 1);
		if (requiredLevel > getSupportedLevel()) {
			unusable = true;
			log("adapter not usable: required level too high");
			return;
		}

		// Defaults: two attempts, no session or daily cap, ad type 2.
		attempts = getPositiveIntParam(params, "attempts", 2); // all adapters can have attempts
		sessionCap = getPositiveIntParam(params, "sessioncap", 0);
		dailyCap = getPositiveIntParam(params, "dailycap", 0);
		adType = getPositiveIntParam(params, "adtype", 2);

		// all adapters can have wifi, tablet, and phone
		if (getPositiveIntParam(params, "wifi", 0) == 1)
			wifi = true;
		else
			wifi = false;

		if (getPositiveIntParam(params, "tablet", 1) == 1)
			tablet = true;
		else
			tablet = false;

		if (getPositiveIntParam(params, "phone", 1) == 1)
			phone = true;
		else
			phone = false;

		// A source must be allowed on at least one device type.
		if ((phone == false) && (tablet == false)) {
			controller.logConfigError("phone and tablet both zero Source:" + sourceName);
			unusable = true;
			return;
		}

		// With ad tracking limited, a source configured with limit=1 is excluded.
		if (controller.limitAdTracking) {
			if (getPositiveIntParam(params, "limit", 0) == 1) {
				unusable = true;
				log("adapter not usable: ad tracking limited");
				return;
			}
		}

		// all adapters can have ingeo and exgeo
		JSONArray a = null;

		try {
		    a = params.getJSONArray("ingeo");
		} catch (Throwable t) { }
		if (a != null) {
		  processInGeo(a);
		}

	    a = null;
		try {
		    a = params.getJSONArray("exgeo");
		} catch (Throwable t) { }
		if (a != null) {
		  processExGeo(a);
		}

		// all adapters can have gender, agerange, language, and disablesdk
	    a = null;
		try {
		    a = params.getJSONArray("gender");
		} catch (Throwable t) { }
		if (a != null) {
		  processGender(a);
		}

	    a = null;
		try {
		    a = params.getJSONArray("agerange");
		} catch (Throwable t) { }
		if (a != null) {
		  processAgeRange(a);
		}

	    a = null;
		try {
		    a = params.getJSONArray("language");
		} catch (Throwable t) { }
		if (a != null) {
		  processLanguage(a);
		}

	    a = null;
		try {
		    a = params.getJSONArray("disablesdk");
		} catch (Throwable t) { }
		if (a != null) {
		  processDisableSDK(a);
		}

		// all adapters can have pricefloor
		priceFloor = 0;
		// A missing or unparsable price floor leaves 0, which makes getAdPrice report 0.
		try {
			String s = params.getString("pricefloor");
			if (s != null) {
				priceFloor = Double.parseDouble(s);
			}
		} catch (Throwable t) { }

		// all adapters can have keywords
		try {
			String s = params.getString("keywords");
			// Keyword strings of 3 characters or fewer are ignored.
			if (s != null && s.length() > 3) {
				keywords = parseKeywords(s);
			}
		} catch (Throwable t) {
			keywords = null;
		}
	}

	// treated as available unless the active network is mobile
	private boolean isWifiAvail()
	{
		// No active network info counts as available; an exception counts as not available.
		boolean flag = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				return flag;
			}
			flag = true;
		} catch (Throwable t) {
		}
		return flag;
	}
	
	/**
	 * Defaults to true if the looper check throws.
	 */
	public boolean isFromMainThread()
	{
		boolean mainThread = true;
		try {
			if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
				mainThread = false;
			}
		} catch (Throwable t) { 
		}
		return mainThread;
	}

	/**
	 * Returns true only when request() started a request and nothing disabled or failed the
	 * adapter while it ran. Disabled, busy or wifi-restricted adapters return false without
	 * calling request().
	 */
	public final boolean preRequest(MWAdNetTier t)
	{
		boolean flag = false;
		
		log("preRequest");

		clearAdExpiredTimer();
		
		if (enabled == false) {
			log("adapter not enabled, cannot request");
		}
		else if (requestInProgress) {
			log("* * * WARNING, request already in progress * * *");
		}
		else if (wifi && !isWifiAvail()) {
			log("request not done, no wifi");
		}
		else {
			// Per-request state is reset before request() runs, so callbacks made during it see a
			// fresh request.
			adID = null;			
			errorReceived = false;
			requestInProgress = true;
			inPrerequest = true;
			activeTier = t;
		    
			try {
				setDeadMan();
				controller.mwActivity.setCrashString("req", netName);
				requestStartTime = System.currentTimeMillis();
				flag = request();
			} catch (Throwable e) {
				controller.logCriticalError("* exception in request for " + netName, e);
				requestInProgress = false;
				clearDeadMan();
				disableAdapter();
				inPrerequest = false;
				return false;
			}

			requests++;

			if (flag == true) {
				// Here requestInProgress and the dead-man timer are left as they are; only false
				// is returned.
				if (errorReceived || enabled == false) {
					inPrerequest = false;
					return false;
				}
			}
			else {
				requestInProgress = false;
				clearDeadMan();
			}
			inPrerequest = false;
		}
		return flag;
	}

	/**
	 * Resets the click and dismiss flags so adDismissed fires once per display. A successful
	 * display is recorded with the controller under tag "D", and counted.
	 */
	public final boolean preDisplay(MWAdNetTier t)
	{
		boolean flag = false;

		log("preDisplay");

		clearAdExpiredTimer();
	    		
		if (enabled == false) {
			log("adapter not enabled, cannot display");
		}
		else {
			clicked = false;
			dismissed = false;
			activeTier = t;
			
			try {
				controller.mwActivity.setCrashString("disp", netName);
				flag = display();
			} catch (Throwable e) {
				controller.logCriticalError("", e);
				disableAdapter();
				return false;
			}
			
			if (flag) {
				displayTime = System.currentTimeMillis();
				if (controller != null) {
					if (adID != null) {
						controller.storeLastAdNet(netName + " " + adID, "D");
					}
					else {
						controller.storeLastAdNet(netName, "D");
					}
				}
				displays++;
				// The count is persisted only when a daily cap is configured.
				if (dailyCap > 0) {
					updateDailyDisplays();				
				}
			}
		}
		return flag;
	}

	public void expireAd()
	{
		adExpired();
	}
	
	/**
	 * Restarts the expiry countdown after each fill.
	 */
	protected void startExpirationTimer()
	{
		int mins = getAdExpirationTime();

		// 0 means we don't know when the ad expires, no timer is started
		if (mins > 0) {
			// The long cast keeps minutes-to-milliseconds from overflowing int; 30 minutes gives
			// 1,800,000 ms.
			long millis = ((long)mins) * 60 * 1000;
			clearAdExpiredTimer();
			if (controller != null && controller.getHandler() != null) {
				controller.getHandler().postDelayed(ExpireAdTask, millis);
			}
		}
	}

	/**
	 * Stops the expiry timer, clears enabled and asks the controller to take this source out of
	 * service.
	 */
	public final void disableAdapter()
	{
		log("disableAdapter");
		clearAdExpiredTimer();
		enabled = false;
		if (controller != null) {
			controller.takeSourceOutOfService(this);
		}
	}

	/**
	 * Writes the saved count plus this session's displays. Example: 3 saved and 2 displays stores
	 * 5.
	 */
	private void updateDailyDisplays()
	{
		try {
			SharedPreferences prefs = activity.getSharedPreferences("MWAds2", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(sourceName + "ADailyDisplays", savedDailyDisplays + displays);
			editor.commit();
		} catch (Throwable t) { }
	}

	/**
	 * The dismissed guard ignores repeat calls until the next preDisplay resets it.
	 */
	public void adDismissed()
	{
		if (dismissed == false) {
			log("adDismissed");

			dismissed = true;

			dismissTime = System.currentTimeMillis();

			controller.adDismissed(this, false);

			// A rewarded ad is credited here only if the subclass does not report rewards itself.
			if (rewarded && !doesNotifyOfReward()) {
				adRewarded();
			}

			if (!testMode) {
				// Caps are checked after dismissal, so the display that reaches the cap still
				// completes. Example: sessioncap 3 disables the adapter on the third dismissal.
				if (sessionCap > 0 && displays >= sessionCap) {
					log("session cap reached");
					disableAdapter();
				}
				
				if (dailyCap > 0 && ((displays + savedDailyDisplays) >= dailyCap)) {
					log("daily cap reached");
					disableAdapter();
				}
			}
		}
	}

	protected final void reportClick()
	{
		log("reportClick");
		controller.reportClick(this);
		clicked = true;
	}

	/**
	 * Calls off the main thread are reposted through runOnUiThread, so the controller always
	 * receives the reward on the main thread.
	 */
	protected final void adRewarded()
	{
		if (!isFromMainThread()) {
			log("adRewarded not on main thread");
			try {
				activity.runOnUiThread(adRewardedTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else {
			controller.adRewarded(this);
		}
	}

	private Runnable adRewardedTask = new Runnable() {
		public void run() {
			log("adRewardedTask");
			try {
				controller.getHandler().removeCallbacks(adRewardedTask);
			} catch (Throwable e) {
				e.printStackTrace();									 
			}
    		adRewarded();
    	}
	};

	/**
	 * May run twice when called off the main thread: the first pass records responseTime and
	 * reposts, and the main-thread pass records it again and does the work.
	 */
	public void requestSuccess()
	{
		responseTime = System.currentTimeMillis() - requestStartTime;

		if (!isFromMainThread()) {
			log("requestSuccess not on main thread");
			try {
				activity.runOnUiThread(requestSuccessTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else {
			log("requestSuccess");

			clearDeadMan();

			// A success with no request in progress, for example after the dead-man timer has
			// failed it, is logged and otherwise ignored.
			if (requestInProgress == false) {
				controller.logCriticalError("requestSuccess: request not in progress source=" + sourceName, null);
			}
			else {
				requestInProgress = false;
				if (controller != null) {
					if (adID != null) {
						controller.storeLastAdNet(netName + " " + adID, "R");
					}
					else {
						controller.storeLastAdNet(netName, "R");
					}
				}

				// The response is recorded under tag "R" even when the adapter is disabled, but
				// only an enabled adapter counts a fill and notifies the controller.
				if (enabled == false) {
					log("adapter not enabled, requestSuccess not done");
				}
				else {
					fills++;
					if (controller != null) {
						startExpirationTimer();
						controller.requestSuccess(this);
					}
				}
			}
		}
	}

	private Runnable requestSuccessTask = new Runnable() {
		public void run() {
			log("requestSuccessTask");
			try {
				controller.getHandler().removeCallbacks(requestSuccessTask);
			} catch (Throwable e) {
				e.printStackTrace();									 
			}
    		requestSuccess();
    	}
	};

	/*
	An error reported while preRequest is still running is retried
	after 500 milliseconds.
	 */
	public final void requestError()
	{
		// Recomputed on every pass, including deferred retries, so a request that was deferred
		// also counts the 500 ms waits.
		responseTime = System.currentTimeMillis() - requestStartTime;

		if (!isFromMainThread()) {
			log("requestError not on main thread");
			try {
				activity.runOnUiThread(requestErrorTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else if (inPrerequest) {
			log("inPrerequest is true");
			try {
				controller.getHandler().postDelayed(requestErrorTask, 500);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		else {
			// Set only when the error is actually processed, so preRequest can tell that the
			// request failed.
			errorReceived = true;

			if (requestErrorMsg != null) {
				log("requestError: " + requestErrorMsg);
			}
			else {
				log("requestError");
			}

			clearDeadMan();

			if (requestInProgress == false) {
				controller.logCriticalError("requestError: request not in progress source=" + sourceName, null);
			}
			else {
				requestInProgress = false;
				if (enabled == false) {
					log("adapter not enabled, requestError not done");
				}
				else {
					// Example with the default 2 attempts: the first error leaves 1, and the
					// second leaves 0, which clears enabled and then disables the adapter.
					if (!testMode) {
						attempts--;
						if (attempts < 1) {
							// enabled is cleared before the controller is notified, so the
							// controller already sees this adapter as disabled.
							enabled = false;
						}
					}
					if (controller != null) {
						controller.requestError(this);
					}
					if (!testMode) {
						if (attempts < 1) {
							disableAdapter();
						}
					}
				}
			}
		}
	}

	private Runnable requestErrorTask = new Runnable() {
		public void run() {
			log("requestErrorTask");
			try {
				controller.getHandler().removeCallbacks(requestErrorTask);
			} catch (Throwable e) {
				e.printStackTrace();
			}
    		requestError();
    	}
	};

	/**
	 * Reported to the active tier and the controller only while the adapter is enabled.
	 */
	public void adExpired()
	{
		log("adExpired");
		
		clearAdExpiredTimer();
		
		if (enabled) {
			if (activeTier != null) {
				activeTier.adExpired(this);
			}
			controller.adExpired(this);
		}
	}

	protected String adID;


	// overridden by subclasses
	
	public void adapterInit(JSONObject params)
	{				
	}

	public boolean startNet()
	{
		return false;
	}
		
	/**
	 * Used by processDisableSDK and by the sdk keyword token.
	 */
	public String getSDKVersion()
	{
		return "unknown";
	}

	/**
	 * Subclass hook called by preDisplay; return true when the ad is shown.
	 */
	public boolean display()
	{
		return false;
	}

	/**
	 * Subclass hook called by preRequest; return true when a request was started and
	 * requestSuccess or requestError will follow. Returning false clears the dead-man timer.
	 */
	public boolean request()
	{
		return false;
	}

	/**
	 * Read by getAdPrice; subclasses report whether a loaded ad can be shown.
	 */
	public boolean isAdReady()
	{
		return false;
	}

	// lifecycle callbacks for subclasses that need them

	public void onPause()
	{
	}

	public void onResume()
	{ 
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public boolean onBackPressed()
	{
		return false;
	}

	// optional or rarely used overrides

	public int getSupportedLevel()
	{
		return MAXLEVEL;
	}

	public boolean doesNotifyOfReward()
	{
		// Return true when the subclass calls adRewarded itself; adDismissed then skips its own
		// reward call.
		return false;
	}

	public boolean preemptDeadman()
	{
		// Return true to stop DeadManTask from failing the request and disabling the adapter.
		return false;
	}
	
	public String getAdResponseInfo()
	{
		return null;
	}

	public void addInfoToEvent(HashMap<String,Object>event)
	{
	}
	
	// banner methods used to get either banner or native ads

	// override this and return true if the adapter has added support for banners
	public boolean supportsBanners()
	{
		return false;
	}
	
	// override this method to return the loaded banner view
	public View getBanner(Activity activity)
	{
		return null;
	}

	// override this method if the object has loaded a native banner
	public void clearBanner()
	{
	}

	// override and return true if the adapter has added support for native ads
	public boolean supportsNative()
	{
		return false;
	}

	public boolean getNative(ACNativeAdRequest req)
	{
		return false;
	}

	public void nativeDisplayFinished(ACNativeAdRequest req)
	{
	}

	public double getAdPrice()
	{
		// Bids the configured price floor only while an ad is ready. Example: floor 1.5 with an ad
		// loaded gives 1.5, otherwise 0.0.
		return (priceFloor > 0 && isAdReady()) ? priceFloor : 0.0;
	}

	public boolean supportsBidder()
	{
		return false;
	}

	/**
	 * Return false for networks that work without a netid, so init does not mark them unusable.
	 */
	public boolean shouldCheckNetID()
	{
		return true;
	}

	public int getAdExpirationTime()
	{
		// Minutes until a filled ad expires; 0 starts no timer.
		return 0;
	}

}
