/*
 * Checks how offerwall parameters become request parameters. The resulting map is sorted by key
 * and carries an HMAC-SHA256 sign computed over the other entries joined as key=value with &. The
 * map must be identical after a Parcel round trip. Promo params are built straight from a parcel
 * laid out as a type int followed by a Bundle, and their keys are nested as promo[type][key].
 */
package com.tordaria.android.offerwallsdk.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OfferwallParamsTest {

    /**
     * Writes p into a fresh parcel and rewinds to position 0 before reading it back, so both
     * writeToParcel and the CREATOR are exercised.
     */
    private static <T> T throughParcel(android.os.Parcelable p, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static PromoParams promo(int type, String... keyValues) {
        // Lays the parcel out as an int type followed by a Bundle, the order PromoParams.CREATOR
        // is expected to read.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(type);
        Bundle bundle = new Bundle();
        // keyValues alternates key and value; an odd count would index past the end on the missing
        // value.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        parcel.writeBundle(bundle);
        parcel.setDataPosition(0);
        return PromoParams.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void offerwallParamsGiveSortedSignedMapThatSurvivesParcel() throws Exception {
        OfferwallParams params = new OfferwallParams();
        params.setApiKey("app-key");
        params.setUid("user 7");
        params.secret = "s3cret";
        params.testMode = true;
        params.evaluation = false;
        params.virtualCurrencyRate = 1e7;
        params.customParams = new CustomParams();
        // The custom "uid" of "user 8" wins over the uid set above, since the signed string
        // carries uid=user 8.
        params.customParams.params.put("uid", "user 8");
        params.promos = Arrays.asList(promo(2, "k", "v"));

        Map<String, String> map = params.toMap();
        // The signed string lists every entry except sign, in key order. 1e7 appears as
        // vcr=10000000, true and false appear as 1 and 0, and the space in the uid stays
        // unencoded.
        String signed = "evaluation=0&key=app-key&promo[2][k]=v&sign_version=0&tm=1&uid=user 8&vcr=10000000";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("s3cret".getBytes("UTF-8"), "HmacSHA256"));
        StringBuilder sign = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits, so SHA-256's 32 bytes give a
        // 64-character sign.
        for (byte b : mac.doFinal(signed.getBytes("UTF-8"))) sign.append(String.format("%02x", b));
        assertEquals("[evaluation, key, promo[2][k], sign, sign_version, tm, uid, vcr]", map.keySet().toString());
        assertEquals(sign.toString(), map.get("sign"));

        assertEquals(map, throughParcel(params, OfferwallParams.CREATOR).toMap());
    }

    @Test
    public void promoParamsGiveNestedKeysAndSkipEmptyOnes() {
        PromoParams promo = throughParcel(promo(3, "x", "1", "long", "2", "empty", ""), PromoParams.CREATOR);
        // The empty value is dropped, and keys sort as plain strings, so promo[3][long] comes
        // before promo[3][x].
        assertEquals("{promo[3][long]=2, promo[3][x]=1}", promo.toMap().toString());
        try {
            // An empty key must throw; reaching fail means it was accepted.
            PromoParams.buildPromoKey(3, "");
            fail("an empty key must be refused");
        } catch (Exception expected) {
        }
    }
}
