package com.veldavex.sdk.request.task;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.request.HttpClient;
import com.veldavex.sdk.request.parser.AnswerParser;
import com.veldavex.sdk.request.url.UrlBuilder;
import com.veldavex.sdk.util.Logger;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.SubmittedAnswer;
import com.veldavex.sdk.model.SubmitResponse;
import com.veldavex.sdk.model.enums.AnswerType;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles answers submission
 */
public class AnswerSubmitter extends RequestController {

    /**
     * Code used to build the answer submission URL
     */
    public String offerCode;

    /**
     * Submits the answers to the server
     *
     * @param answers  the answer list
     * @param code the offer code to which the submission belong to
     * @param listener callback to receive the answer submit result
     * @return the async task that submits the answers
     */
    public AnswerTask submitAnswers(List<SubmittedAnswer> answers, String code, AnswerCallback listener) {
        // Each task takes the offer code when it is made, so a
        // later call does not change the offer of a task still waiting to run.
        this.offerCode = code;
        AnswerTask task = new AnswerTask(listener);
        // execute must be called from the main thread.
        task.execute(answers);
        return task;
    }

    /**
     * Builds the json to be posted to the server
     *
     * @param answers the answers to be posted
     * @return the json
     */
    private String buildJson(List<SubmittedAnswer> answers) {
        // Maps each answer id to an array of answer strings. For example, id 3 with answer a and
        // multi-punch id 5 with x and y give {"3":["a"], "5":["x","y"]}. Ids and values are always
        // emitted as quoted strings.
        String json = "{";
        for (int i = 0; i < answers.size(); i++) {
            SubmittedAnswer answer = answers.get(i);
            if (answer.getType() == AnswerType.MULTI_PUNCH) {
                String subjson = "";
                for (int c = 0; c < answer.getAnswers().size(); c++) {
                    // quote escapes quotes, backslashes and control characters, so answer text
                    // cannot break the JSON structure.
                    String ans = JSONObject.quote(String.valueOf(answer.getAnswers().get(c)));
                    // Commas go between items only. An empty multi-punch list gives [].
                    subjson += (c + 1 != answer.getAnswers().size() ? ans + "," : ans);
                }
                json += JSONObject.quote(String.valueOf(answer.getId())) + ":[" + subjson + "]";
            } else {
                json += JSONObject.quote(String.valueOf(answer.getId())) + ":["
                        + JSONObject.quote(String.valueOf(answer.getAnswer())) + "]";
            }
            // The closing brace is added only after the last entry. Earlier entries are followed
            // by a comma and a space.
            json += (i + 1 == answers.size() ? "}" : ", ");
        }
        // No answers close the braces here: "{}".
        return answers.isEmpty() ? "{}" : json;
    }

    /**
     * Interface used for answer submission callbacks
     */
    public interface AnswerCallback {

        /**
         * Triggers if the answer submission has succeeded and the response has been received
         *
         * @param response the response
         */
        void onSubmitted(SubmitResponse response);

        /**
         * Triggers if the answer submission has failed (for various reasons)
         *
         * @param exception the appropriate exception
         */
        void onError(OTException exception);

    }

    /**
     * Async task used for answer submission
     */
    public class AnswerTask extends AsyncTask<List<SubmittedAnswer>, Void, AnswerTask.AnswerResult> {

        private AnswerCallback listener;
        private final String code = AnswerSubmitter.this.offerCode;

        public AnswerTask(AnswerCallback listener) {
            this.listener = listener;
        }

        protected AnswerResult postAnswers(List<SubmittedAnswer>... params) {

            try {
                List<SubmittedAnswer> answers = params[0];
                String json = buildJson(answers);

                String url = UrlBuilder.buildAnswerUrl(code);

                // The JSON is sent as the data parameter with UTF-8 encoding.
                HttpClient client = new HttpClient(url, "UTF-8");
                client.addParam("data", json);
                List<String> feed = client.execute();

                // A missing or empty response counts as a failure. This bare Exception has no
                // message, so it ends up as 1010 with the default text.
                if (feed == null || feed.size() < 1)
                    throw new Exception();

                AnswerParser parser = new AnswerParser();
                // Only the first element of the feed is parsed.
                SubmitResponse submitResult = parser.parseSubmit(feed.get(0));

                return new AnswerResult(submitResult);
            } catch (UnknownHostException uhe) {
                return new AnswerResult(ErrorFactory.create(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException ste) {
                return new AnswerResult(ErrorFactory.create(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException jse) {
                return new AnswerResult(ErrorFactory.create(1007,
                        "The request did not succeed, unable to parse the response", ErrorLevel.ERROR));
            } catch (Exception e) {
                // There is no OTException branch here, so any OTException is recreated as 1010
                // carrying its own message. Other non-null messages are also shown to the user as
                // they are.
                Logger.log(e.getMessage());
                String message = e.getMessage();
                if (message == null)
                    message = "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.";
                return new AnswerResult(ErrorFactory.create(1010, message, ErrorLevel.ERROR));
            }

        }

        protected void deliver(AnswerResult result) {

            if (result.getError() == null)
                listener.onSubmitted(result.getResult());
            else
                listener.onError(result.getError());

        }

        @Override
        protected AnswerResult doInBackground(List<SubmittedAnswer>... params) {
            return postAnswers(params);
        }

        @Override
        protected void onPostExecute(AnswerResult result) {
            deliver(result);
        }

        /**
         * Represents the result of a answer submission
         */
        class AnswerResult {

            private SubmitResponse result;
            private OTException error;

            public AnswerResult(OTException error) {
                this.error = error;
            }

            public AnswerResult(SubmitResponse result) {
                this.result = result;
            }

            public SubmitResponse getResult() {
                return result;
            }

            public OTException getError() {
                return error;
            }
        }

    }

}
