/*
 * Drives the bidder against a local HTTP server on a free loopback port and the Robolectric main
 * looper, checking both what a bid request sends and what reaches the callbacks. setUp starts the
 * server, gives the shadow system a connected Wi-Fi network and starts the SDK with the shared
 * BidderManager, whose handler appends each container or AdError to results. Each test sets answer
 * and status before a load, then idles the main looper until the expected number of results
 * exists. While answer is null the server holds a request for up to five seconds, which lets
 * client timeouts fire; tearDown opens that latch before stopping the server.
 */
package com.elrilor.view.plugplay.bidder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.errors.ServerRequestFailed;
import com.elrilor.view.plugplay.loading.ChainManager;
import com.elrilor.view.plugplay.loading.ChainManagerListener;
import com.elrilor.view.plugplay.models.AdConfiguration;
import com.elrilor.view.plugplay.models.AdIdentifier;
import com.elrilor.view.plugplay.models.ChainModel;
import com.elrilor.view.plugplay.models.CreativeProtocol;
import com.elrilor.view.plugplay.models.OXAdRequest;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.utils.logger.BFALogger;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BidderManagerTest {
    /**
     * The first %s takes the server address, so record and outcome URLs point back at this server;
     * the second takes pub_rev_rounded, so one template yields a bid (1230), a no-bid (0) and a
     * malformed value (1.5).
     */
    private static final String BID = "{\"ads\": {\"medium\": \"ma\", \"record_tmpl\": \"http://%s/ma/1.0/r{rtype}?ts={txn_state}&m={medium}\", \"timeout\": \"3000\","
            + " \"adunits\": [{\"auid\": \"540000001\", \"refresh_delay\": \"30\", \"chain\": [{\"ts\": \"1fTXNSTATE\","
            + " \"html\": \"<div>ad</div><script src=\\\"mraid.js\\\"></script>\", \"width\": 320, \"height\": 480,"
            + " \"pub_rev\": \"1234\", \"pub_rev_rounded\": \"%s\", \"type\": \"html\", \"media\": \"\"}]}]}}";
    private HttpServer server;
    private String domain;
    /**
     * Volatile because server pool threads read status and answer while the test thread changes
     * them between loads.
     */
    private volatile int status = 200;
    private volatile String answer;
    /**
     * Counted down only in tearDown, so a held request waits out the full five seconds unless the
     * test ends first.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Server threads append while the test thread iterates in request(), so a copy-on-write list
     * avoids concurrent modification.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final BidderManager manager = new BidderManager(new BidReceivedHandler() {
        public void receiveBid(BidderResponseContainer c) { results.add(c); }
        public void bidFail(AdError e) { results.add(e); }
    });

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into domain once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Each entry is "METHOD URI BODY"; request() matches on its start, and the tests split
            // on the first two spaces to get the body.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Only the bid call (a path ending in /acj) gets the answer; outcome and record calls
            // get an empty body.
            byte[] out = ex.getRequestURI().getPath().endsWith("/acj") && answer != null ? answer.getBytes("UTF-8") : new byte[0];
            if (answer == null) try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // A length of -1 tells HttpExchange there is no body at all; 0 would mean a chunked
            // body of unknown length.
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        domain = "127.0.0.1:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        BFAConfiguration.initSDK(app, manager, BFALogger.LogLevel.NONE);
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets any handler thread still held return before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps (about five seconds), idling the main looper each
     * round so posted callbacks run, then asserts so a stuck load fails instead of hanging.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The trailing space in a prefix such as "POST /ma/1.0/acj " pins the exact path with no query
     * string.
     */
    private String request(String prefix) {
        for (String r : requests) if (r.startsWith(prefix)) return r;
        return null;
    }

    /**
     * count is the running total, since results is never cleared inside a test: the second load in
     * a test waits for results.size() == 2.
     */
    private void load(int count) throws InterruptedException {
        AdCallParams params = new AdCallParams();
        params.isInterstitial(true);
        params.supportsMRAIDVersion1(true);
        params.supportsMRAIDVersion2(true);
        manager.load(domain, "540000001", 1, params);
        waitFor(() -> results.size() == count);
    }

    @Test
    public void bidReachesHandlerCacheAndOutcome() throws Exception {
        answer = String.format(BID, domain, "1230");
        load(1);
        String post = request("POST /ma/1.0/acj ");
        assertNotNull(post);
        // Both the body and the parameter are wrapped in ampersands, so "be=1" matches only a
        // whole pair and not, say, "be=10".
        for (String p : new String[] {"tp.mb.auid=540000001", "tp.mb.source=mopub", "be=1", "sp=Android", "af=3,5", "app.bundle=com.cyreno.advertising"}) {
            assertTrue(p, ("&" + post.split(" ", 3)[2] + "&").contains("&" + p + "&"));
        }
        // Pulls the openrtb value, which runs up to the next ampersand, out of the recorded line
        // and URL-decodes it into JSON.
        JSONObject ortb = new JSONObject(URLDecoder.decode(post.replaceAll(".*[ &]openrtb=([^&]*).*", "$1"), "UTF-8"));
        assertEquals(1, ortb.getJSONArray("imp").getJSONObject(0).getInt("instl"));
        // The OpenRTB api codes 3 and 5 stand for MRAID 1 and MRAID 2, matching the two MRAID
        // flags and af=3,5.
        assertEquals("[3,5]", ortb.getJSONArray("imp").getJSONObject(0).getJSONObject("banner").getJSONArray("api").toString());

        BidderResponseContainer c = (BidderResponseContainer) results.get(0);
        // pub_rev_rounded "1230" becomes both the integer price and the m_ox keyword, and the ts
        // value becomes the cache key.
        assertEquals(1230, c.preBidValue);
        assertEquals("m_ox:1230,m_cache_key:1fTXNSTATE", c.keywords);
        assertTrue(c.adHTML.startsWith("<head>") && c.adHTML.contains("mopubFinishLoad")
                && c.adHTML.endsWith("</head><div>ad</div><script src=\"mraid.js\"></script>"));
        assertTrue(c.isMRAID);
        // record_tmpl is filled with rtype "ri" for impressions and "rc" for clicks, ts=1fTXNSTATE
        // and m=ma.
        assertEquals("http://" + domain + "/ma/1.0/rri?ts=1fTXNSTATE&m=ma", c.impressionURL);
        assertEquals("http://" + domain + "/ma/1.0/rrc?ts=1fTXNSTATE&m=ma", c.clickURL);
        assertSame(c, CacheService.getInstance().getBidderResponseContainerForKey("1fTXNSTATE"));
        // The cache hands a container out once; a second lookup with the same key gives null.
        assertNull(CacheService.getInstance().getBidderResponseContainerForKey("1fTXNSTATE"));
        // The bid outcome call reaches the server after the bid itself, so it is polled for rather
        // than read at once.
        waitFor(() -> request("GET /ma/1.0/bo?") != null);
        assertTrue(request("GET /ma/1.0/bo?").startsWith("GET /ma/1.0/bo?ts=1fTXNSTATE&br=p&bp=1230&"));
    }

    @Test
    public void noBidErrorAndTimeoutReachBidFail() throws Exception {
        answer = String.format(BID, domain, "0");
        load(1);
        assertEquals("No Bid", ((AdError) results.get(0)).getMessage());
        answer = String.format(BID, domain, "1.5");
        load(2);
        assertEquals("Bad server response - Invalid pub_rev_rounded of [1.5]!", ((AdError) results.get(1)).getMessage());
        answer = "{\"ads\": {\"medium\": \"ma\", \"record_tmpl\": \"\", \"adunits\": []}}";
        load(3);
        assertEquals("Bad server response - No ad", ((AdError) results.get(2)).getMessage());

        // With a 404 the load fails before any body is read, giving the mapping error that names
        // the domain, bundle id and ad unit.
        status = 404;
        load(4);
        assertEquals("Ad unit mapping failed. Please make sure your delivery domain (" + domain
                + "), Bundle ID (com.cyreno.advertising) and third party ad unit (540000001) are correct",
                ((AdError) results.get(3)).getMessage());

        answer = null; // the server now holds the request without answering
        manager.load(domain, "540000001", 1, null);
        waitFor(() -> requests.size() == 5);
        // Main-looper time is advanced by hand: after 999 ms there is still no fifth result, and
        // one more millisecond fires the client timeout.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertEquals(4, results.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(results.get(4) instanceof ServerRequestFailed);
        assertEquals("Did not receive bid before Client Timeout ", ((AdError) results.get(4)).getMessage());
    }

    // A bidder used again: the answered load's client timeout does not end the next load early.
    @Test
    public void timeoutOfAnAnsweredLoadLeavesTheNextLoadAlone() throws Exception {
        HashMap<String, Object> config = new HashMap<>();
        config.put("domain", domain);
        config.put("adUnit", "540000001");
        // The 1000 ms client timeout drives the trace below: the first timer is due at 1000, the
        // second at 1500.
        config.put("clientTimeout", 1000);
        config.put("adServer", BFAConfiguration.AdUnitIdentifierType.MOPUB);
        OpenXBidder bidder = new OpenXBidder(config, new BidderResponseHandler() {
            public void onSuccessfulBidResponse(BidderResponse response) { results.add(response); }
            public void onFailedBidResponse(String errorMsg) { results.add(errorMsg); }
            public void onFailedRequestWithTimeout(String errorMsg) { results.add("timeout"); }
        });
        answer = String.format(BID, domain, "1230");
        bidder.sendRequest(null);
        waitFor(() -> results.size() == 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        answer = null;
        bidder.sendRequest(null);
        // The clock is now at 1000 ms, when the first load's timer would have been due, yet
        // results holds only the first bid.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, results.size());
        // At 1500 ms, 1000 ms after the second send, its own timeout arrives as the second result.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("timeout", results.get(1));
    }

    // A chain request without user parameters still goes out, for MoPub and DFP alike.
    @Test
    public void chainLoadsWithoutUserParameters() throws Exception {
        answer = String.format(BID, domain, "1230");
        for (BFAConfiguration.AdUnitIdentifierType type : BFAConfiguration.AdUnitIdentifierType.values()) {
            AdIdentifier id = new AdIdentifier(type);
            id.domain = domain;
            id.id = "540000001";
            AdConfiguration config = new AdConfiguration();
            // The null user parameters are the case under test; each load must still produce a
            // creative list and not an AdError.
            config.request = new OXAdRequest(id, null, AdConfiguration.LoadType.ViewType);
            new ChainManager(new ChainManagerListener() {
                public void creativesLoaded(ArrayList<CreativeProtocol> creatives, ChainModel chainInfo) { results.add(creatives); }
                public void creativesFailedToLoad(AdError error) { results.add(error); }
            }).loadAdChain(config);
        }
        // Waits for one result from each load started in the loop above.
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(0) instanceof ArrayList && results.get(1) instanceof ArrayList);
    }
}
