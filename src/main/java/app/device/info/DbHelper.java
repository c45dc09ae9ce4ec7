/*
 * Keeps the SDK's SQLite tables behind one process-wide helper: app events, ad events, queued
 * upload payloads, per-ad counters, launch and push stats, and cached ad records. Readers get
 * cursors, which they must close. Writers use per-table insert, update and delete helpers, each of
 * which calls getWritableDatabase itself. The transaction methods act on that same writable
 * database, so a caller can wrap several helpers between beginTransaction,
 * setTransactionSuccessful and endTransaction. Rows flagged reported by
 * DeviceReporter.getStatisticsData are removed by the clear methods here.
 */
package app.device.info;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.info.AdStat;
import app.info.EventRecord;

import java.util.List;
import java.util.Set;

/**
 * The SDK's one database. EventUploader and HttpRequester read some columns by position, so the
 * order of the columns is fixed; the placeholder columns hold those positions and nothing writes
 * them.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Created on the first getInstance call and then kept in this static field.
     */
    private static DbHelper instance;

    /**
     * onCreate runs only when the database file is new and onUpgrade is empty, so a changed schema
     * reaches existing installs only through a higher version and upgrade code.
     */
    private DbHelper(Context context) {
        super(context, "ad_sdk.db", null, 1);
    }

    /**
     * Synchronized so that two threads cannot each build a helper. Only the application context is
     * kept, so an Activity passed in is not held by the static field.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null)
            instance = new DbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // reported starts at 0. getStatisticsData(true) sets it to 1 on the rows it sends, and
        // clearReportedEvents deletes those rows.
        db.execSQL("CREATE TABLE app_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_key TEXT, UUID TEXT,"
                + " time INTEGER, args TEXT, reported INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE ad_events (_id INTEGER PRIMARY KEY AUTOINCREMENT, e TEXT, UUID TEXT, t INTEGER,"
                + " c_id INTEGER, c_m TEXT, pos TEXT, md INTEGER, args TEXT, sn INTEGER)");
        db.execSQL("CREATE TABLE pending_payloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, UUID TEXT, json TEXT, type INTEGER)");
        // The resulting positions are _id 0, ad_id 1, reported 2, first to fourth counts 3 to 6,
        // peacock_count 7, col8 to col13 at 8 to 13, source 14 and latest_data 15.
        db.execSQL("CREATE TABLE ad_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, ad_id INTEGER, reported INTEGER DEFAULT 0,"
                + " first_count INTEGER, second_count INTEGER, third_count INTEGER, fourth_count INTEGER,"
                + " peacock_count INTEGER DEFAULT 0" + placeholders(8, 14) + ", source TEXT, latest_data TEXT)");
        db.execSQL("CREATE TABLE stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, time INTEGER, reported INTEGER DEFAULT 0)");
        // The resulting positions are _id 0, is_show 1, package_name 2, col3 to col21 at 3 to 21,
        // and ad_data 22.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_show INTEGER, package_name TEXT"
                + placeholders(3, 22) + ", ad_data TEXT)");
    }

    /**
     * Appends ", colN TEXT" for each N from from up to to minus 1. For example, placeholders(8,
     * 14) adds col8 through col13, six columns. The names line up with positions only when from
     * equals the number of columns already declared.
     */
    private static String placeholders(int from, int to) {
        StringBuilder columns = new StringBuilder();
        for (int i = from; i < to; i++) {
            columns.append(", col").append(i).append(" TEXT");
        }
        return columns.toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor queryAppEvents() {
        return getReadableDatabase().query("app_events", null, null, null, null, null, null);
    }

    /**
     * Makes one insert per event with no transaction of its own, so a failure partway leaves the
     * earlier events stored. reported takes its default of 0.
     */
    public void saveAppEvents(List<EventRecord> events) {
        SQLiteDatabase db = getWritableDatabase();
        for (EventRecord event : events) {
            ContentValues values = new ContentValues();
            values.put("event_key", event.eventKey);
            values.put("UUID", event.uuid);
            values.put("time", event.time);
            values.put("args", event.args);
            db.insert("app_events", null, values);
        }
    }

    /**
     * Deletes by UUID, so any other row that shares an event's uuid is removed with it.
     */
    public void deleteAppEvents(List<EventRecord> events) {
        SQLiteDatabase db = getWritableDatabase();
        for (EventRecord event : events) {
            db.delete("app_events", "UUID = ?", new String[]{event.uuid});
        }
    }

    /**
     * Only rows already marked by getStatisticsData(true) go. Events saved after that marking
     * still have reported 0 and survive.
     */
    public void clearReportedEvents() {
        getWritableDatabase().delete("app_events", "reported = 1", null);
    }

    public Cursor queryAdEvents() {
        return getReadableDatabase().query("ad_events", null, null, null, null, null, null);
    }

    /**
     * Empties the whole table, including rows added after the caller last read it.
     */
    public void deleteAdEvents() {
        getWritableDatabase().delete("ad_events", null, null);
    }

    /**
     * Ordered by _id, so payloads of the given type come back oldest first.
     */
    public Cursor queryPendingPayloads(int type) {
        return getReadableDatabase().query("pending_payloads", null, "type = ?", new String[]{String.valueOf(type)}, null, null, "_id");
    }

    public void insertPendingPayload(String uuid, String json, int type) {
        ContentValues values = new ContentValues();
        values.put("UUID", uuid);
        values.put("json", json);
        values.put("type", type);
        getWritableDatabase().insert("pending_payloads", null, values);
    }

    /**
     * Each uuid is deleted only within the given type, so a payload of another type that has the
     * same UUID stays.
     */
    public void deletePendingPayloads(Set<String> uuids, int type) {
        SQLiteDatabase db = getWritableDatabase();
        for (String uuid : uuids) {
            db.delete("pending_payloads", "UUID = ? AND type = ?", new String[]{uuid, String.valueOf(type)});
        }
    }

    public Cursor queryAdStats() {
        return getReadableDatabase().query("ad_stats", null, null, null, null, null, null);
    }

    /**
     * Holds the values shared by insert and update. ad_id and source are set only on insert, so an
     * update never changes them.
     */
    private static ContentValues countsOf(AdStat stat) {
        ContentValues values = new ContentValues();
        values.put("first_count", stat.firstCount);
        values.put("second_count", stat.secondCount);
        values.put("third_count", stat.thirdCount);
        values.put("fourth_count", stat.fourthCount);
        values.put("latest_data", stat.latestData);
        return values;
    }

    public void insertAdStat(AdStat stat) {
        ContentValues values = countsOf(stat);
        values.put("ad_id", stat.adId);
        values.put("source", stat.source);
        getWritableDatabase().insert("ad_stats", null, values);
    }

    /**
     * Overwrites the counts of every row with this ad_id instead of adding to them, so callers
     * pass the totals. If no row matches, nothing is written.
     */
    public void updateAdStat(AdStat stat) {
        getWritableDatabase().update("ad_stats", countsOf(stat), "ad_id = ?", new String[]{String.valueOf(stat.adId)});
    }

    /**
     * The addition happens in SQL against the current value, so the caller needs no prior read. If
     * no row has adId, nothing changes.
     */
    public void updatePeacockStat(int adId, int count) {
        getWritableDatabase().execSQL("UPDATE ad_stats SET peacock_count = peacock_count + ? WHERE ad_id = ?",
                new Object[]{count, adId});
    }

    public void clearReportedAdStats() {
        getWritableDatabase().delete("ad_stats", "reported = 1", null);
    }

    public void clearReportedStats(int type) {
        getWritableDatabase().delete("stats", "reported = 1 AND type = ?", new String[]{String.valueOf(type)});
    }

    /**
     * is_show is bound as text and compared with the integer column. Rows come back in _id order.
     */
    public Cursor queryRecords(int isShow) {
        return getReadableDatabase().query("records", null, "is_show = ?", new String[]{String.valueOf(isShow)}, null, null, "_id");
    }

    /**
     * These share the single writable database, so a transaction begun here also covers writes
     * made through the other helpers on the same thread, until endTransaction.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }
}
