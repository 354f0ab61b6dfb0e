/*
 * Holds one promo's key/value pairs under a numeric promo type and expands them into bracketed
 * request keys such as promo[3][code], which OfferwallParams merges into its request map. Across a
 * Parcel, the type goes first and the pairs follow as a Bundle converted by ParamUtils.
 */
package com.tordaria.android.offerwallsdk.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordaria.android.offerwallsdk.utils.ParamUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Promo params
 */
public class PromoParams implements Parcelable {

    protected int promoType;

    private TreeMap<String, String> params = new TreeMap<>();

    protected PromoParams() {

    }

    protected PromoParams(Parcel in) {
        promoType = in.readInt();
        // read params
        params = ParamUtils.bundleToMap(in.readBundle());
    }

    /**
     * Builds the request key from the type and a key, so type 3 and key code give promo[3][code];
     * a null or empty key throws.
     */
    public static String buildPromoKey(int promoType, String key) throws Exception {
        if (TextUtils.isEmpty(key)) throw new Exception("Promo key must be not empty");
        return String.format("promo[%1$s][%2$s]", String.valueOf(promoType), key);
    }

    /**
     * Convert params to a string map
     *
     * @return map of params
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new TreeMap<>();


        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Pairs with a null or empty key or value are dropped, and because the key is checked
            // here, buildPromoKey does not throw inside this loop.
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                try {
                    map.put(buildPromoKey(promoType, entry.getKey()), entry.getValue());
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return map;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int must come first to match the read order of the Parcel constructor.
        dest.writeInt(promoType);
        dest.writeBundle(ParamUtils.mapToBundle(params));
    }

    public static final Creator<PromoParams> CREATOR = new Creator<PromoParams>() {
        @Override
        public PromoParams createFromParcel(Parcel in) {
            return new PromoParams(in);
        }

        @Override
        public PromoParams[] newArray(int size) {
            return new PromoParams[size];
        }
    };
}
