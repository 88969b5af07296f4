/*
 * Drives UnityAdControl the way the engine does, over the served PARAMS, and checks what reaches a
 * recording UnityAdControlListener. start sets UnityPlayer.currentActivity, builds UnityAdControl
 * on a gated local server, opens the gate after verifyActivity and waits until both the listener's
 * ready and the controller's ready flag are set. The tests then use the virtual clock from
 * TestHost.advance to step through display delays, timeouts and dismissals, and read results from
 * the heard list. One test covers ad params, rewarded, interstitial, banner and native ads; the
 * other covers test-mode source functions, request callbacks and the error report.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.RelativeLayout;

import com.facebook.ads.AdError;
import com.mopub.mobileads.MoPubView;
import com.unity3d.player.UnityPlayer;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UnityAdControl as the engine uses it, with the engine's current activity set and a
 * UnityAdControlListener that records its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityAdControlTest {

	/**
	 * The four tiers are one each for interstitial, rewarded, banner and native, and each has one
	 * source. The Bad source names an adapter class that cannot be loaded, so its config error
	 * shows up in getAdcontrolError.
	 */
	private static final String PARAMS = "{\"Options\":{\"appname\":\"U\",\"minadtime\":6,\"addelaytime\":3000,\"displaytimeout\":4},"
			+ "\"Params\":{\"s\":\"str\",\"i\":7,\"b\":true,\"a\":[\"p\",\"q\"]},\"Sources\":["
			+ "{\"name\":\"FANInter\",\"class\":\"MWFANAdapter\",\"netid\":\"100_200\"},"
			+ "{\"name\":\"AdMobReward\",\"class\":\"MWAdMobAdapter\",\"netid\":\"ca-app-pub-0000000000000000/1000000002\"},"
			+ "{\"name\":\"MoPubBanner\",\"class\":\"MWMoPubAdapter\",\"netid\":\"00000000000000000000000000000003\"},"
			+ "{\"name\":\"MoPubNative\",\"class\":\"MWMoPubNativeAdapter\",\"netid\":\"00000000000000000000000000000004\"},"
			+ "{\"name\":\"Bad\",\"class\":\"MWNoSuchAdapter\"}],\"Tiers\":["
			+ "{\"name\":\"T1\",\"priority\":1,\"sources\":[{\"name\":\"FANInter\",\"weight\":100}]},"
			+ "{\"name\":\"Rewarded\",\"priority\":1,\"rewarded\":1,\"sources\":[{\"name\":\"AdMobReward\",\"weight\":100}]},"
			+ "{\"name\":\"Banner\",\"priority\":1,\"banner\":1,\"sources\":[{\"name\":\"MoPubBanner\",\"weight\":100}]},"
			+ "{\"name\":\"Native\",\"priority\":1,\"native\":1,\"sources\":[{\"name\":\"MoPubNative\",\"weight\":100}]}]}";

	/**
	 * Synchronized because callbacks may come from threads other than the test's.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Each callback appends one tagged string, so tests can check both order and count through
	 * heard.
	 */
	private final UnityAdControlListener listener = new UnityAdControlListener() {
		public void adParamsReady() { heard.add("ready"); }
		public void adDisplayTimeout() { heard.add("timeout"); }
		public void adCrashData(String value, String key) { heard.add("crash:" + key + "=" + value); }
		public void adDismissed() { heard.add("dismissed"); }
		public void adRewarded() { heard.add("rewarded"); }
		public void logAdData(String json) { heard.add("log:" + json); }
		public void requestSuccess() { heard.add("requestSuccess"); }
		public void requestError() { heard.add("requestError"); }
	};

	/**
	 * Shuts down the HTTP servers that serve opened in start.
	 */
	@After
	public void tearDown() {
		TestHost.stopServers();
	}

	@Test
	public void callbacksDisplaysBannerNativeAndAdparams() throws Exception {
		TestHost host = TestHost.start(null);
		// false runs UnityAdControl outside test mode; the other test passes true.
		MWAdNetController c = start(host, false);
		assertEquals("str", uac.getAdparamString("s", "d"));
		assertEquals(7, uac.getAdparamInt("i", 0));
		assertTrue(uac.getAdparamBool("b", false));
		assertEquals("{\"arraydata\":[\"p\",\"q\"]}", uac.getAdparamArray("a", ""));
		assertEquals("d", uac.getAdparamString("none", "d"));

		// rewarded: the tier asks 5 s after start; the dismissal and the reward cancel the display timeout
		TestHost.advance(5200);
		assertTrue(heard.contains("crash:req=FAN"));
		assertTrue(uac.isRewardedAdAvailable());
		assertTrue(uac.displayRewardedAd());
		TestHost.advance(5000);
		// The dismissed entry must come before the rewarded entry in heard.
		assertTrue(heard.contains("rewarded") && heard.indexOf("dismissed") < heard.indexOf("rewarded"));
		assertFalse(heard.contains("timeout"));
		// interstitial shown 3 s after displayAd (addelaytime): its dismissal cancels the 4 s timeout
		assertTrue(uac.isTimeForAd());
		assertTrue(uac.displayAd());
		// 4100 ms passes the 3000 ms addelaytime, so the ad is shown and dismissed while the 4 s
		// display timeout is still pending.
		TestHost.advance(4100);
		assertEquals(2, Collections.frequency(heard, "dismissed"));
		assertTrue(lastLog().contains("{\"key\":\"source\",\"value\":\"FANInter\"}"));
		assertFalse(heard.contains("timeout"));
		// with addelaytime 10 s the ad comes late: Unity hears the timeout at 4 s, then the dismissal
		TestHost.advance(6000);
		// Set on the controller directly after load, which replaces the addelaytime of 3000 from
		// PARAMS.
		c.adDelayTime = 10000;
		assertTrue(uac.displayAd());
		// At 3900 ms the 4000 ms timeout has not fired yet; the next 200 ms passes it. Another
		// 6000 ms passes the 10 s delay, so the ad is shown and dismissed, making the third
		// dismissal.
		TestHost.advance(3900);
		assertFalse(heard.contains("timeout"));
		TestHost.advance(200);
		assertTrue(heard.contains("timeout"));
		TestHost.advance(6000);
		assertEquals(3, Collections.frequency(heard, "dismissed"));

		uac.showBanner(5);
		TestHost.advance(100);
		MoPubView banner = (MoPubView) AdaptersTest.field(uac, "banner");
		RelativeLayout layout = (RelativeLayout) banner.getParent();
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, layout.getGravity());
		// The banner is 320 dp wide, converted to pixels with the display density.
		assertEquals((int) (320 * host.getResources().getDisplayMetrics().density), banner.getLayoutParams().width);
		uac.showBanner(2);
		// Calling showBanner again moves the same layout to a new gravity and does not create a
		// new layout.
		assertEquals(Gravity.RIGHT | Gravity.TOP, layout.getGravity());
		uac.clearBanner();
		assertNull(layout.getParent());
		assertTrue(lastLog().contains("{\"key\":\"td_session_event\",\"value\":\"Banner\"}"));

		uac.requestNativeAd();
		// The native request finishes off the main looper, so waitFor idles and polls until both
		// the ad and its privacy image are present.
		TestHost.waitFor(() -> uac.isNativeAdReady() && uac.getNativeAdPrivacyImage() != null);
		assertEquals("Placeholder ad", uac.getNativeAdAttribute("Title"));
		assertEquals("", uac.getNativeAdAttribute("NoSuchThing"));
		assertArrayEquals(read(uac.getNativeAdAttribute("IconImageUrl")), uac.getNativeAdIconImage());
		assertArrayEquals(read(uac.getNativeAdAttribute("PrivacyInformationIconImageUrl")), uac.getNativeAdPrivacyImage());
		// Read through reflection so the shown and clicked flags can be checked after each
		// UnityAdControl call.
		ACNativeAdRequest req = (ACNativeAdRequest) AdaptersTest.field(uac, "nativeAdRequest");
		uac.readyToDisplayNativeAd();
		assertTrue(req.shown);
		uac.clickOnNativeAd();
		assertTrue(req.clicked);
		uac.clickOnNativePrivacy();
		assertEquals("about:blank", shadowOf(host).getNextStartedActivity().getDataString());
		// an icon that cannot be fetched marks the native ad as failed
		assertFalse(uac.isNativeAdError());
		// The icon URL is a file: URI, so deleting that file makes the next loadNativeImages fail.
		Files.delete(Paths.get(URI.create(uac.getNativeAdAttribute("IconImageUrl"))));
		uac.loadNativeImages();
		TestHost.waitFor(() -> uac.isNativeAdError());
		uac.nativeDisplayAdFinished();
		assertFalse(uac.isNativeAdReady());
		assertTrue(lastLog().contains("{\"key\":\"td_session_event\",\"value\":\"NativeAd\"}"));
		assertTrue(lastLog().contains("{\"key\":\"clicked\",\"value\":\"Y\"}"));
		assertEquals(1, Collections.frequency(heard, "ready"));
	}

	@Test
	public void testFunctionsSourceInfoAndErrorReport() throws Exception {
		TestHost host = TestHost.start(null);
		MWAdNetController c = start(host, true);
		assertEquals("{\"arraydata\":[\"FANInter\",\"AdMobReward\",\"InternalAd\"]}", uac.getSourceNames());
		// The source info text includes the adapter's network and SDK version lines.
		assertTrue(uac.getAdSourceInfo("FANInter").contains("\nNetwork: FAN\nSDK Version: 4.26.1\n"));

		// a failed load (called as the SDK would) reaches Unity as requestError; the SDK's late success is a critical error
		assertTrue(uac.requestAdFromSource("FANInter"));
		((MWFANAdapter) c.getSourcesByName().get("FANInter")).onError(null, new AdError("no fill"));
		// onError is called directly here, in place of a failure from the SDK.
		assertEquals("requestError", last());
		TestHost.advance(100);
		assertTrue(uac.requestAdFromSource("FANInter"));
		TestHost.advance(100);
		assertEquals("requestSuccess", last());
		assertTrue(uac.displayAdFromSource("FANInter"));
		TestHost.advance(100);
		assertTrue(heard.contains("dismissed"));

		assertFalse(uac.requestAdFromSource("NoSuchSource"));
		// off the main thread the request is posted and assumed good; its failure comes back as requestError
		final boolean[] posted = new boolean[1];
		// Called off the main thread, the request is posted and returns true at once. Its failure,
		// for a source that does not exist, is only heard once advance(10) runs the posted work on
		// the main looper.
		Thread t = new Thread(() -> posted[0] = uac.requestAdFromSource("NoSuchSource"));
		t.start();
		t.join();
		assertTrue(posted[0]);
		int errors = Collections.frequency(heard, "requestError");
		TestHost.advance(10);
		assertEquals(errors + 1, Collections.frequency(heard, "requestError"));

		String err = uac.getAdcontrolError();
		int config = err.indexOf("class not found, com.cyreno.advertising.MWNoSuchAdapter");
		// The class-not-found config error must come before the requestSuccess error from the late
		// FANInter success; err is the assertion message.
		assertTrue(err, config >= 0 && err.indexOf("requestSuccess: request not in progress source=FANInter") > config);
	}

	private UnityAdControl uac;

	/** The engine's part: its current activity, then UnityAdControl; the params arrive after it listens. */
	private MWAdNetController start(TestHost host, boolean test) throws Exception {
		// Must be set before UnityAdControl is constructed, because the engine supplies the
		// activity this way.
		UnityPlayer.currentActivity = host;
		CountDownLatch gate = new CountDownLatch(1);
		// The gate keeps the params response held back until the control exists and has verified
		// its activity, so they arrive after it listens.
		uac = new UnityAdControl(host, listener, TestHost.serve(PARAMS, gate), test);
		uac.verifyActivity();
		gate.countDown();
		final MWAdNetController c = ((AdControl2) AdaptersTest.field(uac, "adControl")).getController();
		// c is final so that the lambda can capture it; ready and the listener's callback are
		// separate signals, and the test waits for both.
		TestHost.waitFor(() -> heard.contains("ready") && c.ready);
		return c;
	}

	/**
	 * Turns a file: URL from a native attribute into that file's bytes, for comparison with the
	 * images UnityAdControl returns.
	 */
	private static byte[] read(String fileUrl) throws Exception {
		return Files.readAllBytes(Paths.get(URI.create(fileUrl)));
	}

	private String last() {
		// Throws if nothing has been heard yet.
		return heard.get(heard.size() - 1);
	}

	private String lastLog() {
		for (int i = heard.size() - 1; i >= 0; i--) {
			if (heard.get(i).startsWith("log:")) {
				return heard.get(i);
			}
		}
		// With no log entry, returning an empty string makes the caller's contains assertion fail
		// instead of throwing.
		return "";
	}

}
