/*
 * Fetches a page's JSON in the background, reads its page value and code with OfferParser, and
 * reports them or an error to a PageCallback. loadPage builds the URL and starts a PageTask.
 * doInBackground runs fetchPage off the main thread through the inherited request method.
 * fetchPage turns each outcome into a PageResult, and onPostExecute hands that result to deliver,
 * which calls exactly one of the two callback methods.
 */
package com.veldavex.sdk.request.task;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.request.parser.OfferParser;
import com.veldavex.sdk.request.url.UrlBuilder;
import com.veldavex.sdk.util.Logger;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * Class that handles page loading
 */
public class PageLoader extends RequestController {

    /**
     * Loads a page asynchronously
     *
     * @param listener callback to receive the page
     * @return the async task that loads the page
     * @throws OTException an exception that you're provided with upon failure
     */
    public PageTask loadPage(PageCallback listener) throws OTException {
        String url = UrlBuilder.getPageUrl();
        PageTask task = new PageTask(listener);
        // The URL is the task's only parameter, and fetchPage reads just params[0].
        task.execute(url);
        return task;
    }

    public class PageTask extends AsyncTask<String, Void, PageTask.PageResult> {

        private PageCallback listener;

        PageTask(PageCallback listener) { this.listener = listener; }

        protected PageResult fetchPage(String... params) {
            try {
                // Any exception thrown before the return is mapped to an error PageResult, so
                // deliver never gets null. The catch order matters: a host lookup failure gives
                // 1005, a timeout gives 1006, a parse failure gives 1007, and an OTException
                // passes through unchanged. Anything else is logged and becomes code 1000 with a
                // generic message.
                String json = request(params[0]);

                OfferParser parser = new OfferParser();
                String page = parser.parsePage(json);
                int code = parser.parseCode(json);

                return new PageResult(page, code);
            } catch (UnknownHostException uhe) {
                return new PageResult(ErrorFactory.create(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException ste) {
                return new PageResult(ErrorFactory.create(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException jse) {
                return new PageResult(ErrorFactory.create(1007,
                        "Sorry, there are no offers for your location at the moment, try again later", ErrorLevel.ERROR));
            } catch (OTException ote) {
                return new PageResult(ote);
            } catch (Exception e) {
                Logger.log(e.getMessage());
                return new PageResult(ErrorFactory.create(1000,
                        "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.",
                        ErrorLevel.ERROR));
            }

        }

        protected void deliver(PageResult result) {

            // A null error marks success. The success constructor never sets error, while the
            // error constructor leaves page null and code 0.
            if (result.getError() == null)
                listener.onLoaded(result.getPage(), result.getCode());
            else
                listener.onError(result.getError());

        }

        @Override
        protected PageResult doInBackground(String... params) {
            return fetchPage(params);
        }

        @Override
        protected void onPostExecute(PageResult result) {
            // AsyncTask calls onPostExecute on the main thread, so both callback methods run
            // there.
            deliver(result);
        }

        /**
         * Holds either the parsed page and code or a single OTException, never both.
         */
        class PageResult {

            private String page;
            private int code;
            private OTException error;

            public PageResult(String page, int code) {
                this.page = page;
                this.code = code;
            }

            public PageResult(OTException error) {
                this.error = error;
            }

            public String getPage() { return page; }

            public int getCode() { return code; }

            public OTException getError() {
                return error;
            }
        }

    }

    public interface PageCallback {

        void onLoaded(String page, int code);

        void onError(OTException error);
    }
}
