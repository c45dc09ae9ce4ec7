package app.device.info;

import java.io.InputStream;

/**
 * Reads the url to the end, so that it is fetched once; a failure is printed, not thrown.
 */
public class PrefetchThread extends Thread {
    private final HttpRequester requester;
    private final String url;

    public PrefetchThread(HttpRequester requester, String url) {
        this.requester = requester;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            InputStream in = requester.openStreamUrl(url, null);
            byte[] buffer = new byte[4096];
            // Each read overwrites the 4 KB buffer. The bytes are dropped; only reaching the end
            // matters.
            while (in.read(buffer) != -1) {
                // read to the end
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
