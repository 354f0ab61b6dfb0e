/*
 * Runs the path from offers to a finished survey on one screen. The offer list and the question
 * area swap visibility. Tapping an offer loads its survey, and each question is shown in its own
 * fragment, chosen by answer type. The next button stores the current answer and moves on. After
 * the last question the stored answers are submitted; success clears the store and returns to the
 * offer list. The survey code and question index are kept in fields between these callbacks.
 */
package com.veldavex.sdk.ui.activity.surveys;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.veldavex.sdk.ResourceIds;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.SubmittedAnswer;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.QuestionAnswer;
import com.veldavex.sdk.model.SubmitResponse;
import com.veldavex.sdk.model.Survey;
import com.veldavex.sdk.model.SurveyQuestion;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.request.task.AnswerSubmitter;
import com.veldavex.sdk.request.task.OfferListLoader;
import com.veldavex.sdk.request.task.SurveyLoader;
import com.veldavex.sdk.sdk.OffersInit;
import com.veldavex.sdk.ui.activity.surveys.fragment.BaseQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.MultiSelectQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.SwitchQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.TextQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.store.AnswerStore;
import com.veldavex.sdk.ui.adapter.SurveyAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the offers; a tapped offer's survey is shown one question a screen, its answers collected
 * in AnswerStore and submitted after the last one.
 */
public class SurveyActivity extends FragmentActivity implements SurveyAdapter.OnSurveyClickListener, View.OnClickListener,
        OfferListLoader.OfferListCallback, SurveyLoader.SurveyCallback, AnswerSubmitter.AnswerCallback {
    /**
     * One loader is kept for all survey loads; offer and submit requests use a new object each
     * time.
     */
    private final SurveyLoader surveyLoader = new SurveyLoader();
    private SurveyAdapter adapter;
    private String code;
    private ArrayList<SurveyQuestion> questions;
    /**
     * Position in questions of the fragment now shown; reset to 0 on each survey load.
     */
    private int index;
    private BaseQuestionFragment shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.ot_survey_activity);
        OffersInit.getInstance().init(this);
        adapter = new SurveyAdapter(this, this);
        adapter.setCurrency(getString(ResourceIds.StringRes.ot_currency));
        ((ListView) findViewById(ResourceIds.IdRes.offer_list)).setAdapter(adapter);
        findViewById(ResourceIds.IdRes.next_button).setOnClickListener(this);
        loadOffers();
    }

    private void loadOffers() {
        // Hides the questions and the next button before loading, which also closes a finished
        // survey's screens.
        showQuestions(false);
        try {
            new OfferListLoader().loadOffers(this);
        } catch (OTException e) {
            onError(e);
        }
    }

    private void showQuestions(boolean show) {
        findViewById(ResourceIds.IdRes.offer_list).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(ResourceIds.IdRes.question_container).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(ResourceIds.IdRes.next_button).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Offer list callback: the page and code arguments are unused, and the list replaces the
     * adapter's items.
     */
    @Override
    public void onLoaded(String page, int code, ArrayList<Offer> offers) {
        adapter.setItems(offers);
    }

    @Override
    public void onSurveySelected(Survey survey) {
        code = survey.getCode();
        try {
            // The device language goes with the request, and no extra value is passed.
            surveyLoader.loadSurvey(this, code, Locale.getDefault().getLanguage(), null);
        } catch (OTException e) {
            onError(e);
        }
    }

    /**
     * Survey callback: clears answers left from an earlier survey before the first question is
     * shown.
     */
    @Override
    public void onLoaded(String text, ArrayList<SurveyQuestion> list) {
        setTitle(text);
        AnswerStore.getInstance().clear();
        questions = list;
        index = 0;
        showQuestions(true);
        showQuestion();
    }

    private void showQuestion() {
        SurveyQuestion question = questions.get(index);
        if (question.getType() == AnswerType.MULTI_PUNCH) {
            shown = MultiSelectQuestionFragment.newInstance(question);
        } else if (question.getType() == AnswerType.SINGLE_PUNCH) {
            shown = SwitchQuestionFragment.newInstance(question);
        } else {
            shown = TextQuestionFragment.newInstance(question, question.getType() == AnswerType.NUMERIC);
        }
        // commitNow attaches the fragment at once, so the next tap's getAnswer reaches this
        // fragment and not the one it replaced.
        getSupportFragmentManager().beginTransaction().replace(ResourceIds.IdRes.question_container, shown).commitNow();
    }

    @Override
    public void onClick(View v) {
        QuestionAnswer answer = shown.getAnswer();
        if (!answer.isAnswered()) {
            Toast.makeText(this, ResourceIds.StringRes.ot_answer_needed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A failed submit leaves the last screen up to be sent again: its answer is stored once.
        if (!AnswerStore.getInstance().getAnswers().contains(answer)) {
            AnswerStore.getInstance().addAnswer(answer);
        }
        // With 3 questions, taps at index 0 and 1 advance; at index 2, 2 + 1 < 3 fails and the
        // answers are sent.
        if (index + 1 < questions.size()) {
            index++;
            showQuestion();
        } else {
            new AnswerSubmitter().submitAnswers(new ArrayList<SubmittedAnswer>(AnswerStore.getInstance().getAnswers()), code, this);
        }
    }

    @Override
    public void onSubmitted(SubmitResponse response) {
        AnswerStore.getInstance().clear();
        Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
        loadOffers();
    }

    @Override
    public void onError(OTException exception) {
        // Errors only show a toast; the current screen stays as it was.
        Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
