/*
 * Writes into the inherited SubmittedAnswer fields, so this same object is what gets submitted.
 * The answered flag is set separately and is not derived from whether a value or values were set.
 */
package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.util.List;

/**
 * The answer a question screen collects; it is submitted as a SubmittedAnswer.
 */
public class QuestionAnswer extends SubmittedAnswer {
    private boolean answered;

    public QuestionAnswer(int id, AnswerType type) {
        this.id = id;
        this.type = type;
    }

    public void setValue(String value) {
        this.answer = value;
    }

    public void setValues(List<String> values) {
        this.answers = values;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isAnswered() {
        return answered;
    }
}
