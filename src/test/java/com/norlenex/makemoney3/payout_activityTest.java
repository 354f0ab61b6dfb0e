/*
 * Tests the payout screen after the home screen has loaded the user's server credits into the
 * "cents" preferences. PayPal, Amazon, eBay and phone payouts subtract credits and send a request
 * to AppServer. Bank transfer and other payouts compose an email instead. Both are refused below
 * 50,000 credits. Helpers pick an amount in the open payout dialog, type into a dialog's text
 * field, and read the balance from "cents".
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class payout_activityTest {

    /** Opens payouts after the home screen loaded the user's credits from the server. */
    private static payout_activity open(String googleId) throws Exception {
        // Opening home first fills the "cents" preference that the payout screen and `balance`
        // read.
        ServerJobs.home(googleId);
        return Robolectric.buildActivity(payout_activity.class).setup().get();
    }

    private static int balance(payout_activity screen) {
        return screen.getSharedPreferences("cents", 0).getInt("cents", 0);
    }

    /** Picks an amount in the open payout dialog and sends it. */
    private static void send(int radioButton) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radioButton)).setChecked(true);
        dialog.findViewById(R.id.SEND_PAYOUT).performClick();
    }

    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        input(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the test reads the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paypalAmazonAndEbayPayoutsMoveCreditsToPending() throws Exception {
        // 200,000 credits cover all three payouts, 95,000 in total.
        AppServer.credit(ServerJobs.ME, 200000);
        ServerJobs.home(ServerJobs.ME);
        ActivityController<payout_activity> opened = Robolectric.buildActivity(payout_activity.class).setup();
        payout_activity screen = opened.get();
        int before = balance(screen);
        // Each row holds the button that opens the dialog, the amount's radio button, and that
        // amount.
        int[][] payouts = {{R.id.paypal_payout, R.id.radioButton3, 20}, {R.id.amazon_payout, R.id.radioButton4, 25},
                {R.id.ebay_payout, R.id.radioButton5, 50}};
        int paid = 0;
        for (int[] payout : payouts) {
            screen.findViewById(payout[0]).performClick();
            send(payout[1]);
            paid += payout[2];
            // Each unit paid costs 1000 credits. For example, after PayPal 20 and Amazon 25 the
            // balance is `before` minus 45,000.
            int expected = before - paid * 1000;
            // `expected` is a fresh local on each pass so the lambda can capture it.
            ServerJobs.until(() -> balance(screen) == expected);
        }
        List<String> requests = AppServer.payouts(ServerJobs.ME);
        // Only the last three requests are compared, since earlier tests may have added payouts
        // for the same account.
        assertEquals(List.of("payout_paypal 20", "payout_amazon 25", "payout_ebay 50"), requests.subList(requests.size() - 3, requests.size()));
        // Ten seconds of looper time let the screen refresh its balance label to `before` minus
        // 95,000 and the pending amount in `textView8`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals((before - 95000) + " Cr", ((TextView) screen.findViewById(R.id.textView3)).getText().toString());
        String pending = ((TextView) screen.findViewById(R.id.textView8)).getText().toString();
        assertTrue(pending, pending.endsWith(",0 $"));
        // closed, the screen refreshes its balance no more
        opened.pause().stop().destroy();
        ((TextView) screen.findViewById(R.id.textView3)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", ((TextView) screen.findViewById(R.id.textView3)).getText().toString());
    }

    @Test
    public void phoneTopUpAsksStoresAndSendsTheNumber() throws Exception {
        AppServer.credit(ServerJobs.ME, 5000);
        payout_activity screen = open(ServerJobs.ME);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM country "de" and this line number, the dialog is prefilled as "+49"
        // followed by the number.
        shadowOf(phone).setLine1Number("1701234567");
        shadowOf(phone).setSimCountryIso("de");
        int before = balance(screen);

        screen.findViewById(R.id.chargephone).performClick();
        assertEquals("+491701234567", input(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
        answer("+491701234567");
        // The confirmed number is stored in the "phnr" preferences and shown on the screen.
        assertEquals("+491701234567", screen.getSharedPreferences("phnr", 0).getString("phnr", null));
        assertEquals("+491701234567", ((TextView) screen.findViewById(R.id.phnr)).getText().toString());
        // The amount on `radioButton1` costs 5000 credits, and the request sends 5 together with
        // the number.
        send(R.id.radioButton1);
        ServerJobs.until(() -> balance(screen) == before - 5000);
        List<String> requests = AppServer.payouts(ServerJobs.ME);
        assertEquals("payout_phone 5 +491701234567", requests.get(requests.size() - 1));
    }

    @Test
    public void bankTransferAndOtherPayoutComposeEmails() throws Exception {
        AppServer.credit(ServerJobs.ME, 60000);
        payout_activity screen = open(ServerJobs.ME);
        screen.findViewById(R.id.banktransferbtn).performClick();
        Dialog bank = ShadowDialog.getLatestDialog();
        ((EditText) bank.findViewById(R.id.banktrans_fsname)).setText("Ana Example");
        ((EditText) bank.findViewById(R.id.banktrans_iban)).setText("DE02120300000000202051");
        bank.findViewById(R.id.completebanktrans).performClick();
        // Completing the bank form saves the IBAN under "banktrans_iban_input" in the
        // "banktransfer" preferences.
        assertEquals("DE02120300000000202051", screen.getSharedPreferences("banktransfer", 0).getString("banktrans_iban_input", null));
        send(R.id.radioButton6);
        // The started Intent wraps the mail Intent in `EXTRA_INTENT`. Its text holds the IBAN, the
        // `amount_100` label and the user's Google id.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("IBAN: DE02120300000000202051") && text.contains("AMOUNT: " + screen.getString(R.string.amount_100)));
        assertTrue(text.contains(ServerJobs.ME));

        screen.findViewById(R.id.other_payout).performClick();
        // For other payouts, the typed description ends the mail text.
        answer("Western Union to Ana Example, Lisbon");
        mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Western Union to Ana Example, Lisbon"));
    }

    @Test
    public void bankTransferAndOtherPayoutBelowFiftyThousandCreditsAreRefused() throws Exception {
        // 49,999 credits is one below the 50,000 that bank transfer and other payouts require.
        AppServer.credit("poor-user", 49999);
        payout_activity screen = open("poor-user");
        screen.findViewById(R.id.other_payout).performClick();
        assertEquals("Not enough credits!", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.banktransferbtn).performClick();
        // The bank form is completed with empty fields; sending is still refused for lack of
        // credits.
        ShadowDialog.getLatestDialog().findViewById(R.id.completebanktrans).performClick();
        send(R.id.radioButton5);
        assertEquals(screen.getString(R.string.nencr), ShadowToast.getTextOfLatestToast());
        // Neither refusal starts an activity, so no mail is composed.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
