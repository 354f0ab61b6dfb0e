package com.veldavex.sdk.request.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.request.HttpClient;

import org.json.JSONException;

import java.io.IOException;

/**
 * Base of the loaders: GETs a URL and keeps the last task started, so it can be cancelled.
 */
public class RequestController {
    protected AsyncTask task;

    public void cancelPending() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public String request(String url) throws IOException, JSONException, OTException {
        return TextUtils.join("\n", new HttpClient(url, "UTF-8").execute());
    }
}
