/*
 * Builds and posts a multipart/form-data request. add collects name/value pairs in two parallel
 * lists, and send writes every part into an in-memory buffer, posts it with a fixed length, checks
 * the status and returns the answer line by line. Files are read whole into that buffer, so memory
 * use grows with their size, and each send makes a new boundary and connection.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart form for a URL: text fields and files, in the order added. A null value is sent as
 * an empty field.
 */
public class FormRequest {
    private static final String LINE = "\r\n";
    private final URL url;
    private final String charset;
    /**
     * names and values stay index-aligned: each add appends to both, and send pairs them by index.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public FormRequest(String url, String charset) throws IOException {
        this.url = new URL(url);
        this.charset = charset;
    }

    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }

    public void add(String name, File file) {
        names.add(name);
        values.add(file);
    }

    /**
     * Posts the form and returns the lines of the server's answer. An error status throws.
     */
    public List<String> send() throws IOException {
        // The boundary changes with the clock; it is also sent in the Content-Type header, so both
        // must use this same string.
        String boundary = "----FormBoundary" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < names.size(); i++) {
            Object value = values.get(i);
            // For field a with value 1 and charset UTF-8 the text part becomes --boundary, CRLF,
            // Content-Disposition: form-data; name="a", CRLF, Content-Type: text/plain;
            // charset=UTF-8, two CRLFs, then 1 and a closing CRLF.
            String head = "--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + names.get(i) + "\"";
            if (value instanceof File) {
                File file = (File) value;
                body.write((head + "; filename=\"" + file.getName() + "\"" + LINE
                        + "Content-Type: application/octet-stream" + LINE + LINE).getBytes(charset));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } else {
                body.write((head + LINE + "Content-Type: text/plain; charset=" + charset + LINE + LINE
                        + (value == null ? "" : value)).getBytes(charset));
            }
            body.write(LINE.getBytes(charset));
        }
        // The closing delimiter ends with an extra --; an empty form sends only this line.
        body.write(("--" + boundary + "--" + LINE).getBytes(charset));

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The whole body is known before connecting, so its exact size can be declared and the
            // body streamed without further buffering.
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Server returned status " + status);
            }
            List<String> answer = new ArrayList<>();
            // The answer is decoded in the same charset as the request.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            for (String line; (line = reader.readLine()) != null; ) {
                answer.add(line);
            }
            reader.close();
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
