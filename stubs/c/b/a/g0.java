// Stands in for the shrunk HTTP client's request; hands on to OkHttp.
package c.b.a;

import okhttp3.Request;

public final class g0 {
    final Request request;

    g0(Request request) {
        this.request = request;
    }
}
