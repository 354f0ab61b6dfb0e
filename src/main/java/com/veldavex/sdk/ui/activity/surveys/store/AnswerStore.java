/*
 * Keeps the collected survey answers in one list, shared through a single instance that is created
 * on first use.
 */
package com.veldavex.sdk.ui.activity.surveys.store;

import com.veldavex.sdk.model.QuestionAnswer;

import java.util.ArrayList;
import java.util.List;

public class AnswerStore {
    private List<QuestionAnswer> answers;
    private static AnswerStore ourInstance = null;

    protected AnswerStore() {
        this.answers = new ArrayList<QuestionAnswer>();
    }

    public static AnswerStore getInstance() {
        if(ourInstance == null) {
            ourInstance = new AnswerStore();
        }
        return ourInstance;
    }

    public void addAnswer(QuestionAnswer answer) {
        this.answers.add(answer);
    }

    public List<QuestionAnswer> getAnswers() {
        // Returns the live list, not a copy, so changes made through it change the stored answers;
        // clear empties that same list.
        return this.answers;
    }

    public void clear() {
        this.answers.clear();
    }
}
