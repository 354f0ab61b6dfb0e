/*
 * Turns an address and name/value pairs into a GET URL, opens it with ten-second connect and read
 * timeouts, and returns the status with the whole body decoded as UTF-8; fetch only prefixes the
 * fixed host.
 */
package unnamed;

import android.net.Uri;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * GET requests of the lock screen SDK, with the parameters as a query string. As with
 * HttpURLConnection, an error status throws (FileNotFoundException for 404).
 */
public class HttpClient {
    private static final int TIMEOUT_MS = 10000;

    private final String host;

    public HttpClient(String host) {
        this.host = host;
    }

    public HttpResponse fetch(String endpoint, List<Pair<String, String>> params) throws IOException {
        return request(host + endpoint, params);
    }

    public static HttpResponse request(String url, List<Pair<String, String>> params) throws IOException {
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Pair<String, String> param : params) {
                // appendQueryParameter percent-encodes each name and value, so params are passed
                // raw; a null params list sends the URL as parsed.
                uri.appendQueryParameter(param.first, param.second);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // The status is read first and kept for the response; getInputStream then throws for
            // codes of 400 and above, so returned responses carry codes below 400.
            int status = connection.getResponseCode();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new HttpResponse(status, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    public static class HttpResponse {
        private final int statusCode;
        private final String body;

        HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }
}
