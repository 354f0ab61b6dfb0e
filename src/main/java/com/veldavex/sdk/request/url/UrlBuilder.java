/*
 * Builds signed request URLs for the surveys server. Each public method passes a path and its
 * extra parameters to build. build reads SdkSettings, puts the app and user ids first, and appends
 * an HMAC-SHA256 signature. SdkSettings must hold an app id and a secret key before any URL is
 * built.
 */
package com.veldavex.sdk.request.url;

import com.veldavex.sdk.SdkSettings;
import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds the surveys server's URLs from SdkSettings. Each query carries the app id and user
 * id and ends with "sign", the HMAC-SHA256 of the query before it under the secret key.
 */
public class UrlBuilder {
    private static final String HOST = "http://surveys.veldavex.example/";

    public static String getOffersUrl(boolean all) throws OTException {
        return build("offers", all ? "&all=1" : "");
    }

    public static String getAllOffersUrl() throws OTException {
        return getOffersUrl(true);
    }

    public static String getPageUrl() throws OTException {
        return build("page", "");
    }

    public static String getSurveyUrl(String surveyCode, String lang, String extra1) throws OTException {
        return build("survey", "&code=" + encode(surveyCode) + "&lang=" + encode(lang) + "&extra1=" + encode(extra1));
    }

    public static String buildAnswerUrl(String offerCode) throws OTException {
        return build("answer", "&code=" + encode(offerCode));
    }

    private static String build(String path, String params) throws OTException {
        SdkSettings settings = SdkSettings.getInstance();
        // The user id is not checked: a null one is encoded as an empty value, giving "user=".
        if (settings.getAppId() == null || settings.getSecretKey() == null) {
            throw ErrorFactory.create(1001, "The SDK has not been initialised with an app id and secret key.", ErrorLevel.ERROR);
        }
        // The signature covers only this query, not the host or path. Extra parameters are
        // appended as given, so callers encode them and start them with "&".
        String query = "app=" + encode(settings.getAppId()) + "&user=" + encode(settings.getUserId()) + params;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(settings.getSecretKey().getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(query.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned
                // (-1 gives "ff"), so the 32-byte MAC yields 64 characters.
                sign.append(String.format("%02x", b));
            }
            return HOST + path + "?" + query + "&sign=" + sign;
        } catch (Exception e) {
            // Any failure in creating or keying the MAC is reported as error 1000 with the cause's
            // message.
            throw ErrorFactory.create(1000, e.getMessage(), ErrorLevel.ERROR);
        }
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
