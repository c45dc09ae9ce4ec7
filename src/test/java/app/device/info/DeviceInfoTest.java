/*
 * Robolectric checks of DeviceInfo.toJson's fields and of DeviceReporter's permission-gated,
 * stored imei.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.info.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DeviceInfoTest extends HostAppTest {

    @Test
    public void toJsonCarriesTheDeviceAndTheHostApp() throws Exception {
        // The expected resolution is built the same way as fillDeviceInfo's, as width "x" height
        // in pixels.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        JSONObject json = new DeviceInfo(context).toJson();

        assertEquals(Build.VERSION.RELEASE, json.getString("os_ver"));
        assertEquals(Build.MODEL, json.getString("spec"));
        assertEquals("store", json.getString("channel"));
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, json.getString("r"));
        assertEquals(context.getPackageName(), json.getString("pkg"));
        assertEquals("Wi-Fi", json.getString("network"));
        // After the active network is switched to mobile, a fresh DeviceInfo must report "2G/3G"
        // instead of "Wi-Fi".
        connect(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        assertEquals("2G/3G", new DeviceInfo(context).toJson().getString("network"));
    }

    @Test
    public void anIdIsReadFromTheDeviceOnlyWithPermissionAndThenKept() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("imei-1");
        // Without READ_PHONE_STATE, readDeviceId gives "". That "" is stored, so the device is
        // asked again on the next call.
        assertEquals("", DeviceReporter.getInstance(context).getImei());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted, the empty stored value causes a new read, which stores
        // "imei-1".
        assertEquals("imei-1", DeviceReporter.getInstance(context).getImei());
        shadowOf(telephony).setDeviceId("imei-2");
        // The device now reports "imei-2", but the stored "imei-1" is returned.
        assertEquals("imei-1", DeviceReporter.getInstance(context).getImei());
    }
}
