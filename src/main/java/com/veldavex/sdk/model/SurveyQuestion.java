package com.veldavex.sdk.model;

import com.veldavex.sdk.model.enums.AnswerType;

import java.util.List;

/**
 * A question as the survey loader loads it; the question screens show it as Questions.
 */
public class SurveyQuestion extends Questions {
    public SurveyQuestion(int id, AnswerType type, String text, List<Answer> answers) {
        super(id, type, text, answers);
    }
}
