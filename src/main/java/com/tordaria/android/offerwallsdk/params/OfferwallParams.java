/*
 * Holds the options for an offerwall request and turns them into the query parameters the request
 * is built from. toMap puts each set field under a short key in a key-sorted map. It then merges
 * the entries of every promo, then the custom params, and when a secret is present it adds a
 * signature computed over everything gathered so far. The same fields move between components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle them in the same order, because
 * the Parcel carries no field names.
 */
package com.tordaria.android.offerwallsdk.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordaria.android.offerwallsdk.utils.ParamUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Offerwall request parameters
 */
public class OfferwallParams implements Parcelable {

    protected String apiKey;
    /**
     * The secret is written to the Parcel like the other fields, but it reaches toMap's output
     * only as the signature.
     */
    protected String secret;
    /**
     * Defaults to 0, so sign_version is sent unless setSignVersion(null) is called.
     */
    protected Integer signVersion = 0;
    protected String uid;
    protected String widget;
    protected String paymentSystem;
    /**
     * Boolean and numeric options are boxed so that null can mean unset: toMap sends a false value
     * but skips a null one.
     */
    protected Boolean evaluation;
    protected String countryCode;
    protected Boolean rewardVerification;
    protected Boolean thankYouPage;
    protected Boolean testMode;
    protected Double virtualCurrencyRate;
    protected String virtualCurrencyCode;
    protected String virtualCurrencyAmount;
    protected String pingbackUrl;
    protected String successUrl;
    protected CustomParams customParams;
    protected List<PromoParams> promos;
    protected String extraData;

    public OfferwallParams() {

    }

    /**
     * Convert params to a string map
     *
     * @return map of params
     */
    public Map<String, String> toMap() {
        // A TreeMap keeps its keys in natural String order, so the map handed to ParamUtils.sign
        // and returned to the caller is sorted, for example key, ps, uid, widget.
        Map<String, String> params = new TreeMap<>();
        // Strings are skipped when null or empty, so an empty uid adds no uid key rather than a
        // key with an empty value.
        if (!TextUtils.isEmpty(apiKey))
            params.put("key", ParamUtils.toParamValue(apiKey));
        if (!TextUtils.isEmpty(uid))
            params.put("uid", ParamUtils.toParamValue(uid));
        if (!TextUtils.isEmpty(widget))
            params.put("widget", ParamUtils.toParamValue(widget));
        if (!TextUtils.isEmpty(paymentSystem))
            params.put("ps", ParamUtils.toParamValue(paymentSystem));
        if (evaluation != null)
            params.put("evaluation", ParamUtils.toParamValue(evaluation));
        if (signVersion != null)
            params.put("sign_version", ParamUtils.toParamValue(signVersion));
        if (!TextUtils.isEmpty(countryCode))
            params.put("country_code", ParamUtils.toParamValue(countryCode));
        if (rewardVerification != null)
            params.put("rv", ParamUtils.toParamValue(rewardVerification));
        if (thankYouPage != null)
            params.put("th", ParamUtils.toParamValue(thankYouPage));
        if (testMode != null)
            params.put("tm", ParamUtils.toParamValue(testMode));
        if (virtualCurrencyRate != null)
            params.put("vcr", ParamUtils.toParamValue(virtualCurrencyRate));
        if (!TextUtils.isEmpty(virtualCurrencyCode))
            params.put("vcc", ParamUtils.toParamValue(virtualCurrencyCode));
        if (!TextUtils.isEmpty(virtualCurrencyAmount))
            params.put("vc", ParamUtils.toParamValue(virtualCurrencyAmount));
        if (!TextUtils.isEmpty(pingbackUrl))
            params.put("pingback_url", ParamUtils.toParamValue(pingbackUrl));
        if (!TextUtils.isEmpty(successUrl))
            params.put("success_url", ParamUtils.toParamValue(successUrl));
        // Promo entries are merged first and custom params after them, so a custom key overwrites
        // a promo or standard key of the same name. The secret and extraData fields are never
        // added to the map; the secret signs it.
        if (null != promos && !promos.isEmpty()) {
            // Promo keys take the form promo[type][key]; when two promos share a type and a key,
            // the later one in the list wins.
            for (int i = 0; i < promos.size(); i++) {
                params.putAll(promos.get(i).toMap());
            }

        }
        if (customParams != null) {
            params.putAll(customParams.toMap());
        }
        // Signing runs last so the signature covers every key added above but not the sign key
        // itself; without a secret the map is returned unsigned.
        if (!TextUtils.isEmpty(secret))
            params.put("sign", ParamUtils.sign(params, secret));
        return params;
    }

    /**
     * Set the signature version
     *
     * @param signVersion signature version
     */
    public void setSignVersion(Integer signVersion) {
        this.signVersion = signVersion;
    }

    /**
     * Set the application key
     *
     * @param key application key
     */
    public void setApiKey(String key) {
        this.apiKey = key;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public Integer getSignVersion() {
        return signVersion;
    }

    /**
     * Set a merchant user ID
     *
     * @param uid user ID
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Set the widget
     *
     * @param widget Widget type
     */
    public void setWidget(String widget) {
        this.widget = widget;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wrapper fields use writeValue, which records a type tag and so keeps null apart from a
        // value; writeString also carries null for the string fields.
        dest.writeString(this.apiKey);
        dest.writeString(this.secret);
        dest.writeValue(this.signVersion);
        dest.writeString(this.uid);
        dest.writeString(this.widget);
        dest.writeString(this.paymentSystem);
        dest.writeValue(this.evaluation);
        dest.writeString(this.countryCode);
        dest.writeValue(this.rewardVerification);
        dest.writeValue(this.thankYouPage);
        dest.writeValue(this.testMode);
        dest.writeValue(this.virtualCurrencyRate);
        dest.writeString(this.virtualCurrencyCode);
        dest.writeString(this.virtualCurrencyAmount);
        dest.writeString(this.pingbackUrl);
        dest.writeString(this.successUrl);
        dest.writeParcelable(this.customParams, 0);
        // writeTypedList writes a length of -1 for a null list, and createTypedArrayList reads
        // that back as null, so an unset promo list stays unset after the round trip.
        dest.writeTypedList(this.promos);
        dest.writeString(this.extraData);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding, removing or moving a
     * field on one side without the other shifts every later read.
     */
    protected OfferwallParams(Parcel in) {
        this.apiKey = in.readString();
        this.secret = in.readString();
        // readValue returns Object, so each read is cast back to the wrapper type that was
        // written; a value written as null reads back as null.
        this.signVersion = (Integer) in.readValue(Integer.class.getClassLoader());
        this.uid = in.readString();
        this.widget = in.readString();
        this.paymentSystem = in.readString();
        this.evaluation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.countryCode = in.readString();
        this.rewardVerification = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.thankYouPage = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.testMode = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.virtualCurrencyRate = (Double) in.readValue(Double.class.getClassLoader());
        this.virtualCurrencyCode = in.readString();
        this.virtualCurrencyAmount = in.readString();
        this.pingbackUrl = in.readString();
        this.successUrl = in.readString();
        this.customParams = in.readParcelable(CustomParams.class.getClassLoader());
        this.promos = in.createTypedArrayList(PromoParams.CREATOR);
        this.extraData = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel, including when one is nested inside
     * another Parcelable.
     */
    public static final Creator<OfferwallParams> CREATOR = new Creator<OfferwallParams>() {
        @Override
        public OfferwallParams createFromParcel(Parcel source) {
            return new OfferwallParams(source);
        }

        @Override
        public OfferwallParams[] newArray(int size) {
            return new OfferwallParams[size];
        }
    };
}
