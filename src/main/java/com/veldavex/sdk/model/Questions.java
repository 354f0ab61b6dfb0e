/*
 * Every field is set once in the constructor and read only through getters. Being Serializable, a
 * question can travel in an Intent or Bundle, and its Answer elements are Serializable as well.
 */
package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.io.Serializable;
import java.util.List;

/**
 * A survey question: id, answer type, text and options.
 */
public class Questions implements Serializable {
    private int id;
    private AnswerType type;
    private String text;
    private List<Answer> answers;

    public Questions(int id, AnswerType type, String text, List<Answer> answers) {
        this.id = id;
        this.type = type;
        this.text = text;
        this.answers = answers;
    }

    public int getId() {
        return id;
    }

    public AnswerType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public List<Answer> getAnswers() {
        return answers;
    }
}
