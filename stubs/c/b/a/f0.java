// Stands in for the shrunk HTTP client's request builder; hands on to OkHttp.
package c.b.a;

import okhttp3.Request;

public final class f0 {
    private final Request.Builder builder = new Request.Builder();

    public f0 k(String url) {
        builder.url(url);
        return this;
    }

    public f0 i(String method, i0 body) {
        builder.method(method, body.body);
        return this;
    }

    public f0 f(String name, String value) {
        builder.header(name, value);
        return this;
    }

    public g0 g() {
        return new g0(builder.build());
    }
}
