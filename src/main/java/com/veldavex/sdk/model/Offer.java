package com.veldavex.sdk.model;

/**
 * An offer as the offer list loads it; the survey list shows it as a Survey.
 */
public class Offer extends Survey {
    public Offer(String code, String title, String description, String amount, String imageUrl) {
        super(code, title, description, amount, imageUrl);
    }
}
