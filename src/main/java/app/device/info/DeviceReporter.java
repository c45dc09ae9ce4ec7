/*
 * Gathers the device's identifiers and the host app's manifest facts for the SDK's requests, and
 * builds the statistics upload. Each id getter first checks AdParamsStore and asks the device only
 * when the stored value is empty. A "" answer is therefore stored and retried on the next call,
 * while the first non-empty answer sticks. initAppParams and fillDeviceInfo save JSON strings into
 * the store for later requests. getStatisticsData reads three of DbHelper's tables inside one
 * transaction, optionally marking them reported first.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.info.DeviceInfo;

import base.permission.PermissionChecker;

import cn.torralor.exitpage.common.AdParamsStore;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the device's identity and the host app's settings. Each id is read from the device once
 * and then kept in AdParamsStore.
 */
public class DeviceReporter {

    private static DeviceReporter instance;
    /**
     * Always the application context, as set by getInstance.
     */
    private Context context;
    private AdParamsStore paramsStore;

    private DeviceReporter(Context context) {
        this.context = context;
        paramsStore = AdParamsStore.getInstance(context);
    }

    public static synchronized DeviceReporter getInstance(Context context) {
        if (instance == null)
            instance = new DeviceReporter(context.getApplicationContext());
        return instance;
    }

    /**
     * The host app's manifest meta-data, null when it has none.
     */
    private Bundle getMetaData() {
        // A failed lookup of the app's own package is also turned into null.
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Saves {"appid", "publisher"} from the meta-data. With no meta-data, nothing is saved and any
     * earlier value stays. JSONObject.put with a null value drops the key, so a missing APPID
     * leaves appid out.
     */
    public void initAppParams() {
        Bundle metaData = getMetaData();
        if (metaData == null) {
            return;
        }
        try {
            JSONObject appParams = new JSONObject();
            appParams.put("appid", metaData.get("APPID"));
            appParams.put("publisher", metaData.get("PUBLISHER"));
            paramsStore.setAppParams(appParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Turns the platform's null answers into "", so the stored ids stay non-null and the isEmpty
     * checks in the getters cannot throw.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * The device's "imei", "imsi", "iccid" or "mac", "" when it gives none or refuses it.
     */
    private String readDeviceId(String id) {
        // "mac" goes through WifiManager without the phone-state check. Every other name needs
        // READ_PHONE_STATE. A refused read is caught and gives "".
        try {
            if ("mac".equals(id)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
            }
            if (!PermissionChecker.hasPhoneStatePermission(context)) {
                return "";
            }
            TelephonyManager telephony = getTelephonyManager();
            // Any name other than "imei" or "imsi", "iccid" included, reads the SIM serial number.
            return orEmpty("imei".equals(id) ? telephony.getDeviceId()
                    : "imsi".equals(id) ? telephony.getSubscriberId() : telephony.getSimSerialNumber());
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Once a non-empty value is stored, it is returned even if the device later reports another,
     * as DeviceInfoTest checks.
     */
    public String getImei() {
        if (paramsStore.getImei().isEmpty())
            paramsStore.setImei(readDeviceId("imei"));
        return paramsStore.getImei();
    }

    /**
     * The value goes back through paramsStore.getImsi, so it is "" while
     * AdLogger.deviceInfoEnabled is false.
     */
    public String getImsi() {
        if (paramsStore.getImsi().isEmpty())
            paramsStore.setImsi(readDeviceId("imsi"));
        return paramsStore.getImsi();
    }

    public String getIccid() {
        if (paramsStore.getIccid().isEmpty())
            paramsStore.setIccid(readDeviceId("iccid"));
        return paramsStore.getIccid();
    }

    public String getMac() {
        if (paramsStore.getMac().isEmpty())
            paramsStore.setMac(readDeviceId("mac"));
        return paramsStore.getMac();
    }

    public String getAndroidId() {
        if (paramsStore.getAndroidId().isEmpty())
            paramsStore.setAndroidId(orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        return paramsStore.getAndroidId();
    }

    /**
     * A random UUID made on the first call and then reused. It is not derived from any hardware
     * id.
     */
    public String getVirtualId() {
        if (paramsStore.getVirtualId().isEmpty())
            paramsStore.setVirtualId(UUID.randomUUID().toString());
        return paramsStore.getVirtualId();
    }

    /**
     * Stores what does not change while the app runs: its package, CPU, app key, screen and root.
     */
    public void fillDeviceInfo() {
        // Collects values that do not change while the app runs, so one call per process is
        // enough.
        try {
            Bundle metaData = getMetaData();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONObject params = new JSONObject();
            params.put("pkg", context.getPackageName());
            // The first entry of SUPPORTED_ABIS is the device's preferred ABI, for example
            // arm64-v8a.
            params.put("cpu", Build.SUPPORTED_ABIS[0]);
            // String.valueOf turns a numeric APPID into text, for example 123 becomes "123". If
            // meta-data exists but has no APPID, the result is "null".
            params.put("appkey", metaData == null ? "" : String.valueOf(metaData.get("APPID")));
            // For example, a 1080 by 1920 screen gives "1080x1920".
            params.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
            params.put("is_root", isRooted() ? 1 : 0);
            paramsStore.setConstantAdParams(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives 0 when the package is not installed.
     */
    public int getVersionCode(String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String getVersionName(String pkg) {
        try {
            return orEmpty(context.getPackageManager().getPackageInfo(pkg, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Unlike the id getters, this is not cached and asks the platform on every call.
     */
    public String getOperatorName() {
        return orEmpty(getTelephonyManager().getNetworkOperatorName());
    }

    /**
     * Returns true as soon as an "su" file exists in any of the five folders. Only existence is
     * checked.
     */
    public boolean isRooted() {
        String[] folders = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/"};
        for (String folder : folders) {
            if (new File(folder + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public String getChannel() {
        Bundle metaData = getMetaData();
        return metaData == null || metaData.get("CHANNEL") == null ? "" : String.valueOf(metaData.get("CHANNEL"));
    }

    /**
     * Counts stats rows of type 0, reported or not. getPushCount does the same for type 1.
     */
    public int getLaunchCount() {
        return (int) DatabaseUtils.queryNumEntries(DbHelper.getInstance(context).getReadableDatabase(), "stats", "type = ?", new String[]{"0"});
    }

    public int getPushCount() {
        return (int) DatabaseUtils.queryNumEntries(DbHelper.getInstance(context).getReadableDatabase(), "stats", "type = ?", new String[]{"1"});
    }

    /**
     * Turns every row into an object keyed by column name, with each value read as text through
     * getString, placeholder columns included. For example, a stats row gives
     * {"_id":"1","type":"0",...}. The cursor is closed here.
     */
    private static JSONArray toJson(Cursor cursor) throws JSONException {
        JSONArray rows = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.put(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * The statistics upload's text: the launch stats, app events and ad stats with the client's
     * info, "" when there are none. With markReported the rows sent are marked, so that clearing
     * the reported rows after an accepted upload deletes exactly those.
     */
    public String getStatisticsData(boolean markReported) {
        // Marking and reading happen in one transaction, so the rows sent are the rows marked,
        // even if other writers add rows meanwhile.
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            if (markReported) {
                // Only launch rows, type 0, are marked and sent. Push rows keep reported 0.
                db.execSQL("UPDATE stats SET reported = 1 WHERE type = ?", new Object[]{0});
                db.execSQL("UPDATE app_events SET reported = ?", new Object[]{1});
                db.execSQL("UPDATE ad_stats SET reported = ?", new Object[]{1});
            }
            JSONArray stats = toJson(db.query("stats", null, "type = ?", new String[]{"0"}, null, null, null));
            JSONArray events = toJson(db.query("app_events", null, null, null, null, null, null));
            JSONArray adStats = toJson(db.query("ad_stats", null, null, null, null, null, null));
            // Set before the empty check, so the marks commit even when the method returns "".
            db.setTransactionSuccessful();
            // For example, 0 stats, 0 events and 0 ad stats give "", which tells the caller there
            // is nothing to upload.
            if (stats.length() + events.length() + adStats.length() == 0) {
                return "";
            }
            JSONObject data = new JSONObject();
            data.put("client_info", new DeviceInfo(context).toJson());
            data.put("stats", stats);
            data.put("events", events);
            data.put("ad_stats", adStats);
            return data.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path. If a JSONException comes before setTransactionSuccessful, the
            // marks are rolled back.
            db.endTransaction();
        }
    }
}
