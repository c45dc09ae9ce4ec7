/*
 * Wraps one shared OkHttp client for the app's HTTP traffic: GET and POST calls that return
 * response text, a status code or a raw body stream, plus static helpers that read connectivity
 * state. Query and form parameters are gathered into QueryParams, encoded, and appended to the URL
 * after "?" or "&", depending on whether the URL already has a query. The singleton built by
 * getInstance holds the client, the application context and a User-Agent built from the static
 * appId. The get, post and stream methods rethrow any failure unchecked, as an Exception with
 * message "Net Exception" that wraps the cause.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.info.AdRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequester {

    /**
     * Created once by getInstance and reused by every later call.
     */
    private static HttpRequester instance;
    private Context context;
    /**
     * Static and public, so a value set before the first getInstance call is kept and the
     * constructor skips the manifest meta-data lookup.
     */
    public static String appId = "";
    public static final MediaType formMediaType = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    private OkHttpClient client = null;
    /**
     * Stays empty when appId is still empty after the lookup, and requests then send an empty
     * User-Agent header.
     */
    private String userAgent = "";

    private HttpRequester(Context context) {
        this.context = context;

        // Any Error or Exception from building the client or reading meta-data is caught here, so
        // construction itself never throws.
        try {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            try {
                if (TextUtils.isEmpty(appId)) {
                    // String.valueOf turns a missing "APPID" entry, which get returns as null,
                    // into the text "null". That text is non-empty, so the user agent below is
                    // still built.
                    appId = String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                            .metaData.get("APPID"));
                }
                if (!TextUtils.isEmpty(appId)) {
                    userAgent = "Apache-HttpClient/Example Adkit (" + appId + " v132)";
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignored
            }
        } catch (Error ex) {
            // ignored
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String postData(String url, String data, String jsonData) throws IOException {

        AdLogger.log("url=" + url + "\ndata=" + data);
        AdLogger.log("body=" + jsonData);
        RequestBody body;
        if (TextUtils.isEmpty(jsonData)) {
            body = RequestBody.create(formMediaType, data);
        } else {
            if (!TextUtils.isEmpty(data)) {
                if (url.contains("?")) {
                    url = url + "&" + data;
                } else {
                    url = url + "?" + data;
                }
            }
            body = RequestBody.create(jsonMediaType, jsonData);
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("POST", body);
        builder.header("User-Agent", userAgent);

        Request req = builder.build();
        // execute blocks the calling thread until the response arrives or one of the timeouts set
        // in the constructor expires.
        Response resp = client.newCall(req).execute();
        return resp.body().string();
    }

    /**
     * Unlike postData, a failed call is printed and turned into an empty string rather than
     * thrown, so callers cannot tell a network failure from an empty body.
     */
    private String getText(String url) throws IOException {

        AdLogger.log("url=" + url);
        Request.Builder builder = new Request.Builder();
        builder.header("User-Agent", userAgent);
        builder.url(url);
        Request req = builder.build();
        Response resp = null;
        try {
            resp = client.newCall(req).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resp == null) {
            return "";
        }
        return resp.body().string();
    }

    /**
     * Stores the application context rather than the one passed in, so the long-lived singleton
     * does not hold on to an Activity.
     */
    public static HttpRequester getInstance(Context context) {
        if (instance == null)
            instance = new HttpRequester(context.getApplicationContext());
        return instance;
    }

    public String getWithParams(String baseUrl, QueryParams params) {
        try {
            if (!TextUtils.isEmpty(params.encode())) {
                if (baseUrl.contains("?")) {
                    baseUrl = baseUrl + "&" + params.encode();
                } else {
                    baseUrl = baseUrl + "?" + params.encode();
                }
            }

            return getText(baseUrl);

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }
    }

    /**
     * A null map is treated as no parameters. Keys are added in the map's own iteration order.
     */
    public String getWithMap(String baseUrl, Map<String, String> parameter) {
        try {
            QueryParams params = new QueryParams();
            if (parameter != null) {
                Set<String> keys = parameter.keySet();
                for (String key : keys) {
                    params.add(key, parameter.get(key));
                }
            }

            return getWithParams(baseUrl, params);

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }
    }

    /**
     * Unlike getWithMap, parameter must not be null: keySet on null throws, and the caller
     * receives that as the wrapped "Net Exception".
     */
    public String postForText(String url, Map<String, String> parameter) {
        try {
            QueryParams params = new QueryParams();
            Set<String> keys = parameter.keySet();
            for (String key : keys) {
                params.add(key, parameter.get(key));
            }

            return postData(url, params.encode(), "");

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }
    }

    /**
     * Sends the same form body as postForText, returns the response code and never reads the body.
     */
    public int postForCode(String url, Map<String, String> parameter) {
        int rc = -1;
        try {
            QueryParams params = new QueryParams();
            Set<String> keys = parameter.keySet();
            for (String key : keys) {
                params.add(key, parameter.get(key));
            }

            AdLogger.log("url=" + url + "\ndata=" + params.encode());
            RequestBody body = RequestBody.create(formMediaType, params.encode());

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.method("POST", body);
            builder.header("User-Agent", userAgent);

            Request req = builder.build();
            Response resp = client.newCall(req).execute();
            rc = resp.code();
            // Closing the response releases the connection, because its body is never read.
            resp.close();

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }

        return rc;
    }

    /**
     * Returns the body as an InputStream backed by the live response. The caller must close it to
     * free the connection, as sendCachedUrl does.
     */
    public InputStream openStream(String baseUrl, Map<String, String> parameter) {

        try {
            QueryParams params = new QueryParams();
            if (parameter != null) {
                Set<String> keys = parameter.keySet();
                for (String key : keys) {
                    params.add(key, parameter.get(key));
                }
            }

            if (!TextUtils.isEmpty(params.encode())) {
                if (baseUrl.contains("?")) {
                    baseUrl = baseUrl + "&" + params.encode();
                } else {
                    baseUrl = baseUrl + "?" + params.encode();
                }
            }

            AdLogger.log("url=" + baseUrl);
            Request.Builder builder = new Request.Builder();
            builder.header("User-Agent", userAgent);
            builder.url(baseUrl);
            Request req = builder.build();
            Response resp = client.newCall(req).execute();
            return resp.body().source().inputStream();

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }

    }

    public InputStream openStreamUrl(String url, Map<String, String> header) {
        try {
            QueryParams params = new QueryParams();
            if (!TextUtils.isEmpty(params.encode())) {
                if (url.contains("?")) {
                    url = url + "&" + params.encode();
                } else {
                    url = url + "?" + params.encode();
                }
            }

            AdLogger.log("url=" + url);
            Request.Builder builder = new Request.Builder();
            // Uses the agent from UserAgents instead of the instance userAgent. The map headers
            // are applied afterwards, and header() replaces an existing value, so a "User-Agent"
            // key in header overrides this one.
            builder.header("User-Agent", UserAgents.getInstance().getAgent());
            if (header != null) {
                for (String key : header.keySet()) {
                    builder.header(key, header.get(key));
                }
            }
            builder.url(url);
            Request req = builder.build();
            Response resp = client.newCall(req).execute();
            return resp.body().source().inputStream();

        } catch (Exception ex) {
            throw sneakyThrow(new Exception("Net Exception", ex));
        }
    }

    /**
     * Walks every row returned for isShow and keeps only the last one. It then requests that
     * record's primaryUrl when isFirst is 0, or its secondaryUrl when isFirst is 1. Any other
     * isFirst value, no rows or an empty URL sends nothing. The stream is closed at once, so only
     * the request itself matters. Failures are printed, not thrown.
     */
    public void sendCachedUrl(int isShow, int isFirst) {
        try {
            DbHelper dbHelper = DbHelper.getInstance(context);
            Cursor cursor = dbHelper.queryRecords(isShow);

            AdRecord adRecord = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AdRecord tmp = new AdRecord();
                        tmp.packageName = cursor.getString(2);
                        tmp.adData = cursor.getString(22);
                        tmp.parseAdData();
                        adRecord = tmp;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            String url = "";
            if (adRecord != null) {
                if (isFirst == 0) {
                    url = adRecord.primaryUrl;
                } else if (isFirst == 1) {
                    url = adRecord.secondaryUrl;
                }
            }
            if (!TextUtils.isEmpty(url))
                openStream(url, null).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty url returns without starting a thread. Otherwise the URL is handed to a new
     * PrefetchThread, and this method returns without waiting for it.
     */
    public void prefetchAsync(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        new PrefetchThread(this, url).start();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = null;
        if (connectivityManager != null) {
            activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // Compares the active network's type name with "WIFI". No ConnectivityManager or no
            // active network yields false.
            if (activeNetInfo != null && activeNetInfo.getTypeName().equals("WIFI")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // True while the active network is connected or still connecting.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
