package com.tordaria.android.offerwallsdk.params;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tordaria.android.offerwallsdk.utils.ParamUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Custom params, sent as they are; they overwrite standard params of the same name
 */
public class CustomParams implements Parcelable {

    protected TreeMap<String, String> params = new TreeMap<>();

    protected CustomParams() {

    }

    protected CustomParams(Parcel in) {
        params = ParamUtils.bundleToMap(in.readBundle());
    }

    /**
     * Convert params to a string map; entries with an empty key or value are skipped
     *
     * @return map of params
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                map.put(entry.getKey(), entry.getValue());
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
        dest.writeBundle(ParamUtils.mapToBundle(params));
    }

    public static final Creator<CustomParams> CREATOR = new Creator<CustomParams>() {
        @Override
        public CustomParams createFromParcel(Parcel in) {
            return new CustomParams(in);
        }

        @Override
        public CustomParams[] newArray(int size) {
            return new CustomParams[size];
        }
    };
}
