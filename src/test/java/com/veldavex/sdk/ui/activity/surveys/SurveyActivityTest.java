/*
 * Drives the survey SDK's screens and loaders against a stub survey server, which is started
 * before each test. Loader callbacks push whatever they receive into the shared got list. result()
 * polls that list while idling the main looper, so asynchronous results are consumed in the order
 * they arrive. The tests cover the offer list and opening a survey, answering the question screens
 * and submitting, and loading a page and a localized survey. They also cover server errors
 * reaching onError with their codes, two back-to-back submissions, and question fragments keeping
 * their questions across saved state.
 */
package com.veldavex.sdk.ui.activity.surveys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norlenex.makemoney3.R;
import com.veldavex.sdk.SdkSettings;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Answer;
import com.veldavex.sdk.model.SubmittedAnswer;
import com.veldavex.sdk.model.Questions;
import com.veldavex.sdk.model.Offer;
import com.veldavex.sdk.model.QuestionAnswer;
import com.veldavex.sdk.model.SurveyQuestion;
import com.veldavex.sdk.model.enums.AnswerType;
import com.veldavex.sdk.request.task.AnswerSubmitter;
import com.veldavex.sdk.request.task.OfferListLoader;
import com.veldavex.sdk.request.task.PageLoader;
import com.veldavex.sdk.request.task.SurveyLoader;
import com.veldavex.sdk.model.SubmitResponse;
import com.veldavex.sdk.ui.activity.surveys.fragment.BaseQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.MultiSelectQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.SwitchQuestionFragment;
import com.veldavex.sdk.ui.activity.surveys.fragment.TextQuestionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;
import stubs.SurveyServer;

@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    /**
     * The stub server accepts this app id and secret pair; a different secret is refused with code
     * 1003 in serverErrorsReachOnError.
     */
    private static final String APP = "YOUR_VELDAVEX_APP_ID";
    private static final String SECRET = "YOUR_VELDAVEX_SECRET_KEY";

    /** What a loader's callback delivered: an error or the values. */
    private final List<Object> got = new ArrayList<>();

    /**
     * Shared callbacks that feed got; each callback invocation adds exactly one entry for result()
     * to take.
     */
    private final AnswerSubmitter.AnswerCallback answered = new AnswerSubmitter.AnswerCallback() {
        public void onSubmitted(SubmitResponse response) { got.add(response); }
        public void onError(OTException e) { got.add(e); }
    };

    private final OfferListLoader.OfferListCallback offers = new OfferListLoader.OfferListCallback() {
        public void onLoaded(String page, int code, ArrayList<Offer> list) { got.add(list); }
        public void onError(OTException e) { got.add(e); }
    };

    @Before
    public void start() throws Exception {
        StubServer.start();
    }

    private static <T> T await(Callable<T> value) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds. Each round idles the main looper so posted
        // callbacks run before the value is checked; null means not ready yet.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private Object result() throws Exception {
        // Removes the oldest entry, so results are read in arrival order; an empty list yields
        // null and keeps the wait going.
        return await(() -> got.isEmpty() ? null : got.remove(0));
    }

    private static View row(SurveyActivity activity, int i) throws Exception {
        ListView list = activity.findViewById(R.id.offer_list);
        return await(() -> {
            // populateItems lays the adapter's items out as child views of the shadowed ListView,
            // so getChildCount reflects them.
            shadowOf(list).populateItems();
            return list.getChildCount() > i ? list.getChildAt(i) : null;
        });
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void surveyListShowsOffersAndATapOpensTheSurvey() throws Exception {
        SdkSettings.getInstance().init(APP, SECRET, "list-user");
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        View row = row(activity, 0);
        assertEquals("Shopping habits", text(row, R.id.name));
        assertEquals("150", text(row, R.id.amount));
        assertEquals("credits", text(row, R.id.currency_name));
        ImageView image = row.findViewById(R.id.image);
        // The offer image loads asynchronously, so the test waits until a drawable is set.
        assertNotNull(await(image::getDrawable));
        row.performClick();
        // Null while the question screen has not yet replaced the list; once it has, the question
        // text is read from the whole window.
        assertEquals("Where do you shop?", await(() -> activity.findViewById(R.id.multiselect_question_txt) == null ? null
                : text(activity.getWindow().getDecorView(), R.id.multiselect_question_txt)));
        // Opening a survey sets the activity title to the survey's own text.
        assertEquals("Tell us how you shop", activity.getTitle().toString());
    }

    @Test
    public void answersTheThreeQuestionScreensAndSubmits() throws Exception {
        SdkSettings.getInstance().init(APP, SECRET, "survey-user");
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        View next = activity.findViewById(R.id.next_button);
        row(activity, 0).performClick();
        // The first question's checkboxes, kept so they can be checked after the first Next.
        LinearLayout boxes = await(() -> activity.findViewById(R.id.checkbox_layout));
        // Next with nothing checked must not advance: the checkbox layout is still there
        // afterwards.
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("nothing checked: stays", activity.findViewById(R.id.checkbox_layout));
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        ((CheckBox) boxes.getChildAt(2)).setChecked(true);
        // Checking the first and third boxes yields ["online","local"] for question 1 in the
        // submitted JSON.
        next.performClick();
        RadioGroup radios = activity.findViewById(R.id.radio_group);
        // The second radio button yields ["monthly"] for question 2.
        radios.getChildAt(1).performClick();
        next.performClick();
        EditText edit = activity.findViewById(R.id.input_answer_edit);
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        // The spaces around the text are trimmed: the server receives "Corner shop".
        edit.setText(" Corner shop ");
        next.performClick();
        // Looked up again because the fourth question brings its own field, this time numeric.
        edit = activity.findViewById(R.id.input_answer_edit);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText("120");
        next.performClick();
        // The server receives the answers keyed by question id, each value list as a JSON array.
        assertEquals("{\"1\":[\"online\",\"local\"], \"2\":[\"monthly\"], \"3\":[\"Corner shop\"], \"4\":[\"120\"]}",
                await(() -> SurveyServer.submitted("survey-user", "shopping")));
        // Back on the list, the done survey is no longer offered; all offers still hold it.
        await(() -> activity.findViewById(R.id.offer_list).getVisibility() == View.VISIBLE
                && ((ListView) activity.findViewById(R.id.offer_list)).getAdapter().getCount() == 1 ? true : null);
        // The cast is unchecked: on success the callback adds the offer list, but an error would
        // arrive as OTException and fail the cast.
        new OfferListLoader().loadOffers(offers);
        assertEquals("travel", ((ArrayList<Offer>) result()).get(0).getCode());
        new OfferListLoader().loadAllOffers(offers);
        assertEquals(2, ((ArrayList<Offer>) result()).size());
    }

    @Test
    public void loadsAPageAndASurvey() throws Exception {
        SdkSettings.getInstance().init(APP, SECRET, "page-user");
        // This callback reports the code and the URL as one string; the expected URL carries the
        // app id and user id as query parameters.
        new PageLoader().loadPage(new PageLoader.PageCallback() {
            public void onLoaded(String page, int code) { got.add(code + " " + page); }
            public void onError(OTException e) { got.add(e); }
        });
        assertEquals("200 http://surveys.veldavex.example/wall?app=" + APP + "&user=page-user", result());
        // "de" requests German; the callback adds the title and then the questions, so two
        // result() calls read them in that order.
        new SurveyLoader().loadSurvey(new SurveyLoader.SurveyCallback() {
            public void onLoaded(String text, ArrayList<SurveyQuestion> list) { got.add(text); got.add(list); }
            public void onError(OTException e) { got.add(e); }
        }, "shopping", "de", "x");
        assertEquals("Erzählen Sie uns, wie Sie einkaufen", result());
        ArrayList<SurveyQuestion> questions = (ArrayList<SurveyQuestion>) result();
        assertEquals(AnswerType.MULTI_PUNCH, questions.get(0).getType());
        // Answer values are codes rather than display labels: the first question's second answer
        // has value "malls".
        assertEquals("malls", questions.get(0).getAnswers().get(1).getValue());
        assertEquals(AnswerType.NUMERIC, questions.get(3).getType());
    }

    @Test
    public void serverErrorsReachOnError() throws Exception {
        // With the wrong secret, the stub refuses the signed request with 1003.
        SdkSettings.getInstance().init(APP, "wrong secret", "error-user");
        new OfferListLoader().loadOffers(offers);
        OTException refused = (OTException) result();
        assertEquals(1003, refused.getCode());
        assertEquals("Unknown app or wrong signature.", refused.getMessage());
        // No answers at all: the server refuses them, and the error is recoded as 1010.
        SdkSettings.getInstance().init(APP, SECRET, "error-user");
        // A local callback that still feeds got, so result() reads it like the shared ones.
        new AnswerSubmitter().submitAnswers(new ArrayList<SubmittedAnswer>(), "shopping", new AnswerSubmitter.AnswerCallback() {
            public void onSubmitted(SubmitResponse response) { got.add(response); }
            public void onError(OTException e) { got.add(e); }
        });
        OTException empty = (OTException) result();
        assertEquals(1010, empty.getCode());
        assertEquals("Please answer every question.", empty.getMessage());
    }

    @Test
    public void twoSubmissionsInARowReachTheirOwnOffers() throws Exception {
        SdkSettings.getInstance().init(APP, SECRET, "quick-user");
        // Both are submitted before either task runs.
        CountDownLatch submitted = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so both submissions wait behind this blocker;
        // the 10-second timeout frees it if the test fails first.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                submitted.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        AnswerSubmitter submitter = new AnswerSubmitter();
        // One submitter instance serves both calls, so each queued task must keep its own answers
        // and offer code.
        submitter.submitAnswers(answers("car", "Rome"), "travel", answered);
        submitter.submitAnswers(answers("online", "weekly", "Market", "40"), "shopping", answered);
        // Releases the blocker; the two submission tasks then run one after the other.
        submitted.countDown();
        // Each submission reports once, so two result() calls wait for both before the server's
        // records are checked.
        result();
        result();
        assertEquals("{\"1\":[\"car\"], \"2\":[\"Rome\"]}", SurveyServer.submitted("quick-user", "travel"));
        assertEquals("{\"1\":[\"online\"], \"2\":[\"weekly\"], \"3\":[\"Market\"], \"4\":[\"40\"]}",
                SurveyServer.submitted("quick-user", "shopping"));
    }

    private static ArrayList<SubmittedAnswer> answers(String... values) {
        ArrayList<SubmittedAnswer> list = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Ids count from 1 in argument order, each typed OPEN, so the values become the
            // server's "1", "2" and further keys.
            QuestionAnswer answer = new QuestionAnswer(i + 1, AnswerType.OPEN);
            answer.setValue(values[i]);
            list.add(answer);
        }
        return list;
    }

    @Test
    public void eachQuestionScreenKeepsItsOwnQuestion() {
        // A bare FragmentActivity hosts the fragments, so only the fragments' own state carries
        // the questions.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        List<Answer> options = Arrays.asList(new Answer("Yes", "y"), new Answer("No", "n"));
        SwitchQuestionFragment first = SwitchQuestionFragment.newInstance(new Questions(1, AnswerType.SINGLE_PUNCH, "First?", options));
        SwitchQuestionFragment second = SwitchQuestionFragment.newInstance(new Questions(2, AnswerType.SINGLE_PUNCH, "Second?", options));
        // Six fragments, two of each kind, go into one container; commitNow attaches them at once
        // so their views exist for the checks.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, first).add(android.R.id.content, second)
                .add(android.R.id.content, MultiSelectQuestionFragment.newInstance(new Questions(3, AnswerType.MULTI_PUNCH, "Third?", options)))
                .add(android.R.id.content, MultiSelectQuestionFragment.newInstance(new Questions(4, AnswerType.MULTI_PUNCH, "Fourth?", options)))
                .add(android.R.id.content, TextQuestionFragment.newInstance(new Questions(5, AnswerType.OPEN, "Fifth?", null), false))
                .add(android.R.id.content, TextQuestionFragment.newInstance(new Questions(6, AnswerType.NUMERIC, "Sixth?", null), true))
                .commitNow();
        assertEquals("First?", text(first.getView(), R.id.switch_question_txt));
        // getAnswer carries the question's id, and for a switch question it holds the first
        // option's value "y" before any choice is made.
        assertEquals(1, first.getAnswer().getId());
        assertEquals("y", first.getAnswer().getAnswer());
        String shown = "[1 First?, 2 Second?, 3 Third?, 4 Fourth?, 5 Fifth?, 6 Sixth?]";
        assertEquals(shown, questions(controller.get()));
        // The process is gone: the system makes the screens anew from their saved state.
        Bundle saved = new Bundle();
        // The bundle is sent through a Parcel so every saved value must really be serialized, as
        // when the process is recreated.
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The test's class loader is passed so the bundle's Parcelable classes can be
        // unmarshalled.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // A new activity set up from the restored bundle must show the same ids and questions in
        // the same order.
        assertEquals(shown, questions(Robolectric.buildActivity(FragmentActivity.class).setup(restored).get()));
    }

    /** Each question screen's answer id and the question it shows. */
    private static String questions(FragmentActivity host) {
        List<String> shown = new ArrayList<>();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Tries all three question-text ids on each fragment; only the id of its own kind is
            // found, giving one entry per fragment.
            for (int id : new int[] {R.id.switch_question_txt, R.id.multiselect_question_txt, R.id.input_question_txt}) {
                if (f.getView().findViewById(id) != null) {
                    shown.add(((BaseQuestionFragment) f).getAnswer().getId() + " " + text(f.getView(), id));
                }
            }
        }
        return shown.toString();
    }
}
