/*
 * Follows the rewarded, banner, native, rapid, test-mode, record and sound paths from a host
 * activity through AdControl2 and the controller to the MoPub adapters. PARAMS builds four
 * single-source tiers, a Backup list and the options minadtime 6 and rapidaddelay 5. started()
 * returns a host whose params have loaded and whose main looper has been idled. open() builds an
 * activity whose lifecycle the test drives. Tests check host.events, host.adData and controller
 * fields. The gate holds back the params response for the rapid test, and tearDown always releases
 * it.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Rewarded, banner, native, rapid, test-mode, record and sound paths from the host through
 * AdControl2, the controller, its tiers and the MoPub adapters to the MoPub stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	/**
	 * Five sources but four tiers: MoPubBackup is in no tier and is reached only through the
	 * Backup list, which also names MoPubInter.
	 */
	private static final String PARAMS = "{\"Options\":{\"appname\":\"Controller\",\"minadtime\":6,\"rapidaddelay\":5},"
			+ "\"Sources\":[" + source("MoPubInter", "MWMoPubAdapter", 1) + "," + source("MoPubReward", "MWMoPubAdapter", 2) + ","
			+ source("MoPubBanner", "MWMoPubAdapter", 3) + "," + source("MoPubNative", "MWMoPubNativeAdapter", 4) + ","
			+ source("MoPubBackup", "MWMoPubAdapter", 5) + "],"
			+ "\"Tiers\":[" + tier("Inter", "", "MoPubInter") + "," + tier("Reward", "\"rewarded\":1,", "MoPubReward") + ","
			+ tier("Banner", "\"banner\":1,", "MoPubBanner") + "," + tier("Native", "\"native\":1,", "MoPubNative") + "],"
			+ "\"Backup\":[\"MoPubInter\",\"MoPubBackup\"]}";

	/**
	 * Passed only to serve() in the rapid test, where it holds back the params response. tearDown
	 * counts it down so the held response can finish.
	 */
	private final CountDownLatch gate = new CountDownLatch(1);

	private static String source(String name, String cls, int n) {
		// The netid ends with n, so each of the five sources gets a distinct id. For example, n 3
		// gives MoPubBanner its own id.
		return "{\"name\":\"" + name + "\",\"class\":\"" + cls + "\",\"netid\":\"t5a0000000000000000000000000000" + n + "\"}";
	} //source

	private static String tier(String name, String type, String source) {
		// type must be empty or end with a comma. For example, tier("Reward", "\"rewarded\":1,",
		// "MoPubReward") gives a priority 1 rewarded tier whose only source has weight 100.
		return "{\"name\":\"" + name + "\",\"priority\":1," + type + "\"sources\":[{\"name\":\"" + source + "\",\"weight\":100}]}";
	} //tier

	/** Starts a host whose params have loaded and whose first requests have been answered. */
	private static TestHost started(AdTestListener2 listener) throws Exception {
		final TestHost host = TestHost.start(TestHost.serve(PARAMS), listener);
		TestHost.waitFor(() -> host.adControl.getController().ready);
		// Runs the main-looper tasks queued during start-up, so the first ad requests have been
		// answered before the test begins.
		idle();
		return host;
	} //started

	/** A host whose lifecycle the test drives; its AdControl2 is made after setup, so nothing has run yet. */
	private static ActivityController<TestHost> open(String url) {
		// AdControl2 is made after setup() and between connect() and listening(), so the setup
		// callbacks reach no controller and the params request goes to the server.
		TestHost.connect();
		ActivityController<TestHost> ac = Robolectric.buildActivity(TestHost.class).setup();
		ac.get().adControl = new AdControl2(ac.get(), url, null);
		TestHost.listening();
		return ac;
	} //open

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	} //idle

	private static Map<String, Object> lastAdData(TestHost host) {
		return host.adData.get(host.adData.size() - 1);
	} //lastAdData

	@After
	public void tearDown() {
		// Releases the gate before stopping the servers, so a held response can complete.
		gate.countDown();
		TestHost.stopServers();
	} //tearDown

	@Test
	public void rewardedAdAfterFiveSecondsRewardsTheHost() throws Exception {
		TestHost host = started(null);
		AdControl2 ac = host.adControl;
		assertFalse(ac.isRewardedAdAvailable());
		// The reward is not available right after start-up; it becomes available only after the
		// clock moves 5000 ms.
		TestHost.advance(5000);
		assertTrue(ac.isRewardedAdAvailable());
		assertTrue(ac.displayRewardedAd("level"));
		idle();
		// Within one display, dismissal is reported before the reward. The spent ad then leaves no
		// rewarded ad available, so a second display returns false.
		assertTrue(host.events.indexOf("adDismissed") < host.events.indexOf("adRewarded"));
		assertEquals("level", lastAdData(host).get("placement"));
		assertEquals("MoPubReward", lastAdData(host).get("source"));
		assertFalse(ac.isRewardedAdAvailable());
		assertFalse(ac.displayRewardedAd("again"));
	} //rewardedAdAfterFiveSecondsRewardsTheHost

	@Test
	public void bannerComesFromTheBannerTierAndIsCleared() throws Exception {
		TestHost host = started(null);
		View banner = host.adControl.getBanner(host);
		assertTrue(banner instanceof MoPubView);
		FrameLayout box = new FrameLayout(host);
		host.setContentView(box);
		box.addView(banner);
		idle();
		host.adControl.clearBanner();
		// clearBanner detaches the banner from the FrameLayout it was added to, and records a
		// Banner entry for MoPubBanner.
		assertNull(banner.getParent());
		assertEquals("Banner", lastAdData(host).get("td_session_event"));
		assertEquals("MoPubBanner", lastAdData(host).get("source"));
	} //bannerComesFromTheBannerTierAndIsCleared

	@Test
	public void nativeAdIsDrawnIntoTheHostLayoutAndReportsItsFlags() throws Exception {
		TestHost host = started(null);
		ACNativeAdRequest req = new ACNativeAdRequest.Builder(R.layout.native_ad).titleId(R.id.native_title)
				.textId(R.id.native_text).callToActionId(R.id.native_cta).mainImageId(R.id.native_main_image)
				.iconImageId(R.id.native_icon).privacyInformationIconImageId(R.id.native_privacy_icon).build();
		FrameLayout box = new FrameLayout(host);
		host.setContentView(box);
		assertTrue(host.adControl.getNative(host, req));
		// Nothing can be drawn until the looper runs the load, so the first call returns null.
		assertNull(req.getViewForDisplay(box));
		idle();
		assertTrue(req.ready);
		View v = req.getViewForDisplay(box);
		assertEquals("Placeholder ad", ((TextView) v.findViewById(R.id.native_title)).getText().toString());
		assertFalse(req.shown);
		// shown turns true only after the view is attached and the looper has run.
		box.addView(v);
		idle();
		assertTrue(req.shown);
		assertFalse(req.clicked);
		v.performClick();
		assertTrue(req.clicked);
		req.displayFinished();
		// The second displayFinished adds nothing: adData still holds a single entry.
		req.displayFinished();
		assertEquals(1, host.adData.size());
		assertEquals("NativeAd", lastAdData(host).get("td_session_event"));
		assertEquals("Y", lastAdData(host).get("clicked"));
		assertEquals("MoPubNative", lastAdData(host).get("source"));
	} //nativeAdIsDrawnIntoTheHostLayoutAndReportsItsFlags

	@Test
	public void rapidAdFromTheSavedBackupShowsBeforeTheParamsLoad() throws Exception {
		started(null);
		// 16 s of the first host saves its backup source. The second host's params are held back
		// by the gate, yet its controller already knows MoPubBackup.
		TestHost.advance(16000);
		TestHost next = TestHost.start(TestHost.serve(PARAMS, gate));
		MWAdNetController c = next.adControl.getController();
		assertEquals("MoPubBackup", c.backupSource.sourceName);
		idle();
		assertTrue(next.adControl.displayAd("start"));
		// The ad shows while gotParams is still false, logged as RapidAd, and the last-ad-nets
		// string starts "D:MoPub ".
		assertFalse(c.gotParams);
		assertTrue(next.events.contains("adWasDisplayed"));
		assertTrue(next.events.contains("logAdEvent:RapidAd"));
		assertTrue(next.adControl.getLastAdNets().startsWith("D:MoPub "));
	} //rapidAdFromTheSavedBackupShowsBeforeTheParamsLoad

	@Test
	public void testModeRequestsAndShowsEachSourceAndReportsResults() throws Exception {
		final List<String> heard = new ArrayList<String>();
		TestHost host = started(new AdTestListener2() {
			public void requestSuccessfull(String source) { heard.add("ok:" + source); }
			public void requestFailed(String source, String reason) { heard.add("failed:" + source + ":" + reason); }
		});
		MWAdNetController c = host.adControl.getController();
		// Lists the Inter, Reward and Backup sources plus InternalAd. The banner and native
		// sources are absent.
		assertEquals(Arrays.asList("MoPubInter", "MoPubReward", "MoPubBackup", "InternalAd"), c.getSourceNames());
		assertTrue(heard.isEmpty());
		assertTrue(c.requestAdFromSource("MoPubInter"));
		idle();
		assertTrue(c.displayAdFromSource("MoPubInter"));
		idle();
		assertTrue(host.events.contains("adDismissed"));
		assertTrue(c.requestAdFromSource("MoPubInter"));
		((MWMoPubAdapter) c.getSourcesByName().get("MoPubInter")).onInterstitialFailed(null, MoPubErrorCode.NETWORK_NO_FILL);
		assertEquals(Arrays.asList("ok:MoPubInter", "failed:MoPubInter:NETWORK_NO_FILL"), heard);
	} //testModeRequestsAndShowsEachSourceAndReportsResults

	@Test
	public void lastAdNetsCrashStringsAndAnalyticsReachTheHost() throws Exception {
		String url = TestHost.serve(PARAMS);
		ActivityController<TestHost> first = open(url);
		final TestHost host = first.get();
		TestHost.waitFor(() -> host.adControl.getController().ready);
		idle();
		TestHost.advance(6000);
		assertTrue(host.adControl.displayAd("menu"));
		((MWMoPubAdapter) host.adControl.getController().getSourcesByName().get("MoPubInter")).onInterstitialClicked(null);
		idle();
		// One display plus a click produce these events in this run. "crash:ad=" with an empty
		// value appears after the dismissal.
		for (String e : new String[] { "crash:req=MoPub", "crash:disp=MoPub", "crash:ad=MoPub", "logAdEvent:AdImp",
				"adClick:MoPubInter:MoPub:menu", "adDismissed", "crash:ad=", "crash:prev=MoPub" }) {
			assertTrue(e, host.events.contains(e));
		}
		assertEquals("MoPubInter", lastAdData(host).get("source"));
		assertEquals("Y", lastAdData(host).get("clicked"));
		assertEquals("menu", lastAdData(host).get("placement"));
		String nets = host.adControl.getLastAdNets();
		assertTrue(nets, nets.startsWith("D:MoPub "));
		first.pause().stop().destroy();
		// A new host on the same URL reads back the last-ad-nets string saved by the destroyed
		// one.
		assertEquals(nets, open(url).get().adControl.getLastAdNets());
	} //lastAdNetsCrashStringsAndAnalyticsReachTheHost

	@Test
	public void musicIsSilencedWhileAnAdShowsAndRestoredAfter() throws Exception {
		TestHost host = started(null);
		AudioManager am = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		host.adControl.setAudioManager(am);
		host.soundOn = false;
		TestHost.advance(6000);
		assertTrue(host.adControl.displayAd("menu"));
		// With the host's sound off, music is muted while the ad shows, and the volume of 7
		// returns after the looper runs the dismissal.
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle();
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// another player's music keeps playing: transient focus is asked for, then given back
		shadowOf(am).setIsMusicActive(true);
		TestHost.advance(6000);
		assertTrue(host.adControl.displayAd("menu"));
		assertNotNull(shadowOf(am).getLastAudioFocusRequest());
		assertNull(shadowOf(am).getLastAbandonedAudioFocusListener());
		idle();
		assertEquals(shadowOf(am).getLastAudioFocusRequest().listener, shadowOf(am).getLastAbandonedAudioFocusListener());
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	} //musicIsSilencedWhileAnAdShowsAndRestoredAfter

} //ControllerTest
