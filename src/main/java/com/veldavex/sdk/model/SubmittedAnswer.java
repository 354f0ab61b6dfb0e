package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.util.List;

/**
 * The answer to one question as it is submitted: one value, or the values of a multi-punch question.
 */
public class SubmittedAnswer {
    protected int id;
    protected AnswerType type;
    protected String answer;
    protected List<String> answers;

    public int getId() {
        return id;
    }

    public AnswerType getType() {
        return type;
    }

    public String getAnswer() {
        return answer;
    }

    public List<String> getAnswers() {
        return answers;
    }
}
