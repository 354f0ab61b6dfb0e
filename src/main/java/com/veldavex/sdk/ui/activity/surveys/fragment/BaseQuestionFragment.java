package com.veldavex.sdk.ui.activity.surveys.fragment;

import android.support.v4.app.Fragment;

import com.veldavex.sdk.model.QuestionAnswer;

/**
 * A question screen: gives the answer its views hold.
 */
public abstract class BaseQuestionFragment extends Fragment {
    public abstract QuestionAnswer getAnswer();
}
