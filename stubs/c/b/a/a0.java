// Stands in for the shrunk HTTP client's media type; hands on to OkHttp.
package c.b.a;

import okhttp3.MediaType;

public final class a0 {
    final MediaType mediaType;

    private a0(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public static a0 c(String value) {
        return new a0(MediaType.get(value));
    }
}
