package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AdParams2: the listener timeout, and the keyed lookup order of getString/getInt with the group key.
 */
@RunWith(RobolectricTestRunner.class)
public class AdParamsRulesTest {

	@After
	public void tearDown() {
		TestHost.stopServers();
	}

	@Test
	public void listenerTimeoutAndKeyedLookupOrder() throws Exception {
		TestHost host = TestHost.start(null);
		// The "-3.1" levels match only because the package's versionName is set to 3.1 here.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).versionName = "3.1";
		// key s<k>/i<k> holds the levels from k down: country+version, country, group+version, group, version, plain
		String[] level = {"-FR-3.1", "-FR", "-G2-3.1", "-G2", "-3.1", ""};
		JSONObject p = new JSONObject();
		for (int k = 0; k < level.length; k++) {
			for (int l = k; l < level.length; l++) {
				// Key s<k> holds levels k to 5, so its most specific value is "v"+k. For example,
				// s2 has -G2-3.1, -G2, -3.1 and plain, and should answer v2.
				p.put("s" + k + level[l], "v" + l);
				p.put("i" + k + level[l], l);
			}
		}
		p.put("G1", new JSONArray("[\"US\"]"));
		// G2 lists "fr" in lower case, yet setCountry("FR") picks G2, so the country match ignores
		// case. G1 ("US") does not match.
		p.put("G2", new JSONArray("[\"DE\",\"fr\"]"));
		CountDownLatch gate = new CountDownLatch(1);
		final AdParams2 params = new AdParams2(host, TestHost.serve(new JSONObject().put("Params", p).toString(), gate));

		// the first listener never hears (the params are late): the others are told at the timeout,
		// and the params, once in, go to the first listener only
		final AtomicIntegerArray heard = new AtomicIntegerArray(3);
		for (int n = 0; n < 3; n++) {
			final int i = n;
			params.addListener(() -> heard.incrementAndGet(i));
		}
		// The timeout is in seconds. At 1.9 s no listener has been told; at 2.1 s the two that are
		// not first have been.
		params.setListenerTimeout(2);
		TestHost.advance(1900);
		assertEquals("[0, 0, 0]", heard.toString());
		TestHost.advance(200);
		assertEquals("[0, 1, 1]", heard.toString());
		// Opening the gate lets the served params answer, after the timeout has already fired.
		gate.countDown();
		// A params thread in WAITING has finished calling its listeners, so the counts are final.
		TestHost.waitFor(() -> params.ready && params.getState() == Thread.State.WAITING); // listeners told
		assertEquals("[1, 1, 1]", heard.toString());

		params.setCountry("FR");
		assertEquals("G2", params.getGroupKey());
		for (int k = 0; k < level.length; k++) {
			// The country levels come first, then group, then version, then plain. Each key's
			// first present level wins.
			assertEquals("v" + k, params.getString("s" + k, null));
			assertEquals(k, params.getInt("i" + k, -1));
		}
		assertEquals("d", params.getString("none", "d"));
	}

	// A download that does not parse is not taken as read: the cache file is dropped and the default file is used.
	@Test
	public void unparsableDownloadFallsBackToTheDefaultFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		FileOutputStream out = app.openFileOutput(AdParams2.DEFAULT_FILE_NAME, 0);
		out.write("{\"Params\":{\"color\":\"default\"}}".getBytes("UTF-8"));
		out.close();
		// A truncated body that does not parse as JSON.
		final AdParams2 params = new AdParams2(app, TestHost.serve("{\"Params\":", null));
		TestHost.waitFor(() -> params.ready);
		assertEquals("Local", params.status);
		assertEquals("default", params.getString("color", null));
		// The unparsed download must not be left behind as the cache file.
		assertFalse(app.getFileStreamPath(AdParams2.FILE_NAME).exists());
	}

}
