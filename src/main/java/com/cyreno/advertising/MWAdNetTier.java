/*
 * Builds a tier of ad sources from a JSON config and picks which source requests and shows an ad.
 * A tier can have at most one type (rewarded, banner, native or bidder), and country filters or
 * bad values can make it unusable. Each round starts in startRequests with a weighted random pick
 * among the sources. If that fails, requests move through the backfill list in order, and later
 * request errors or expiries resume that walk. currentAdapter holds the source chosen for the next
 * display, shared by the request path, the adapter callbacks and display. Display counts are kept
 * against the session cap and the daily cap, and the daily count is saved in shared preferences
 * under the tier name.
 */
package com.cyreno.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWAdNetTier {

	/**
	 * A config "level" above this value makes the tier unusable.
	 */
	private static final int MAXLEVEL = 3;

	protected MWAdNetController controller;

	protected String name;

	/**
	 * Sum of the weights in sources and the upper bound of the random draw; removeAdapter
	 * recomputes it.
	 */
	protected int totalWeight;
	protected int priority;
	protected int index;
	protected ArrayList<MWTierSource> sources;
	protected ArrayList<MWAdNetAdapter> backfill;
	/**
	 * Set while requestNextBackfill loops, so that requestError and adExpired return early instead
	 * of starting a second walk.
	 */
	protected boolean iteratingBackfill;
	/**
	 * Index of the last backfill entry chosen; the search starts at position + 1, so -1 means
	 * start from the first entry.
	 */
	protected int backfillPosition;

	protected int sessionCap;
	protected int dailyCap;
	/**
	 * Held in milliseconds, because processParams multiplies the configured value by 1000.
	 */
	protected int minAdTime;
	protected boolean rewarded;
	protected boolean banners;
	protected boolean nativeAds;
	protected boolean bidder;
	private double thresholdPrice;

	/**
	 * The source picked by weight in the current round; requestNextBackfill skips it once in
	 * backfill (when backfill has more than one entry) and then clears it.
	 */
	protected MWAdNetAdapter weightAdapter;
	protected MWAdNetAdapter currentAdapter;
	protected MWAdNetAdapter currentBannerSource;
	protected MWAdNetAdapter currentNativeSource;

	protected long lastAdTime;
	protected int displays;
	protected MWAdNetAdapter lastSourceDisplayed;
	protected boolean requestInProgress;
	protected boolean selectedByBackfill;
	/**
	 * True only inside startRequests, so a requestError delivered there does not walk backfill;
	 * startRequests does that itself.
	 */
	protected boolean noBackfillOnError;

	/**
	 * Set once an ingeo list has been applied for a known country; processExGeo then refuses to
	 * run.
	 */
	protected boolean inGeo;

	public boolean unusable;


	protected Random rand;


	// how the current source was selected: U, W (weight) or B (backfill)
	protected String select;


	/**
	 * Throws RuntimeException when "name" is missing, because the name is also part of the
	 * preferences key for the daily count.
	 */
	public MWAdNetTier(MWAdNetController c, JSONObject params) {
		controller = c;
		rand = new Random();

		try {
			name = params.getString("name");
		} catch (Throwable t) {
			throw new RuntimeException("Exception getting Tier name");
		}
		if (name == null) {
			throw new RuntimeException("Missing Tier name");
		}

		processParams(params);

		if (dailyCap > 0) {
			try {
				SharedPreferences savedData = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);

				// On a new day the saved count is reset to 0 both in memory and in preferences;
				// otherwise it is read, defaulting to 0.
				if (controller.getNewDay()) {
					savedDailyDisplays = 0;

					Editor e = savedData.edit();
					e.putInt(name + "TDailyDisplays", 0);
					e.commit();
				} else {
					savedDailyDisplays = savedData.getInt(name + "TDailyDisplays", 0);
				}
			} catch (Throwable t) {
			}
		}
	}

	private void log(String msg) {
		if (controller.logging) {
			Log.e("MWAdNetTier", name + ": " + msg);
		}
	}

	/**
	 * A missing or non-integer key gives defaultValue. A negative value is logged but still
	 * returned, so an explicit priority of -1 counts as missing.
	 */
	private int getPositiveIntParam(JSONObject params, String name, int defaultValue) {
		int i;

		try {
			i = params.getInt(name);
			if (i < 0) {
				controller.logConfigError("negative value for " + name + " Tier:" + this.name);
			}
		} catch (Throwable t) {
			i = defaultValue;
		}

		return i;
	}

	protected final void processParams(JSONObject params) {
		int type = 0;

		// Each of these early returns leaves every later field at its default.
		if (getPositiveIntParam(params, "level", 0) > MAXLEVEL) {
			log("level > max level supported, Tier not used");
			unusable = true;
			return;
		}

		if (getPositiveIntParam(params, "special", 0) > 0) {
			log("Tier does not support special value");
			unusable = true;
			return;
		}

		priority = getPositiveIntParam(params, "priority", -1);
		if (priority == -1) {
			controller.logConfigError("Missing priority Tier: " + name);
			unusable = true;
			return;
		}

		sessionCap = getPositiveIntParam(params, "sessioncap", 0);

		dailyCap = getPositiveIntParam(params, "dailycap", 0);

		minAdTime = getPositiveIntParam(params, "minadtime", 0);
		minAdTime *= 1000;

		// rewarded must be 0 or 1, and any other value disables the tier; banner, native and
		// bidder values other than 1 just count as off.
		int v = getPositiveIntParam(params, "rewarded", 0);
		if (v == 1) {
			rewarded = true;
			type++;
		} else if (v != 0) {
			controller.logConfigError("Invalid rewarded param Tier: " + name);
			unusable = true;
			return;
		}

		if (getPositiveIntParam(params, "banner", 0) == 1) {
			banners = true;
			type++;
		}

		if (getPositiveIntParam(params, "native", 0) == 1) {
			nativeAds = true;
			type++;
		}

		if (getPositiveIntParam(params, "bidder", 0) == 1) {
			bidder = true;
			type++;
		}

		// For example, rewarded=1 with banner=1 gives type 2, so the tier is unusable.
		if (type > 1) {
			unusable = true;
			controller.logConfigError("Tier can only have 1 type (rewarded, banner, native, bidder Tier: " + name);
			return;
		}

		// A missing or unparsable thresholdprice leaves 0.0.
		thresholdPrice = 0.0;

		try {
			String s = params.getString("thresholdprice");
			if (s != null) {
				thresholdPrice = Double.parseDouble(s);
			}
		} catch (Throwable t) {
		}

		// ingeo is applied before exgeo, so inGeo is already set when processExGeo checks it.
		JSONArray ja = null;
		try {
			ja = params.getJSONArray("ingeo");
		} catch (Throwable t) {
		}
		if (ja != null) {
			processInGeo(ja);
		}

		ja = null;
		try {
			ja = params.getJSONArray("exgeo");
		} catch (Throwable t) {
		}
		if (ja != null) {
			processExGeo(ja);
		}

		// Sources come after the type flags because processSources filters adapters by them.
		ja = null;
		try {
			ja = params.getJSONArray("sources");
		} catch (Throwable t) {
		}
		if (ja != null) {
			processSources(ja);
		}

		ja = null;
		try {
			ja = params.getJSONArray("backfill");
		} catch (Throwable t) {
		}
		if (ja != null) {
			processBackfill(ja);
		}
	}

	/**
	 * With no known country, neither geo list has any effect; otherwise a case-insensitive match
	 * disables the tier.
	 */
	protected final void processExGeo(JSONArray a) {
		String c = controller.getAdParams().getCountry();

		if (c == null) {
			return;
		}

		if (inGeo) {
			controller.logConfigError("cannot have exgeo with ingeo for Tier: " + name);
			return;
		}

		for (int i = 0; i < a.length(); i++) {
			try {
				String s = a.getString(i);
				if (s.equalsIgnoreCase(c)) {
					unusable = true;
					log("exgeo: unusable in current country: " + c);
					break;
				}
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Starts unusable and becomes usable only on a case-insensitive match, so an empty list or no
	 * match leaves it disabled.
	 */
	protected final void processInGeo(JSONArray a) {
		String c = controller.getAdParams().getCountry();

		if (c == null) {
			return;
		}

		inGeo = true;
		unusable = true;

		if (a.length() == 0) {
			controller.logConfigError("ingeo contains no countries in Tier:" + name);
			return;
		}

		for (int i = 0; i < a.length(); i++) {
			try {
				String s = a.getString(i);
				if (s.equalsIgnoreCase(c)) {
					unusable = false;
					return;
				}
			} catch (Throwable t) {
			}
		}

		log("ingeo: not useable in current country: " + c);
	}

	/**
	 * Only logs; the caller still adds the entry, and it compares against earlier entries only.
	 */
	private void checkForDuplicateSource(MWAdNetAdapter a) {
		for (MWTierSource s : sources) {
			if (s.adapter == a) {
				controller.logConfigError("Tier " + name + " duplicate source: " + a.sourceName);
				break;
			}
		}
	}

	/**
	 * An entry is skipped if its name is missing or unknown, its adapter is unusable, or the
	 * adapter lacks the tier's type. A passing adapter is linked to the tier and gets its flags
	 * even at weight 0, but only weights above 0 enter sources.
	 */
	private void processSources(JSONArray a) {
		sources = new ArrayList<MWTierSource>();

		for (int i = 0; i < a.length(); i++) {
			JSONObject jo = a.optJSONObject(i);
			String s;

			try {
				s = jo.getString("name");
			} catch (Throwable t) {
				controller.logConfigError("Exception processing sources Tier: " + name);
				continue;
			}

			MWAdNetAdapter adapter = controller.getSourcesByName().get(s);
			if (adapter == null) {
				controller.logConfigError("Tier: " + name + " cannot find source: " + s);
				continue;
			}

			if (adapter.unusable) {
				continue;
			}

			if (banners) {
				if (!adapter.supportsBanners()) {
					controller.logConfigError("Tier " + name + " source does not support banners: " + adapter.sourceName);
					continue;
				}
			}

			if (nativeAds) {
				if (!adapter.supportsNative()) {
					controller.logConfigError("Tier " + name + " source does not support native: " + adapter.sourceName);
					continue;
				}
			}

			if (bidder) {
				if (!adapter.supportsBidder()) {
					controller.logConfigError("Tier " + name + " source does not support bidder: " + adapter.sourceName);
					continue;
				}
			}

			adapter.addTier(this);

			adapter.rewarded = rewarded;
			adapter.banners = banners;
			adapter.nativeAds = nativeAds;
			adapter.bidder = bidder;

			int w = getPositiveIntParam(jo, "weight", 0);

			if (w > 0) {
				if (w > 100) {
					controller.logConfigError("Tier " + name + " source " + adapter.sourceName + " weight > 100");
				}
				// Limits are cumulative: weights 30 and 70 give limits 30 and 100, and a
				// totalWeight of 100.
				totalWeight += w;
				MWTierSource ta = new MWTierSource(adapter, w, totalWeight);

				checkForDuplicateSource(adapter);

				sources.add(ta);
			}
		}
		// Totals above 130 are only logged, not rejected.
		if (totalWeight > 130) {
			controller.logConfigError("Tier " + name + " weight=" + totalWeight);
		}
	}

	/**
	 * Entries are plain source names kept in config order. Unlike processSources, any exception
	 * stops processing of the remaining entries.
	 */
	private void processBackfill(JSONArray a) {
		backfill = new ArrayList<MWAdNetAdapter>();

		for (int i = 0; i < a.length(); i++) {
			try {
				String s = a.getString(i);

				MWAdNetAdapter adapter = controller.getSourcesByName().get(s);
				if (adapter == null) {
					controller.logConfigError("Tier: " + name + " cannot find source: " + s);
					continue;
				}

				if (adapter.unusable) {
					continue;
				}

				if (banners) {
					if (!adapter.supportsBanners()) {
						controller.logConfigError("Tier " + name + " source does not support banners: " + adapter.sourceName);
						continue;
					}
				}

				if (nativeAds) {
					if (!adapter.supportsNative()) {
						controller.logConfigError("Tier " + name + " source does not support native: " + adapter.sourceName);
						continue;
					}
				}

				if (bidder) {
					if (!adapter.supportsBidder()) {
						controller.logConfigError("Tier " + name + " source does not support bidder: " + adapter.sourceName);
						continue;
					}
				}

				adapter.addTier(this);

				adapter.rewarded = rewarded;
				adapter.banners = banners;
				adapter.nativeAds = nativeAds;
				adapter.bidder = bidder;

				backfill.add(adapter);

				if (rewarded) {
					adapter.rewarded = true;
				} else {
					adapter.rewarded = false;
				}
			} catch (Throwable t) {
				controller.logConfigError("Exception processing backfill Tier: " + name);
				break;
			}
		}
	}

	/**
	 * Removes the first matching weighted entry, then rebuilds the cumulative limits. For example,
	 * limits 30 and 100 with the first entry removed leave one entry with limit 70 and a
	 * totalWeight of 70.
	 */
	protected void removeAdapter(MWAdNetAdapter a) {
		log("removeAdapter - " + a.sourceName);

		if (sources != null) {
			for (int i = 0; i < sources.size(); i++) {
				MWTierSource ts = sources.get(i);
				if (ts.adapter == a) {
					sources.remove(ts);
					break;
				}
			}
			totalWeight = 0;
			for (MWTierSource ts : sources) {
				totalWeight += ts.weight;
				ts.weightLimit = totalWeight;
			}
		}

		if (backfill != null) {
			backfill.remove(a);
		}

		a.removeTier(this);
	}

	protected int savedDailyDisplays;

	/**
	 * Saves the count from before this session plus this session's displays; savedDailyDisplays
	 * itself stays at the value loaded at construction.
	 */
	private void updateDailyDisplays() {
		try {
			SharedPreferences savedData = controller.getActivity().getSharedPreferences("MWAds2", Context.MODE_PRIVATE);

			Editor e = savedData.edit();
			e.putInt(name + "TDailyDisplays", savedDailyDisplays + displays);
			e.commit();
		} catch (Throwable t) {
		}
	}

	protected void clearAdapterState(MWAdNetAdapter a) {
		if (currentAdapter == a) {
			currentAdapter = null;
		}
	}

	/**
	 * Does not check the caps, since startRequests already refused requests past them.
	 */
	public boolean display() {
		boolean displayed = false;

		lastSourceDisplayed = null;

		if (currentAdapter != null) {
			displayed = currentAdapter.preDisplay(this);

			if (displayed) {
				lastAdTime = SystemClock.uptimeMillis();
				lastSourceDisplayed = currentAdapter;

				if (displayed || !requestInProgress) {
					currentAdapter = null;
				}

				displays++;

				if (dailyCap > 0) {
					updateDailyDisplays();
				}
			}
		}
		return displayed;
	}

	/**
	 * Uses the adapter's price if it is positive, otherwise the configured threshold; an adapter
	 * price of 0 yields thresholdPrice.
	 */
	protected double getAdPrice() {
		double adPrice;

		if (currentAdapter != null) {
			adPrice = currentAdapter.getAdPrice();
			if (adPrice > 0) {
				return adPrice;
			}
		}

		return thresholdPrice;
	}

	/**
	 * Uses the same cap checks as startRequests. After that it is true if the current adapter or
	 * any backfill entry is ready; a null backfill list ends in the catch and gives false.
	 */
	protected boolean isRewardedAdAvailable() {
		boolean ready = false;

		if (sessionCap > 0) {
			if (displays >= sessionCap) {
				return false;
			}
		}

		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap) {
				return false;
			}
		}

		try {
			if (currentAdapter != null) {
				if (currentAdapter.isAdReady()) {
					return true;
				}
			}

			for (int i = 0; i < backfill.size(); i++) {
				MWAdNetAdapter a = backfill.get(i);
				if (a.isAdReady()) {
					return true;
				}
			}
		} catch (Throwable t) {
		}

		return ready;
	}

	/**
	 * Tries the current adapter first, then each backfill entry in order, and the first successful
	 * preDisplay counts as a display.
	 */
	protected boolean displayRewardedAd() {
		boolean displayed = false;

		if (sessionCap > 0) {
			if (displays >= sessionCap) {
				return false;
			}
		}

		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap) {
				return false;
			}
		}

		if (currentAdapter != null) {
			if (currentAdapter.preDisplay(this)) {
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
				lastSourceDisplayed = currentAdapter;
				currentAdapter = null;
				return true;
			}

			// The adapter is dropped even when it failed to display, so it is not tried again.
			currentAdapter = null;
		}

		for (int i = 0; backfill != null && i < backfill.size(); i++) {
			MWAdNetAdapter a = backfill.get(i);
			if (a.preDisplay(this)) {
				displays++;
				if (dailyCap > 0) {
					updateDailyDisplays();
				}
				return true;
			}
		}

		return displayed;
	}

	/**
	 * rnd is drawn from 0 to totalWeight-1. With limits 30 and 100, rnd 29 matches the first
	 * entry and 30 matches the second, since each range includes its lower bound and excludes its
	 * limit. Returns null with select "U" if nothing matches.
	 */
	private MWAdNetAdapter findSourceByWeight() {
		MWAdNetAdapter adapter = null;
		select = "U";

		if (sources == null || sources.size() == 0) {
			log("no weighted sources available");
			return null;
		}

		// With a total of 0 the method returns null with "U", and nextInt, which needs a positive
		// bound, is never called.
		if (totalWeight > 0) {
			int rnd = rand.nextInt(totalWeight);

			for (MWTierSource a : sources) {
				if (rnd >= a.weightLimit) {
					continue;
				}
				if (rnd < a.weightLimit - a.weight) {
					continue;
				}

				log("findSourceByWeight rnd=" + rnd + " tw=" + totalWeight + " a.w=" + a.weight + " a.wl=" + a.weightLimit + " name=" + a.adapter.sourceName);
				adapter = a.adapter;
				select = "W";
				break;
			}

			if (adapter == null) {
				log("no weighted source found");
			}
		}

		return adapter;
	}

	/**
	 * Resumes after backfillPosition and takes the first entry whose preRequest succeeds and that
	 * is still enabled. When none does, it returns null with select "U" and backfillPosition
	 * unchanged.
	 */
	private MWAdNetAdapter requestNextBackfill() {
		MWAdNetAdapter adapter = null;
		MWAdNetAdapter a;
		select = "U";

		if (backfill == null || backfill.size() == 0) {
			return null;
		}

		if (iteratingBackfill) {
			log("interatingBackfill true");
		}

		if (requestInProgress) {
			log("requestInProgress true");
		}

		iteratingBackfill = true;

		log("requestNextBackfill position=" + backfillPosition);


		for (int i = backfillPosition + 1; i < backfill.size(); i++) {
			a = backfill.get(i);

			if (a == weightAdapter && backfill.size() > 1) {
				weightAdapter = null;
				continue;
			}

			// Set before preRequest, so that a callback arriving during the call sees a request in
			// flight.
			requestInProgress = true;
			if (a.preRequest(this)) {
				if (a.enabled) {
					backfillPosition = i;
					selectedByBackfill = true;
					adapter = a;
					log("backfill selected: " + adapter.sourceName);
					iteratingBackfill = false;
					select = "B";
					break;
				} else {
					log("adapter disabled after good preRequest");
					requestInProgress = false;
				}
			}
		}

		iteratingBackfill = false;

		return adapter;
	}

	/**
	 * Returns true when a source was started. It returns false when too soon after the last ad,
	 * when capped, or when no weighted or backfill source accepts.
	 */
	public boolean startRequests() {
		log("startRequests");

		if (minAdTime > 0 && lastAdTime > 0) {
			// Allows requests 2 s early. With minAdTime 30000 and the last ad 10000 ms ago, 10000
			// < 28000, so the request is refused.
			if ((SystemClock.uptimeMillis() - lastAdTime) < (minAdTime - 2000)) {
				log("Too soon to do request");
				return false;
			}
		}

		if (sessionCap > 0) {
			if (displays >= sessionCap) {
				return false;
			}
		}

		if (dailyCap > 0) {
			if (displays + savedDailyDisplays >= dailyCap) {
				return false;
			}
		}

		// Resets the round, so backfill will start again from its first entry.
		selectedByBackfill = false;

		backfillPosition = -1;

		noBackfillOnError = true;

		try {
			currentAdapter = findSourceByWeight();

			weightAdapter = currentAdapter;

			if (currentAdapter != null) {
				requestInProgress = true;
				if (currentAdapter.preRequest(this)) {
					if (currentAdapter.enabled) {
						return true;
					} else {
						log("adapter disabled after good preRequest");
						requestInProgress = false;
					}
				} else {
					requestInProgress = false;
				}
			}

			if (backfillPosition != -1) {
				// backfill was already started while the requests were being initiated
				log("backfill processing already started");
				return true;
			}

			currentAdapter = requestNextBackfill();

			if (currentAdapter != null) {
				return true;
			}

			return false;
		} finally {
			noBackfillOnError = false;
		}
	}

	/**
	 * Outside startRequests and the backfill loop, moves on to the next backfill entry. A
	 * non-rewarded tier with nothing left reports tierFinished, while a rewarded tier stays and is
	 * polled through isRewardedAdAvailable.
	 */
	protected void requestError(MWAdNetAdapter a) {
		MWAdNetAdapter source = null;

		log("requestError source=" + a.sourceName);

		requestInProgress = false;

		if (currentAdapter == a) {
			currentAdapter = null;
		}

		if (iteratingBackfill) {
			return;
		}

		if (noBackfillOnError) {
			return;
		}

		source = requestNextBackfill();
		currentAdapter = source;

		if (source == null && !rewarded) {
			controller.tierFinished(this);
		}
	}

	/**
	 * Keeps currentAdapter, which display later uses.
	 */
	void requestSuccess(MWAdNetAdapter a) {
		log("requestSuccess source=" + a.sourceName);
		requestInProgress = false;
	}

	/**
	 * Reuses the current banner source while it gives a view. Otherwise it uses a weighted pick,
	 * or the first backfill entry only when no weighted source is picked.
	 */
	protected View getBanner(Activity act) {
		View bannerView = null;

		if (currentBannerSource != null) {
			bannerView = currentBannerSource.getBanner(act);
			if (bannerView != null) {
				return bannerView;
			}
		}

		currentBannerSource = findSourceByWeight();
		if (currentBannerSource != null) {
			bannerView = currentBannerSource.getBanner(act);
			if (bannerView != null) {
				return bannerView;
			}
		} else {
			if (backfill == null || backfill.size() == 0) {
				return null;
			}

			currentBannerSource = backfill.get(0);
			if (currentBannerSource != null) {
				bannerView = currentBannerSource.getBanner(act);
				if (bannerView != null) {
					return bannerView;
				}
			}
		}

		return null;
	}

	protected void clearBanner() {
		if (currentBannerSource != null) {
			currentBannerSource.clearBanner();
			currentBannerSource = null;
		}
	}

	/**
	 * Once a weighted source is picked it stays, even if it returns false; backfill is never used
	 * for native ads.
	 */
	public boolean getNative(Activity act, ACNativeAdRequest r) {
		boolean result = false;

		if (currentNativeSource != null) {
			r.activity = act;
			result = currentNativeSource.getNative(r);
		} else {
			currentNativeSource = findSourceByWeight();
			if (currentNativeSource != null) {
				r.activity = act;
				result = currentNativeSource.getNative(r);
			}
		}

		return result;
	}

	/**
	 * If the expiring ad was the current one, the backfill walk restarts from the first entry,
	 * unless a walk is already running.
	 */
	public void adExpired(MWAdNetAdapter a) {
		log("Ad expired");

		if (currentAdapter == a) {
			currentAdapter = null;

			if (iteratingBackfill) {
				return;
			}
			backfillPosition = -1;

			currentAdapter = requestNextBackfill();
			if (currentAdapter == null && !rewarded) {
				controller.tierFinished(this);
			}
		}
	}

}
