/*
 * A Robolectric test loads AdParams2 from a bundled asset and from a local HTTP server. It checks
 * the status values, the cache file, the change listener and the choice of country-specific keys.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdParams2Test {

	@After
	public void tearDown() {
		// Stops the server started by TestHost.serve so it cannot affect later tests.
		TestHost.stopServers();
	} //tearDown

	// Params from assets:// and from an http:// URL (kept as the cache file); the country key wins; the
	// listener hears paramsChanged.
	@Test
	public void loadsFromAssetsAndHttpAndPrefersCountryKey() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AdParams2 local = new AdParams2(app, "assets://adparams.json");
		TestHost.waitFor(() -> local.ready);
		assertEquals("Local", local.status);
		assertEquals("AdControl Example", local.getSectionObject("Options").optString("appname"));

		// The SIM country is set to "de" before the web instance is created, so "color-DE" should
		// win over the plain "color".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
		// The latch goes to serve and is counted down only after addListener, so the served
		// response can be held until the listener is in place and its call cannot be missed.
		CountDownLatch gate = new CountDownLatch(1);
		String url = TestHost.serve("{\"Params\":{\"color\":\"plain\",\"color-DE\":\"german\",\"count\":3}}", gate);
		AdParams2 web = new AdParams2(app, url);
		AtomicInteger heard = new AtomicInteger();
		web.addListener(() -> heard.incrementAndGet());
		gate.countDown();
		TestHost.waitFor(() -> web.ready);
		assertEquals("Web", web.status);
		assertTrue(app.getFileStreamPath(AdParams2.FILE_NAME).exists());
		// The listener must be told exactly once for the single load.
		assertEquals(1, heard.get());
		assertEquals("german", web.getString("color", null));
		// count has no country variant, so the plain key's value 3 is read and the default 0 goes
		// unused.
		assertEquals(3, web.getInt("count", 0));
	} //loadsFromAssetsAndHttpAndPrefersCountryKey

} //AdParams2Test
