package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart form for a URL: text fields and files, in the order added.
 */
public class FormRequest {
    private final URL url;
    private final String charset;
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
     * The names of the fields added so far.
     */
    public List<String> getParams() {
        return new ArrayList<>(names);
    }
}
