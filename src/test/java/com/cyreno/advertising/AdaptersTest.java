/*
 * Drives each ad adapter end to end under Robolectric, from the host through the controller to the
 * SDK classes. startAll clears static SDK start-up flags, starts a TestHost whose params come from
 * a local server serving PARAMS, waits for the controller to be ready, and then lets queued
 * callbacks run. Each test calls requestAdFromSource or displayAdFromSource on the controller,
 * advances the clock so callbacks fire, and checks three records: the results list fed by the test
 * listener, the host's events list and the host's adData maps. The reflective field helper reads
 * adapter and SDK internals, such as the URL an MWX load asked for or the Chartboost delegate.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each adapter through its SDK stand-in, MoPub response tracking and the MWX and
 * Chartboost rules, in test mode: a params JSON with one source per adapter, through the host and
 * the controller's requestAdFromSource/displayAdFromSource.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	/**
	 * The MoPubInter netid. The tracking test keys its marketplace response by this same string,
	 * so MWAdTrackMoPub can pair that response with this adapter.
	 */
	private static final String MOPUB = "00000000000000000000000000000001";
	/**
	 * Shared by the MWX and MWXBare sources, so both request URLs are checked against the same id.
	 */
	private static final String MWXID = "00000000-0000-0000-0000-000000000005";
	/**
	 * One source per adapter class, with MediaBrix and MWX each listed twice under different
	 * settings. MWXBare has alternatehosts but no primaryhost. Only the Rewarded, Banner and
	 * Native tiers exist, so the interstitial sources sit in no tier and are reached by name.
	 */
	private static final String PARAMS = "{\"Options\":{\"appname\":\"T\",\"trackmopub\":1},\"Sources\":["
			+ "{\"name\":\"AdMobInter\",\"class\":\"MWAdMobAdapter\",\"netid\":\"ca-app-pub-0000000000000000/1000000001\",\"appid\":\"ca-app-pub-0~1\"},"
			+ "{\"name\":\"AdMobReward\",\"class\":\"MWAdMobAdapter\",\"netid\":\"ca-app-pub-0000000000000000/1000000002\"},"
			+ "{\"name\":\"FANInter\",\"class\":\"MWFANAdapter\",\"netid\":\"100_200\"},"
			+ "{\"name\":\"InMobiInter\",\"class\":\"MWInMobiAdapter\",\"netid\":\"inmobiaccount\",\"zoneid\":\"1000000000001\"},"
			+ "{\"name\":\"MMInter\",\"class\":\"MWMillennialMediaAdapter\",\"netid\":\"mmsite\",\"zoneid\":\"mmzone\"},"
			+ "{\"name\":\"MoPubInter\",\"class\":\"MWMoPubAdapter\",\"netid\":\"" + MOPUB + "\"},"
			+ "{\"name\":\"MoPubReward\",\"class\":\"MWMoPubAdapter\",\"netid\":\"00000000000000000000000000000002\"},"
			+ "{\"name\":\"MoPubBanner\",\"class\":\"MWMoPubAdapter\",\"netid\":\"00000000000000000000000000000003\"},"
			+ "{\"name\":\"MoPubNative\",\"class\":\"MWMoPubNativeAdapter\",\"netid\":\"00000000000000000000000000000004\"},"
			+ "{\"name\":\"MWX\",\"class\":\"MWMWXAdapter\",\"netid\":\"" + MWXID + "\",\"primaryhost\":\"mwx.gameco.example\",\"alternatehosts\":[\"alt.example\"]},"
			+ "{\"name\":\"CBInter\",\"class\":\"MWChartboostAdapter\",\"netid\":\"LocA\",\"appid\":\"cbapp\",\"appsignature\":\"cbsig\"},"
			+ "{\"name\":\"CBReward\",\"class\":\"MWChartboostAdapter\",\"netid\":\"LocB\",\"appid\":\"cbapp\",\"appsignature\":\"cbsig\"},"
			+ "{\"name\":\"MediaBrix\",\"class\":\"MWMediaBrixAdapter\",\"netid\":\"mbapp\",\"zoneid\":\"MBZONE\"},"
			+ "{\"name\":\"MediaBrix2\",\"class\":\"MWMediaBrixAdapter\",\"netid\":\"mbapp\",\"zoneid\":\"MBZONE2\"},"
			+ "{\"name\":\"MWXBare\",\"class\":\"MWMWXAdapter\",\"netid\":\"" + MWXID + "\",\"alternatehosts\":[\"alt2.example\"]},"
			+ "{\"name\":\"UnityInter\",\"class\":\"MWUnityAdapter\",\"netid\":\"1000001\",\"zoneid\":\"video\"},"
			+ "{\"name\":\"Vungle\",\"class\":\"MWVungleAdapter\",\"netid\":\"vapp\",\"zoneid\":\"VZONE\"},"
			+ "{\"name\":\"AerServ\",\"class\":\"MWAerServAdapter\",\"netid\":\"1000741\"},"
			+ "{\"name\":\"TapSense\",\"class\":\"MWTapSenseAdapter\",\"netid\":\"ts1\"}],\"Tiers\":["
			+ "{\"name\":\"Rewarded\",\"priority\":1,\"rewarded\":1,\"sources\":[{\"name\":\"AdMobReward\",\"weight\":40},"
			+ "{\"name\":\"MoPubReward\",\"weight\":30},{\"name\":\"CBReward\",\"weight\":30}]},"
			+ "{\"name\":\"Banner\",\"priority\":1,\"banner\":1,\"sources\":[{\"name\":\"MoPubBanner\",\"weight\":100}]},"
			+ "{\"name\":\"Native\",\"priority\":1,\"native\":1,\"sources\":[{\"name\":\"MoPubNative\",\"weight\":100}]}]}";

	/**
	 * Synchronized because the listener may be called from a thread other than the test's. last()
	 * reads the newest entry, so each assertion checks the outcome of the most recent request.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Passing this listener to TestHost.start runs the host in test mode. Each outcome is recorded
	 * as "ok:<source>" or "fail:<source>:<reason>", which is the form the assertions match.
	 */
	private final AdTestListener2 listener = new AdTestListener2() {
		public void requestSuccessfull(String source) { results.add("ok:" + source); }
		public void requestFailed(String source, String reason) { results.add("fail:" + source + ":" + reason); }
	};

	@After
	public void tearDown() {
		// Shuts the HTTP servers started by TestHost.serve, so none of them outlives this test.
		TestHost.stopServers();
	}

	@Test
	public void eachAdapterRequestsShowsDismissesAndRewards() throws Exception {
		// This is set before startAll, so the MWX load URL built later can end with "&mwid=cy-7".
		AdControl2.setCyreNoID("cy-7");
		// A do-nothing handler absorbs exceptions on other threads during the run. It is also the
		// object whose identity is checked once MediaBrix2 has closed.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler(), handler = (t, e) -> { };
		Thread.setDefaultUncaughtExceptionHandler(handler);
		TestHost host = startAll();
		MWAdNetController c = host.adControl.getController();
		for (String s : new String[] {"AdMobInter", "AdMobReward", "FANInter", "InMobiInter", "MMInter", "MoPubInter",
				"MoPubReward", "MWX", "CBInter", "CBReward", "MediaBrix", "MediaBrix2", "UnityInter", "Vungle", "AerServ", "TapSense"}) {
			assertTrue(s, c.requestAdFromSource(s));
			// 200 ms on lets the adapter's load callback run, so last() must then read "ok:" plus
			// the source name.
			TestHost.advance(200);
			assertEquals("ok:" + s, last());
			// These counts are taken before display, so the checks below see exactly one more
			// adDismissed. One more adRewarded is expected only for names ending in "Reward":
			// AdMobReward, MoPubReward and CBReward.
			int dismissed = count(host, "adDismissed"), rewarded = count(host, "adRewarded");
			assertTrue(s, c.displayAdFromSource(s));
			TestHost.advance(200);
			assertEquals(s, dismissed + 1, count(host, "adDismissed"));
			assertEquals(s, rewarded + (s.endsWith("Reward") ? 1 : 0), count(host, "adRewarded"));
			// The newest adData entry must name this source, which shows the display was recorded
			// against the right adapter.
			assertEquals(s, host.adData.get(host.adData.size() - 1).get("source"));
		}
		// MediaBrix2's close, routed from the listener, puts back the handler saved at the SDK's start
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
		// Restores the handler found before the run, so later tests see the JVM default again.
		Thread.setDefaultUncaughtExceptionHandler(original);
		// MWX loads through CyrenoInterstitial, whose CyrenoAdViewController builds the URL on the primary host
		String url = url(c.getSourcesByName().get("MWX"));
		assertTrue(url, url.startsWith("http://mwx.gameco.example/ads/adserver/m/ad?id=" + MWXID + "&q=mwadslot%3A"));
		assertTrue(url, url.endsWith("&mwid=cy-7"));

		// getBanner serves the Banner tier's MoPubBanner. 100 ms lets it load, and clearBanner
		// then writes a "Banner" analytics entry.
		assertTrue(host.adControl.getBanner(host) instanceof MoPubView);
		TestHost.advance(100);
		host.adControl.clearBanner();
		assertEquals("Banner", lastData(host).get("td_session_event"));
		assertEquals("MoPubBanner", lastData(host).get("source"));

		// An all-zero request is enough here. After 100 ms the native ad is ready, and
		// displayFinished writes a "NativeAd" entry.
		ACNativeAdRequest req = new ACNativeAdRequest(0, 0, 0, 0, 0, 0, 0);
		assertTrue(host.adControl.getNative(host, req));
		TestHost.advance(100);
		assertTrue(req.ready);
		req.displayFinished();
		assertEquals("NativeAd", lastData(host).get("td_session_event"));
		assertEquals("MoPubNative", lastData(host).get("source"));
	}

	@Test
	public void moPubMarketplaceResponseHandedOutOnceToTheAdapter() throws Exception {
		TestHost host = startAll();
		MWAdNetController c = host.adControl.getController();
		MWAdNetAdapter mp = c.getSourcesByName().get("MoPubInter");
		// This response is for the unknown id "u2", so getResponse returns null and nothing is
		// kept for it.
		MWAdTrackMoPub.trackResponse(new AdResponse("u2", "custom", "html", null, null, "http://t.example/c?charge_price=9", null));
		assertNull(MWAdTrackMoPub.getResponse("u2"));

		// The request comes first; the response tracked next is matched to MoPubInter by its MOPUB
		// id.
		assertTrue(c.requestAdFromSource("MoPubInter"));
		// the SDK hands the response over before it reports the load
		MWAdTrackMoPub.trackResponse(new AdResponse(MOPUB, "marketplace", "html", "html-full", "dsp9", null,
				"http://t.example/i?ad_domain=shop.example&bidder_name=B1&bid_price=2.50&charge_price=1.75&creative_id=cr9"));
		TestHost.advance(200);
		assertEquals("ok:MoPubInter", last());
		// Loading consumes the response: it is gone from the tracker, its charge_price 1.75
		// becomes the adapter's price, and bidder_name B1 appears in the response info.
		assertNull(MWAdTrackMoPub.getResponse(MOPUB));
		assertEquals(1.75, mp.getAdPrice(), 0);
		assertTrue(c.getAdResponseInfoFromSource("MoPubInter").contains("\nbidderName=B1\n"));

		assertTrue(c.displayAdFromSource("MoPubInter"));
		TestHost.advance(200);
		Map<String, Object> ev = lastData(host);
		// On display, the analytics entry carries the fields parsed from the tracking URL:
		// charge_price as price, bid_price as bid, bidder_name, ad_domain as advertiser, the ad
		// type and the network type. The price is then reset to 0.
		assertEquals("1.75", ev.get("price"));
		assertEquals("2.50", ev.get("bid"));
		assertEquals("B1", ev.get("bidder"));
		assertEquals("shop.example", ev.get("advertiser"));
		assertEquals("html-full", ev.get("adtype"));
		assertEquals("marketplace", ev.get("networktype"));
		assertEquals(0, mp.getAdPrice(), 0);
	}

	@Test
	public void mwxSwitchesHostOnErrorNotOnNoFillAndChartboostRoutesByLocation() throws Exception {
		AdControl2.setCyreNoID("cy-7");
		TestHost host = startAll();
		MWAdNetController c = host.adControl.getController();
		MWMWXAdapter mwx = (MWMWXAdapter) c.getSourcesByName().get("MWX"), bare = (MWMWXAdapter) c.getSourcesByName().get("MWXBare");
		// No-fill failures are reported to the listener, but the next load still goes to the
		// primary host.
		for (MoPubErrorCode code : new MoPubErrorCode[] {MoPubErrorCode.NETWORK_NO_FILL, MoPubErrorCode.MBW_NO_CONTENT}) {
			assertTrue(c.requestAdFromSource("MWX"));
			mwx.onInterstitialFailed(null, code);
			assertEquals("fail:MWX:" + code, last());
			TestHost.advance(200);
			assertTrue(url(mwx), url(mwx).startsWith("http://mwx.gameco.example/"));
		}
		// the stand-in has no other error code: a host that never answers trips the dead-man timer instead;
		// MWXBare, with alternate hosts but no primary host, moves on to its alternate all the same
		for (MWMWXAdapter a : new MWMWXAdapter[] {mwx, bare}) {
			assertTrue(c.requestAdFromSource(a.sourceName));
			((MoPubInterstitial) field(a, "ad")).setInterstitialAdListener(null);
			TestHost.advance(62500);
			assertTrue(last(), last().startsWith("fail:" + a.sourceName + ":"));
			assertTrue(c.requestAdFromSource(a.sourceName));
			TestHost.advance(200);
			assertEquals("ok:" + a.sourceName, last());
			// MWX moves to alt.example and MWXBare to alt2.example, its only host.
			assertTrue(url(a), url(a).startsWith("http://alt" + (a == mwx ? "" : "2") + ".example/ads/adserver/m/ad?id=" + MWXID));
			assertFalse(url(a).contains("mwid"));
		}

		// Chartboost calls only the first adapter's delegate; a callback for location B reaches B's adapter
		ChartboostDelegate cb = (ChartboostDelegate) field(Chartboost.class, "delegate");
		assertTrue(c.requestAdFromSource("CBInter"));
		assertTrue(c.requestAdFromSource("CBReward"));
		// A rewarded failure for LocB comes through the single shared delegate and reaches
		// CBReward as "No Ad". CBInter's own load then reports ok after 200 ms.
		cb.didFailToLoadRewardedVideo("LocB", CBError.CBImpressionError.NO_AD_FOUND);
		assertEquals("fail:CBReward:No Ad", last());
		TestHost.advance(200);
		assertEquals("ok:CBInter", last());
		// Click callbacks are routed by location and not by ad kind: an interstitial click for
		// LocB is credited to CBReward, and a rewarded click for LocA is credited to CBInter.
		cb.didClickInterstitial("LocB");
		assertTrue(host.events.get(host.events.size() - 1).startsWith("adClick:CBReward:Chartboost:"));
		cb.didClickRewardedVideo("LocA");
		assertTrue(host.events.get(host.events.size() - 1).startsWith("adClick:CBInter:Chartboost:"));
	}

	/** Starts the host in test mode; SDK start-up flags kept in statics by earlier tests are cleared first. */
	private TestHost startAll() throws Exception {
		// Each entry is "Class.field". The class part is resolved within com.cyreno.advertising,
		// and the static field is set to false.
		for (String f : new String[] {"MWChartboostAdapter.started", "MWChartboostAdapter.initialized", "MWMediaBrixAdapter.started",
				"MWVungleAdapter.started", "MWUnityAdapter.started", "MWUnityAdapter.fetched", "MWUnityAdapter.displaying", "MWAdTrackMoPub.TrackMoPub"}) {
			Field fl = Class.forName("com.cyreno.advertising." + f.split("\\.")[0]).getDeclaredField(f.split("\\.")[1]);
			fl.setAccessible(true);
			fl.set(null, false);
		}
		final TestHost host = TestHost.start(TestHost.serve(PARAMS), listener);
		// Waits until the params have loaded, then 100 ms lets the first requests be answered.
		TestHost.waitFor(() -> host.adControl.getController().ready);
		TestHost.advance(100);
		return host;
	}

	/** The URL the MWX adapter's last load asked for. */
	private static String url(MWAdNetAdapter mwx) throws Exception {
		// Follows ad, moPubInterstitialView, mAdViewController and mUrl in turn. Each step
		// searches up the class chain.
		return (String) field(field(field(field(mwx, "ad"), "moPubInterstitialView"), "mAdViewController"), "mUrl");
	}

	/** A field of o (a class for a static field), searched up the class chain. */
	static Object field(Object o, String name) throws Exception {
		// A Class argument means a static field is read with a null receiver. Otherwise the
		// object's own class is searched first, then each superclass in turn.
		for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); ; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// The lookup gives up only at the top of the class chain, rethrowing the last
				// NoSuchFieldException.
				if (k.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	private String last() {
		// Returns "" when nothing has been heard yet, so the startsWith and equals checks fail by
		// assertion rather than by an index error.
		return results.isEmpty() ? "" : results.get(results.size() - 1);
	}

	private static int count(TestHost host, String event) {
		// Counts exact matches only, so entries with extra text, such as "adClick:...", are not
		// included.
		return Collections.frequency(host.events, event);
	}

	private static Map<String, Object> lastData(TestHost host) {
		// Expects at least one entry; an empty adData list throws here.
		return host.adData.get(host.adData.size() - 1);
	}

}
