package com.veldavex.sdk.model;

import java.io.Serializable;

/**
 * One option of a question: the text shown and the value sent.
 */
public class Answer implements Serializable {
    private String text;
    private String value;

    public Answer(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }
}
