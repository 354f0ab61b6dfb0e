/*
 * Parses the survey reply in two passes over the same JSON string: parseText reads the title, and
 * parseList builds the questions with their answer options. Each method parses the string afresh,
 * so they may be called in any order.
 */
package com.veldavex.sdk.request.parser;

import com.veldavex.sdk.model.Answer;
import com.veldavex.sdk.model.SurveyQuestion;
import com.veldavex.sdk.model.enums.AnswerType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the survey reply: {"text", "questions":[{"id","type","text","answers":[{"text","value"}]}]}.
 */
public class SurveyParser {
    public String parseText(String json) throws JSONException {
        return new JSONObject(json).getString("text");
    }

    public ArrayList<SurveyQuestion> parseList(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("questions");
        ArrayList<SurveyQuestion> list = new ArrayList<SurveyQuestion>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject question = array.getJSONObject(i);
            // Answers are optional: with no "answers" array the question gets an empty list rather
            // than failing.
            JSONArray options = question.optJSONArray("answers");
            List<Answer> answers = new ArrayList<Answer>();
            for (int j = 0; options != null && j < options.length(); j++) {
                answers.add(new Answer(options.getJSONObject(j).getString("text"), options.getJSONObject(j).getString("value")));
            }
            // An unknown "type" makes valueOf throw IllegalArgumentException, not JSONException.
            list.add(new SurveyQuestion(question.getInt("id"), AnswerType.valueOf(question.getString("type")), question.getString("text"), answers));
        }
        return list;
    }
}
