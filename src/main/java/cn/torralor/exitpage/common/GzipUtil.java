/*
 * Gzips text and returns it as Base64, ready to send as a text field.
 */
package cn.torralor.exitpage.common;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    /**
     * Base64 text of the gzipped UTF-8 bytes.
     */
    public static String compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes("UTF-8"));
        // Closing writes the gzip trailer, so the bytes must be read only after it.
        gzip.close();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
