// Stands in for the shrunk HTTP client's request body; hands on to OkHttp.
package c.b.a;

import okhttp3.RequestBody;

public final class i0 {
    final RequestBody body;

    private i0(RequestBody body) {
        this.body = body;
    }

    public static i0 b(a0 type, String content) {
        return new i0(RequestBody.create(type.mediaType, content));
    }
}
