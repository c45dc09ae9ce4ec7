package app.device.info;

import android.util.Log;

public class AdLogger {
    /** While off, AdParamsStore.getImsi gives "" whatever is stored. */
    public static boolean deviceInfoEnabled = true;

    /**
     * Logs at debug level under the tag "AdLogger".
     */
    public static void log(String msg) {
        Log.d("AdLogger", msg);
    }
}
