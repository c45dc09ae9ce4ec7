/*
 * One ad's counters, read from a JSON object and merged into the ad_stats table.
 */
package app.info;

import org.json.JSONObject;

/**
 * The counters of one ad; the JSON keys are the ad-stats column names.
 */
public class AdStat {
    public int adId;
    public int firstCount;
    public int secondCount;
    public int thirdCount;
    public int fourthCount;
    public String source;
    public String latestData;

    public AdStat() {
    }

    /**
     * optInt and optString give 0 and "" for missing keys, so {"ad_id":3} becomes a stat whose
     * counts are all zero.
     */
    public AdStat(JSONObject json) {
        adId = json.optInt("ad_id");
        firstCount = json.optInt("first_count");
        secondCount = json.optInt("second_count");
        thirdCount = json.optInt("third_count");
        fourthCount = json.optInt("fourth_count");
        source = json.optString("source");
        latestData = json.optString("latest_data");
    }
}
