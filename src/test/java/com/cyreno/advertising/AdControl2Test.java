/*
 * A Robolectric test drives an AdControl2 through a TestHost that serves a one-tier MoPub
 * configuration. It checks the fill, show, dismiss and re-request cycle along with the host's
 * callbacks and ad data.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdControl2Test {

	/**
	 * One source, MoPubInter, is the only entry of the only tier, so any ad shown must come from
	 * it.
	 */
	static final String PARAMS = "{\"Options\":{\"appname\":\"Test\",\"minadtime\":6},"
			+ "\"Sources\":[{\"name\":\"MoPubInter\",\"class\":\"MWMoPubAdapter\",\"netid\":\"00000000000000000000000000000001\"}],"
			+ "\"Tiers\":[{\"name\":\"Tier1\",\"priority\":1,\"sources\":[{\"name\":\"MoPubInter\",\"weight\":100}]}]}";

	@After
	public void tearDown() {
		// Stops the servers TestHost.serve started, so one test's server does not answer the next
		// test's requests.
		TestHost.stopServers();
	} //tearDown

	// The host's AdControl2 loads the params, the MoPub tier fills, displayAd shows it, the host hears
	// displayed, dismissed and the ad data, and the tier requests again.
	@Test
	public void tierAdIsShownDismissedAndRequestedAgain() throws Exception {
		TestHost host = TestHost.start(TestHost.serve(PARAMS));
		MWAdNetController c = host.adControl.getController();
		// Waits until the served params have loaded, since the sources are looked up from them
		// just below.
		TestHost.waitFor(() -> c.getAdParams().ready);
		TestHost.advance(6000);
		MWAdNetAdapter mopub = c.getSourcesByName().get("MoPubInter");
		TestHost.waitFor(() -> mopub.isAdReady());
		assertTrue(host.adControl.isTimeForAd());

		assertTrue(host.adControl.displayAd("level1"));
		TestHost.waitFor(() -> host.events.contains("logAdData"));
		// The list is copied and then filtered with retainAll, which keeps the original order, so
		// the assertion also checks that displayed came before dismissed and dismissed before the
		// ad data.
		List<String> seen = new ArrayList<String>(host.events);
		seen.retainAll(Arrays.asList("adWasDisplayed", "adDismissed", "logAdData"));
		assertEquals(Arrays.asList("adWasDisplayed", "adDismissed", "logAdData"), seen);
		// The first ad data record belongs to the single ad just shown.
		Map<String, Object> data = host.adData.get(0);
		assertEquals("MoPub", data.get("network"));
		assertEquals("Tier1", data.get("tier"));
		assertEquals("level1", data.get("placement"));
		// Showing the ad used it up, so the adapter must load again.
		assertFalse(mopub.isAdReady());

		TestHost.advance(c.getMinAdTime() - 5000);
		TestHost.waitFor(() -> mopub.isAdReady());
		// Two requests: the first fill plus the one after dismissal.
		assertEquals(2, mopub.requests);
	} //tierAdIsShownDismissedAndRequestedAgain

} //AdControl2Test
