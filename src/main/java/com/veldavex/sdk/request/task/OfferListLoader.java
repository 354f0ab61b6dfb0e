package com.veldavex.sdk.request.task;

import android.os.AsyncTask;

import com.veldavex.sdk.error.ErrorFactory;
import com.veldavex.sdk.request.parser.OfferParser;
import com.veldavex.sdk.request.url.UrlBuilder;
import com.veldavex.sdk.util.Logger;
import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;
import com.veldavex.sdk.model.Offer;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Class that handles offer loading
 */
public class OfferListLoader extends RequestController {

    /**
     * Loads the offers asynchronously
     *
     * @param listener callback to receive the offers
     * @return the async task that loads the offers
     * @throws OTException an exception that you're provided with upon failure
     */
    public OfferListTask loadOffers(OfferListCallback listener) throws OTException {
        // Same flow as loadAllOffers except for the URL. Building the URL may throw on the calling
        // thread before any task exists.
        String url = UrlBuilder.getOffersUrl(false);
        OfferListTask task = new OfferListTask(listener);
        // execute must be called from the main thread. A fresh task is created per call because an
        // AsyncTask can run only once.
        task.execute(url);
        return task;
    }

    /**
     * Loads all the offers asynchronously
     *
     * @param listener callback to receive the offers
     * @return the async task that loads the offers
     * @throws OTException an exception that you're provided with upon failure
     */
    public OfferListTask loadAllOffers(OfferListCallback listener) throws OTException {
        String url = UrlBuilder.getAllOffersUrl();
        OfferListTask task = new OfferListTask(listener);
        task.execute(url);
        return task;
    }

    /**
     * Interface for receiving offers
     */
    public interface OfferListCallback {

        /**
         * Triggers when the offers have been received
         *
         * @param offers the offer list
         */
        void onLoaded(String page, int code, ArrayList<Offer> offers);

        /**
         * Triggers when a error has occurred during the offer loading
         *
         * @param exception the appropriate exception
         */
        void onError(OTException exception);
    }

    /**
     * Task that fetches the offer list
     */
    public class OfferListTask extends AsyncTask<String, Void, OfferListTask.OfferListResult> {

        private OfferListCallback listener;

        OfferListTask(OfferListCallback listener) { this.listener = listener; }

        /**
         * Runs on the background thread and never throws; every outcome becomes an
         * OfferListResult. Catch order matters: the network exceptions and JSONException must stay
         * above the generic Exception.
         */
        protected OfferListResult fetchOffers(String... params) {

            try {
                String json = request(params[0]);

                OfferParser parser = new OfferParser();
                // All three values are parsed from the same body. If any step throws, the values
                // already parsed are dropped and only the error is delivered.
                ArrayList<Offer> offers = parser.parseOffers(json);
                String page = parser.parsePage(json);
                int code = parser.parseCode(json);

                return new OfferListResult(page, code, offers);
            } catch (UnknownHostException uhe) {
                return new OfferListResult(ErrorFactory.create(1005,
                        "Connection failed. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (SocketTimeoutException ste) {
                return new OfferListResult(ErrorFactory.create(1006,
                        "Connection closed due to timeout. Please check your internet connection.", ErrorLevel.ERROR));
            } catch (JSONException jse) {
                // Any JSON failure, not only an empty list, is shown to the user as no offers for
                // the location.
                return new OfferListResult(ErrorFactory.create(1007,
                        "Sorry, there are no offers for your location at the moment, try again later", ErrorLevel.ERROR));
            } catch (OTException ote) {
                // Keeps the original code and message.
                return new OfferListResult(ote);
            } catch (Exception e) {
                // getMessage may be null. The user still gets the fixed 1000 message.
                Logger.log(e.getMessage());
                return new OfferListResult(ErrorFactory.create(1000,
                        "Sorry, something went wrong. We've been notified about this issue and we'll take a look at it shortly.",
                        ErrorLevel.ERROR));
            }

        }

        protected void deliver(OfferListResult result) {

            // Success is decided by the error alone. Page, code and offers are forwarded exactly
            // as parsed.
            if (result.getError() == null)
                listener.onLoaded(result.getPage(), result.getCode(), result.getOffers());
            else
                listener.onError(result.getError());

        }

        @Override
        protected OfferListResult doInBackground(String... params) {
            return fetchOffers(params);
        }

        @Override
        protected void onPostExecute(OfferListResult result) {
            // Runs on the main thread. It is skipped if the task was cancelled.
            deliver(result);
        }

        /**
         * Represents the result of an offer load
         */
        class OfferListResult {

            private ArrayList<Offer> offers;
            private String page;
            private int code;
            private OTException error;

            public OfferListResult(OTException error) {
                this.error = error;
            }

            public OfferListResult(String page, int code, ArrayList<Offer> offers) {
                this.page = page;
                this.code = code;
                this.offers = offers;
            }

            public String getPage() { return page; }

            public int getCode() { return code; }

            public OTException getError() {
                return error;
            }

            public ArrayList<Offer> getOffers() {
                return offers;
            }
        }

    }

}
