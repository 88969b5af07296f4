package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host Activity's lifecycle and back press reach the sources through the callbacks
 * the controller registers, not while an ad covers the host; a stop longer than "reinitialize"
 * minutes rebuilds the sources from freshly loaded params. (The dead-man timer, attempts, caps and
 * ad expiry are in TierRulesTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

	@Before
	public void setUp() {
		TierRulesTest.Src.calls.clear();
		TierRulesTest.Src.silent.clear();
	} //setUp

	@After
	public void tearDown() {
		TestHost.stopServers();
	} //tearDown

	@Test
	public void lifecycleReachesSourcesAndALongStopReinitializes() throws Exception {
		String json = TierRulesTest.params(TierRulesTest.src("A", ""),
				",'Tiers':[" + TierRulesTest.tier("T1", "", "A") + "]").replace("\"deadman\"", "\"reinitialize\":5,\"deadman\"");
		TestHost.connect();
		ActivityController<TestHost> ac = Robolectric.buildActivity(TestHost.class).setup();
		TestHost host = ac.get();
		host.adControl = new AdControl2(host, TestHost.serve(json), null);
		TestHost.listening();
		MWAdNetController c = host.adControl.getController();
		TestHost.waitFor(() -> c.ready);
		MWAdNetAdapter a = c.getSourcesByName().get("A");

		ac.pause().resume();
		assertFalse(host.adControl.onBackPressed());
		ac.pause().stop().restart().resume();
		// The back press reaches the source but is not consumed, so onBackPressed returned false.
		assertEquals("[A:pause, A:resume, A:back, A:pause, A:stop, A:start, A:resume]", TierRulesTest.Src.calls.toString());

		// The ad's own activity covers the host: that pause, stop, start and resume stay with the host.
		TestHost.advance(7000);
		host.adControl.displayAd("p");
		TestHost.waitFor(() -> host.events.contains("adDismissed"));
		ac.pause().stop().restart().resume();
		ac.pause();
		// Calls from index 7 on: the cycle while the ad covered the host is absent, and only the
		// later pause is seen.
		assertEquals("[A:pause]", TierRulesTest.Src.calls.subList(7, TierRulesTest.Src.calls.size()).toString());

		ac.stop();
		Field stopTime = MWAdNetController.class.getDeclaredField("stopTime");
		stopTime.setAccessible(true);
		// Moves the recorded stop time back by 5 minutes plus 1 ms, just past "reinitialize":5,
		// without waiting.
		stopTime.setLong(c, stopTime.getLong(c) - 5 * 60000 - 1);
		ac.restart();
		// The params load again; 5 s on, ParamTask applies them should their thread have missed its listeners.
		TestHost.waitFor(() -> c.getAdParams().ready);
		TestHost.advance(5000);
		// The rebuilt source is a new instance.
		TestHost.waitFor(() -> c.ready && c.getSourcesByName().get("A") != a);
		ac.resume();
		assertNotSame(a, c.getSources().get(0));
		// The new source has already made exactly one request.
		assertEquals(1, c.getSources().get(0).requests);
		// The old source saw the pause and the stop. The new one gets the resume.
		assertEquals("[A:pause, A:stop, A:resume]", TierRulesTest.Src.calls.subList(7, 10).toString());
	} //lifecycleReachesSourcesAndALongStopReinitializes

} //LifecycleTest
