package com.norlenex.makemoney3;

import android.app.Activity;

/**
 * Asks the app's server for the one-time free credits of a special offer
 * (execute("freecredits", google id, "diacollect")); the server adds them to the user's credits,
 * and the new balance is kept as backend keeps it.
 */
public class CreditRequestTask extends backend {

    public CreditRequestTask(Activity activity) {
        super(activity);
    }
}
