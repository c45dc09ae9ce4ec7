/*
 * Gives the library's tests a shared Robolectric base. Before each test it clears the cached
 * singletons and writes APPID, PUBLISHER and CHANNEL meta-data into the app's package info. It
 * also reports an active Wi-Fi network and points the three ApiUrls endpoints at a MockWebServer.
 * Subclasses call library code and take the recorded requests from server. They use formField and
 * decode to read the x payload back, and count to see which rows are left in local tables.
 */
package app.device.info;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;

import cn.torralor.exitpage.common.AdParamsStore;
import cn.torralor.exitpage.common.ApiUrls;
import cn.torralor.exitpage.common.Encryptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host app: its meta-data, a collector that ApiUrls points at, and fresh library singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it, so each test
     * gets a new port and an empty request queue.
     */
    @Rule
    public MockWebServer server = new MockWebServer();
    protected Context context;

    @Before
    public void setUpHost() throws Exception {
        // the sandbox keeps static fields from test to test
        for (Class<?> type : new Class<?>[]{HttpRequester.class, DbHelper.class, DeviceReporter.class, AdParamsStore.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and setup fails.
            reset(type);
        }
        // Static fields outside the singletons are set back by hand, because reset only clears
        // instance.
        HttpRequester.appId = "";
        AdLogger.deviceInfoEnabled = true;
        context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("APPID", "app-1");
        metaData.putString("PUBLISHER", "pub-1");
        metaData.putString("CHANNEL", "store");
        // Writes straight into the shadowed package info, so the library finds these three
        // meta-data keys when it reads the application info.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        connect(ConnectivityManager.TYPE_WIFI, "WIFI");
        // Reassigned on every test because the rule gives the server a new port each time.
        ApiUrls.appEventUrl = server.url("/app").toString();
        ApiUrls.adEventUrl = server.url("/ad").toString();
        ApiUrls.statisticsUrl = server.url("/stats").toString();
    }

    protected static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Robolectric's own NetworkInfo has no type name, which a device's always has. */
    protected void connect(int type, String typeName) {
        // A null typeName leaves network null, which clears the active network; HttpRequesterTest
        // uses this to simulate being offline.
        NetworkInfo network = null;
        if (typeName != null) {
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            // The type name lives in a hidden field with no setter, so it is set through
            // reflection.
            ReflectionHelpers.setField(network, "mTypeName", typeName);
        }
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
    }

    /**
     * Returns the URL-decoded value of the first field named exactly name, or null if there is
     * none; matching on "name=" keeps "x" from hitting "xy=1". readUtf8 consumes the body, so a
     * second call on the same request sees it empty.
     */
    protected static String formField(RecordedRequest request, String name) throws Exception {
        for (String pair : request.getBody().readUtf8().split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    /** What the collector does: un-Base64, gunzip when gzipped, then decrypt. */
    protected static String decode(String x, boolean gzipped) throws Exception {
        // With gzipped set, the payload is treated as Base64 of gzip of Base64 of the ciphertext,
        // so Base64 is decoded twice.
        byte[] bytes = Base64.decode(x, Base64.DEFAULT);
        if (gzipped) {
            InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            bytes = Base64.decode(out.toString("UTF-8"), Base64.DEFAULT);
        }
        // The key is the private static KEY string of Encryptor, read by reflection and used as
        // its UTF-8 bytes. Its byte length must suit AES, or init throws.
        Field key = Encryptor.class.getDeclaredField("KEY");
        key.setAccessible(true);
        // Decryption succeeds only if the bytes match this transformation and key; otherwise
        // doFinal throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(((String) key.get(null)).getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(bytes), "UTF-8");
    }

    /**
     * Counts every row of the table through DbHelper's readable database.
     */
    protected int count(String table) {
        return (int) DatabaseUtils.queryNumEntries(DbHelper.getInstance(context).getReadableDatabase(), table);
    }
}
