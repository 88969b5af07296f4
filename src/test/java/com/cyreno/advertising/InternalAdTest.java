/*
 * Checks the house-ad fallback. Params with no sources or tiers leave displayAd nothing to show
 * but the internal ad activity. The test shows that ad twice: first the creative is clicked, then
 * the close button is pressed. Both times the activity finishes and is counted as one dismissal,
 * but only the creative click reports adClick and a clicked "Y" entry.
 */
package com.cyreno.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InternalAdTest {

	@After
	public void tearDown() {
		TestHost.stopServers();
	} //tearDown

	// With no network ad, displayAd starts MWInternalAdActivity with the creative of mwinternalads.json; its
	// click reaches adClick("Internal", ...) and its close button reaches adDismissed.
	@Test
	public void internalAdActivityReportsClickAndClose() throws Exception {
		TestHost host = TestHost.start(TestHost.serve("{\"Options\":{\"appname\":\"Test\",\"minadtime\":6},\"Sources\":[],\"Tiers\":[]}"));
		MWAdNetController c = host.adControl.getController();
		// The params must load first, then the clock passes minadtime 6 before the controller is
		// ready to display.
		TestHost.waitFor(() -> c.getAdParams().ready);
		TestHost.advance(6000);
		TestHost.waitFor(() -> c.ready);

		assertTrue(host.adControl.displayAd("menu"));
		MWInternalAdActivity ad = showInternalAd(host);
		adView(ad, 0).performClick();
		assertTrue(ad.isFinishing());
		assertTrue(host.events.contains("adClick:Internal:Internal:menu"));
		assertEquals(1, Collections.frequency(host.events, "adDismissed"));
		assertEquals("Y", host.adData.get(0).get("clicked"));

		TestHost.advance(6000);
		assertTrue(host.adControl.displayAd("menu"));
		ad = showInternalAd(host);
		adView(ad, 1).performClick();
		assertTrue(ad.isFinishing());
		assertEquals(2, Collections.frequency(host.events, "adDismissed"));
		assertEquals(1, Collections.frequency(host.events, "adClick:Internal:Internal:menu"));
		assertEquals("N", host.adData.get(1).get("clicked"));
	} //internalAdActivityReportsClickAndClose

	private static MWInternalAdActivity showInternalAd(TestHost host) {
		// getNextStartedActivity consumes the intent, so the second display's check sees the
		// second start.
		Intent shown = shadowOf(host).getNextStartedActivity();
		assertEquals(MWInternalAdActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("house_ad.png", shown.getStringExtra("creative"));
		return Robolectric.buildActivity(MWInternalAdActivity.class, shown).setup().get();
	} //showInternalAd

	/** 0 is the creative, 1 the close button */
	private static android.view.View adView(MWInternalAdActivity ad, int i) {
		ViewGroup content = (ViewGroup) ad.findViewById(android.R.id.content);
		// Assumes the activity's layout is a single ViewGroup whose children are indexed as adView
		// documents.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
	} //adView

} //InternalAdTest
