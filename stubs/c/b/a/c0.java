// Stands in for the shrunk HTTP client; hands on to OkHttp.
package c.b.a;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class c0 {
    private OkHttpClient client = new OkHttpClient();

    public void z(long timeout, TimeUnit unit) {
        client = client.newBuilder().connectTimeout(timeout, unit).build();
    }

    public void A(long timeout, TimeUnit unit) {
        client = client.newBuilder().readTimeout(timeout, unit).build();
    }

    public void B(long timeout, TimeUnit unit) {
        client = client.newBuilder().writeTimeout(timeout, unit).build();
    }

    public e x(g0 request) {
        return new e(client.newCall(request.request));
    }

    /** The shrunk client's call: b() executes it. */
    public static final class e {
        private final Call call;

        e(Call call) {
            this.call = call;
        }

        public l0 b() throws IOException {
            return new l0(call.execute());
        }
    }
}
