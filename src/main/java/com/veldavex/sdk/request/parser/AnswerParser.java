/*
 * Builds a SubmitResponse from the reply's amount and message and ignores code. A missing amount
 * or message throws JSONException.
 */
package com.veldavex.sdk.request.parser;

import com.veldavex.sdk.model.SubmitResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer reply: {"code", "amount", "message"}.
 */
public class AnswerParser {
    public SubmitResponse parseSubmit(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new SubmitResponse(o.getString("amount"), o.getString("message"));
    }
}
