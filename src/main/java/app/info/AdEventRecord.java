/*
 * One ad event held as plain public fields, turned into JSON for the ad-event upload.
 */
package app.info;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEventRecord {
    public String event;
    public String uuid;
    public long time;
    public long creativeId;
    public String creativeMaterial;
    public String position;
    public int mode;
    public String args;
    public int serialNumber;

    /**
     * The keys are the short column names of the stored ad events.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("e", event);
        json.put("uuid", uuid);
        json.put("t", time);
        json.put("c_id", creativeId);
        json.put("c_m", creativeMaterial);
        json.put("pos", position);
        json.put("md", mode);
        json.put("args", args);
        json.put("sn", serialNumber);
        return json;
    }
}
