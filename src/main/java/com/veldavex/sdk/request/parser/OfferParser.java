/*
 * Turns reply JSON into values. Each method parses the text on its own, so one reply can be read
 * separately for its code, its page and its offers.
 */
package com.veldavex.sdk.request.parser;

import com.veldavex.sdk.model.Offer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the offers and page replies: {"code", "page", "offers":[{"code","title","description","amount","image"}]}.
 */
public class OfferParser {
    public ArrayList<Offer> parseOffers(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("offers");
        ArrayList<Offer> offers = new ArrayList<Offer>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // code, title and amount are required and throw JSONException when missing. A missing
            // description becomes "", and a missing image becomes null.
            offers.add(new Offer(o.getString("code"), o.getString("title"), o.optString("description"),
                    o.getString("amount"), o.optString("image", null)));
        }
        return offers;
    }

    public String parsePage(String json) throws JSONException {
        return new JSONObject(json).getString("page");
    }

    public int parseCode(String json) throws JSONException {
        return new JSONObject(json).getInt("code");
    }
}
