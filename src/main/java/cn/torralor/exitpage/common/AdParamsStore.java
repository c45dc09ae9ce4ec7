/*
 * Keeps advertising parameters and device identifiers in one private SharedPreferences file behind
 * a lazily created singleton. Setters write through one shared editor and call apply(), and
 * getters read the same preferences object back. Several identifier getters prefer the stored
 * value and otherwise ask IdProvider. Stay time is built up from repeated additions and can be
 * reset to zero.
 */
package cn.torralor.exitpage.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import sdk.ad.core.device.IdProvider;
import app.device.info.AdLogger;

/**
 * 存取与广告有关的各种参数
 * */
public class AdParamsStore {
    /**
     * Opened once in the constructor on the file "suishen_ad_pramas" in MODE_PRIVATE, and read by
     * every getter.
     */
    SharedPreferences prefs;
    private Context appContext;  //单例持有 application context，以避免内存泄漏
    private static AdParamsStore instance;

    /**
     * Only the first call's context is used, because later calls return the existing instance and
     * ignore their argument.
     */
    public static AdParamsStore getInstance(Context context) {
        if (instance == null) {
            instance = new AdParamsStore(context);
        }
        return instance;
    }

    private AdParamsStore(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("suishen_ad_pramas", Context.MODE_PRIVATE);
        // One editor serves every setter, so each put is followed by apply(), which saves in the
        // background.
        editor = prefs.edit();
    }

    public void setSwitcherEnabled(int id, boolean enabled) {
        editor.putBoolean("switcher_dex" + id, enabled);
        editor.apply();
    }

    /**
     * @param id dex code, always returns true if not set
     * */
    public boolean isSwitcherEnabled(int id) {
        // Keys are built per id, so id 3 reads "switcher_dex3", and an id that was never set
        // counts as enabled.
        return prefs.getBoolean("switcher_dex" + id, true);
    }

    public long getUid() {
        return prefs.getLong("uid", 0);
    }

    public String getAaid() {
        String aaid = prefs.getString("aaid", "");
        // An empty or absent stored value falls back to IdProvider, and that result is returned
        // without being written here.
        return TextUtils.isEmpty(aaid) ? IdProvider.getId("aaid") : aaid;
    }

    public void setImei(String imei) {
        editor.putString("imei", imei);
        editor.apply();
    }

    public String getImei() {
        return prefs.getString("imei", "");
    }

    public void setImsi(String imsi) {
        editor.putString("imsi", imsi);
        editor.apply();
    }

    public String getImsi() {
        // When AdLogger.deviceInfoEnabled is false this returns an empty string even if an IMSI
        // was stored.
        if (AdLogger.deviceInfoEnabled) {
            return prefs.getString("imsi", "");
        } else {
            return "";
        }
    }

    public String getOaid() {
        String oaid = prefs.getString("oaid", "");
        return TextUtils.isEmpty(oaid) ? IdProvider.getId("oaid") : oaid;
    }

    public void setAndroidId(String androidId) {
        editor.putString("android_id", androidId);
        editor.apply();
    }

    public String getAndroidId() {
        return prefs.getString("android_id", "");
    }

    public String getDfId() {
        String dfId = prefs.getString("df_id", "");
        if (TextUtils.isEmpty(dfId))
            dfId = IdProvider.getId("dfid");
        return dfId;
    }

    public String getCurCityKey() {
        // Reads the key exactly as spelled, "curCiryKey", so any writer must use the same
        // spelling.
        return prefs.getString("curCiryKey", "");
    }

    public void setClearZhwnlUgcTime(long time) {
        editor.putLong("ClearZhwnlUGCTime", time).apply();
    }

    public long getClearZhwnlUgcTime() {
        return prefs.getLong("ClearZhwnlUGCTime", 0);
    }

    public void setAppParams(String appParams) {
        editor.putString("appParams", appParams);
        editor.apply();
    }

    public String getAppParams() {
        return prefs.getString("appParams", "");
    }

    public void setVirtualId(String virtualId) {
        editor.putString("virtual_id", virtualId);
        editor.apply();
    }

    public String getVirtualId() {
        return prefs.getString("virtual_id", "");
    }

    public void setConstantAdParams(String constantAdParams){
        editor.putString("constantAdParams", constantAdParams);
        editor.apply();
    }

    public String getConstantAdParams(){
        return prefs.getString("constantAdParams", "");
    }

    public void setMac(String mac) {
        editor.putString("mac", mac);
        editor.apply();
    }

    public String getMac() {
        return prefs.getString("mac", "");
    }

    public void setWidth(String width) {
        // Screen sizes are kept as strings, and put and apply are chained on the shared editor.
        editor.putString("width", width).apply();
    }

    public void setHeight(String height) {
        editor.putString("height", height).apply();
    }

    public void setCurAdMode(boolean isNewAd){
        editor.putBoolean("curAdMode", isNewAd);
        editor.apply();
    }

    public boolean isCurAdMode(){
        // Defaults to false when the mode was never saved.
        return prefs.getBoolean("curAdMode", false);
    }

    public void setLastUploadUgcTime(long time) {
        editor.putLong("lastUploadUgcTime", time);
        editor.apply();
    }

    public void setExtendedParamsAdded(boolean added) {
        editor.putBoolean("isExtendedParamsAdd_v132", added);
        editor.apply();
    }


    public void setAdDataUpdated(boolean isAdDataUpdated) {
        editor.putBoolean("isAdDataUpdated", isAdDataUpdated).apply();
    }

    public boolean isAdDataUpdated() {
        return prefs.getBoolean("isAdDataUpdated", false);
    }

    public void setIccid(String iccid) {
        editor.putString("iccid", iccid);
        editor.apply();
    }

    public String getIccid() {
        return prefs.getString("iccid", "");
    }

    public void setLastRespTime(int time) {
        editor.putInt("lastRespTime", time);
        editor.apply();
    }

    public int getLastRespTime() {
        return prefs.getInt("lastRespTime", 0);
    }

    public int getStayTime() {
        return prefs.getInt("stayTime", 0);
    }

    public void addStayTime(int second) {
        AdLogger.log("onVisibile Time >>last: " + getStayTime() + " >>now: " + second);
        // Adds the new seconds to the current total, so a stored 30 plus 15 becomes 45, and the
        // sum is kept in an int.
        editor.putInt("stayTime", getStayTime() + second);
        editor.apply();
    }

    public void clearStayTime() {
        // Writes zero instead of removing the key, which gives the same result as getStayTime's
        // default.
        editor.putInt("stayTime", 0);
        editor.apply();
    }

    /**
     * Assigned in the constructor from prefs.edit() and shared by all setters, so none of them
     * make their own editor.
     */
    SharedPreferences.Editor editor;
}
