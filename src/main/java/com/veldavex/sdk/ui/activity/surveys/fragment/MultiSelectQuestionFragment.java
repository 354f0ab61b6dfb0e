/*
 * Shows a survey question as a list of checkboxes, one per answer option, and reports the checked
 * options as the question's answer. The question arrives through the fragment arguments.
 * onCreateView reads it back and creates an empty QuestionAnswer for its id and type, and
 * onViewCreated fills in the question text and the checkboxes. getAnswer copies the checkbox
 * states into that QuestionAnswer, so it is meant to be called only after the view exists.
 */
package com.veldavex.sdk.ui.activity.surveys.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavex.sdk.ResourceIds;
import com.veldavex.sdk.model.QuestionAnswer;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.utils.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectQuestionFragment extends BaseQuestionFragment {
    /**
     * Argument key for the serialized question; the other question fragments each use a key of
     * their own.
     */
    public static String multiSelectKey = "multi_question_key";
    private LinearLayout checkboxLayout;
    private QuestionAnswer answer;
    /**
     * Kept from onCreateView so that each inflated checkbox gets layout params for this parent
     * without being attached to it.
     */
    private  ViewGroup container;
    Questions question;

    public MultiSelectQuestionFragment() {
    }

    /**
     * Each instance keeps its own question, in its arguments too, so a fragment the system
     * recreates has it.
     */
    public static MultiSelectQuestionFragment newInstance(Questions question) {
        MultiSelectQuestionFragment fragment = new MultiSelectQuestionFragment();
        fragment.question = question;
        Bundle args = new Bundle();
        args.putSerializable(multiSelectKey, question);
        fragment.setArguments(args);
        return fragment;
    }

    private void addCheckBoxes(View view) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 5dp converted to pixels for the current screen density, used as the space above each
        // checkbox.
        int topMargin = DimensionUtils.dpToPx(getActivity(), 5.0F);

        // Checkboxes are added in answer order, and getAnswer relies on that order to map a child
        // index back to its answer.
        for (int i = 0; i < question.getAnswers().size(); i++) {
            CheckBox checkBox = (CheckBox) inflater.inflate(ResourceIds.LayoutRes.ot_checkbox, container, false);
            checkBox.setText(question.getAnswers().get(i).getText());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, topMargin, 0, 0);
            checkBox.setLayoutParams(params);
            checkboxLayout.addView(checkBox);
        }
    }

    @Override
    public QuestionAnswer getAnswer() {
        List<String> set = new ArrayList<String>();
        // Assumes that child i of the layout is the checkbox for answer i; with answers A, B and C
        // and only B and C checked, the values are those of B and C, in that order.
        for (int i = 0; i < checkboxLayout.getChildCount(); i++) {
            CheckBox checkBox = (CheckBox) checkboxLayout.getChildAt(i);
            if (checkBox.isChecked()) {
                set.add(question.getAnswers().get(i).getValue());
            }
        }

        answer.setValues(set);
        // If nothing is checked, an empty list is stored and the answer is not answered.
        answer.setAnswered(set.size() > 0);

        return answer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The question is read again from the arguments, which survive recreation, instead of
        // relying on the field set in newInstance.
        question = (Questions) getArguments().getSerializable(multiSelectKey);
        answer = new QuestionAnswer(question.getId(), question.getType());
        this.container = container;
        return inflater.inflate(ResourceIds.LayoutRes.ot_multiselect_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        checkboxLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.checkbox_layout);
        TextView txtQuestion = (TextView) view.findViewById(ResourceIds.IdRes.multiselect_question_txt);

        txtQuestion.setText(question.getText());
        addCheckBoxes(view);
    }
}
