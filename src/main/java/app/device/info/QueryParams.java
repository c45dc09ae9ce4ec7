/*
 * Collects URL-encoded key-value pairs into a query or form body. encode can be called at any
 * time.
 */
package app.device.info;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL-encoded "k=v&k2=v2" in the order added, "" when empty.
 */
public class QueryParams {
    private final StringBuilder query = new StringBuilder();

    /**
     * For example, add("a b", "x&y") then add("c", "1") gives "a+b=x%26y&c=1". URLEncoder throws
     * on a null key or value.
     */
    public void add(String key, String value) throws UnsupportedEncodingException {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    public String encode() {
        return query.toString();
    }
}
