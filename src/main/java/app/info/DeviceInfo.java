/*
 * Gathers device, app and locale attributes into public fields when constructed, and toJson writes
 * them into a JSON object with fixed keys. Values come from the cached constant ad-parameter JSON,
 * which DeviceReporter fills first when it is empty, plus Build, Locale, TimeZone, connectivity
 * state and UserAgents. Every string field starts empty, so a JSONException partway through leaves
 * the fields not yet reached as empty strings rather than null.
 */
package app.info;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.device.info.DeviceReporter;
import app.device.info.HttpRequester;
import app.device.info.UserAgents;

import cn.torralor.exitpage.common.AdParamsStore;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BaseInfo {
    public String brand;
    public String network;
    public String city;
    public String els;
    public String country;
    public String appKey;
    public String model;
    public String pkg;
    public String resolution;
    public String sav;
    public String sp;
    public String ua;
    public String ver;
    public String lang;
    public int tz;
    public int versionCode;

    public DeviceInfo(Context context) {

        city = "";
        pkg = "";
        appKey = "";
        ver = "";
        resolution = "";
        network = "";
        country = "";
        sav = "";
        els = "";
        model = "";
        brand = "";
        sp = "";
        lang = "";
        ua = "";

        DeviceReporter deviceReporter=DeviceReporter.getInstance(context);

        try {

            AdParamsStore adParams=AdParamsStore.getInstance(context);
            if (TextUtils.isEmpty(adParams.getConstantAdParams())) {
                deviceReporter.fillDeviceInfo();
            }

            // If the stored params are still empty after fillDeviceInfo, parsing throws
            // JSONException, and every field assigned below keeps its default.
            JSONObject devInfo = new JSONObject(adParams.getConstantAdParams());

            city = adParams.getCurCityKey();
            // A "pkg" value in the stored params takes priority over the running package name.
            // versionCode and ver are both looked up for whichever package is chosen.
            pkg = devInfo.has("pkg") ? devInfo.getString("pkg") : context.getPackageName();
            versionCode = deviceReporter.getVersionCode(pkg);

            // the value is read but not used
            if (devInfo.has("cpu")) {
                devInfo.getString("cpu");
            }

            appKey = devInfo.has("appkey") ? devInfo.getString("appkey") : "";

            ver = deviceReporter.getVersionName(pkg);
            resolution = devInfo.has("resolution") ? devInfo.getString("resolution") : "";
            // Anything other than Wi-Fi, including no network at all, is reported as "2G/3G".
            network = HttpRequester.isWifi(context) ? "Wi-Fi" : "2G/3G";

            country = Locale.getDefault().getCountry();
            sav = Build.VERSION.RELEASE;
            brand = Build.BRAND;
            model = Build.MODEL;
            // Raw offset in whole hours, truncated toward zero, with daylight saving ignored.
            // UTC+5:30 is 19 800 000 ms, which gives 5.
            tz = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);

            sp = deviceReporter.getOperatorName();

            int is_root = devInfo.has("is_root") ? devInfo.getInt("is_root") : (deviceReporter.isRooted()?1:0);

            lang = Locale.getDefault().getLanguage();
            els = deviceReporter.getChannel();
            int pushCount = deviceReporter.getPushCount();

            int launchCount = deviceReporter.getLaunchCount();

            ua = UserAgents.getInstance().getAgent();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject jdev = new JSONObject();
        try {
            // lat and lon are always written as 0.0. Several keys differ from the field names:
            // "spec" holds model, "r" holds resolution, "os_ver" holds sav and "channel" holds
            // els.
            jdev.put("lat", 0D);
            jdev.put("lon", 0D);
            jdev.put("city", city);
            jdev.put("os", "Android");
            jdev.put("os_ver", sav);
            jdev.put("pkg", pkg);
            jdev.put("ver_code", versionCode);
            jdev.put("sdk_ver", "v132");
            jdev.put("app_ver", ver);
            jdev.put("r", resolution);
            jdev.put("network", network);

            jdev.put("country", country);
            jdev.put("spec", model);
            jdev.put("brand", brand);
            jdev.put("tz", tz);
            jdev.put("sp", sp);
            jdev.put("lang", lang);
            jdev.put("channel", els);
            jdev.put("ua", ua);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jdev;
    }

}
