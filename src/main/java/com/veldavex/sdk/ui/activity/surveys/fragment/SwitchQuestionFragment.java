/*
 * Shows a survey question as a single-choice group of radio buttons and reports the selected
 * option. As in the other question fragments, onCreateView restores the question from the
 * arguments and creates its QuestionAnswer. onViewCreated builds the buttons, and getAnswer reads
 * the selection back. The first option is pre-selected, so a choice is always present and the
 * answer is always marked answered.
 */
package com.veldavex.sdk.ui.activity.surveys.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.veldavex.sdk.ResourceIds;
import com.veldavex.sdk.model.QuestionAnswer;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.utils.DimensionUtils;

public class SwitchQuestionFragment extends BaseQuestionFragment {
    public static String switchKey = "switch_question_key";
    private QuestionAnswer answer;
    private RadioGroup radioGroup;
    private ViewGroup container;
    Questions question;

    public SwitchQuestionFragment() {
    }

    private void addRadioButtons(View view) {
        int topMargin = DimensionUtils.dpToPx(getActivity(), 5.0F);
        // The group is looked up here rather than in onViewCreated, so addRadioButtons must have
        // run before getAnswer uses radioGroup.
        radioGroup = (RadioGroup) view.findViewById(ResourceIds.IdRes.radio_group);
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Buttons follow answer order, so index i in the group is answer i; after the loop the
        // first button is checked, so the group starts with a selection.
        for(int i = 0; i < question.getAnswers().size(); ++i) {
            // The stored container is used only for layout parameters; the button is attached to
            // the group below instead.
            RadioButton radioButton = (RadioButton)inflater.inflate(ResourceIds.LayoutRes.ot_radio_button, container, false);
            radioButton.setText(question.getAnswers().get(i).getText());
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, topMargin, 0, 0);
            radioButton.setLayoutParams(params);
            radioGroup.addView(radioButton);
        }

        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
    }

    /**
     * Each instance keeps its own question, in its arguments too, so a fragment the system
     * recreates has it.
     */
    public static SwitchQuestionFragment newInstance(Questions question) {
        SwitchQuestionFragment fragment = new SwitchQuestionFragment();
        fragment.question = question;
        Bundle args = new Bundle();
        args.putSerializable(switchKey, question);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public QuestionAnswer getAnswer() {
        // Scans every button instead of stopping at the first checked one; a RadioGroup keeps at
        // most one button checked, so at most one value is set.
        for(int i = 0; i < this.radioGroup.getChildCount(); ++i) {
            RadioButton radioButton = (RadioButton)this.radioGroup.getChildAt(i);
            if(radioButton.isChecked()) {
                this.answer.setValue(this.question.getAnswers().get(i).getValue());
            }
        }

        // Marked answered unconditionally, because the pre-selected first option means a value has
        // always been chosen.
        this.answer.setAnswered(true);
        return this.answer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built from the question in the arguments, so it must have been made by newInstance.
        this.question = (Questions) getArguments().getSerializable(switchKey);
        this.answer = new QuestionAnswer(this.question.getId(), this.question.getType());
        this.container = container;
        return inflater.inflate(ResourceIds.LayoutRes.ot_switch_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView txtQuestion = (TextView) view.findViewById(ResourceIds.IdRes.switch_question_txt);
        txtQuestion.setText(this.question.getText());
        this.addRadioButtons(view);
    }
}
