package com.veldavex.sdk.request.task;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.request.parser.SurveyParser;
import com.veldavex.sdk.request.url.UrlBuilder;
import com.veldavex.sdk.util.Logger;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.SurveyQuestion;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Class that handles survey loading requests
 */
public class SurveyLoader extends RequestController {

    /**
     * Loads the survey for a certain offer, cancelling any pending load
     *
     * @param listener   callback to receive the survey
     * @param surveyCode the survey code
     * @throws OTException a exception that is provided upon failure
     */
    public void loadSurvey(SurveyCallback listener,String surveyCode,  String lang, String extra1) throws OTException {
        // Runs before task is reassigned, so it acts on the previous load and not on this one.
        this.cancelPending();
        String url = UrlBuilder.getSurveyUrl(surveyCode, lang, extra1);
        // The inherited task field is not declared as SurveyTask, so the cast is needed to call
        // execute. No task is returned, so a caller cannot cancel this load directly.
        task = new SurveyTask(listener);
        ((SurveyTask) task).execute(url);

    }

    /**
     * Interface used for loading callbacks
     */
    public interface SurveyCallback {

        /**
         * Triggers when the survey has been received
         *
         * @param text the survey text
         * @param list the survey questions list
         */
        void onLoaded(String text, ArrayList<SurveyQuestion> list);

        /**
         * Triggers when a error has occurred during the survey loading
         *
         * @param exception the appropriate exception
         */
        void onError(OTException exception);
    }

    /**
     * Class that handles loading tasks
     */
    public class SurveyTask extends AsyncTask<String, Void, SurveyTask.SurveyResult> {

        private SurveyCallback listener;

        public SurveyTask(SurveyCallback listener) {
            this.listener = listener;
        }

        /**
         * Never throws. Unlike PageLoader, there is no OTException branch, so one thrown here is
         * reported as the generic 1000 error and its own code is lost.
         */
        protected SurveyResult fetchSurvey(String... params) {

            try {
                String json = request(params[0]);

                SurveyParser parser = new SurveyParser();
                // Text and list come from the same body. A failure in either drops both.
                String text = parser.parseText(json);
                ArrayList<SurveyQuestion> list = parser.parseList(json);

                return new SurveyResult(text, list);
            } catch (UnknownHostException uhe) {
                return new SurveyResult(ErrorFactory.create(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException ste) {
                return new SurveyResult(ErrorFactory.create(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException jse) {
                // Here a JSON failure is reported as a parse error, not as no offers.
                return new SurveyResult(ErrorFactory.create(1007,
                        "The request did not succeed, unable to parse the response", ErrorLevel.ERROR));
            } catch (Exception e) {
                Logger.log(e.getMessage());
                return new SurveyResult(ErrorFactory.create(1000,
                        "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.",
                        ErrorLevel.ERROR));
            }

        }

        protected void deliver(SurveyResult result) {

            // A null error marks success. Text and list are forwarded exactly as parsed.
            if (result.getError() == null)
                listener.onLoaded(result.getText(), result.getList());
            else
                listener.onError(result.getError());

        }

        @Override
        protected SurveyResult doInBackground(String... params) {
            return fetchSurvey(params);
        }

        @Override
        protected void onPostExecute(SurveyResult result) {
            // Runs on the main thread. It is skipped once the task is cancelled.
            deliver(result);
        }

        /**
         * Class that represents the result of a survey load
         */
        public class SurveyResult {

            /**
             * Holds either the error or the text and list. The constructor used decides which; the
             * other fields stay null.
             */
            private OTException error;
            private String text;
            private ArrayList<SurveyQuestion> list;

            public SurveyResult(OTException error) {
                this.error = error;
            }

            public SurveyResult(String text, ArrayList<SurveyQuestion> list) {
                this.text = text;
                this.list = list;
            }

            public OTException getError() {
                return error;
            }

            public ArrayList<SurveyQuestion> getList() {
                return list;
            }

            public String getText() {
                return text;
            }
        }

    }

}
