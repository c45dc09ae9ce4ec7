/*
 * Runs the library's upload flow the way a host app would, and prints what the collector receives
 * instead of asserting. It stores ad stats, then uploads app events, ad events and statistics in
 * that order. After each upload it prints the path, the field names, the decoded x payload and the
 * remaining row counts. The three queued responses answer the three uploads in order.
 */
package app.device.info;

import app.info.AdEventRecord;
import app.info.DeviceInfo;
import app.info.EventRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

/**
 * What a host app does: with its APPID and PUBLISHER meta-data and ApiUrls pointed at its collector
 * (here a MockWebServer), it records ad stats and uploads its events and statistics.
 * Run it with: mvn -B test -Dtest=UploadExample
 */
public class UploadExample extends HostAppTest {

    /**
     * Reads a clone of the body, so formField can still consume the original. The regex strips the
     * values and keeps the names, so "a=1&x=abc" prints as "a&x".
     */
    private void printUpload(boolean gzipped) throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String body = request.getBody().clone().readUtf8();
        System.out.println("collector got " + request.getPath() + " with fields "
                + body.replaceAll("=[^&]*", "") + ", x decoded: " + decode(formField(request, "x"), gzipped));
        System.out.println("  left stored: app events " + count("app_events") + ", pending payloads "
                + count("pending_payloads") + ", ad stats " + count("ad_stats"));
    }

    @Test
    public void uploadEverything() throws Exception {
        EventUploader uploader = new EventUploader();
        uploader.saveAdStatsJson(context, "[{\"ad_id\":1,\"first_count\":2,\"latest_data\":\"shown\"}]");
        EventRecord opened = new EventRecord();
        opened.eventKey = "app_open";
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // Only the statistics upload gets a body, the status 1000 result.
        server.enqueue(new MockResponse().setBody("<result><status>1000</status></result>"));

        uploader.uploadAppEvents(context, new ArrayList(Arrays.asList(opened)));
        // App and ad event payloads are decoded as gzipped; the statistics payload is decoded
        // without gunzip.
        printUpload(true);
        AdEventRecord shown = new AdEventRecord();
        shown.event = "ad_show";
        shown.creativeId = 42;
        uploader.uploadAdEvents(context, new ArrayList(Arrays.asList(shown)));
        printUpload(true);
        uploader.uploadStatistics(context);
        printUpload(false);

        // Prints the device info JSON built from the same context.
        System.out.println("device info: " + new DeviceInfo(context).toJson());
    }
}
