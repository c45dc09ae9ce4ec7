package app.info;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new event gets its own UUID, by which it is deleted once it has been uploaded.
 */
public class EventRecord {
    public String eventKey;
    /**
     * Set when the record is constructed. time is in milliseconds, not taken at save or upload.
     */
    public String uuid = UUID.randomUUID().toString();
    public long time = System.currentTimeMillis();
    public String args;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_key", eventKey);
        json.put("uuid", uuid);
        json.put("time", time);
        json.put("args", args);
        return json;
    }
}
