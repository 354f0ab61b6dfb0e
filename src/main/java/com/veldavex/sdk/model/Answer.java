package com.veldavex.sdk.model;

/**
 * One option of a question: the text shown and the value sent.
 */
public class Answer {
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
