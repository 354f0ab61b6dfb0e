/*
 * Holds one offer's fields, set in the constructor and read through getters. The amount stays as
 * the server's text rather than a number. imageUrl can be null when the reply has no image.
 */
package com.veldavex.sdk.model;

/**
 * An offer as the survey list shows it: code, title, description, reward amount and image.
 */
public class Survey {
    private String code;
    private String title;
    private String description;
    private String amount;
    private String imageUrl;

    public Survey(String code, String title, String description, String amount, String imageUrl) {
        this.code = code;
        this.title = title;
        this.description = description;
        this.amount = amount;
        this.imageUrl = imageUrl;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Returns the title, so adapters that show toString, such as ArrayAdapter, use it as the
        // row text.
        return title;
    }
}
