package app.device.info;

public class UserAgents {
    /**
     * Created lazily without synchronization; the instance holds no state.
     */
    private static UserAgents instance;

    public static UserAgents getInstance() {
        if (instance == null)
            instance = new UserAgents();
        return instance;
    }

    /**
     * The system's "http.agent", "" when unset: a header value may not be null.
     */
    public String getAgent() {
        return System.getProperty("http.agent", "");
    }
}
