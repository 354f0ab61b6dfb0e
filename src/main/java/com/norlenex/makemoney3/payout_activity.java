/*
 * Shows the user's credit balance, pending amount and phone number, and lets them ask for a payout
 * by phone top-up, PayPal, Amazon, eBay, bank transfer or a free-form email. onCreate reads these
 * values from SharedPreferences, wires the buttons to onClick, and starts a 10-second refresh loop
 * and a one-time tutorial. onClick dispatches on the clicked view id: a method button builds a
 * payout dialog whose visible amounts depend on the method and records payoutMethod, and the
 * dialog's send button turns the checked option into a "cashout" call on backend. The phone path
 * first gets a number, sometimes through a READ_PHONE_STATE request answered in
 * onRequestPermissionsResult, and only then opens the dialog. The dialog widgets, payoutMethod and
 * userMessage are fields shared across these steps and are overwritten each time a dialog is
 * built.
 */
package com.norlenex.makemoney3;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Registers itself as the click listener for the screen buttons and for the abort and send buttons
 * inside each payout dialog, so one onClick serves all of them.
 */
public class payout_activity extends AppCompatActivity implements View.OnClickListener {
    //** layout elements
    //** buttons
    Button abortButton;
    Button paypalButton;
    Button amazonButton;
    Button ebayButton;
    Button otherButton;
    Button completeBankTransButton;
    /**
     * Balance in credits from the "cents" preference file under the key "cents". onCreate loads it
     * and the refresh loop reloads it, and the 50000 threshold on the other and bank transfer
     * paths is checked against it.
     */
    int credits;
    //** radio buttons
    RadioGroup amountGroup;
    /**
     * Reassigned each time a payout dialog is built. The SEND_PAYOUT branch compares the checked
     * id against these, so they have to belong to the dialog currently on screen.
     */
    RadioButton amountOption1;
    RadioButton amountOption2;
    RadioButton amountOption3;
    RadioButton amountOption4;
    RadioButton amountOption5;
    RadioButton amountOption6;

    //** bank transfer
    EditText bankFsNameInput;
    /**
     * Bound only when the bank transfer dialog is built. The Complete press reads them from that
     * same dialog and saves their text under the banktrans_* keys.
     */
    EditText bankStreetNrInput;
    EditText bankCityInput;
    EditText bankCountryInput;
    EditText bankNameInput;
    EditText bankBankCityInput;
    EditText bankSwiftInput;
    EditText bankIbanInput;
    EditText bankCountryCodeInput;

    //** phone
    Button chargePhoneButton;

    //** bank transfer
    Button bankTransferButton;

    //** dialog bank transfer
    Dialog bankTransferDialog;

    //** backbutton
    Button backButton;

    //** labels
    TextView dateLabel;
    TextView balanceLabel;
    String creditsText;
    /**
     * Read from the "google" preferences under "id" and may be null if never saved. It is passed
     * unchanged to every backend call and email body.
     */
    String userId;
    String userEmail;
    TextView emailLabel;
    TextView phoneInfoLabel;
    TextView phoneLabel;
    TextView pendingLabel;

    //** tutorial
    int tutorialStep = 0;
    /**
     * Created while the activity is constructed, so it posts to the main thread. onDestroy clears
     * all of its callbacks, and that is what stops the self-reposting refresh loop.
     */
    Handler handler = new Handler();

    //** payout
    Dialog payoutDialog;
    /**
     * Filled when a dialog opens, but SEND_PAYOUT reads the radio group again before deciding, so
     * the request uses the current selection.
     */
    int selectedAmountId = 0;
    /**
     * Fifth argument of the cashout request, set by whichever method dialog was opened last; for
     * example, after the eBay button it is "payout_ebay". The bank transfer dialog leaves it
     * unchanged.
     */
    String payoutMethod = "";
    /**
     * The activity itself, so it lives only as long as the activity. It is used inside anonymous
     * listeners, where this would refer to the listener object.
     */
    Context appContext = this;

    /**
     * Shared text holder: it keeps the typed phone number, the free-form message or the composed
     * bank details, depending on which flow wrote it last. showMoreInfoDialog prefills its input
     * from whatever is in it.
     */
    private String userMessage = "";

    //** tutorial
    public void showTutorial() {
        // Builds one showcase step from tutorialStep: step 0 points at the pending label and step
        // 1 at the PayPal button. When step 0 hides, the listener advances the counter and calls
        // this method again after 1000 ms.
        ShowcaseView.Builder showCase = new ShowcaseView.Builder(this);

        if (tutorialStep == 0) {
            showCase.setTarget(new ViewTarget(R.id.textView8, this));
            showCase.setContentTitle(getString(R.string.pending));
            showCase.setContentText(getString(R.string.crthatareweiating));
        }

        if (tutorialStep == 1) {
            showCase.setTarget(new ViewTarget(R.id.paypal_payout, this));
            showCase.setContentTitle(getString(R.string.chosehowtopayout));
            // The tutorial is marked as seen when step 1 is built, not when it is dismissed.
            // onCreate checks this "payout" key and skips the tutorial once it holds 1.
            SharedPreferences prefs = getSharedPreferences("SC_tutorials", MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putInt("payout", 1);
            prefsEdit.apply();
        }
        showCase.setStyle(R.style.CustomShowcaseTheme2);
        // Touching outside hides the showcase, which fires the listener below and moves the
        // tutorial on.
        showCase.hideOnTouchOutside();
        //** the showcase listener steps through the tutorial
        showCase.setShowcaseEventListener(new SimpleShowcaseEventListener() {
            @Override
            public void onShowcaseViewDidHide(ShowcaseView sc) {
                // The guard limits the sequence to two steps: after step 0 hides, tutorialStep
                // becomes 1, and hiding step 1 does nothing more.
                if (tutorialStep < 1) {
                    sc.hide();
                    tutorialStep = tutorialStep + 1;
                    if (!sc.isShowing()) {
                        // The next step goes through the handler so that onDestroy can cancel it
                        // if the activity closes within the one-second delay.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showTutorial();
                            }
                        }, 1000);
                    }
                }
            }
        });
        showCase.build();
    }

    /**
     * Builds the phone top-up payout dialog with all six amounts visible and sets payoutMethod to
     * "payout_phone". It is called only after a phone number has been confirmed, from the OK
     * buttons in onClick and onRequestPermissionsResult.
     */
    public void showPayoutDialog() {
        View payoutDialogLayout = View.inflate(payout_activity.this,
                R.layout.payout_dialogue, null);
        // Each call creates a new Dialog and stores it in payoutDialog, so the abort and send
        // branches always act on the most recently built one.
        payoutDialog = new Dialog(payout_activity.this);
        payoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        payoutDialog.setContentView(payoutDialogLayout);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(payoutDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        //** buttons
        abortButton = (Button) payoutDialog.findViewById(R.id.abort_payout);
        // Abort and send both route back into onClick, where their ids select the dismiss branch
        // or the cashout branch.
        abortButton.setOnClickListener(this);
        amountOption1 = (RadioButton) payoutDialog.findViewById(R.id.radioButton1);
        amountOption2 = (RadioButton) payoutDialog.findViewById(R.id.radioButton2);
        amountOption3 = (RadioButton) payoutDialog.findViewById(R.id.radioButton3);
        amountOption4 = (RadioButton) payoutDialog.findViewById(R.id.radioButton4);
        amountOption5 = (RadioButton) payoutDialog.findViewById(R.id.radioButton5);
        amountOption6 = (RadioButton) payoutDialog.findViewById(R.id.radioButton6);
        Button sendPayoutBtn = (Button) payoutDialog.findViewById(R.id.SEND_PAYOUT);
        sendPayoutBtn.setOnClickListener(this);
        //** set prices for different countries
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the country of the current mobile network, as a lower-case ISO code. For "in" the
        // six labels are replaced with rupee amounts; otherwise the texts from the layout stay.
        String cntry = tm.getNetworkCountryIso();
        if(cntry.equals("in")) {
            amountOption1.setText("5000Cr. -> 5.00$ (320\u20b9)");
            amountOption2.setText("10'000Cr. -> 10.00$ (640\u20b9)");
            amountOption3.setText("20'000Cr. -> 20.00$ (1280\u20b9)");
            amountOption4.setText("25'000Cr. -> 25.00$ (1610\u20b9)");
            amountOption5.setText("50'000Cr. -> 50.00$ (3220\u20b9)");
            amountOption6.setText("100'000Cr. -> 100.00$ (6450\u20b9)");
        }
        //** radio group
        amountGroup = (RadioGroup) payoutDialog.findViewById(R.id.radioGroup);
        selectedAmountId = amountGroup.getCheckedRadioButtonId();
        payoutMethod = "payout_phone";
        payoutDialog.show();
    }

    /**
     * Asks for a free-form payout request and, once the text is long enough, hands it to an email
     * app through a chooser. Input that is too short reopens this same dialog, prefilled with what
     * was typed, until the user writes more or presses NO.
     */
    public void showMoreInfoDialog() {
        AlertDialog.Builder
                builder = new AlertDialog.Builder(payout_activity.this);
        builder.setTitle("$50+");
        builder.setMessage(R.string.only_over_50);
        final EditText input = new EditText(payout_activity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled from userMessage, so a retry shows the earlier text. On a first open it can
        // hold a phone number or bank details left by another flow.
        input.setText(userMessage);
        builder.setView(input);
        builder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                userMessage = input.getText().toString();
                //** send the message together with the own id by email
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@sampleapps.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Payoutrequest for Earn Money");
                i.putExtra(Intent.EXTRA_TEXT  , "Hey Sample Apps Team! My number is " +userId+"\n\n and I want to say:\n" +userMessage);
                // Rejects "yes" and anything of five characters or fewer. For example, "hello" (5
                // characters) is refused and the dialog is shown again, while "hello!" (6
                // characters) is sent. The two tests are exact complements, so exactly one branch
                // runs.
                if(userMessage.equals("yes") || userMessage.length() <= 5)
                {
                    Toast.makeText(payout_activity.this, R.string.more_infos_please, Toast.LENGTH_SHORT).show();
                    showMoreInfoDialog();
                }
                if(!userMessage.equals("yes") && userMessage.length() > 5) {
                    try {
                        // A chooser is used so the user picks the mail app; with no app that can
                        // handle the intent, ActivityNotFoundException is caught and only a toast
                        // is shown.
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(payout_activity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    // The "cancel" flag is written after the chooser is tried, even when no email
                    // client was found. The NO button writes the same value, so both outcomes set
                    // it to true.
                    SharedPreferences prefs = appContext.getSharedPreferences("imporvements_store",
                            Context.MODE_PRIVATE);
                    prefs.edit().putBoolean("cancel", true).apply();
                }
            }
        });
        builder.setNegativeButton("NO ;(", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences prefs = appContext.getSharedPreferences("imporvements_store",
                        Context.MODE_PRIVATE);
                prefs.edit().putBoolean("cancel", true).apply();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        // Each if below tests a different view id and none of them returns, so the branches are
        // independent and the order here does not matter.
        int viewId = v.getId();

        //** submit info
        if(viewId == R.id.completebanktrans)
        {
            // The nine fields are captured as final locals, so the send listener below uses the
            // values as they were when Complete was pressed.
            final String fs_name = bankFsNameInput.getText().toString();
            final String straße_nr = bankStreetNrInput.getText().toString();
            final String stadt = bankCityInput.getText().toString();
            final String bank_land = bankCountryInput.getText().toString();
            final String bank_name = bankNameInput.getText().toString();
            final String bank_stadt = bankBankCityInput.getText().toString();
            final String swift = bankSwiftInput.getText().toString();
            final String iban = bankIbanInput.getText().toString();
            final String bank_ländercode = bankCountryCodeInput.getText().toString();

            // Saved before anything else so the bank transfer dialog is prefilled with these
            // values next time, even if no payout is sent.
            SharedPreferences prefs = getSharedPreferences("banktransfer", MODE_PRIVATE);
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putString("banktrans_fsname_input", fs_name);
            prefsEdit.putString("banktrans_strandnr_input", straße_nr);
            prefsEdit.putString("banktrans_city_input", stadt);
            prefsEdit.putString("banktrans_country_input", bank_land);
            prefsEdit.putString("banktrans_bankname_input", bank_name);
            prefsEdit.putString("banktrans_bankcity_input", bank_stadt);
            prefsEdit.putString("banktrans_swift_input", swift);
            prefsEdit.putString("banktrans_iban_input", iban);
            prefsEdit.putString("banktrans_bankcountry_input", bank_ländercode);
            prefsEdit.apply();

            //** show payout dialog
            View payoutDialogLayout = View.inflate(payout_activity.this,
                    R.layout.payout_dialogue, null);
            payoutDialog = new Dialog(payout_activity.this);
            payoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            payoutDialog.setContentView(payoutDialogLayout);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(payoutDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            //** buttons
            abortButton = (Button) payoutDialog.findViewById(R.id.abort_payout);
            abortButton.setOnClickListener(this);
            amountOption1 = (RadioButton) payoutDialog.findViewById(R.id.radioButton1);
            // Options 1 to 4 are hidden, leaving only options 5 and 6 for a bank transfer; with
            // the India labels these read 50 and 100 dollars.
            amountOption1.setVisibility(View.INVISIBLE);
            amountOption2 = (RadioButton) payoutDialog.findViewById(R.id.radioButton2);
            amountOption2.setVisibility(View.INVISIBLE);
            amountOption3 = (RadioButton) payoutDialog.findViewById(R.id.radioButton3);
            amountOption3.setVisibility(View.INVISIBLE);
            amountOption4 = (RadioButton) payoutDialog.findViewById(R.id.radioButton4);
            amountOption4.setVisibility(View.INVISIBLE);
            amountOption5 = (RadioButton) payoutDialog.findViewById(R.id.radioButton5);
            amountOption6 = (RadioButton) payoutDialog.findViewById(R.id.radioButton6);
            Button sendPayoutBtn = (Button) payoutDialog.findViewById(R.id.SEND_PAYOUT);
            // This send button gets its own listener instead of the activity. For a bank transfer,
            // the SEND_PAYOUT branch and its cashout call are therefore bypassed, and the request
            // goes out by email instead.
            sendPayoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payoutDialog.dismiss();
                    // amountGroup is assigned further below, before the dialog is shown, so by the
                    // time this runs it holds this dialog's group. If no option is checked, the id
                    // is -1, nothing is found, and the AMOUNT line stays empty.
                    RadioButton chosenAmount = (RadioButton) payoutDialog.findViewById(amountGroup.getCheckedRadioButtonId());
                    // Needs at least 50000 credits: 49999 shows the not-enough toast and sends
                    // nothing, while 50000 goes ahead. The two tests are complements, so exactly
                    // one branch runs.
                    if(credits < 50000) {
                        //** show error message
                        Toast.makeText(appContext, R.string.nencr, Toast.LENGTH_SHORT).show();
                    }

                    if(credits >= 50000) {
                        // One labelled line per bank field plus the text of the chosen option;
                        // this becomes the body of the email and also replaces userMessage.
                        userMessage = "First+ Surname: "+fs_name+"\n"+
                                "Street+ Number: "+straße_nr+"\n"+
                                "City: "+stadt+"\n"+
                                "Country: "+bank_land+"\n"+
                                "Bankname: "+bank_name+"\n"+
                                "Bankcity: "+bank_stadt+"\n"+
                                "Swift: "+swift+"\n"+
                                "IBAN: "+iban+"\n"+
                                "Bankcountry: "+bank_ländercode+"\n"+
                                "AMOUNT: "+(chosenAmount == null ? "" : chosenAmount.getText());

                        //** send the request together with the own id by email
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@sampleapps.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Payoutrequest for Earn Money");
                        i.putExtra(Intent.EXTRA_TEXT  , "Hey Sample Apps Team! My number is " +userId+"\n\n and THIS is my payout request\n" +userMessage+"\n\nThank you very much!");
                        if(userMessage.equals("yes") || userMessage.length() <= 5)
                        {
                            Toast.makeText(payout_activity.this, R.string.more_infos_please, Toast.LENGTH_SHORT).show();
                            showMoreInfoDialog();
                        }
                        if(!userMessage.equals("yes") && userMessage.length() > 5) {
                            try {
                                // The user picks the mail app from the chooser; the request is
                                // sent only if they actually send the email there.
                                startActivity(Intent.createChooser(i, "Send mail..."));
                            } catch (android.content.ActivityNotFoundException ex) {
                                Toast.makeText(payout_activity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                            SharedPreferences prefs = appContext.getSharedPreferences("imporvements_store",
                                    Context.MODE_PRIVATE);
                            prefs.edit().putBoolean("cancel", true).apply();
                        }
                    }
                }
            });
            //** set prices for different countries
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String cntry = tm.getNetworkCountryIso();
            // Same country-based relabelling as the other dialogs; the labels of options 1 to 4
            // change even though those options are hidden in this dialog.
            if(cntry.equals("in")) {
                amountOption1.setText("5000Cr. -> 5.00$ (320\u20b9)");
                amountOption2.setText("10'000Cr. -> 10.00$ (640\u20b9)");
                amountOption3.setText("20'000Cr. -> 20.00$ (1280\u20b9)");
                amountOption4.setText("25'000Cr. -> 25.00$ (1610\u20b9)");
                amountOption5.setText("50'000Cr. -> 50.00$ (3220\u20b9)");
                amountOption6.setText("100'000Cr. -> 100.00$ (6450\u20b9)");
            }
            //** radio group
            amountGroup = (RadioGroup) payoutDialog.findViewById(R.id.radioGroup);
            selectedAmountId = amountGroup.getCheckedRadioButtonId();
            payoutDialog.show();
            // The bank form is dismissed only after the payout dialog is shown, so the user moves
            // straight from one to the other.
            bankTransferDialog.dismiss();
        }

        //** Bank Transfer
        if(viewId == R.id.banktransferbtn)
        {
            // Opens the bank details form. Each open builds a new dialog and binds the nine inputs
            // and the Complete button to it.
            View bankTransferDialogLayout = View.inflate(payout_activity.this,
                    R.layout.banktransferdialog, null);
            bankTransferDialog = new Dialog(payout_activity.this);
            bankTransferDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            bankTransferDialog.setContentView(bankTransferDialogLayout);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(bankTransferDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;

            // Values saved by an earlier Complete press come back here; a key that was never saved
            // gives an empty field.
            SharedPreferences prefs = getSharedPreferences("banktransfer", MODE_PRIVATE);

            //** buttons
            completeBankTransButton = (Button) bankTransferDialog.findViewById(R.id.completebanktrans);
            // Complete routes back into onClick, where the completebanktrans branch saves the
            // inputs and opens the payout dialog.
            completeBankTransButton.setOnClickListener(this);

            //** bank transfer inputs
            bankFsNameInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_fsname);
            bankStreetNrInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_strandnr);
            bankCityInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_city);
            bankCountryInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_country);
            bankNameInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_bankname);
            bankBankCityInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_bankcity);
            bankSwiftInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_swift);
            bankIbanInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_iban);
            bankCountryCodeInput = (EditText) bankTransferDialog.findViewById(R.id.banktrans_bankcountry);

            //** fill data with previous data
            bankFsNameInput.setText(prefs.getString("banktrans_fsname_input", ""));
            bankStreetNrInput.setText(prefs.getString("banktrans_strandnr_input", ""));
            bankCityInput.setText(prefs.getString("banktrans_city_input", ""));
            bankCountryInput.setText(prefs.getString("banktrans_country_input", ""));
            bankNameInput.setText(prefs.getString("banktrans_bankname_input", ""));
            bankBankCityInput.setText(prefs.getString("banktrans_bankcity_input", ""));
            bankSwiftInput.setText(prefs.getString("banktrans_swift_input", ""));
            bankIbanInput.setText(prefs.getString("banktrans_iban_input", ""));
            bankCountryCodeInput.setText(prefs.getString("banktrans_bankcountry_input", ""));

            bankTransferDialog.show();
        }

        //** charge phone
        if(viewId == R.id.chargephone) {
            // The saved number decides the path: with one, the user confirms or edits it; without
            // one (null), the app tries to read the number from the device before asking.
            SharedPreferences prefs = getSharedPreferences("phnr", MODE_PRIVATE);
            final String userPhoneNumber = prefs.getString("phnr", null);

            //** phone number already saved and not null
            if (userPhoneNumber != null) {
                AlertDialog.Builder
                        builder = new AlertDialog.Builder(payout_activity.this);
                builder.setMessage(R.string.typeyourphnr);
                final EditText input = new EditText(payout_activity.this);
                // A saved empty string leaves the input blank instead of prefilled.
                if (userPhoneNumber != null && !userPhoneNumber.equals("")) {
                    input.setText(userPhoneNumber);
                }
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setRawInputType(Configuration.KEYBOARD_12KEY);
                builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userMessage = input.getText().toString();
                        // Only a changed number is saved and sent to the backend with "putphnr".
                        // Pressing OK on an unchanged number goes straight to the payout dialog
                        // without a backend call.
                        if (!userPhoneNumber.equals(userMessage)) {
                            SharedPreferences prefs = getSharedPreferences("phnr", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putString("phnr", userMessage);
                            prefsEdit.apply();
                            // send the phone number to the backend:
                            backend be = new backend(appContext);
                            be.execute("putphnr", userId, userMessage);
                        }

                        // The payout dialog opens only after OK, so every phone payout is preceded
                        // by a confirmed or updated number.
                        showPayoutDialog();
                    }
                });
                builder.show();
            }
            if (userPhoneNumber == null) {
                // Both rationale branches make the same request, using request code 1, which
                // onRequestPermissionsResult matches. The request does not block, so when
                // permission was missing the check below fails and the flow continues in that
                // callback.
                if (ContextCompat.checkSelfPermission(payout_activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if(ActivityCompat.shouldShowRequestPermissionRationale(payout_activity.this,
                            Manifest.permission.READ_PHONE_STATE)){
                        ActivityCompat.requestPermissions(payout_activity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},1);
                    }
                    else{
                        ActivityCompat.requestPermissions(payout_activity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},1);
                    }
                }
                if (ContextCompat.checkSelfPermission(payout_activity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    // getLine1Number can return null or empty; in that case the input stays blank
                    // and the plain prompt is shown.
                    String mPhoneNumber = tMgr.getLine1Number();
                    AlertDialog.Builder builder = new AlertDialog.Builder(payout_activity.this);
                    builder.setMessage(R.string.typeyourphnr);
                    final EditText input = new EditText(payout_activity.this);
                    if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
                        TelephonyManager teleMgr = (TelephonyManager) payout_activity.this.
                                getSystemService(Context.TELEPHONY_SERVICE);
                        // Finds the dialing prefix from the SIM country. Each CountryCodes entry
                        // is split on commas, field 1 is compared with the upper-cased ISO code,
                        // and field 0 is taken. With an entry "41,CH" and SIM country "ch", the
                        // input reads "+41" followed by the line number. With no match it falls
                        // back to "+00", and a later matching entry overwrites an earlier one.
                        String countryID = teleMgr.getSimCountryIso().toUpperCase();
                        String[] countryArray = getResources().getStringArray(R.array.CountryCodes);
                        String code = "00";
                        for (int i = 0; i < countryArray.length; i++) {
                            String[] countryEntry = countryArray[i].split(",");
                            if (countryEntry[1].trim().equals(countryID.trim())) {
                                code = countryEntry[0];
                            }
                        }
                        builder.setMessage(R.string.isthisnumberright);
                        input.setText("+"+code+mPhoneNumber);
                    }
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    builder.setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike the saved-number path, this always stores and sends the
                            // number. It also reveals the number labels, which onCreate shows only
                            // when a number already exists.
                            userMessage = input.getText().toString();
                            SharedPreferences prefs = getSharedPreferences("phnr", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putString("phnr", userMessage);
                            prefsEdit.apply();
                            //** show the saved phone number
                            phoneLabel = (TextView) findViewById(R.id.phnr);
                            phoneLabel.setVisibility(View.VISIBLE);
                            phoneLabel.setText(userMessage);
                            phoneInfoLabel = (TextView) findViewById(R.id.iurphnr);
                            phoneInfoLabel.setVisibility(View.VISIBLE);
                            // send the phone number to the backend:
                            backend be = new backend(appContext);
                            be.execute("putphnr", userId, userMessage);

                            showPayoutDialog();
                        }
                    });
                    builder.show();
                }
            }
        }

        if(viewId == R.id.other_payout){
            // Free-form email requests need at least 50000 credits; below that only a toast is
            // shown and no dialog opens.
            if(credits < 50000) {
                Toast.makeText(payout_activity.this, "Not enough credits!", Toast.LENGTH_SHORT).show();
            }
            if(credits >= 50000) {
                showMoreInfoDialog();
            }
        }

        //** select Amazon
        if(viewId == R.id.amazon_payout){
            // Amazon dialog: options 1 to 3 are hidden, leaving options 4 to 6. The dialog is
            // built from the clicked view's context.
            View payoutDialogLayout = View.inflate(payout_activity.this,
                    R.layout.payout_dialogue, null);
            payoutDialog = new Dialog(v.getContext());
            payoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            payoutDialog.setContentView(payoutDialogLayout);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(payoutDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            //** buttons
            abortButton = (Button) payoutDialog.findViewById(R.id.abort_payout);
            abortButton.setOnClickListener(this);
            amountOption1 = (RadioButton) payoutDialog.findViewById(R.id.radioButton1);
            amountOption1.setVisibility(View.INVISIBLE);
            amountOption2 = (RadioButton) payoutDialog.findViewById(R.id.radioButton2);
            amountOption2.setVisibility(View.INVISIBLE);
            amountOption3 = (RadioButton) payoutDialog.findViewById(R.id.radioButton3);
            amountOption3.setVisibility(View.INVISIBLE);
            amountOption4 = (RadioButton) payoutDialog.findViewById(R.id.radioButton4);
            amountOption5 = (RadioButton) payoutDialog.findViewById(R.id.radioButton5);
            amountOption6 = (RadioButton) payoutDialog.findViewById(R.id.radioButton6);
            //** set prices for different countries
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String cntry = tm.getNetworkCountryIso();
            if(cntry.equals("in")) {
                amountOption1.setText("5000Cr. -> 5.00$ (320\u20b9)");
                amountOption2.setText("10'000Cr. -> 10.00$ (640\u20b9)");
                amountOption3.setText("20'000Cr. -> 20.00$ (1280\u20b9)");
                amountOption4.setText("25'000Cr. -> 25.00$ (1610\u20b9)");
                amountOption5.setText("50'000Cr. -> 50.00$ (3220\u20b9)");
                amountOption6.setText("100'000Cr. -> 100.00$ (6450\u20b9)");
            }
            Button sendPayoutBtn = (Button) payoutDialog.findViewById(R.id.SEND_PAYOUT);
            sendPayoutBtn.setOnClickListener(this);
            //** radio group
            amountGroup = (RadioGroup) payoutDialog.findViewById(R.id.radioGroup);
            selectedAmountId = amountGroup.getCheckedRadioButtonId();
            // The method is recorded when the dialog opens; SEND_PAYOUT later sends it with the
            // chosen amount.
            payoutMethod = "payout_amazon";
            payoutDialog.show();
        }

        //** selcet ebay
        if(viewId == R.id.ebay_payout){
            // eBay dialog: options 1 to 3 and 6 are hidden, leaving only options 4 and 5.
            View payoutDialogLayout = View.inflate(payout_activity.this,
                    R.layout.payout_dialogue, null);
            payoutDialog = new Dialog(v.getContext());
            payoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            payoutDialog.setContentView(payoutDialogLayout);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(payoutDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            //** buttons
            abortButton = (Button) payoutDialog.findViewById(R.id.abort_payout);
            abortButton.setOnClickListener(this);
            amountOption1 = (RadioButton) payoutDialog.findViewById(R.id.radioButton1);
            amountOption1.setVisibility(View.INVISIBLE);
            amountOption2 = (RadioButton) payoutDialog.findViewById(R.id.radioButton2);
            amountOption2.setVisibility(View.INVISIBLE);
            amountOption3 = (RadioButton) payoutDialog.findViewById(R.id.radioButton3);
            amountOption3.setVisibility(View.INVISIBLE);
            amountOption4 = (RadioButton) payoutDialog.findViewById(R.id.radioButton4);
            amountOption5 = (RadioButton) payoutDialog.findViewById(R.id.radioButton5);
            amountOption6 = (RadioButton) payoutDialog.findViewById(R.id.radioButton6);
            amountOption6.setVisibility(View.INVISIBLE);
            //** set prices for different countries
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String cntry = tm.getNetworkCountryIso();
            if(cntry.equals("in")) {
                amountOption1.setText("5000Cr. -> 5.00$ (320\u20b9)");
                amountOption2.setText("10'000Cr. -> 10.00$ (640\u20b9)");
                amountOption3.setText("20'000Cr. -> 20.00$ (1280\u20b9)");
                amountOption4.setText("25'000Cr. -> 25.00$ (1610\u20b9)");
                amountOption5.setText("50'000Cr. -> 50.00$ (3220\u20b9)");
                amountOption6.setText("100'000Cr. -> 100.00$ (6450\u20b9)");
            }
            Button sendPayoutBtn = (Button) payoutDialog.findViewById(R.id.SEND_PAYOUT);
            sendPayoutBtn.setOnClickListener(this);
            //** radio group
            amountGroup = (RadioGroup) payoutDialog.findViewById(R.id.radioGroup);
            selectedAmountId = amountGroup.getCheckedRadioButtonId();
            payoutMethod = "payout_ebay";
            payoutDialog.show();
        }

        //**select paypal
        if(viewId == R.id.paypal_payout) {
            // PayPal dialog: all six amounts stay visible, the same as the phone top-up dialog.
            View payoutDialogLayout = View.inflate(payout_activity.this,
                    R.layout.payout_dialogue, null);
            payoutDialog = new Dialog(v.getContext());
            payoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            payoutDialog.setContentView(payoutDialogLayout);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(payoutDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;

            //** buttons
            abortButton = (Button) payoutDialog.findViewById(R.id.abort_payout);
            abortButton.setOnClickListener(this);
            amountOption1 = (RadioButton) payoutDialog.findViewById(R.id.radioButton1);
            amountOption2 = (RadioButton) payoutDialog.findViewById(R.id.radioButton2);
            amountOption3 = (RadioButton) payoutDialog.findViewById(R.id.radioButton3);
            amountOption4 = (RadioButton) payoutDialog.findViewById(R.id.radioButton4);
            amountOption5 = (RadioButton) payoutDialog.findViewById(R.id.radioButton5);
            amountOption6 = (RadioButton) payoutDialog.findViewById(R.id.radioButton6);
            Button sendPayoutBtn = (Button) payoutDialog.findViewById(R.id.SEND_PAYOUT);
            sendPayoutBtn.setOnClickListener(this);
            //** set prices for different countries
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String cntry = tm.getNetworkCountryIso();
            if(cntry.equals("in")) {
                amountOption1.setText("5000Cr. -> 5.00$ (320\u20b9)");
                amountOption2.setText("10'000Cr. -> 10.00$ (640\u20b9)");
                amountOption3.setText("20'000Cr. -> 20.00$ (1280\u20b9)");
                amountOption4.setText("25'000Cr. -> 25.00$ (1610\u20b9)");
                amountOption5.setText("50'000Cr. -> 50.00$ (3220\u20b9)");
                amountOption6.setText("100'000Cr. -> 100.00$ (6450\u20b9)");
            }
            //** radio group
            amountGroup = (RadioGroup) payoutDialog.findViewById(R.id.radioGroup);
            selectedAmountId = amountGroup.getCheckedRadioButtonId();
            payoutMethod = "payout_paypal";
            payoutDialog.show();
        }

        //** abort payout
        if(viewId == R.id.abort_payout) {
            // payoutDialog always holds the last dialog built, so abort closes whichever payout
            // dialog is open.
            payoutDialog.dismiss();
        }

        //** send the payout
        if(viewId == R.id.SEND_PAYOUT) {
            // Maps the checked option to a dollar amount string: option 1 gives "5", 2 gives "10",
            // 3 gives "20", 4 gives "25", 5 gives "50" and 6 gives "100". Each test compares
            // against a different button of the current dialog, so at most one matches. With
            // nothing checked (-1), no request is made, but the dialog still closes.
            selectedAmountId = amountGroup.getCheckedRadioButtonId();
            if(selectedAmountId == amountOption1.getId()) {
                backend payoutRequest = new backend(appContext);
                // Arguments are the action, the user id, a repeated "cashout" tag, the amount and
                // the method chosen when the dialog opened. The toast only announces the request;
                // it does not confirm a result.
                payoutRequest.execute("cashout", userId, "cashout", "5", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            if(selectedAmountId == amountOption2.getId()) {
                backend payoutRequest = new backend(appContext);
                payoutRequest.execute("cashout", userId, "cashout", "10", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            if(selectedAmountId == amountOption3.getId()) {
                backend payoutRequest = new backend(appContext);
                payoutRequest.execute("cashout", userId, "cashout", "20", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            if(selectedAmountId == amountOption4.getId()) {
                backend payoutRequest = new backend(appContext);
                payoutRequest.execute("cashout", userId, "cashout", "25", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            if(selectedAmountId == amountOption5.getId()) {
                backend payoutRequest = new backend(appContext);
                payoutRequest.execute("cashout", userId, "cashout", "50", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            if(selectedAmountId == amountOption6.getId()) {
                backend payoutRequest = new backend(appContext);
                payoutRequest.execute("cashout", userId, "cashout", "100", payoutMethod);
                Toast.makeText(payout_activity.this, R.string.sending_request, Toast.LENGTH_SHORT).show();
            }
            // Closes the dialog whether or not a request was made.
            payoutDialog.dismiss();
        }

        //** back to dashboard
        if(viewId == R.id.backbtn){
            // Ends this activity, returning to whatever screen opened it.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_activity);

        //** hide status bar
        // If the Android version is lower than Jellybean, use this call to hide
        // the status bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            // Hide the action bar as well.
            getSupportActionBar().hide();
        }

        //** pending credits
        pendingLabel = (TextView) findViewById(R.id.textView8);
        //** pending credits date (GMT-7:00)
        dateLabel = (TextView) findViewById(R.id.textView10);
        //** get content of Shared Prefs
        SharedPreferences prefs_cents = getSharedPreferences("cents", MODE_PRIVATE);
        // The balance is shown as a number of credits; for example, 12000 becomes "12000 Cr". It
        // is 0 when nothing has been stored yet.
        credits = prefs_cents.getInt("cents", 0);
        creditsText = Integer.toString(credits);
        balanceLabel = (TextView) findViewById(R.id.textView3);
        balanceLabel.setText(creditsText+" Cr");
        //** get the user id and email from shared prefs
        SharedPreferences prefs = getSharedPreferences("google", MODE_PRIVATE);
        // Both values may be null if they were never saved; userId is still used later in backend
        // calls and emails.
        userId = prefs.getString("id", null);
        userEmail = prefs.getString("email", null);
        //** get the users phone number from shared prefs
        SharedPreferences prefsPhnr = getSharedPreferences("phnr", MODE_PRIVATE);
        String userPhoneNumber = prefsPhnr.getString("phnr", null);
        // The number labels keep their layout state unless a number was saved; the phone flows
        // reveal them later when a number is entered.
        if(userPhoneNumber != null) {
            phoneLabel = (TextView) findViewById(R.id.phnr);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setText(userPhoneNumber);
            phoneInfoLabel = (TextView) findViewById(R.id.iurphnr);
            phoneInfoLabel.setVisibility(View.VISIBLE);
        }
        //** backbutton
        backButton = (Button) findViewById(R.id.backbtn);
        backButton.setOnClickListener(this);
        //** paypal select button
        paypalButton = (Button) findViewById(R.id.paypal_payout);
        paypalButton.setOnClickListener(this);
        //** phone charge button
        chargePhoneButton = (Button) findViewById(R.id.chargephone);
        chargePhoneButton.setOnClickListener(this);
        //** ebay select button
        ebayButton = (Button) findViewById(R.id.ebay_payout);
        ebayButton.setOnClickListener(this);
        //** amazon select button
        amazonButton = (Button) findViewById(R.id.amazon_payout);
        amazonButton.setOnClickListener(this);
        //** other select button
        otherButton = (Button) findViewById(R.id.other_payout);
        otherButton.setOnClickListener(this);
        //** user email label
        emailLabel = (TextView) findViewById(R.id.usr_email);
        emailLabel.setText(userEmail);
        //** bank transfer
        bankTransferButton = (Button) findViewById(R.id.banktransferbtn);
        bankTransferButton.setOnClickListener(this);

        //** show pending credits correct
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
        // getTimeInMillis returns epoch milliseconds whatever the calendar's zone, so the GMT-7:00
        // zone does not shift this comparison.
        long akttime = cal.getTimeInMillis();

        SharedPreferences prefs_shopdata = getSharedPreferences("cents", MODE_PRIVATE);
        // With no stored time, buytime is 0, the difference is far above the limit, and the
        // thirty-day text is shown.
        long buytime = prefs_shopdata.getLong("time", 0);
        String buydate = prefs_shopdata.getString("date", "");

        //** compare the times here:
        if(akttime - buytime > 30L*24L*3600L*1000L) {
            //**show 30 days
            dateLabel.setText(R.string.thirtydnet);
        }
        // The limit is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, computed in long because it is
        // larger than an int can hold. A difference exactly equal to the limit matches neither
        // test and leaves the label's layout text.
        if(akttime - buytime < 30L*24L*3600L*1000L) {
            //** show selected date
            dateLabel.setText(buydate);
        }
        //** update pending and balance
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reloads the balance and pending amount every 10 seconds, first after 1 second,
                // so values changed elsewhere show up on this screen. Pending is divided by 100
                // with integer division: 1250 becomes 12, shown as "12,0 " followed by the dollar
                // string.
                SharedPreferences prefs_cents = appContext.
                        getSharedPreferences("cents", MODE_PRIVATE);
                int pendingCredits = prefs_cents.getInt("pending", 0);
                pendingCredits = pendingCredits/100;
                credits = prefs_cents.getInt("cents", 0);
                String pendingcrText = Integer.toString(pendingCredits)+",0 "+
                        getString(R.string.dollar);
                pendingLabel.setText(pendingcrText);

                balanceLabel.setText(Integer.toString(credits)+" Cr");
                // Reposts itself; only removeCallbacksAndMessages in onDestroy ends the loop.
                handler.postDelayed(this, 10000);
            }
        }, 1000);

        //** show tutorial
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Starts the tutorial only while the "payout" key is still 0; showTutorial sets it
                // to 1 on reaching its second step.
                SharedPreferences prefs = getSharedPreferences("SC_tutorials", MODE_PRIVATE);
                int _tutorial = prefs.getInt("payout", 0);
                if(_tutorial == 0) {
                    showTutorial();
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the refresh loop and any pending tutorial step so they do not run against views
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles the READ_PHONE_STATE request made by the charge-phone button with code 1. If
        // granted, it reads the line number and offers it with the SIM's dialing prefix. If denied
        // or cancelled (empty results), it asks for manual entry prefilled with the prefix only.
        // Both OK buttons save the number, show it, send it with "putphnr" and open the phone
        // payout dialog.
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager tMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                    // Returns without a dialog only when READ_SMS and READ_PHONE_STATE are both
                    // missing; because phone state was just granted, this test normally passes.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    String mPhoneNumber = tMgr.getLine1Number();
                    AlertDialog.Builder builder = new AlertDialog.Builder(payout_activity.this);
                    builder.setMessage(R.string.typeyourphnr);
                    final EditText input = new EditText(payout_activity.this);
                    TelephonyManager teleMgr = (TelephonyManager) payout_activity.this.
                            getSystemService(Context.TELEPHONY_SERVICE);
                    // Same prefix lookup as in onClick: field 1 of each entry is matched against
                    // the upper-cased SIM country, and field 0 becomes the code, with "00" as the
                    // default.
                    String countryID = teleMgr.getSimCountryIso().toUpperCase();
                    String[] countryArray = getResources().getStringArray(R.array.CountryCodes);
                    String code = "00";
                    for (int i = 0; i < countryArray.length; i++) {
                        String[] countryEntry = countryArray[i].split(",");
                        if (countryEntry[1].trim().equals(countryID.trim())) {
                            code = countryEntry[0];
                        }
                    }
                    // The input starts with the prefix alone, for example "+41", and is replaced
                    // with prefix plus line number when the device reports one.
                    input.setText("+" + code);
                    if (mPhoneNumber != null && !mPhoneNumber.equals("")) {
                        builder.setMessage(R.string.isthisnumberright);
                        input.setText("+"+code+mPhoneNumber);
                    }
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    builder.setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            userMessage = input.getText().toString();
                            SharedPreferences prefs = getSharedPreferences("phnr", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putString("phnr", userMessage);
                            prefsEdit.apply();
                            //** show the saved phone number
                            phoneLabel = (TextView) findViewById(R.id.phnr);
                            phoneLabel.setVisibility(View.VISIBLE);
                            phoneLabel.setText(userMessage);
                            phoneInfoLabel = (TextView) findViewById(R.id.iurphnr);
                            phoneInfoLabel.setVisibility(View.VISIBLE);
                            // send the phone number to the backend:
                            backend be = new backend(appContext);
                            // Sent on every OK here, even if the number matches one saved earlier,
                            // because this path is reached only when no number was stored.
                            be.execute("putphnr", userId, userMessage);

                            showPayoutDialog();
                        }
                    });
                    builder.show();

                } else {
                    // permission denied: let the user type in the number
                    AlertDialog.Builder builder = new AlertDialog.Builder(payout_activity.this);
                    // On denial the device number cannot be read, so the user types it in,
                    // starting from the prefix derived from the SIM.
                    builder.setMessage(R.string.typeyourphnr);
                    final EditText input = new EditText(payout_activity.this);
                    //** only digits allowd
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    input.setRawInputType(Configuration.KEYBOARD_12KEY);
                    TelephonyManager teleMgr = (TelephonyManager) payout_activity.this.
                            getSystemService(Context.TELEPHONY_SERVICE);
                    String countryID = teleMgr.getSimCountryIso().toUpperCase();
                    String[] countryArray = getResources().getStringArray(R.array.CountryCodes);
                    String code = "00";
                    for (int i = 0; i < countryArray.length; i++) {
                        String[] countryEntry = countryArray[i].split(",");
                        if (countryEntry[1].trim().equals(countryID.trim())) {
                            code = countryEntry[0];
                        }
                    }
                    // Manual entry starts from the SIM-derived prefix, or from "+00" when the SIM
                    // country is not found in the list.
                    input.setText("+"+code);
                    builder.setView(input);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            userMessage = input.getText().toString();
                            SharedPreferences prefs = getSharedPreferences("phnr", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEdit = prefs.edit();
                            prefsEdit.putString("phnr", userMessage);
                            prefsEdit.apply();
                            //** show the saved phone number
                            phoneLabel = (TextView) findViewById(R.id.phnr);
                            phoneLabel.setVisibility(View.VISIBLE);
                            phoneLabel.setText(userMessage);
                            phoneInfoLabel = (TextView) findViewById(R.id.iurphnr);
                            phoneInfoLabel.setVisibility(View.VISIBLE);
                            // send the phone number to the backend:
                            backend be = new backend(appContext);
                            be.execute("putphnr", userId, userMessage);

                            showPayoutDialog();
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }
}
