/*
 * Exercises HttpRequester against the server that HostAppTest prepares: GET with extra query
 * parameters, form POSTs that return text or a status code, and the error when the server is down.
 * It also covers streaming, background prefetch, replay of a URL stored in the records table, and
 * network-state checks. MockWebServer serves enqueued responses first in, first out, so responses
 * are queued in call order. takeRequest returns requests in arrival order, waiting up to five
 * seconds.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class HttpRequesterTest extends HostAppTest {

    @Test
    public void textAndFormCallsSendQueryBodyAndAgent() throws Exception {
        HttpRequester requester = HttpRequester.getInstance(context);
        server.enqueue(new MockResponse().setBody("got"));
        server.enqueue(new MockResponse().setBody("posted"));
        // An empty 202 response is enough here, since postForCode reports only the status.
        server.enqueue(new MockResponse().setResponseCode(202));

        assertEquals("got", requester.getWithMap(server.url("/get?a=1").toString(), Collections.singletonMap("b", "x y")));
        assertEquals("posted", requester.postForText(server.url("/text").toString(), Collections.singletonMap("k", "v")));
        assertEquals(202, requester.postForCode(server.url("/code").toString(), Collections.singletonMap("k", "w")));

        RecordedRequest get = server.takeRequest(5, TimeUnit.SECONDS);
        // The map entry is appended after the existing query with "&", and the space in "x y" is
        // encoded as "+".
        assertEquals("/get?a=1&b=x+y", get.getPath());
        // The agent string includes the APPID "app-1" from the meta-data set in setUpHost.
        assertEquals("Apache-HttpClient/Example Adkit (app-1 v132)", get.getHeader("User-Agent"));
        assertEquals("k=v", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("k=w", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
    }

    @Test
    public void anUnreachableUrlThrowsNetException() throws Exception {
        String url = server.url("/gone").toString();
        // Shutting down first makes the connection fail. fail() throws an AssertionError, which
        // the catch of Exception does not swallow.
        server.shutdown();
        try {
            HttpRequester.getInstance(context).postForCode(url, Collections.singletonMap("k", "v"));
            fail();
        } catch (Exception e) {
            assertEquals("Net Exception", e.getMessage());
        }
    }

    @Test
    public void openStreamReadsTheBodyAndPrefetchReachesTheServer() throws Exception {
        HttpRequester requester = HttpRequester.getInstance(context);
        server.enqueue(new MockResponse().setBody("streamed"));
        server.enqueue(new MockResponse().setBody("prefetched"));

        BufferedReader reader = new BufferedReader(new InputStreamReader(requester.openStream(server.url("/s").toString(), null)));
        assertEquals("streamed", reader.readLine());
        reader.close();
        // Prefetch runs in the background, so only the timed takeRequest below proves that it
        // reached the server.
        requester.prefetchAsync(server.url("/p").toString());

        // Discards the /s request so that the next take sees the prefetch.
        server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/p", server.takeRequest(5, TimeUnit.SECONDS).getPath());
    }

    /**
     * Inserts a records row shown as displayed, with ad_data holding the JSON that sendCachedUrl
     * reads its URLs from.
     */
    private void storeRecord(String adData) {
        ContentValues record = new ContentValues();
        record.put("is_show", 1);
        record.put("ad_data", adData);
        DbHelper.getInstance(context).getWritableDatabase().insert("records", null, record);
    }

    @Test
    public void sendCachedUrlFiresTheLastRecordsUrlChosenByIsFirst() throws Exception {
        // The first record has only a primaryUrl; if it were used, /old would appear among the
        // requests.
        storeRecord("{\"primaryUrl\":\"" + server.url("/old") + "\"}");
        storeRecord("{\"primaryUrl\":\"" + server.url("/primary") + "\",\"secondaryUrl\":\"" + server.url("/secondary") + "\"}");
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        HttpRequester requester = HttpRequester.getInstance(context);

        // With the same first argument, 0 selects primaryUrl, 1 selects secondaryUrl and 2 sends
        // nothing, so only two responses are queued.
        requester.sendCachedUrl(1, 0);
        requester.sendCachedUrl(1, 1);
        requester.sendCachedUrl(1, 2);

        assertEquals("/primary", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("/secondary", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // A count of 2 confirms that the call with 2 made no request.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void networkStateTellsWifiMobileAndNone() {
        // Wi-Fi is the default connection set in setUpHost.
        assertTrue(HttpRequester.isWifi(context));
        assertTrue(HttpRequester.isNetworkAvailable(context));

        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        assertFalse(HttpRequester.isWifi(context));
        assertTrue(HttpRequester.isNetworkAvailable(context));

        // A null type name removes the active network, so both checks report false.
        connect(0, null);
        assertFalse(HttpRequester.isWifi(context));
        assertFalse(HttpRequester.isNetworkAvailable(context));
    }
}
