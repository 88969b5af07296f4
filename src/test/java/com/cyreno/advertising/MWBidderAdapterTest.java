/*
 * Checks the bidder adapter end to end. A local HttpServer answers the adapter's POST to a path
 * ending in /acj with one chain entry, and logs every request. The host's params give the bidder
 * tier one MWBidderAdapter source, with an amazonprice table. Once the ad is ready, the test reads
 * the MoPub keywords, local extras and the controller's bid price. Two clicks must then send
 * exactly one rrc record request.
 */
package com.cyreno.advertising;

import static org.junit.Assert.*;

import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.OXMInterstitialCustomEvent;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MWBidderAdapterTest {
	private static final String NETID = "00000000000000000000000000000009";
	/**
	 * A server on an ephemeral port; tearDown stops it along with the TestHost servers.
	 */
	private HttpServer openx;

	@After
	public void tearDown() {
		openx.stop(0);
		TestHost.stopServers();
	} //tearDown

	/**
	 * Looks only in the given class and not its superclasses, so each call names the class that
	 * declares the field.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	} //field

	private long count(List<String> requests, String prefix) {
		return requests.stream().filter(r -> r.startsWith(prefix)).count();
	} //count

	@Test
	public void bidsBecomeMoPubKeywordsPriceAndClick() throws Exception {
		final List<String> requests = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port. domain, built from it, is given to the adapter as
		// openxdomain.
		openx = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String domain = "127.0.0.1:" + openx.getAddress().getPort();
		// record_tmpl has placeholders {rtype}, {txn_state} and {medium}. They later expand to rri
		// or rrc with ts=2fTS and m=ma.
		final byte[] chain = ("{\"ads\": {\"medium\": \"ma\", \"record_tmpl\": \"http://" + domain + "/ma/1.0/r{rtype}?ts={txn_state}&m={medium}\","
				+ " \"adunits\": [{\"auid\": \"" + NETID + "\", \"chain\": [{\"ts\": \"2fTS\", \"html\": \"<div>ad</div>\", \"width\": 320,"
				+ " \"height\": 480, \"pub_rev_rounded\": \"1230\", \"type\": \"html\"}]}]}}").getBytes("UTF-8");
		openx.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] out = ex.getRequestURI().getPath().endsWith("/acj") ? chain : new byte[0];
			// -1 sends no body, for requests other than /acj.
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		openx.start();
		// Static SDK state from an earlier test would otherwise skip init with this host's
		// context.
		BFAConfiguration.isSDKInit = false; // the SDK state is static: let this app's context init it again
		TestHost host = TestHost.start(TestHost.serve("{\"Options\": {\"appname\": \"T\"}, \"Sources\": [{\"name\": \"Bid\", \"class\": \"MWBidderAdapter\","
				+ " \"netid\": \"" + NETID + "\", \"openxdomain\": \"" + domain + "\", \"amazonapp\": \"app1\", \"amazonslot\": \"slot1\","
				+ " \"amazonprice\": [{\"keyword\": \"amzn_b:other\", \"price\": \"9\"}, {\"keyword\": \"amzn_b:slot1\", \"price\": \"1.0\"}]}],"
				+ " \"Tiers\": [{\"name\": \"Bidder\", \"priority\": 1, \"bidder\": 1, \"sources\": [{\"name\": \"Bid\", \"weight\": 100}]}]}"));
		MWAdNetController c = host.adControl.getController();
		// Waits both for the bidder tier to exist and for its ad to be ready. The chain response
		// then sets keywords and price.
		TestHost.waitFor(() -> c.bidderTier != null && c.bidderTier.sources.get(0).adapter.isAdReady());
		MWBidderAdapter a = (MWBidderAdapter) c.bidderTier.sources.get(0).adapter;
		assertTrue(count(requests, "POST /ma/1.0/acj ") == 1 && requests.get(0).contains("tp.mb.auid=" + NETID));

		MoPubInterstitial ad = (MoPubInterstitial) field(a, MWBidderAdapter.class, "ad");
		Object view = field(ad, MoPubInterstitial.class, "mInterstitialView");
		Object avc = field(view, com.mopub.mobileads.MoPubView.class, "mAdViewController");
		// amzn_b:slot1 is the first amazonprice keyword matching amazonslot. m_ox carries
		// pub_rev_rounded 1230, and m_cache_key carries ts.
		assertEquals("amzn_b:slot1,amznslots:o320x480p1,m_ox:1230,m_cache_key:2fTS",
				((com.mopub.mobileads.AdViewController) avc).getKeywords());
		Map<String, Object> extras = ad.getLocalExtras();
		assertTrue(((String) extras.get("OXhtml")).endsWith("</head><div>ad</div>"));
		assertEquals("http://" + domain + "/ma/1.0/rri?ts=2fTS&m=ma", extras.get("OXriurl"));
		assertEquals(Boolean.FALSE, extras.get("OXismraid"));
		assertSame(ad, extras.get("view"));
		// OpenX 1230 -> 1.23 beats the Amazon table price 1.0 (the first keyword that matches)
		assertEquals(1.23, c.getBidPrice(), 1e-9);

		OXMInterstitialCustomEvent.OXWinner = true;
		a.onInterstitialClicked(ad);
		a.onInterstitialClicked(ad);
		TestHost.waitFor(() -> count(requests, "GET /ma/1.0/rrc?ts=2fTS&m=ma") == 1);
		// Leaves time for a second, duplicate rrc request to arrive, if one is sent, before
		// counting.
		Thread.sleep(300);
		assertEquals(1, count(requests, "GET /ma/1.0/rrc"));
		assertFalse(OXMInterstitialCustomEvent.OXWinner);
		// Both clicks still reach the host as adClick events, although only one rrc request was
		// sent.
		assertEquals(2, host.events.stream().filter(e -> e.startsWith("adClick:Bid:Bidder")).count());
	} //bidsBecomeMoPubKeywordsPriceAndClick

} //MWBidderAdapterTest
