/*
 * Reads queued app and ad events from the local database through DbHelper, wraps them with app and
 * device identity fields into JSON payloads, then encrypts, gzips and posts them through
 * HttpRequester, deleting stored rows only when the server accepts. App events go out as one
 * payload per call. Ad events are first saved as a pending payload under a random UUID, so every
 * unsent payload of type 1 is resent together as a JSON array. Ad counters are merged into stored
 * rows inside one database transaction, and a separate statistics upload clears several reported
 * tables when the reply carries status 1000. DbHelper, AdParamsStore and DeviceReporter are
 * reached as shared instances, so their stored state links the calls.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import app.info.AdEventRecord;
import app.info.AdStat;
import app.info.DeviceInfo;
import app.info.EventRecord;

import base.permission.PermissionChecker;

import cn.torralor.exitpage.common.AdParamsStore;
import cn.torralor.exitpage.common.ApiUrls;
import cn.torralor.exitpage.common.Encryptor;
import cn.torralor.exitpage.common.GzipUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method works from the Context it is given and the shared instances, so an
 * instance carries no state between calls.
 */
public class EventUploader {
    /**
     * Turns each row of the app-event query into an EventRecord, reading columns by name, and
     * returns an empty list when the cursor is null or has no rows; a non-null cursor is always
     * closed.
     */
    private ArrayList loadAppEvents(Context context) {
        ArrayList events = new ArrayList();
        Cursor cursor = DbHelper.getInstance(context).queryAppEvents();
        if (cursor != null) {
            // moveToFirst is checked before the do-while so that an empty result adds nothing
            // instead of reading a missing row.
            if (cursor.moveToFirst()) {
                do {
                    EventRecord eventRecord = new EventRecord();
                    eventRecord.eventKey = cursor.getString(cursor.getColumnIndex("event_key"));
                    eventRecord.uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                    eventRecord.time = cursor.getLong(cursor.getColumnIndex("time"));
                    eventRecord.args = cursor.getString(cursor.getColumnIndex("args"));
                    events.add(eventRecord);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Same pattern as loadAppEvents for ad events, using the short column names e, t, c_id, c_m,
     * pos, md and sn; the list keeps the query's row order.
     */
    private ArrayList loadAdEvents(Context context) {
        ArrayList events = new ArrayList();
        Cursor cursor = DbHelper.getInstance(context).queryAdEvents();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    AdEventRecord adEventRecord = new AdEventRecord();
                    adEventRecord.event = cursor.getString(cursor.getColumnIndex("e"));
                    adEventRecord.uuid = cursor.getString(cursor.getColumnIndex("UUID"));
                    adEventRecord.time = cursor.getLong(cursor.getColumnIndex("t"));
                    adEventRecord.creativeId = cursor.getLong(cursor.getColumnIndex("c_id"));
                    adEventRecord.creativeMaterial = cursor.getString(cursor.getColumnIndex("c_m"));
                    adEventRecord.position = cursor.getString(cursor.getColumnIndex("pos"));
                    adEventRecord.mode = cursor.getInt(cursor.getColumnIndex("md"));
                    adEventRecord.args = cursor.getString(cursor.getColumnIndex("args"));
                    adEventRecord.serialNumber = cursor.getInt(cursor.getColumnIndex("sn"));
                    events.add(adEventRecord);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Builds {"commons": {...}, "events": [...]}. App key and publisher come from the stored
     * app-params JSON when present; otherwise initAppParams is called and this call reads them
     * from manifest meta-data. A JSONException stops filling at the failing step and returns
     * whatever was added so far, possibly an empty object.
     */
    private JSONObject buildAppPayload(Context context, ArrayList events) {
        JSONObject payload = new JSONObject();
        AdParamsStore paramsStore = AdParamsStore.getInstance(context);
        try {
            JSONObject commons = new JSONObject();
            // optString yields an empty string for a missing key, so stored params without appid
            // still give a payload here, unlike buildAdPayload, which uses getString.
            if (!TextUtils.isEmpty(paramsStore.getAppParams())) {
                JSONObject appParams = new JSONObject(paramsStore.getAppParams());
                commons.put("app_key", appParams.optString("appid"));
                commons.put("publish", appParams.optString("publisher"));
            } else {
                DeviceReporter.getInstance(context).initAppParams();
                // Fall back to the manifest meta-data when no stored parameters exist
                try {
                    // A NameNotFoundException for the app's own package is only logged, leaving
                    // app_key and publish out of commons while the remaining fields are still
                    // filled.
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
                    commons.put("app_key", applicationInfo.metaData.get("APPID"));
                    commons.put("publish", applicationInfo.metaData.get("PUBLISHER"));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Values are put as returned; org.json removes a key when put is given null, so a null
            // identifier means the key is absent rather than written as null.
            DeviceReporter deviceReporter = DeviceReporter.getInstance(context);
            commons.put("imei", deviceReporter.getImei());
            commons.put("imsi", deviceReporter.getImsi());
            commons.put("mac", deviceReporter.getMac());
            commons.put("iccid", deviceReporter.getIccid());
            commons.put("android_id", deviceReporter.getAndroidId());
            commons.put("virtual_id", deviceReporter.getVirtualId());
            commons.put("oaid", paramsStore.getOaid());
            commons.put("aaid", paramsStore.getAaid());
            commons.put("df_id", paramsStore.getDfId());
            commons.put("uid", paramsStore.getUid());
            // Permission state is sampled when the payload is built, so it reflects the moment of
            // upload, not when the events were recorded.
            commons.put("has_phone_state", PermissionChecker.hasPhoneStatePermission(context));
            commons.put("has_storage", PermissionChecker.hasStoragePermission(context));
            DeviceInfo deviceInfo = new DeviceInfo(context);
            commons.put("app_version", deviceInfo.ver);
            commons.put("app_version_code", deviceInfo.versionCode);
            commons.put("channel", deviceInfo.els);
            commons.put("os", "Android");
            commons.put("os_version", deviceInfo.sav);
            commons.put("r", deviceInfo.resolution);
            commons.put("network", deviceInfo.network);
            commons.put("spec", deviceInfo.model);
            commons.put("sp", deviceInfo.sp);
            commons.put("lang", deviceInfo.lang);
            commons.put("lat", 0.0d);
            commons.put("lon", 0.0d);
            commons.put("sdk_ver", "v132");
            commons.put("city_key", deviceInfo.city);
            payload.put("commons", commons);
            // Events are serialised in list order, which uploadAppEvents sets as stored events
            // first, then the new batch.
            JSONArray eventArray = new JSONArray();
            Iterator it = events.iterator();
            while (it.hasNext()) {
                EventRecord eventRecord = (EventRecord) it.next();
                eventArray.put(eventRecord.toJson());
            }
            payload.put("events", eventArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Builds {"identity": {...}, "event_list": [...], "client_info": {...}}: the same identifier
     * fields as the app payload, with the app key under "appkey" instead of "app_key", and the
     * client details taken from DeviceInfo.toJson rather than flattened into identity.
     */
    private JSONObject buildAdPayload(Context context, ArrayList events) {
        JSONObject payload = new JSONObject();
        AdParamsStore paramsStore = AdParamsStore.getInstance(context);
        try {
            if (TextUtils.isEmpty(paramsStore.getAppParams())) {
                DeviceReporter.getInstance(context).initAppParams();
            }
            // If the stored params are still empty or lack "appid" or "publisher", JSONException
            // is thrown and an empty payload is returned, which uploadAdEvents does not store.
            JSONObject appParams = new JSONObject(paramsStore.getAppParams());
            JSONObject identity = new JSONObject();
            identity.put("appkey", appParams.getString("appid"));
            identity.put("publish", appParams.getString("publisher"));
            DeviceReporter deviceReporter = DeviceReporter.getInstance(context);
            identity.put("imei", deviceReporter.getImei());
            identity.put("imsi", deviceReporter.getImsi());
            identity.put("android_id", deviceReporter.getAndroidId());
            identity.put("virtual_id", deviceReporter.getVirtualId());
            identity.put("oaid", paramsStore.getOaid());
            identity.put("aaid", paramsStore.getAaid());
            identity.put("df_id", paramsStore.getDfId());
            identity.put("mac", deviceReporter.getMac());
            identity.put("iccid", deviceReporter.getIccid());
            identity.put("uid", paramsStore.getUid());
            identity.put("has_phone_state", PermissionChecker.hasPhoneStatePermission(context));
            identity.put("has_storage", PermissionChecker.hasStoragePermission(context));
            payload.put("identity", identity);
            // Order follows uploadAdEvents: the new batch first, then rows loaded from the
            // database.
            JSONArray eventArray = new JSONArray();
            Iterator it = events.iterator();
            while (it.hasNext()) {
                AdEventRecord adEventRecord = (AdEventRecord) it.next();
                eventArray.put(adEventRecord.toJson());
            }
            payload.put("event_list", eventArray);
            payload.put("client_info", new DeviceInfo(context).toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Reads column 1 of each pending row of the given type as the key and parses column 2 as JSON.
     * A row whose text fails to parse is logged and skipped, and a later row with the same key
     * overwrites the earlier one in the HashMap.
     */
    public Map loadPendingPayloads(Context context, int type) {
        HashMap payloads = new HashMap();
        Cursor cursor = DbHelper.getInstance(context).queryPendingPayloads(type);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        payloads.put(cursor.getString(1), new JSONObject(cursor.getString(2)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return payloads;
    }

    /**
     * Reads every stored ad-stat row into a SparseArray keyed by ad id. For each incoming stat it
     * then either adds the four counters onto the stored row and overwrites latestData, or inserts
     * the stat as a new row. endTransaction in finally rolls back when setTransactionSuccessful
     * wasn't reached, so an exception during the merge leaves the table unchanged.
     */
    public void mergeAdStats(Context context, SparseArray stats) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        int size = stats.size();
        // Returning early avoids opening a transaction when there is nothing to merge.
        if (size == 0) {
            return;
        }
        try {
            dbHelper.beginTransaction();
            SparseArray storedStats = new SparseArray();
            Cursor cursor = dbHelper.queryAdStats();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        AdStat adStat = new AdStat();
                        // Stored rows are read by fixed column positions (1, 3 to 6, 14 and 15),
                        // so these indexes must match the table's column order.
                        adStat.adId = cursor.getInt(1);
                        adStat.firstCount = cursor.getInt(3);
                        adStat.secondCount = cursor.getInt(4);
                        adStat.thirdCount = cursor.getInt(5);
                        adStat.fourthCount = cursor.getInt(6);
                        adStat.source = cursor.getString(14);
                        adStat.latestData = cursor.getString(15);
                        storedStats.put(adStat.adId, adStat);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            // Add the new counters to stored rows, or insert rows that don't exist yet
            for (int i = 0; i < size; i++) {
                AdStat incoming = (AdStat) stats.get(stats.keyAt(i));
                // Example: a stored firstCount of 5 and an incoming 2 give 7, written back by
                // updateAdStat; the stored row keeps its own source, and only latestData is
                // replaced.
                if (storedStats.indexOfKey(incoming.adId) >= 0) {
                    ((AdStat) storedStats.get(incoming.adId)).firstCount += incoming.firstCount;
                    ((AdStat) storedStats.get(incoming.adId)).secondCount += incoming.secondCount;
                    ((AdStat) storedStats.get(incoming.adId)).thirdCount += incoming.thirdCount;
                    ((AdStat) storedStats.get(incoming.adId)).fourthCount += incoming.fourthCount;
                    ((AdStat) storedStats.get(incoming.adId)).latestData = incoming.latestData;
                    dbHelper.updateAdStat((AdStat) storedStats.get(incoming.adId));
                    // Only for an existing row whose incoming source is "peacock" is
                    // updatePeacockStat called, and it receives the incoming firstCount (the
                    // delta, 2 in the example above), not the new total; newly inserted rows never
                    // trigger it.
                    if ("peacock".equals(incoming.source)) {
                        dbHelper.updatePeacockStat(incoming.adId, incoming.firstCount);
                    }
                } else {
                    dbHelper.insertAdStat(incoming);
                }
            }
            // Clearing the caller's SparseArray marks its counters as persisted, so passing the
            // same array again adds nothing twice; on an exception before this point the array
            // keeps its entries.
            stats.clear();
            AdLogger.log("****** 收集addAdUGC的结果持久化到数据库 size: " + size + " ******");
            dbHelper.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dbHelper.endTransaction();
        }
    }

    /**
     * Parses a JSON array of stat objects into a SparseArray keyed by adId and merges it. A
     * duplicate adId keeps only the last object, not a sum. A malformed element stops parsing, but
     * objects parsed before it are still merged; unparsable text gives an empty array and
     * mergeAdStats returns at once.
     */
    public void saveAdStatsJson(Context context, String json) {
        SparseArray stats = new SparseArray();
        try {
            JSONArray statArray = new JSONArray(json);
            int length = statArray.length();
            for (int i = 0; i < length; i++) {
                AdStat adStat = new AdStat(statArray.getJSONObject(i));
                stats.put(adStat.adId, adStat);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mergeAdStats(context, stats);
    }

    /**
     * Sends the stored app events plus the new batch in one request: JSON text, then
     * Encryptor.encrypt, then GzipUtil.compress, posted as field x with cps set to gzip. On HTTP
     * 200 every sent event is deleted. On any other code or a caught exception only the new batch
     * is saved, because loading the stored events never removed them.
     */
    public void uploadAppEvents(Context context, ArrayList events) {
        Encryptor encryptor = new Encryptor();
        DbHelper dbHelper = DbHelper.getInstance(context);
        try {
            ArrayList allEvents = loadAppEvents(context);
            allEvents.addAll(events);
            AdLogger.log("kaiwen uploadAppEventData size：" + allEvents.size());
            // Concatenating with an empty string turns the payload into its compact JSON text.
            String uploadData = "" + buildAppPayload(context, allEvents);
            AdLogger.log("kaiwen uploadAppEventData uploadData：" + uploadData);
            String encrypted = encryptor.encrypt(uploadData, false);
            AdLogger.log("kaiwen uploadAppEventData 加密data:" + encrypted);
            AdLogger.log("kaiwen uploadAppEventData 加密data size:" + encrypted.length());
            String compressed = GzipUtil.compress(encrypted);
            AdLogger.log("kaiwen uploadAppEventData gzip size：" + compressed.length());
            AdLogger.log("kaiwen uploadAppEventData gzip compressData：" + compressed);
            HttpRequester requester = HttpRequester.getInstance(context.getApplicationContext());
            LinkedHashMap params = new LinkedHashMap();
            params.put("x", compressed);
            params.put("cps", "gzip");
            // Only 200 counts as success; any other status, including other 2xx codes, falls
            // through to saving the batch.
            if (requester.postForCode(ApiUrls.appEventUrl, params) == 200) {
                AdLogger.log("kaiwen uploadAppEventData success");
                dbHelper.deleteAppEvents(allEvents);
                return;
            }
            // Keep the new events so they are sent with the next upload
            dbHelper.saveAppEvents(events);
            return;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception, since both paths through the try return; the new
        // batch is then saved as after a failed post.
        dbHelper.saveAppEvents(events);
    }

    /**
     * A null list becomes empty and the stored ad events are appended. A non-empty list becomes a
     * payload saved under a new UUID, and the ad-event table is then emptied. Every pending type-1
     * payload, old and new, is sent as one JSON array. A 200 deletes exactly those keys; any other
     * result leaves them pending for the next call.
     */
    public void uploadAdEvents(Context context, ArrayList events) {
        Encryptor encryptor = new Encryptor();
        AdParamsStore paramsStore = AdParamsStore.getInstance(context);
        try {
            if (events == null) {
                events = new ArrayList();
            }
            // addAll extends the caller's list in place, so after the call it also holds the
            // stored events.
            events.addAll(loadAdEvents(context));
            AdLogger.log("adEventBeans：" + events.size());
            boolean uploaded = true;
            Map pendingPayloads = loadPendingPayloads(context, 1);
            DbHelper dbHelper = DbHelper.getInstance(context);
            if (events.size() > 0) {
                // Store the new batch as a pending payload before sending
                JSONObject payload = buildAdPayload(context, events);
                // An empty payload lacks the app id or publisher: the stored events stay for later
                if (payload.length() > 0) {
                    String uuid = UUID.randomUUID().toString();
                    pendingPayloads.put(uuid, payload);
                    dbHelper.insertPendingPayload(uuid, payload.toString(), 1);
                    // The events are deleted right after their payload is stored, so a later call
                    // can't wrap them into a second payload; from here on they exist only inside
                    // the pending payload.
                    dbHelper.deleteAdEvents();
                }
            }
            JSONArray payloadArray = new JSONArray();
            AdLogger.log("uuidDataMap：" + pendingPayloads.size());
            // With nothing new and nothing pending the method returns without a request and
            // without touching the upload time.
            if (pendingPayloads.size() <= 0) {
                return;
            }
            // HashMap iteration order is unspecified, so payloads may be sent in an order other
            // than the one in which they were created.
            Iterator it = pendingPayloads.values().iterator();
            while (it.hasNext()) {
                payloadArray.put((JSONObject) it.next());
            }
            String uploadData = "" + payloadArray;
            AdLogger.log("上传统计明文：" + uploadData);
            AdLogger.log("上传统计明文size：" + uploadData.length());
            String encrypted = encryptor.encrypt(uploadData, false);
            AdLogger.log("加密data:" + encrypted);
            AdLogger.log("加密data size:" + encrypted.length());
            String compressed = GzipUtil.compress(encrypted);
            AdLogger.log("上传统计压缩文gzip size：" + compressed.length());
            AdLogger.log("上传统计压缩文gzip compressData：" + compressed);
            HttpRequester requester = HttpRequester.getInstance(context.getApplicationContext());
            LinkedHashMap params = new LinkedHashMap();
            params.put("x", compressed);
            params.put("cps", "gzip");
            // Timing covers only postForCode; the elapsed milliseconds are cast to int and stored
            // as the last response time only after a 200.
            long currentTimeMillis = System.currentTimeMillis();
            int code = requester.postForCode(ApiUrls.adEventUrl, params);
            if (code == 200) {
                paramsStore.setLastRespTime((int) (System.currentTimeMillis() - currentTimeMillis));
                // Only the keys gathered in this call's map are deleted, which are the ones just
                // sent.
                dbHelper.deletePendingPayloads(pendingPayloads.keySet(), 1);
                AdLogger.log("kaiwen--->code:" + code);
            } else {
                uploaded = false;
            }
            // uploaded turns false only for a non-200 code, and an exception skips this block, so
            // the upload time is written only after an accepted post.
            if (uploaded) {
                paramsStore.setLastUploadUgcTime(System.currentTimeMillis());
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when no network is available or the statistics text from
     * getStatisticsData(true) is empty. Otherwise the text is encrypted but not gzipped and posted
     * without a cps field. On acceptance it clears reported stats, events and ad stats and records
     * the response and upload times.
     */
    public void uploadStatistics(Context context) {
        if (!HttpRequester.isNetworkAvailable(context.getApplicationContext())) {
            return;
        }
        Encryptor encryptor = new Encryptor();
        AdParamsStore paramsStore = AdParamsStore.getInstance(context);
        DeviceReporter deviceReporter = DeviceReporter.getInstance(context);
        boolean uploaded = true;
        try {
            String uploadData = deviceReporter.getStatisticsData(true);
            AdLogger.log("上传统计明文：" + uploadData);
            if (TextUtils.isEmpty(uploadData)) {
                return;
            }
            String encrypted = encryptor.encrypt(uploadData, false);
            HttpRequester requester = HttpRequester.getInstance(context.getApplicationContext());
            LinkedHashMap params = new LinkedHashMap();
            params.put("x", encrypted);
            long currentTimeMillis = System.currentTimeMillis();
            // postForText returns the raw body; the status is cut from just after "<status>",
            // which is 8 characters and hence the +8, up to "</status>", so
            // "<status>1000</status>" yields "1000".
            String response = requester.postForText(ApiUrls.statisticsUrl, params);
            // The server answers with a <status> element; 1000 means accepted
            if (response.contains("<status>")
                    && "1000".equals(response.substring(response.indexOf("<status>") + 8, response.indexOf("</status>")))) {
                paramsStore.setLastRespTime((int) (System.currentTimeMillis() - currentTimeMillis));
                DbHelper dbHelper = DbHelper.getInstance(context);
                // The three tables are cleared only after status 1000, so a rejected or failed
                // upload leaves them in place.
                dbHelper.clearReportedStats(0);
                dbHelper.clearReportedEvents();
                dbHelper.clearReportedAdStats();
                AdLogger.log("kaiwen--->提交统计返回:" + response);
            } else {
                uploaded = false;
            }
            if (uploaded) {
                paramsStore.setLastUploadUgcTime(System.currentTimeMillis());
            }
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
