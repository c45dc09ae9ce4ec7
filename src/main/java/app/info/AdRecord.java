package app.info;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cached ad. Its URLs are "" until parseAdData finds them in adData.
 */
public class AdRecord {
    public String packageName;
    public String adData;
    public String primaryUrl = "";
    public String secondaryUrl = "";

    /**
     * A missing key gives "". Text that is not a JSON object leaves both URLs unchanged.
     */
    public void parseAdData() {
        try {
            JSONObject data = new JSONObject(adData);
            primaryUrl = data.optString("primaryUrl");
            secondaryUrl = data.optString("secondaryUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
