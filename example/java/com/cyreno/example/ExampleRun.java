/*
 * Runs the example hosts as two Robolectric tests, and NAME_ASCENDING puts "app" before "unity".
 * Each test turns the network on, builds its host, and uses waitFor until the library reports
 * ready. It then walks through the interstitial, rewarded, banner, native and internal ads.
 * setNetwork and passTime change the shared device state between steps: the final step turns the
 * network off and moves the clock before it asks for an ad, and tapInternalAd then picks up the
 * intent the host started.
 */
package com.cyreno.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyreno.advertising.MWAdNetAdapter;
import com.cyreno.advertising.MWAdNetController;
import com.cyreno.advertising.MWInternalAdActivity;
import com.cyreno.advertising.R;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the example hosts under Robolectric and prints, step by step, what the library did:
 * first the app (ExampleActivity), then the engine (ExampleUnityListener).
 * Started by `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleRun {

	/**
	 * The "--- " prefix sets step headers apart from the indented lines the hosts print for each
	 * callback.
	 */
	private static void step(String s) {
		System.out.println("--- " + s);
	} //step

	/** Runs the main looper, with short real sleeps for the library's background threads, until done. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 1000 rounds with a 10 ms sleep in each, so it gives up after
		// roughly 10 s of real time.
		for (int i = 0; i < 1000; i++) {
			// idle runs only tasks already due on the main looper, without moving its clock, so
			// callbacks that background threads posted get delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// The check comes after idling, so a condition met by a task that just ran returns
			// without a sleep.
			if (done.getAsBoolean()) {
				return;
			}
			// The real sleep gives the background threads time; the looper clock stays where it
			// is.
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	} //waitFor

	/** Moves the clock past the 6 s minadtime and runs what falls due. */
	private static void passTime(int seconds) {
		// Moves the main looper's clock forward and runs every task that becomes due; passTime(6)
		// runs anything posted with a delay of up to 6 s.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	} //passTime

	/**
	 * The active network is what the app's ConnectivityManager reports; null means there is no
	 * active network.
	 */
	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, type Wi-Fi, subtype 0, available true and state
		// CONNECTED.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	} //setNetwork

	/** Opens the internal ad the library started and taps its creative. */
	private static void tapInternalAd(Activity host) {
		// Takes the next intent the host started, and removes it from the queue of started
		// intents.
		Intent intent = shadowOf(host).getNextStartedActivity();
		System.out.println("    internal ad activity started, creative=" + intent.getStringExtra("creative"));
		// setup() runs the activity through create, start and resume, so onCreate builds its views
		// from the intent's extras.
		Activity ad = Robolectric.buildActivity(MWInternalAdActivity.class, intent).setup().get();
		// The first child of android.R.id.content is the FrameLayout that MWInternalAdActivity set
		// as its content.
		ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		// For a creative ad, the root's first child is the image (the close button is added after
		// it), so the click runs the activity's click handling and then dismisses it.
		root.getChildAt(0).performClick();
		// Runs whatever the click and dismiss posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("    internal ad finished=" + ad.isFinishing());
	} //tapInternalAd

	/**
	 * The network is set before the activity is built, so the controller sees a connection from
	 * the start.
	 */
	@Test
	public void app() throws Exception {
		step("App: ExampleActivity creates AdControl2(\"assets://adparams.json\")");
		setNetwork(true);
		final ExampleActivity act = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		final MWAdNetController c = act.adControl.getController();
		// Params first, then the controller's sources; both are flags set from other threads,
		// which waitFor polls.
		waitFor("params", () -> act.paramsReady);
		waitFor("sources", () -> c.ready);

		step("App: sources started");
		// The TreeMap copy sorts the sources by name, so they print in the same order on every
		// run.
		for (Map.Entry<String, MWAdNetAdapter> e : new TreeMap<String, MWAdNetAdapter>(c.getSourcesByName()).entrySet()) {
			System.out.println("    " + e.getKey() + " (" + c.getNetName(e.getKey()) + ") " + (e.getValue().enabled ? "started" : "not started"));
		}
		passTime(6);
		System.out.println("    last ad nets: " + act.adControl.getLastAdNets());

		// isTimeForAd is read while the step text is built, so it runs before displayAd.
		step("App: interstitial, isTimeForAd=" + act.adControl.isTimeForAd() + ", displayAd(\"level_end\")");
		System.out.println("    displayAd=" + act.adControl.displayAd("level_end"));
		// Runs what the display posted, so its callbacks print within this step.
		shadowOf(Looper.getMainLooper()).idle();

		step("App: rewarded, isRewardedAdAvailable=" + act.adControl.isRewardedAdAvailable() + ", displayRewardedAd(\"bonus\")");
		System.out.println("    displayRewardedAd=" + act.adControl.displayRewardedAd("bonus"));
		shadowOf(Looper.getMainLooper()).idle();

		step("App: banner, getBanner");
		View banner = act.showBanner();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("    banner view " + banner.getClass().getSimpleName() + " in banner_container, shown=" + banner.isShown());
		// The banner is cleared before the native step begins.
		act.adControl.clearBanner();

		step("App: native, getNative");
		System.out.println("    getNative=" + act.requestNative());
		// nativeAdReady in ExampleActivity adds the ad view to native_container, so child 0 below
		// is that view.
		waitFor("native ad", () -> act.nativeRequest.ready);
		View nativeView = ((ViewGroup) act.findViewById(R.id.native_container)).getChildAt(0);
		System.out.println("    native view title=\"" + ((TextView) nativeView.findViewById(R.id.native_title)).getText()
				+ "\" impression=" + act.nativeRequest.shown);
		nativeView.performClick();
		System.out.println("    native view clicked=" + act.nativeRequest.clicked + ", displayFinished");
		// Tells the request that the ad is no longer on screen.
		act.nativeRequest.displayFinished();

		step("App: internal ad (network off), displayAd(\"menu\")");
		// With no network, the step expects displayAd to start the internal ad activity, whose
		// intent tapInternalAd then takes.
		setNetwork(false);
		// Moves time forward again so that the minimum time since the interstitial earlier in this
		// test has passed.
		passTime(6);
		System.out.println("    displayAd=" + act.adControl.displayAd("menu"));
		tapInternalAd(act);
		System.out.println("    last ad nets: " + act.adControl.getLastAdNets());
	} //app

	@Test
	public void unity() throws Exception {
		step("Unity: the engine's listener creates UnityAdControl on UnityPlayer.currentActivity");
		setNetwork(true);
		// This must be set before the listener is built, because its constructor hands
		// UnityPlayer.currentActivity to UnityAdControl.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		final ExampleUnityListener engine = new ExampleUnityListener();
		waitFor("params", () -> engine.paramsReady);
		passTime(6);
		System.out.println("    last ad nets: " + engine.ads.getLastAdNets());

		step("Unity: interstitial, isTimeForAd=" + engine.ads.isTimeForAd() + ", displayAd");
		System.out.println("    displayAd=" + engine.ads.displayAd());
		shadowOf(Looper.getMainLooper()).idle();

		step("Unity: rewarded, isRewardedAdAvailable=" + engine.ads.isRewardedAdAvailable() + ", displayRewardedAd");
		System.out.println("    displayRewardedAd=" + engine.ads.displayRewardedAd());
		shadowOf(Looper.getMainLooper()).idle();

		step("Unity: banner, showBanner(5)");
		engine.ads.showBanner(5);
		shadowOf(Looper.getMainLooper()).idle();
		// The banner is looked up as the first child of the content's first child, the view the
		// library added to the activity.
		ViewGroup content = (ViewGroup) UnityPlayer.currentActivity.findViewById(android.R.id.content);
		View banner = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		System.out.println("    banner view " + banner.getClass().getSimpleName() + " " + banner.getLayoutParams().width + "x"
				+ banner.getLayoutParams().height + " px, clearBanner");
		engine.ads.clearBanner();
		shadowOf(Looper.getMainLooper()).idle();

		step("Unity: native, requestNativeAd");
		engine.ads.requestNativeAd();
		waitFor("native ad", () -> engine.ads.isNativeAdReady());
		System.out.println("    native ad title=\"" + engine.ads.getNativeAdAttribute("Title") + "\" icon="
				+ engine.ads.getNativeAdIconImage().length + " bytes, readyToDisplay, click, finished");
		// The display is announced before the click, and finished only after the main looper has
		// handled the click.
		engine.ads.readyToDisplayNativeAd();
		engine.ads.clickOnNativeAd();
		shadowOf(Looper.getMainLooper()).idle();
		engine.ads.nativeDisplayAdFinished();

		step("Unity: internal ad (network off), displayAd");
		setNetwork(false);
		passTime(6);
		System.out.println("    displayAd=" + engine.ads.displayAd());
		// The engine's controller started the internal ad from UnityPlayer.currentActivity, so the
		// intent is taken from that activity.
		tapInternalAd(UnityPlayer.currentActivity);
	} //unity

} //ExampleRun
