/*
 * Loads a JSON settings document for ad configuration on a background thread and serves typed
 * lookups from its "Params" section. The constructor detects the country and app version and
 * starts the thread, whose run loop calls onResume. onResume fills the shared map from the cached
 * download if the map is empty, then tries a fresh download, an asset or an explicit URL depending
 * on appName, and falls back to the cache and then a private default file. Getters read the map
 * under paramsLock, preferring country-, group- and version-suffixed keys. Listeners are told when
 * data arrives, or earlier by a timeout posted on the Handler.
 */
package com.cyreno.advertising;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdParams2 extends Thread
{
	/**
	 * Prefix on appName that makes readFromWeb read an asset path instead of downloading.
	 */
	private static final String ASSETS = "assets://";
	protected static final boolean debugging = true;
	/**
	 * Private app file holding the last downloaded document; readFromCachedFile reads it as the
	 * cache and clearCache deletes it.
	 */
	public static final String FILE_NAME = "adParamsDL.json";
	/**
	 * Private app file read by readFromLocalFile as the last fallback in onResume; it is opened
	 * with openFileInput, not from the assets.
	 */
	public static final String DEFAULT_FILE_NAME = "adparams.json";
	private static final String WEB_ADDR = "http://settings-host.example/files/";
	/**
	 * When set, it is sent as the X-AdControl request header on each download.
	 */
	public static String userAgent = null;

	/**
	 * Created in the constructor, so it posts to the Looper of the thread that built this object;
	 * setListenerTimeout uses it.
	 */
	private Handler            handler;
	/**
	 * Becomes true after the first full notification, from either notifyListeners or TimeoutTask,
	 * and changes how later notifications behave.
	 */
	private boolean            listenersNotified = false;
	public    String           status = "New";
	protected Context          con;
	/**
	 * Flat map of the "Params" entries, guarded by paramsLock; keys may carry "-country", "-group"
	 * or "-version" suffixes that the getters try first.
	 */
	private   HashMap<String,Object> paramsSection;
	private   String           country;
	private   String           groupKey;
	private   String           appName;
	private   String           appVersion;
	public  boolean 		   cacheReady;
	private   String		   key, value, temp;
	private   JSONObject	   json;
	private	  int			   state;
	/**
	 * Time of the last onResume that actually ran; calls within 5 seconds of it are skipped.
	 */
	private	  long		       lastOnResumeTime;
	protected int              listenerTimeoutValue;
	/**
	 * Shared monitor for every read and rebuild of paramsSection, so a getter never sees the map
	 * half cleared by a reload.
	 */
	private   Boolean          paramsLock = new Boolean(true);
	public	  boolean		   ready;
	public    boolean          parseError;

	private List<Object> listeners = new ArrayList<Object>();

	/**
	 * start() comes last so country and appVersion are set before the first load begins on the new
	 * thread.
	 */
	public AdParams2(Context c, String appName) {
		con = c;
		paramsSection = new HashMap<String,Object>();
		this.appName = appName;
		country = getUserCountry(c);
		if(country != null)
			Log.e("AdParams", "country=" + country);
		appVersion = getAppVersion(c);
		handler = new Handler();
		this.start();
	}

	/**
	 * Returns the package versionName, or "0" when the lookup throws.
	 */
	private String getAppVersion(Context c)
	{
		String s = "0";
		try {
			Context context = c.getApplicationContext();
			String pn = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(pn, 0);
			s = pi.versionName;
		} catch (Exception e) {}
			return s;
	}

		public synchronized void addListener(ParamListener l)
		{
			if(listeners == null)
				listeners = new ArrayList<Object>();
			listeners.add(l);
		}

		public synchronized void removeListener(ParamListener l)
		{
			listeners.remove(l);
		}

		public String getCountry()
		{
			return country;
		}

		public void setCountry(String c)
		{
			country = c;
		}

		/**
		 * While listenersNotified is false, every listener is called; once it is true, the loop
		 * breaks before the second listener, so only the first is called. For example, with
		 * listeners A, B and C, the first load calls all three and a later reload calls only A. An
		 * exception from a listener ends the loop silently.
		 */
		private synchronized void notifyListeners()
		{
			try {
				
				if(listeners == null)
					return;
				int count = 0;
				for(Iterator<Object> listenersI = listeners.iterator(); listenersI.hasNext();) {
					if(count++ > 0 && listenersNotified)
						break;
					ParamListener l = (ParamListener) listenersI.next();
					l.paramsChanged();
				}
			} catch (Throwable t) {}
			listenersNotified = true;
		}

		protected List<Object> getListeners()
		{
			return listeners;
		}

		protected void setListeners(List<Object> list)
		{
			listeners = list;
		}

		/**
		 * Posts TimeoutTask after the given number of seconds, e.g. 5 gives a 5000 ms delay.
		 */
		public void setListenerTimeout(int timeout)
		{
			listenerTimeoutValue = timeout;
			handler.postDelayed(TimeoutTask, listenerTimeoutValue * 1000);
		}
		
		/**
		 * Acts only if no full notification has happened yet: it marks the listeners as notified
		 * and calls every listener except the first. After this, notifyListeners reaches only that
		 * first listener.
		 */
		private Runnable TimeoutTask = new Runnable() {
			public void run() {
				try {
					handler.removeCallbacks(TimeoutTask);
				} catch (Throwable t) {}
				synchronized(AdParams2.this)
				{
					if(listenersNotified == false)
					{
						listenersNotified = true;
						try {
							if(listeners == null)
								return;
							int count = 0;
							for(Iterator<Object> listenersI = listeners.iterator(); listenersI.hasNext();) {
								ParamListener l = (ParamListener) listenersI.next();
								if(count++ == 0)
									continue;
								l.paramsChanged();
							}
						} catch (Throwable t) {}
					}
				}
			}
		};

		/**
		 * Returns a top-level object from the last parsed document; null before any parse, or when
		 * the section is missing or is not an object.
		 */
		public JSONObject getSectionObject(String section)
		{
			JSONObject object = null;
			if (json != null)
			{
				try {
					object = json.optJSONObject(section);
				} catch (Throwable t) {}
			}
			return object;
		}

		public JSONArray getSectionArray(String section)
		{
			JSONArray array = null;
			if (json != null)
			{
				try {
					array = json.optJSONArray(section);
				} catch (Throwable t) {}
			}
			return array;
		}

		/**
		 * Lookup order, stopping at the first hit: key-country-version, key-country,
		 * key-group-version, key-group, key-version, key. Example: key "freq", country "US",
		 * groupKey "G2", appVersion "1.2" tries "freq-US-1.2", "freq-US", "freq-G2-1.2",
		 * "freq-G2", "freq-1.2", then "freq". The country and group forms are tried only for
		 * String keys, and any value type is returned through toString().
		 */
		public String getString(Object key, String defaultReturnValue)
		{
			Object s;
			
			synchronized(paramsLock)
			{
				if(paramsSection != null)
				{
					if(country != null && key.getClass().equals(String.class))
					{
						if(appVersion != null)
						{
							s = paramsSection.get(key + "-" + country + "-" + appVersion);
							if(s != null)
								return s.toString();
						}
						s = paramsSection.get(key + "-" + country);
						if(s != null)
							return s.toString();
					}
					if(groupKey != null && key.getClass().equals(String.class))
					{
						if(appVersion != null)
						{
							s = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
							if(s != null)
								return s.toString();
						}
						s = paramsSection.get(key + "-" + groupKey);
						if(s != null)
							return s.toString();
					}
					if(appVersion != null)
					{
						s = paramsSection.get(key + "-" + appVersion);
						if(s != null)
							return s.toString();
					}
					s = paramsSection.get(key);
					if(s != null)
						return s.toString();
				}
				return defaultReturnValue;
			}
		}

		/**
		 * Follows the same suffix order as getString, but the value must be a JSON array. Its
		 * elements are copied as strings, and an empty list is returned when nothing matches. If
		 * an element fails to convert, the elements copied before it are kept.
		 */
		public ArrayList<String> getArray(Object key)
		{
			ArrayList<String> a = new ArrayList<String>();
			JSONArray ja = null;
			
			synchronized(paramsLock)
			{
				if(country != null)
				{
					if(appVersion != null)
						ja = (JSONArray)paramsSection.get(key + "-" + country + "-" + appVersion);
					if(ja == null)
						ja = (JSONArray)paramsSection.get(key + "-" + country);
				}
				if(ja == null && groupKey != null)
				{
					if(appVersion != null)
						ja = (JSONArray)paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if(ja == null)
						ja = (JSONArray)paramsSection.get(key + "-" + groupKey);
				}
				if(ja == null)
					ja = (JSONArray)paramsSection.get(key + "-" + appVersion);
				if(ja == null)
					ja = (JSONArray)paramsSection.get(key);
			}
			if(ja != null)
			{
				try {
					for(int i = 0; i < ja.length(); i++)
						a.add(ja.getString(i));
				} catch(Throwable T){}
			}
			return a;
		}

		/**
		 * Follows the same lookup order as getString; only the text "true" or "false", in any
		 * case, is converted, and anything else gives the default.
		 */
		public boolean getBool(Object key, boolean defaultReturnValue)
		{
			synchronized(paramsLock)
			{
				Object b = null;
				if(paramsSection == null)
					return defaultReturnValue;
				if(country != null)
				{
					if(appVersion != null)
						b = paramsSection.get(key + "-" + country + "-" + appVersion);
					if(b == null)
						b = paramsSection.get(key + "-" + country);
				}
				if(b == null && groupKey != null)
				{
					if(appVersion != null)
						b = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if(b == null)
						b = paramsSection.get(key + "-" + groupKey);
				}
				if(b == null)
				{
					if(appVersion != null)
						b = paramsSection.get(key + "-" + appVersion);
					if(b == null)
						b = paramsSection.get(key);
				}
				try {
					if(b == null)
						return defaultReturnValue;
				} catch (Throwable t) {}
					if(b.toString().equalsIgnoreCase("true"))
						return true;
					else if(b.toString().equalsIgnoreCase("false"))
						return false;
				return defaultReturnValue;
			}
		}

		/**
		 * Follows the same lookup order as getString; the value's text is parsed as a decimal int,
		 * so "12" gives 12, while "12.5" or a missing key gives the default.
		 */
		public int getInt(Object key, int defaultReturnValue)
		{
			synchronized(paramsLock)
			{
				Object i = null;
				if(paramsSection == null)
					return defaultReturnValue;

				if(country != null)
				{
					if(appVersion != null)
						i = paramsSection.get(key + "-" + country + "-" + appVersion);
					if(i == null)
						i = paramsSection.get(key + "-" + country);
				}
				if(i == null && groupKey != null)
				{
					if(appVersion != null)
						i = paramsSection.get(key + "-" + groupKey + "-" + appVersion);
					if (i == null)
						i = paramsSection.get(key + "-" + groupKey);
				}
				if(i == null)
				{
					if(appVersion != null)
						i = paramsSection.get(key + "-" + appVersion);
					if(i == null)
						i = paramsSection.get(key);
				}
				try {
					if(i == null)
						return defaultReturnValue;
				} catch (Throwable t) {}
				try {
					return Integer.parseInt(i.toString());
				} catch(Throwable T) {}
				return defaultReturnValue;
			}
		}

		/**
		 * Runs one load cycle and is called by the thread's loop. When the map is empty, the cache
		 * is read first so getters have values while the download runs. A successful web read
		 * wins; otherwise the cache and then DEFAULT_FILE_NAME are tried. The group key is
		 * recomputed once the final data is in.
		 */
		public void onResume()
		{
			boolean notify = false;
			Log.e("AdParams2", "onResume");
			if(lastOnResumeTime != 0 && (System.currentTimeMillis() - lastOnResumeTime) < 5000)
				Log.e("AdParams2", "onResume called too soon");
			else
			{
				lastOnResumeTime = System.currentTimeMillis();
				if(paramsSection.isEmpty())
				{
					// Listeners are notified on the first fill or after a web success, but not
					// when a reload only re-reads the cache or the local file.
					notify = true;
					if(readFromCachedFile())
					{
						status = "Cache";
						getGroupKey();
					}
				}
				if(readFromWeb() == false)
				{
					if(readFromCachedFile() == false)
						readFromLocalFile(DEFAULT_FILE_NAME);
					else
						status = "Cache";
				}
				else
					notify = true;
				getGroupKey();
				ready = true;
				if(notify)
					notifyListeners();
			}
		}

		private boolean readFromWeb()
		{
			String url;
			try {
				if(getAppName().startsWith(ASSETS))
					return readFromAssets(getAppName().substring(ASSETS.length()));
				else if(getAppName().startsWith("http://"))
					url = getAppName();
				else
					url = WEB_ADDR + getAppName() + ".json";
				if(downloadFromURL(url, FILE_NAME) == false)
					return false;
				status = "Web";
			} catch (Throwable t) {}
			// Also reached when building the URL throws, in which case the existing cache is
			// parsed.
			return readFromCachedFile();
		}

		public static void clearCache(Context c)
		{
			try {
				if(c.deleteFile(FILE_NAME) == false && debugging)
					Log.e("AdParams2", "unable to clear cache");
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		/**
		 * Clears the map before parsing, so a file that fails to parse leaves the map empty, and
		 * the cache file is then deleted. A missing file returns false without changing status;
		 * any other exception sets status to "Exception".
		 */
		private boolean readFromCachedFile()
		{
			try {
				InputStream instream = con.openFileInput(FILE_NAME);
				synchronized(paramsLock)
				{
					paramsSection.clear();
					parseResult(instream);
					if(parseError)
						clearCache(con);
				}
				cacheReady = !parseError;
				instream.close();
				if(debugging)
					Log.e("AdParams2", "Cached file read successfully");
			} catch (Throwable t) {
				cacheReady = false;
				if(debugging)
					Log.e("AdParams2", "Exception with cached file");
				if(!(t instanceof FileNotFoundException))
					status = "Exception";
				return false;
			}
			return cacheReady;
		}

		/**
		 * Works like readFromCachedFile but reads from the APK assets; a parse error returns false
		 * and leaves the cache file alone.
		 */
		private boolean readFromAssets(String fileName)
		{
			try {
				AssetManager assetMan = con.getAssets();
				InputStream instream = assetMan.open(fileName);
				synchronized(paramsLock)
				{
					paramsSection.clear();
					parseResult(instream);
				}
				status = "Local";
				instream.close();
				if(debugging)
					Log.e("AdParams2", "Asset file read successfully: " + fileName);
			} catch (Throwable t) {
				if(debugging)
					Log.e("AdParams2", "Exception with asset file: " + fileName);
				t.printStackTrace();
				return false;
			}
			return !parseError;
		}

		private boolean readFromLocalFile(String fileName)
		{
			try {
				InputStream instream = con.openFileInput(fileName);
				synchronized(paramsLock)
				{
					paramsSection.clear();
					parseResult(instream);
				}
				status = "Local";
				instream.close();
				if(debugging)
					Log.e("AdParams2", "Local file read successfully");
			} catch (Throwable t) {
				if(debugging)
					Log.e("AdParams2", "Exception with local file: " + fileName);
				return false;
			}
			return !parseError;
		}

		/**
		 * Reads the whole response into memory byte by byte and only then opens the target file,
		 * so a failed connection or read leaves the previous cache intact. Caching is disabled on
		 * the connection so each call fetches fresh data. Returns false on any exception.
		 */
		private boolean downloadFromURL(String webUrl, String fileName)
		{
			try	 {
				URL url = new URL(webUrl);
				long startTime = System.currentTimeMillis();
				if(debugging)
					Log.e("AdParams2", "download url:" + url);
				URLConnection ucon = url.openConnection();
				ucon.setUseCaches(false);
				if(userAgent != null)
					ucon.setRequestProperty("X-AdControl", userAgent);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);
				MWByteArrayBuffer baf = new MWByteArrayBuffer(1024);
				int current = 0;
				while((current = bis.read()) != -1)
					baf.append((byte) current);
				bis.close();
				FileOutputStream fos = con.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
				if(debugging)
					Log.e("AdParams2", "downloaded in " + (System.currentTimeMillis() - startTime) + " milliseconds");
			} catch (Throwable t) {
				return false;
			}
			return true;
		}

		private String getAppName()
		{
			return appName;
		}

		/**
		 * Reads the stream into a buffer that starts at 3072 bytes and grows by 1024 whenever it
		 * fills. For example, a 3500-byte stream read in full chunks fills the first buffer, grows
		 * it to 4096, and ends on the next read. Fewer than 3 bytes, or a read failure, returns
		 * null. Bytes are decoded with the platform default charset.
		 */
		public static String getJSONString(InputStream in)
		{
			int cnt = 0;
			String s = null;
		  try
		  {
		      int rslt = 0;
		      byte[] buff = new byte[3072];
		      
		      while(rslt != -1)
		      {
		          rslt = in.read(buff, cnt, buff.length - cnt);
		          if(rslt != -1)
		          {  
		            cnt += rslt;
		            if(cnt >= buff.length)
		            {
		              byte[] temp = new byte[buff.length + 1024];
		              System.arraycopy(buff, 0, temp, 0, buff.length);
		              buff = temp;
		            }
		          }
		      } // end while
		      if(cnt < 3)
		      	s = null;
		      else
		      	s = new String(buff, 0, cnt);
		    }
		    catch(Throwable T)
		    {
		    }
		  return s;
		}

		/**
		 * Scans the arrays G1 to G5 for an entry equal to the country, ignoring case; the first
		 * match names the group. For example, "US" listed under G3 gives "G3". With no match,
		 * groupKey stays null.
		 */
		public String getGroupKey()
		{
			// Reset first so the getArray calls below do not apply an old group suffix to the G
			// arrays themselves.
			groupKey = null;
			for(int i = 1; i < 6; i++)
			{
				ArrayList<String> a = getArray("G" + i);
				if(a == null || a.size() == 0)
					continue;
				for (String s : a)
				{
					if (s.equalsIgnoreCase(country))
					{
						groupKey = "G" + i;
						Log.e("AdParams", "groupKey=" + groupKey);
						return groupKey;
					}
				}
			}
			return groupKey;
		}

		/**
		 * Prefers the SIM's two-letter ISO country, then the network country unless the phone is
		 * CDMA, then the default locale's country. Results are upper-cased with Locale.US, and any
		 * exception falls through to the locale.
		 */
		private String getUserCountry(Context context)
		{
			try {
				final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				final String simCountry = tm.getSimCountryIso();
				if (simCountry != null && simCountry.length() == 2) {
				  return simCountry.toUpperCase(Locale.US);
				}
				else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
					final String networkCountry = tm.getNetworkCountryIso();
					if (networkCountry != null && networkCountry.length() == 2)
					{
					    return networkCountry.toUpperCase(Locale.US);
					}
				}
			}
			catch (Throwable t) {}
			Locale locale = Locale.getDefault();
			String c = locale.getCountry();
			return c != null ? c.toUpperCase(Locale.US) : null;
		}
		
		/**
		 * Copies each top-level entry of the "Params" object into paramsSection as it is, so array
		 * values stay JSONArray objects for getArray.
		 */
		private void processParams()
		{
			try {
				JSONObject p = getSectionObject("Params");
				if(p != null) {
					Iterator<String> keys = p.keys();
					if(keys != null) {
						for(int i = 0; i < p.length(); i++) {
							String s = keys.next();
							paramsSection.put(s, p.get(s));
						}
					}
				}
			} catch (Throwable t) { t.printStackTrace(); }
		}

		/**
		 * Parses the whole stream as one JSON object. parseError is reset first and set on any
		 * failure, and callers check it after the call. A null stream leaves parseError unchanged.
		 */
		private void parseResult(InputStream in)
		{
			if(in != null)
			{
				try {
					parseError = false;
					String s = getJSONString(in);
					json = new JSONObject(s);
					processParams();
				} catch(Throwable t) {
					Log.e("AdParams2", "Parse error occured with JSON Object");
					parseError = true;
				}
			}
		}

		/**
		 * Runs one load, then waits on this object's monitor; each notify on it starts another
		 * onResume. Interrupts and other exceptions are logged and the loop continues.
		 */
		@Override
		public void run() {
			while(true) {
				onResume();
				try {
				    synchronized (this) {
				        wait();
				    }
				} catch(InterruptedException e) {
					Log.d("AdParams", "InterruptException");
				} catch(Throwable t) {
					Log.d("AdParams", "Other exception", t);
				}
			}
		}
}
