// Stands in for the shrunk HTTP client's response and its body; hands on to OkHttp.
package c.b.a;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class l0 {
    private final Response response;

    l0(Response response) {
        this.response = response;
    }

    public int n() {
        return response.code();
    }

    public m k() {
        return new m(response.body());
    }

    public void close() {
        response.close();
    }

    /** The shrunk client's response body. */
    public static final class m {
        private final ResponseBody body;

        m(ResponseBody body) {
            this.body = body;
        }

        public String p() throws IOException {
            return body.string();
        }

        public BufferedSource o() {
            return body.source();
        }
    }
}
