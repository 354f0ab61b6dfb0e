/*
 * Shows a survey question with a single input field and reports the typed text as the answer. The
 * question and a numeric flag come from the fragment arguments. onCreateView restores the question
 * and creates its QuestionAnswer, onViewCreated sets the field's input type from the flag, and
 * getAnswer hides the keyboard and stores the trimmed text.
 */
package com.veldavex.sdk.ui.activity.surveys.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavex.sdk.ResourceIds;
import com.veldavex.sdk.model.QuestionAnswer;
import com.veldavex.sdk.model.Questions;

public class TextQuestionFragment extends BaseQuestionFragment {
    public static String questionKey = "input_question_key";
    /**
     * Argument key for the flag that switches the field to number-only input.
     */
    public static String numericKey = "input_numeric_key";
    private QuestionAnswer answer;
    private EditText answerEdit;
    Questions question;

    public TextQuestionFragment() {
    }

    /**
     * Each instance keeps its own question, in its arguments too, so a fragment the system
     * recreates has it. Call this before the fragment's view is created.
     */
    public static TextQuestionFragment newInstance(Questions question, boolean numeric) {
        TextQuestionFragment fragment = new TextQuestionFragment();
        fragment.question = question;
        Bundle args = new Bundle();
        args.putSerializable(questionKey, question);
        args.putBoolean(numericKey, numeric);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public QuestionAnswer getAnswer() {
        // Only the view that currently holds focus can supply the window token needed to close the
        // soft keyboard; when no view has focus, the keyboard step is skipped.
        View view = this.getActivity().getCurrentFocus();
        if(view != null) {
            InputMethodManager inputManager = (InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Trimming means that an input of "  42 " is stored as "42".
        String answerString = this.answerEdit.getText().toString().trim();
        answer.setValue(answerString);
        // Only a non-empty trimmed value marks the answer as answered. Whitespace-only or cleared
        // input is stored as "" and the answer is not answered.
        answer.setAnswered(!answerString.isEmpty());

        return answer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        question = (Questions) getArguments().getSerializable(questionKey);
        answer = new QuestionAnswer(question.getId(), question.getType());
        return inflater.inflate(ResourceIds.LayoutRes.ot_input_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getBoolean returns false when the key is absent, so a missing flag gives a plain text
        // field.
        boolean isNumeric = getArguments().getBoolean(numericKey);
        TextView txtQuestion = (TextView) view.findViewById(ResourceIds.IdRes.input_question_txt);
        answerEdit = (EditText) view.findViewById(ResourceIds.IdRes.input_answer_edit);

        if (isNumeric) {
            // TYPE_CLASS_NUMBER brings up a numeric keyboard for number questions.
            answerEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            answerEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        txtQuestion.setText(question.getText());
    }
}
