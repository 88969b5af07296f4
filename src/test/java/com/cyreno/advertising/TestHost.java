package com.cyreno.advertising;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's Activity for tests: records what the library tells it, in order.
 *
 * TestHost.start(paramsName[, testListener]) connects the network, then runs the host through onCreate..onResume;
 *     onCreate creates AdControl2(this, paramsName, testListener) into host.adControl (none when paramsName is null).
 * host.events: "adWasDisplayed", "adDismissed", "adRewarded", "adClick:<source>:<net>:<placement>", "logAdData",
 *     "logAdEvent:<name>", "crash:<key>=<value>", "setNoStartStop". host.adData: every logAdData map.
 * Plain public fields answer the MWActivity getters (soundOn, internalAdLayout/LayoutId/Button, internalAdInfo,
 *     maxInternalAds).
 * connect(): the active network becomes a connected Wi-Fi network.
 * serve(body[, gate]): serves body on 127.0.0.1 (after gate opens, when given) and returns its http:// URL
 *     (AdParams2 takes it as the app name, downloads it into its cache file); stopServers() in @After.
 *     Without a gate the body waits for listening(), which onCreate calls once AdControl2 exists: AdParams2 starts
 *     loading in its constructor, and params read before the controller listens reach it only by its ParamTask.
 * waitFor(condition): idles the main looper and sleeps until the condition holds; fails after 10 s.
 * advance(ms): moves the clock (SystemClock, uptime) by ms, running what falls due on the main looper.
 */
public class TestHost extends Activity implements MWActivity, MWAdEvents {

	/**
	 * onCreate runs inside buildActivity and takes no arguments, so start hands the params name
	 * and listener over through these static fields.
	 */
	private static String pendingParams;
	private static AdTestListener2 pendingListener;
	/**
	 * Only the latest serve(body) sets this latch, and listening() releases only that one. It is
	 * null until the first serve(body), and then listening() does nothing.
	 */
	private static CountDownLatch listening;
	private static final List<HttpServer> servers = new ArrayList<HttpServer>();

	public AdControl2 adControl;
	/**
	 * Synchronized lists, because the test thread reads them while callbacks may add to them.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, Object>> adData = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
	public boolean soundOn = true;
	public int internalAdLayout, internalAdLayoutId, internalAdButton, maxInternalAds;
	public ArrayList<String> internalAdInfo;

	public static TestHost start(String paramsName) {
		return start(paramsName, null);
	} //start

	public static TestHost start(String paramsName, AdTestListener2 testListener) {
		// The network is connected before onCreate creates AdControl2, so the controller sees a
		// connected Wi-Fi network from the start.
		connect();
		pendingParams = paramsName;
		pendingListener = testListener;
		try {
			// setup() takes the activity through create, start, postCreate, resume and visible, so
			// onCreate has already run when this returns.
			return Robolectric.buildActivity(TestHost.class).setup().get();
		} finally {
			// Cleared even when setup throws, so a later start(null) host never picks up a stale
			// name or listener.
			pendingParams = null;
			pendingListener = null;
		}
	} //start

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (pendingParams != null) {
			adControl = new AdControl2(this, pendingParams, pendingListener);
			// This releases a response that serve(body) is holding back. Gated serves are not
			// affected.
			listening();
		}
	} //onCreate

	public static void connect() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	} //connect

	public static String serve(String body) throws Exception {
		// A new latch on each call: a server from an earlier serve(body) keeps the old latch.
		listening = new CountDownLatch(1);
		return serve(body, listening);
	} //serve

	public static void listening() {
		if (listening != null) {
			listening.countDown();
		}
	} //listening

	public static String serve(String body, final CountDownLatch gate) throws Exception {
		final byte[] bytes = body.getBytes("UTF-8");
		// Port 0 lets the system pick a free port. A backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (gate != null) {
					// The result of await is ignored, so after 10 s, or on an interrupt, the body
					// is sent anyway.
					gate.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
			}
			// The length is the UTF-8 byte count, which is not the character count: "é" is 1 char
			// but 2 bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		servers.add(server);
		// The "/" context answers any path, so the file name in the URL only shapes what the
		// library sees.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/adparams.json";
	} //serve

	public static void stopServers() {
		for (HttpServer s : servers) {
			// stop(0) returns without waiting for exchanges that are still open.
			s.stop(0);
		}
		servers.clear();
	} //stopServers

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This uses real time, which advance() does not move. 10 s here is 10 s of wall time.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (System.nanoTime() < end) {
			// Tasks posted to the main looper by loader and server threads run before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// A real sleep, so the other threads can make progress between checks.
			Thread.sleep(20);
		}
		fail("condition not met in 10 s");
	} //waitFor

	public static void advance(long ms) {
		// Runs, in order, every main-looper task that falls due within ms.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	} //advance

	// MWActivity

	public Activity getActivity() { return this; }

	public void setNoStartStop() { events.add("setNoStartStop"); }

	public boolean isSoundOn() { return soundOn; }

	public int getInternalAdLayoutId() { return internalAdLayoutId; }

	public int getInternalAdLayout() { return internalAdLayout; }

	public int getInternalAdButton() { return internalAdButton; }

	public void internalAdSkipAction(View view) { events.add("internalAdSkipAction"); }

	public void setCrashString(String key, String value) { events.add("crash:" + key + "=" + value); }

	public void adWasDisplayed() { events.add("adWasDisplayed"); }

	public void adDismissed() { events.add("adDismissed"); }

	public void adRewarded() { events.add("adRewarded"); }

	/**
	 * n is not used: every call returns the same list.
	 */
	public ArrayList<String> getInternalAdInfo(int n) { return internalAdInfo; }

	public int getMaxInternalAds() { return maxInternalAds; }

	// MWAdEvents

	public void adClick(String adSource, String adNet, String placement) {
		events.add("adClick:" + adSource + ":" + adNet + ":" + placement);
	} //adClick

	public void logAdEvent(String eventName, HashMap params) { events.add("logAdEvent:" + eventName); }

	public void logAdData(Map<String, Object> event) {
		events.add("logAdData");
		adData.add(event);
	} //logAdData

} //TestHost
