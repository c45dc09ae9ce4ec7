package cn.torralor.exitpage.common;

/**
 * The collector's addresses. Not final: the host app points them at its collector.
 */
public class ApiUrls {
    /**
     * Each address is built once from BASE, so only assigning the fields themselves moves them.
     */
    private static final String BASE = "http://localhost:8080/";
    public static String appEventUrl = BASE + "app/events";
    public static String adEventUrl = BASE + "ad/events";
    public static String statisticsUrl = BASE + "statistics";
}
