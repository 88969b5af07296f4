package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.mopub.mobileads.MoPubErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The rules the interstitial jobs rest on, from the host's AdControl2 through the controller and
 * its tiers to MoPub sources (Src) and the other adapters' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TierRulesTest {

	/**
	 * A MoPub source that records the lifecycle calls it gets. A load of a source named in silent
	 * is taken but never answered, as by an SDK that does not call back.
	 */
	public static class Src extends MWMoPubAdapter {
		/**
		 * These sets are static because the controller creates the sources itself. setUp clears
		 * them before each test.
		 */
		static final Set<String> silent = new HashSet<String>();
		static final List<String> calls = new ArrayList<String>();

		/**
		 * Short-circuit: for a silent source, super.request() is never called, yet the request
		 * reports success.
		 */
		public boolean request() { return silent.contains(sourceName) || super.request(); }
		public void onPause() { calls.add(sourceName + ":pause"); }
		public void onResume() { calls.add(sourceName + ":resume"); }
		public void onStart() { calls.add(sourceName + ":start"); }
		public void onStop() { calls.add(sourceName + ":stop"); }
		public boolean onBackPressed() { calls.add(sourceName + ":back"); return false; }
	} //Src

	/** Hands out the given draws in turn (then the last again) and records each bound asked for. */
	static class Draws extends java.util.Random {
		final List<Integer> bounds = new ArrayList<Integer>();
		final int[] values;

		Draws(int... values) { this.values = values; }

		public int nextInt(int bound) {
			bounds.add(bound);
			// Draws(29, 30) returns 29, then 30, then 30 on every later call. The index is
			// min(calls, length) - 1.
			return values[Math.min(bounds.size(), values.length) - 1];
		} //nextInt
	} //Draws

	private TestHost host;
	private MWAdNetController c;

	static String src(String name, String extra) {
		// "$" is the binary-name separator for the nested class Src.
		return "{'name':'" + name + "','class':'TierRulesTest$Src','netid':'0123456789abcdef0123456789abcdef'" + extra + "}";
	} //src

	static String tier(String name, String extra, String source) {
		return "{'name':'" + name + "','priority':1" + extra + ",'sources':[{'name':'" + source + "','weight':100}]}";
	} //tier

	static String params(String sources, String rest) {
		// Single quotes become double quotes, so no value here may contain an apostrophe.
		// minadtime 6 is why show() waits 7 s, and deadman 10 is the 10 s dead-man timer.
		return ("{'Options':{'appname':'t','minadtime':6,'deadman':10},'Sources':[" + sources + "]" + rest + "}").replace('\'', '"');
	} //params

	/** Starts a host on these params; early runs once the controller exists, before the params load. */
	private void start(String json, Consumer<MWAdNetController> early) throws Exception {
		// The gate holds back the params response until early has run, so early sees the
		// controller before any params reach it.
		CountDownLatch gate = new CountDownLatch(1);
		host = TestHost.start(TestHost.serve(json, gate));
		c = host.adControl.getController();
		if (early != null) {
			early.accept(c);
		}
		gate.countDown();
		TestHost.waitFor(() -> c.ready);
	} //start

	private Src s(String name) {
		return (Src) c.getSourcesByName().get(name);
	} //s

	/** Shows an ad once it is time; returns its source ("-" for none) after its dismissal and the 1 s re-request. */
	private String show() {
		// 7 s is more than minadtime (6 s) since the last ad.
		TestHost.advance(7000);
		int n = host.adData.size();
		host.adControl.displayAd("p");
		TestHost.advance(1000);
		// Entry n is the first logAdData after this displayAd. When nothing was logged, the result
		// is "-".
		return host.adData.size() > n ? (String) host.adData.get(n).get("source") : "-";
	} //show

	private String usable(String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (!c.getSourcesByName().get(n).unusable) {
				sb.append(n).append(' ');
			}
		}
		return sb.toString().trim();
	} //usable

	@Before
	public void setUp() {
		Src.silent.clear();
		Src.calls.clear();
	} //setUp

	@After
	public void tearDown() {
		TestHost.stopServers();
	} //tearDown

	// Weights 30/70 give A the draws 0..29 and B 30..99; backfill after a requestError skips the weight-chosen source once; tierFinished moves on.
	@Test
	public void weightsBackfillAndTierFinished() throws Exception {
		start(params(src("A", "") + "," + src("B", "") + "," + src("C", "") + "," + src("D", ""),
				",'Tiers':[{'name':'T1','priority':1,'sources':[{'name':'A','weight':30},{'name':'B','weight':70}],'backfill':['C','B']},"
				+ tier("T2", "", "D") + "]"), null);
		MWAdNetTier t1 = c.tiers.get(0), t2 = c.tiers.get(1);
		// 29 is A's last draw (0..29), and 30 is B's first (30..99).
		Draws draws = new Draws(29, 30);
		t1.rand = draws;
		show();
		assertSame(s("A"), t1.currentAdapter);
		// Re-requests by B and C hang from now on, until the test fails them by hand.
		Src.silent.addAll(Arrays.asList("B", "C"));
		assertEquals("A", show());
		assertSame(s("B"), t1.currentAdapter);
		assertEquals("W", t1.select);
		// Both draws use the summed weight 30 + 70 = 100 as their bound.
		assertEquals(Arrays.asList(100, 100), draws.bounds);

		// C is the backfill after B. When C fails, B is skipped as the weight-chosen source, so T1
		// is finished and T2's D takes over.
		s("B").onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertSame(s("C"), t1.currentAdapter);
		assertEquals("B", t1.select);
		s("C").onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertNull(t1.currentAdapter);
		assertSame(s("D"), t2.currentAdapter);
		assertEquals("D", show());
	} //weightsBackfillAndTierFinished

	// The dead-man timer fails a silent request, takes its source out of service and tells the host;
	// a source's second failed request (attempts 2) does the same.
	@Test
	public void deadManAndAttemptsTakeSourcesOutOfService() throws Exception {
		Src.silent.addAll(Arrays.asList("A", "C"));
		start(params(src("A", "") + "," + src("C", ""), ",'Tiers':[" + tier("T1", ",'backfill':['C']", "A") + "]"), null);
		MWAdNetTier t1 = c.tiers.get(0);
		Src a = s("A"), cc = s("C");
		// With deadman 10 s, the source is still enabled at 9999 ms and taken out at 10000 ms.
		TestHost.advance(9999);
		assertTrue(a.enabled);
		TestHost.advance(1);
		assertFalse(a.enabled);
		assertTrue(c.sourcesOutOfService.contains(a) && t1.sources.isEmpty());
		assertTrue(host.events.contains("logAdEvent:DeadNet"));
		assertSame(cc, t1.currentAdapter);

		// The first failure is retried (attempts 2). The second failure takes C out of service.
		cc.onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertTrue(cc.enabled && cc.requestInProgress);
		cc.onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertFalse(cc.enabled);
		assertTrue(c.sourcesOutOfService.contains(cc) && t1.backfill.isEmpty());
		assertNull(t1.currentAdapter);
	} //deadManAndAttemptsTakeSourcesOutOfService

	// Tier session cap (T1), tier daily cap (T2), source session cap (C) and source daily cap (E);
	// the daily counts hold across a second start on the same day.
	@Test
	public void sessionAndDailyCapsAcrossStarts() throws Exception {
		String json = params(src("A", "") + "," + src("B", "") + "," + src("C", ",'sessioncap':1") + "," + src("E", ",'dailycap':1"),
				",'Tiers':[" + tier("T1", ",'sessioncap':1", "A") + "," + tier("T2", ",'dailycap':1", "B") + ","
				+ tier("T3", "", "C") + "," + tier("T4", "", "E") + "]");
		start(json, null);
		// T1's session cap stops A after one ad, so each show moves down to the next tier: A, B,
		// C, E.
		assertEquals("A B C E", show() + " " + show() + " " + show() + " " + show());

		// On the second start the session caps reset, but the daily caps of T2 and E are already
		// spent, so only A and C are shown.
		start(json, null);
		assertTrue(s("E").unusable);
		assertEquals("A C", show() + " " + show());
		for (MWAdNetTier t : c.tiers) {
			assertNull(t.currentAdapter);
		}
	} //sessionAndDailyCapsAcrossStarts

	// Source and tier ingeo/exgeo (country US here), gender and age range from the stored demographic
	// answers, and language (en).
	@Test
	public void geoGenderAgeAndLanguageTargeting() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Country comes from the SIM as lowercase "us". The matches below ('us', 'US', 'FR') show
		// that the comparison ignores case.
		shadowOf(tm).setSimCountryIso("us");
		RuntimeEnvironment.getApplication().getSharedPreferences("MWAds", Context.MODE_PRIVATE).edit()
				.putString("MWGender", "F").putString("MWAgeRange", "35-44").commit();
		start(params(src("G1", ",'ingeo':['fr','us']") + "," + src("G2", ",'ingeo':['FR']") + ","
				+ src("X1", ",'exgeo':['US']") + "," + src("X2", ",'exgeo':['FR']") + ","
				+ src("S1", ",'gender':['F']") + "," + src("S2", ",'gender':['M']") + ","
				+ src("R1", ",'agerange':['18-34','35-44']") + "," + src("R2", ",'agerange':['56+']") + ","
				+ src("L1", ",'language':['EN']") + "," + src("L2", ",'language':['fr']"),
				",'Tiers':[" + tier("In", ",'ingeo':['FR']", "G1") + "," + tier("Ex", ",'exgeo':['us']", "G1") + ","
				+ tier("Ok", ",'ingeo':['US']", "G1") + "]"), null);
		assertEquals("G1 X2 S1 R1 L1", usable("G1", "G2", "X1", "X2", "S1", "S2", "R1", "R2", "L1", "L2"));
		// Tier "In" (FR only) and tier "Ex" (excludes US) are dropped, leaving "Ok".
		assertEquals(1, c.tiers.size());
		assertEquals("Ok", c.tiers.get(0).name);
	} //geoGenderAgeAndLanguageTargeting

	// First-look weights 3/5 give F1 the draws 0..2 and F2 3..7; a first-look failure draws again
	// among the rest; a first-look ad is shown before the tiers, which start only after it.
	@Test
	public void firstLookWeightsComeBeforeTheTiers() throws Exception {
		// The first draw uses bound 3 + 5 = 8, and 3 is F2's first draw. After F2 fails, only F1
		// is left (bound 3), and the draw of 2 picks it.
		Draws draws = new Draws(3, 2);
		Src.silent.add("F2");
		start(params(src("F1", "") + "," + src("F2", "") + "," + src("A", ""), ",'Tiers':[" + tier("T1", "", "A")
				+ "],'FirstLook':[{'source':'F1','weight':3},{'source':'F2','weight':5}]"), ctl -> ctl.rand = draws);
		assertTrue(s("F2").requestInProgress);
		s("F2").onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertEquals(Arrays.asList(8, 3), draws.bounds);
		// The tiers make no request while the first look is pending.
		assertEquals(0, s("A").requests);
		assertEquals("F1", show());
		assertEquals("First Look", host.adData.get(0).get("tier"));
		assertEquals(1, s("A").requests);
	} //firstLookWeightsComeBeforeTheTiers

	// The tier's price (its source's pricefloor, else thresholdprice) against the higher of the
	// backup's pricefloor and the bidder's price: A (5.0) beats backup K (4.5); threshold 3.0 loses to
	// K; with K unready the bidder (Amazon 4.0, OpenX disabled by model) beats it.
	@Test
	public void priceOverrideOfThresholdPricefloorAndBidder() throws Exception {
		// This model matches the 't5b-phone' Disable entry, which turns OpenX off for the bidder.
		ShadowBuild.setModel("T5B-Phone");
		start(params(src("A", ",'pricefloor':'5.0'") + "," + src("N", "") + "," + src("K", ",'pricefloor':'4.5'")
				+ ",{'name':'Bid','class':'MWBidderAdapter','netid':'0123456789abcdef0123456789abcdef','amazonapp':'app',"
				+ "'amazonslot':'slot1','amazonprice':[{'keyword':'amznslots:o320x480p1','price':'4.0'}],'openxdomain':'127.0.0.1:9'}",
				",'Disable':[{'version':'t5b-phone','nets':['OpenX']}],'Backup':['K'],'Tiers':["
				+ tier("T1", ",'thresholdprice':'3.0','backfill':['N']", "A") + "," + tier("Bidder", ",'bidder':1", "Bid") + "]"), null);
		// A is already loaded. Silencing it only leaves its re-request after the show hanging.
		Src.silent.add("A");
		assertEquals("A", show());
		// N has no pricefloor, so T1 falls back to its thresholdprice 3.0, below K's 4.5.
		s("A").onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		// K's re-request after its show hangs, so K is unready and the bidder's 4.0 beats 3.0.
		Src.silent.add("K");
		assertEquals("K", show());
		assertEquals("Bid", show());
	} //priceOverrideOfThresholdPricefloorAndBidder

	// A rapid-ad backup whose request fails before the params load is asked again 15 s later.
	@Test
	public void rapidAdBackupFailingBeforeTheParamsIsAskedAgain() throws Exception {
		String json = params(src("K", "") + "," + src("A", ""), ",'Backup':['K'],'Tiers':[" + tier("T1", "", "A") + "]")
				.replace("\"deadman\":10", "\"deadman\":10,\"rapidaddelay\":5");
		start(json, null);
		Src.silent.add("K");
		// The first start leaves its params in the cache file, so the second controller has backup
		// K before the served params arrive.
		start(json, ctl -> {
			Src k = (Src) ctl.backupSource;
			k.onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
			TestHost.advance(15000);
			// K's first request came at creation; the second comes 15 s after its failure.
			assertEquals(2, k.requests);
		});
	} //rapidAdBackupFailingBeforeTheParamsIsAskedAgain

	// Disable by device model (any case), by app version (appv.) and by library version (acv.).
	@Test
	public void disableByModelOrVersion() throws Exception {
		ShadowBuild.setModel("T5B-Phone");
		// Version name 3.1 matches the 'appv.3.1' entry, which disables FAN.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "3.1";
		start(params(src("M", "") + ",{'name':'Ad','class':'MWAdMobAdapter','netid':'ca-app-pub-0000000000000000/1000000001'},"
				+ "{'name':'Fb','class':'MWFANAdapter','netid':'1_2'},{'name':'Im','class':'MWInMobiAdapter','netid':'x1','zoneid':'12'}",
				",'Disable':[{'version':'t5b-PHONE','nets':['AdMob']},{'version':'appv.3.1','nets':['FAN']},"
				+ "{'version':'acv.2.4.8','nets':['InMobi']},{'version':'acv.2.4.7','nets':['MoPub']}]"), null);
		// M stays usable, so the 'acv.2.4.7' entry does not match this library.
		assertEquals("M", usable("M", "Ad", "Fb", "Im"));
	} //disableByModelOrVersion

	// A tier's FAN ad expires after 25 minutes and the tier fills from its backfill; an expired backup
	// is requested again.
	@Test
	public void expiredAdsAreReplaced() throws Exception {
		start(params("{'name':'Fx','class':'MWFANAdapter','netid':'1_2'}," + src("N", "") + ",{'name':'Fb','class':'MWFANAdapter','netid':'1_3'}",
				",'Backup':['Fb'],'Tiers':[" + tier("T1", ",'backfill':['N']", "Fx") + "]"), null);
		MWAdNetTier t1 = c.tiers.get(0);
		MWAdNetAdapter fx = c.getSourcesByName().get("Fx"), fb = c.getSourcesByName().get("Fb");
		assertTrue(fx.isAdReady() && fb.isAdReady());
		// 25 * 60000 - 1 = 1499999 ms: one millisecond before 25 minutes, Fx is still current.
		TestHost.advance(25 * 60000 - 1);
		assertSame(fx, t1.currentAdapter);
		TestHost.advance(1001);
		assertSame(s("N"), t1.currentAdapter);
		// Fb was requested once at start and once again after its ad expired.
		assertEquals(2, fb.requests);
		assertTrue(fb.isAdReady());
		assertEquals("N", show());
	} //expiredAdsAreReplaced

} //TierRulesTest
