package com.tordaria.android.offerwallsdk.utils;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Conversions between param values, string maps and bundles, and the request signature
 */
public class ParamUtils {

    /**
     * Convert a value to its query string form
     *
     * @param value value
     * @return string value, or null for null
     */
    public static String toParamValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Booleans are sent as "1" or "0"
     */
    public static String toParamValue(Boolean value) {
        return value == null ? null : (value ? "1" : "0");
    }

    /**
     * Doubles are sent in plain notation without trailing zeros
     */
    public static String toParamValue(Double value) {
        return value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Sign the params: hex HMAC-SHA256 with the secret over the sorted "key=value" pairs joined
     * by "&" (sign_version is one of the signed params)
     *
     * @param params params to sign
     * @param secret application secret
     * @return signature
     */
    public static String sign(Map<String, String> params, String secret) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (data.length() > 0) data.append('&');
            data.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Convert a bundle of strings to a sorted map
     *
     * @param bundle bundle, may be null
     * @return map of params
     */
    public static TreeMap<String, String> bundleToMap(Bundle bundle) {
        TreeMap<String, String> map = new TreeMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }

    /**
     * Convert a string map to a bundle
     *
     * @param map map of params
     * @return bundle
     */
    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }
}
