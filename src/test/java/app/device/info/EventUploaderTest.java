/*
 * Runs EventUploader against a mock HTTP server for app events, ad events and statistics, and for
 * merging ad stats into the table. Each test seeds DbHelper's tables, queues server answers, makes
 * one call, then checks the request's decoded "x" field and the rows left behind. The helpers
 * server, context, decode, formField, count and connect are inherited from HostAppTest.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;

import app.info.AdEventRecord;
import app.info.EventRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EventUploaderTest extends HostAppTest {

    /**
     * Each event keeps the fresh uuid and time that EventRecord gives it, so two events never
     * share a row key.
     */
    private static EventRecord event(String key) {
        EventRecord event = new EventRecord();
        event.eventKey = key;
        return event;
    }

    /**
     * Returns a one-element list holding an ad event with only its name set.
     */
    private ArrayList adEvent(String name) {
        AdEventRecord event = new AdEventRecord();
        event.event = name;
        return new ArrayList(Arrays.asList(event));
    }

    @Test
    public void uploadAppEventsSendsStoredAndNewEventsThenDeletesThem() throws Exception {
        // One event is already stored and one is passed in, and both must travel in the same
        // request, the stored one first.
        DbHelper.getInstance(context).saveAppEvents(Arrays.asList(event("stored")));
        server.enqueue(new MockResponse());

        new EventUploader().uploadAppEvents(context, new ArrayList(Arrays.asList(event("new"))));

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/app", request.getPath());
        String body = request.getBody().clone().readUtf8();
        // The form body ends with the cps=gzip field after the payload.
        assertTrue(body.endsWith("&cps=gzip"));
        JSONObject payload = new JSONObject(decode(formField(request, "x"), true));
        assertEquals("app-1", payload.getJSONObject("commons").getString("app_key"));
        JSONArray events = payload.getJSONArray("events");
        assertEquals("stored", events.getJSONObject(0).getString("event_key"));
        assertEquals("new", events.getJSONObject(1).getString("event_key"));
        // After an accepted upload, neither the stored event nor the new one is left in
        // app_events.
        assertEquals(0, count("app_events"));
    }

    @Test
    public void uploadAppEventsKeepsTheNewEventsWhenRefused() {
        // The server answers 500, and the passed-in event must then be stored for a later try.
        server.enqueue(new MockResponse().setResponseCode(500));

        new EventUploader().uploadAppEvents(context, new ArrayList(Arrays.asList(event("new"))));

        assertEquals(1, count("app_events"));
    }

    @Test
    public void uploadAdEventsKeepsARefusedPayloadAndSendsItWithTheNext() throws Exception {
        // A bare ad_events row with only its e column set stands for an event left from an earlier
        // run.
        ContentValues stored = new ContentValues();
        stored.put("e", "stored");
        DbHelper.getInstance(context).getWritableDatabase().insert("ad_events", null, stored);
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        EventUploader uploader = new EventUploader();

        // The first upload is answered 500. Its request still carries one payload whose event_list
        // holds both the stored and the new event.
        uploader.uploadAdEvents(context, adEvent("first"));
        JSONArray payloads = new JSONArray(decode(formField(server.takeRequest(5, TimeUnit.SECONDS), "x"), true));
        assertEquals(1, payloads.length());
        JSONArray events = payloads.getJSONObject(0).getJSONArray("event_list");
        assertEquals(2, events.length());
        assertEquals("app-1", payloads.getJSONObject(0).getJSONObject("identity").getString("appkey"));
        // The stored rows leave ad_events even though the upload was refused. The payload survives
        // as one pending row of type 1.
        assertEquals(0, count("ad_events"));
        assertEquals(1, uploader.loadPendingPayloads(context, 1).size());

        // The next upload sends the kept payload together with the new one, two in all. Once
        // accepted, no type 1 payload remains.
        uploader.uploadAdEvents(context, adEvent("second"));
        assertEquals(2, new JSONArray(decode(formField(server.takeRequest(5, TimeUnit.SECONDS), "x"), true)).length());
        assertEquals(0, uploader.loadPendingPayloads(context, 1).size());
    }

    @Test
    public void uploadAdEventsKeepsTheStoredEventsWhenThePublisherIsMissing() {
        // Without the PUBLISHER meta-data, the upload stops before any request: nothing is sent,
        // the stored row stays and nothing is queued.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData.remove("PUBLISHER");
        ContentValues stored = new ContentValues();
        stored.put("e", "stored");
        DbHelper.getInstance(context).getWritableDatabase().insert("ad_events", null, stored);
        server.enqueue(new MockResponse());

        new EventUploader().uploadAdEvents(context, adEvent("new"));

        assertEquals(0, server.getRequestCount());
        assertEquals(1, count("ad_events"));
        assertEquals(0, count("pending_payloads"));
    }

    @Test
    public void uploadStatisticsClearsTheReportedRowsOnlyWhenAccepted() throws Exception {
        ContentValues launch = new ContentValues();
        launch.put("type", 0);
        DbHelper.getInstance(context).getWritableDatabase().insert("stats", null, launch);
        DbHelper.getInstance(context).saveAppEvents(Arrays.asList(event("opened")));
        EventUploader uploader = new EventUploader();
        // Adds one ad_stats row, so stats, app_events and ad_stats hold three rows between them.
        uploader.saveAdStatsJson(context, "[{\"ad_id\":7,\"first_count\":1}]");
        // The first answer carries status 1001 and the second 1000. Only after the second are the
        // rows cleared.
        server.enqueue(new MockResponse().setBody("<r><status>1001</status></r>"));
        server.enqueue(new MockResponse().setBody("<r><status>1000</status></r>"));

        uploader.uploadStatistics(context);
        JSONObject sent = new JSONObject(decode(formField(server.takeRequest(5, TimeUnit.SECONDS), "x"), false));
        assertEquals(context.getPackageName(), sent.getJSONObject("client_info").getString("pkg"));
        // The single launch row of type 0 is sent.
        assertEquals(1, sent.getJSONArray("stats").length());
        assertEquals("opened", sent.getJSONArray("events").getJSONObject(0).getString("event_key"));
        // A 1001 answer leaves all three rows in place, even though they were marked reported.
        assertEquals(3, count("stats") + count("app_events") + count("ad_stats"));

        uploader.uploadStatistics(context);
        assertEquals(0, count("stats") + count("app_events") + count("ad_stats"));
    }

    @Test
    public void uploadStatisticsSendsNothingWithoutNetwork() {
        DbHelper.getInstance(context).saveAppEvents(Arrays.asList(event("opened")));
        // With no active network, no request is made and the event stays stored.
        connect(0, null);

        new EventUploader().uploadStatistics(context);

        assertEquals(0, server.getRequestCount());
        assertEquals(1, count("app_events"));
    }

    @Test
    public void saveAdStatsJsonSumsCountsAndInsertsNewAdsUpToABreak() {
        EventUploader uploader = new EventUploader();
        // Ad 1 is saved three times with source "peacock". This gives first_count 3+2+1 = 6,
        // second_count 1+4 = 5 and peacock_count 3, and latest_data takes the last value, "c".
        uploader.saveAdStatsJson(context, "[{\"ad_id\":1,\"first_count\":3,\"second_count\":1,\"latest_data\":\"a\",\"source\":\"peacock\"}]");

        // Ad 2 is inserted with first_count 5. The bare 9 ends the batch, so ad 3 after it is
        // never saved, which leaves two rows.
        uploader.saveAdStatsJson(context, "[{\"ad_id\":1,\"first_count\":2,\"second_count\":4,\"latest_data\":\"b\",\"source\":\"peacock\"},"
                + "{\"ad_id\":2,\"first_count\":5}, 9, {\"ad_id\":3}]");
        uploader.saveAdStatsJson(context, "[{\"ad_id\":1,\"first_count\":1,\"latest_data\":\"c\",\"source\":\"peacock\"}]");

        Cursor cursor = DbHelper.getInstance(context).queryAdStats();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // These positions follow DbHelper's ad_stats layout: ad_id 1, first_count 3, second_count
        // 4, peacock_count 7 and latest_data 15.
        assertEquals(1, cursor.getInt(1));
        assertEquals(6, cursor.getInt(3));
        assertEquals(5, cursor.getInt(4));
        assertEquals(3, cursor.getInt(7));
        assertEquals("c", cursor.getString(15));
        cursor.moveToNext();
        assertEquals(2, cursor.getInt(1));
        assertEquals(5, cursor.getInt(3));
        cursor.close();
    }
}
