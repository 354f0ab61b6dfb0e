/*
 * Collects form fields, then execute makes one request. With no fields it is a plain GET;
 * otherwise the fields form a urlencoded POST body. The reply is read line by line, from the error
 * stream when the status is 400 or above. An error reply's first line is parsed as JSON and thrown
 * through ErrorFactory.
 */
package com.veldavex.sdk.request;

import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls the surveys server: a GET, or a form POST once a parameter is added. The reply's lines are
 * returned; an error reply ({"code","message"}) is thrown as an OTException.
 */
public class HttpClient {
    private final String url;
    private final String charset;
    /**
     * Shared by addParam and execute; execute never clears it, so running the same client again
     * resends every earlier field.
     */
    private final StringBuilder form = new StringBuilder();

    public HttpClient(String url, String charset) {
        this.url = url;
        this.charset = charset;
    }

    public void addParam(String name, String value) throws IOException {
        // The first field gets no leading "&"; e.g. adding a=1 then b="x y" gives "a=1&b=x+y".
        form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(name, charset))
                .append('=').append(URLEncoder.encode(value, charset));
    }

    public List<String> execute() throws IOException, JSONException, OTException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // setDoOutput turns the request into a POST, so it is only set when there is a body to
        // send.
        if (form.length() > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(charset));
            out.close();
        }
        int status = connection.getResponseCode();
        // For a status of 400 or more, getInputStream would throw, so the body is read from the
        // error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        reader.close();
        connection.disconnect();
        if (status >= 400) {
            // An empty error body becomes "", which JSONObject rejects with a JSONException
            // instead of an OTException.
            JSONObject error = new JSONObject(lines.isEmpty() ? "" : lines.get(0));
            throw ErrorFactory.create(error.getInt("code"), error.getString("message"), ErrorLevel.ERROR);
        }
        return lines;
    }
}
