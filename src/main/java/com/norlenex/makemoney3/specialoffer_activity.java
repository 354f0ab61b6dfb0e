/*
 * Presents an offers screen where each button is routed through the shared onClick and either
 * opens another screen, a daily-reward dialog, or an external app or page that grants free credits
 * once. One-time rewards are remembered as flags in the "freegold" preferences and paid through
 * CreditRequestTask with the stored Google id. A feedback chain runs from the inspiration button
 * through showInspirationDialog to showLastQuestionDialog, and only the last step sends an email
 * and sets the "specialoffer" flag. onCreate must run first: it binds every button, creates the
 * analytics instance and loads googleId, which later handlers and the lockscreen callback read.
 */
package com.norlenex.makemoney3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import sdk.adenda.widget.AdendaButton;

public class specialoffer_activity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * The two texts persist between dialogs, so a dialog reopened after a too-short answer is
     * prefilled with what the user already typed; googleId is loaded in onCreate and may be null
     * when no id is stored.
     */
    String
		inspirationText,
		thoughtsText,
		googleId;
	Button
		backButton,
		likeButton,
		rateButton,
		refLinkButton,
		dailyRewardButton,
		networkOpenButton,
		openVideoOverviewButton,
		forumRegisterButton;
    /**
     * Field initializer, so it refers to this activity instance and is usable in every handler
     * after construction.
     */
    Context context = this;
    FirebaseAnalytics analytics;
	/**
	 * Written only by the daily-reward branch of onClick from the "dailyreward" preferences, and
	 * read straight after.
	 */
	Boolean rewardCollected;
    AdendaButton lockInButton;
    /**
     * Second step of the feedback chain, reached when the first answer from the inspiration button
     * is too short; the threshold here is more than 10 characters, while the first dialog requires
     * more than 20.
     */
    public void showInspirationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inspus);
        builder.setMessage(R.string.any_improvs);

// Set up the input
        final EditText inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setText(inspirationText);
        builder.setView(inputField);

// Set up the buttons
        builder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                inspirationText = inputField.getText().toString();
                // Too short an answer shows a hint and reopens this same dialog, prefilled with
                // the kept text, so the user can loop until the answer is long enough or they tap
                // "later".
                if (inspirationText == "yes" || inspirationText.length() <= 10)
                {
//                   alert the user to write a little more
                    Toast.makeText(specialoffer_activity.this, R.string.more_infos_please, Toast.LENGTH_SHORT).show();
                    showInspirationDialog();
                }
                if (inspirationText != "yes" && inspirationText.length() > 10) {
                    showLastQuestionDialog();
                }
            }
        });
        builder.setNegativeButton("later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
            }
        });
        // Showing a dialog on a finishing activity would fail, so the dialog is skipped when the
        // activity is closing.
        if (!isFinishing() )
        {
        	builder.show();
		}
    }
    /**
     * Final feedback step: shows the first answer back in the message, asks for a second answer
     * and, when it is long enough, mails both answers with the package name.
     */
    public void showLastQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lastquestion);
        builder.setMessage(getString(R.string.howdoyouthink) + "\n\n" + inspirationText + "\n\n" + getString(R.string.generate_money));

// Set up the input
        final EditText inputField = new EditText(this);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.setText(thoughtsText);
        builder.setView(inputField);

// Set up the buttons
        builder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                thoughtsText = inputField.getText().toString();
                // The intent is built on every SEND tap but only fired when the second answer
                // passes the length check below.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inspiration");
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.wantearnmoneywith) + " \n" + inspirationText + "   \n" + getString(R.string.thinkingmyidea) + " \n" + thoughtsText  + "\n\n" + getPackageName());
                // Same length rule as the first dialog: 10 characters or fewer reopens this dialog
                // with the typed text kept.
                if (thoughtsText == "yes" || thoughtsText.length() <= 10) {
//                   alert the user to write a little more
                    Toast.makeText(specialoffer_activity.this, R.string.more_infos_please, Toast.LENGTH_SHORT).show();
                    showLastQuestionDialog();
                }
                if (thoughtsText != "yes" && thoughtsText.length() > 10) {
//          send mail
                    try {
                        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(specialoffer_activity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                    // Set even when no email client exists, because it runs after the try/catch;
                    // onCreate reads this flag on the next launch.
                    context.getSharedPreferences("improvements_store", Context.MODE_PRIVATE).edit().putBoolean("specialoffer", true).apply();
                }
            }
        });
        builder.setNegativeButton("later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        if (!isFinishing())
        {

            builder.show();


		}
    }
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == 5463)
		{
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			    if (!Settings.canDrawOverlays(this))
				{
				    {

					}
				}
				else
				{
				}
			}
		}
	}

    /**
     * All buttons from onCreate share this handler; the checks are separate ifs on the view id,
     * and each id matches one branch only.
     */
    @Override
    public void onClick(View view)
    {



        int id =  view.getId();
		if (id == R.id.networkopen)
		{
			Intent invite = new Intent(specialoffer_activity.this, referrerActivity.class);
			startActivity(invite);
			// The screens opened here replace this one, so Back does not return to the offers
			// screen.
			finish();
		}
		if (id == R.id.openvidoverview)
        {

            Intent purchaseintent = new Intent(specialoffer_activity.this, user_shop.class);
            startActivity(purchaseintent);

            finish();
        }
        if (id == R.id.forum_register)
        {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "instagram");
            analytics.logEvent("special_offer", params);
            Log.e("", "f");
			// 1 means the Instagram reward was already granted; any other value, including the
			// default 0 when unset, allows another attempt.
			int registered = getSharedPreferences("freegold", Context.MODE_PRIVATE).getInt("ig", 0);
			if (registered != 1)
			{
				Uri uri = Uri.parse("http://instagram.com/_u/example_account/");
				Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

				// Pinning the package makes startActivity throw when the Instagram app is missing,
				// rather than opening a browser, so the catch below can detect it.
				likeIng.setPackage("com.instagram.android");
				Boolean isAbsent = false;
				try
				{
		             startActivity(likeIng);
		        }
				catch(android.content.ActivityNotFoundException anfe)
				{
					Toast.makeText(context, "install instagram", Toast.LENGTH_SHORT).show();
					isAbsent = true;
				}

				// Credits are requested and the flag is stored only when the app actually opened,
				// so a user without Instagram can try again after installing it.
				if (isAbsent == false)
				{
					new CreditRequestTask(specialoffer_activity.this).execute("freecredits", googleId, "diacollect");
					getSharedPreferences("freegold", Context.MODE_PRIVATE).edit().putInt("ig", 1).apply();
				}
			}
			if (registered == 1)
			{
				Toast.makeText(specialoffer_activity.this, "thanks!", Toast.LENGTH_SHORT).show();
			}


        }
        if (id == R.id.showdailyreward)
		{
			{
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "show_daily_reward");
                analytics.logEvent("special_offer", params);
				SharedPreferences dailyrewardstore = context.getSharedPreferences("dailyreward", Context.MODE_PRIVATE);
				// Level defaults to 1 and completed to false when nothing is stored; this screen
				// only reads these keys and never changes them.
				int rewardlevel = dailyrewardstore.getInt("level", 1);
				 rewardCollected = dailyrewardstore.getBoolean("completed", false);

				AlertDialog.Builder builder = new AlertDialog.Builder(specialoffer_activity.this);
				builder.setTitle(getString(R.string.drewardd) + rewardlevel);
				// Builds the next midnight in GMT-7: today's date in that zone with the time
				// cleared, then one day added.
				Calendar calendarfromserver = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
                // Set time fields to zero
                calendarfromserver.set(Calendar.HOUR_OF_DAY, 0);
                calendarfromserver.set(Calendar.MINUTE, 0);
                calendarfromserver.set(Calendar.SECOND, 0);
                calendarfromserver.set(Calendar.MILLISECOND, 0);

				// Move calendar to tomorrow
				calendarfromserver.add(Calendar.DAY_OF_YEAR, 1);

				long millis = calendarfromserver.getTimeInMillis();
				// The time zone change does not alter the instant, so millislocal is simply the
				// current time in milliseconds.
				Calendar calendarlocaldevicetime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

				calendarlocaldevicetime.setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
				long millislocal = calendarlocaldevicetime.getTimeInMillis();

				String hms = "";

				// Seconds until that midnight, split into hours, minutes and seconds by removing
				// the larger units; for example 18:30:15 in GMT-7 leaves 19785 s, giving hours 5,
				// minutes 329-300=29, seconds 19785-19740=45, shown as "05h29m45s".
				long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - millislocal);
				long hours = TimeUnit.SECONDS.toHours(seconds) -
						TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds));
				long minute = TimeUnit.SECONDS.toMinutes(seconds) -
						TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds));
				long second = TimeUnit.SECONDS.toSeconds(seconds) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds));
				hms = String.format(Locale.US, "%02dh%02dm%02ds", hours, minute, second);

				// Levels 1 to 7 each get a message with their credit amount; any other level
				// leaves only the title and the button.
				if (rewardCollected == false)
				{
//                    LOGIC: if value in dailyreward is 1 show : + 1 freegem, next daily reward in x hours
//                    2 : + 5 freegems complete an offer, next daily reward in x hours
//                    3 : + 10 freegems complete an offer, next daily reward in x hours
//                    4 : + 20 freegems complete an offer, next daily reward in x hours
//                    5 : + 30 freegems complete an offer, next daily reward in x hours
//                    6 : + 40 freegems complete an offer, next daily reward in x hours
//                    7 : + 50 freegems complete an offer, next daily reward in x hours

					if (rewardlevel == 1)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 1 " + getString(R.string.free_credit) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 2)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 5 " + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 3)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 10 " + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 4)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 20 " + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 5)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 30 " + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 6)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 40 " + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
					if (rewardlevel == 7)
					{
						builder.setMessage(getString(R.string.your_d_reward) + "\n\n+ 50" + getString(R.string.free_credits) + "\n\n" + getString(R.string.completeoffer) + "\n\n" + getString(R.string.nextdreward) + hms);
					}
				}
				// The collected message replaces any level message, since only the last setMessage
				// call is shown.
				if (rewardCollected == true)
				{
//dem reward has been collected
					builder.setMessage( getString(R.string.rew_collected) + "\n" + getString(R.string.nextdreward) + hms);
				}

				// The button only closes the dialog; nothing is granted from here.
				builder.setPositiveButton( R.string.great, new DialogInterface.OnClickListener()
				{
				   public void onClick(DialogInterface dialog, int id)
				   {
				   }
				});
				builder.show();

			}

        }
        if (id == R.id.show_ref_link)
        {

            Intent intent = new Intent(specialoffer_activity.this, Affilate_offers.class);
            startActivity(intent);
			finish();
        }
        if (id == R.id.rate)
        {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "rate");
            analytics.logEvent("special_offer", params);
			// Same once-only pattern as Instagram, stored under the "rate" key.
			int rated = getSharedPreferences("freegold", Context.MODE_PRIVATE).getInt("rate", 0);
			if (rated != 1)
			{
				String appPackageName = getPackageName();
				try
				{
					// Tries the Play Store app through the market scheme and falls back to the web
					// store page when no app handles it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				}
				catch (android.content.ActivityNotFoundException anfe)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				// Marked as done and credited right after the store opens, whichever route was
				// used, with no check that a rating was made.
				getSharedPreferences("freegold", Context.MODE_PRIVATE).edit().putInt("rate", 1).apply();
                // Read afresh here with "0" as default, so this branch never passes a null id to
                // the task, unlike the field loaded in onCreate.
                String googleId = getSharedPreferences("google", Context.MODE_PRIVATE).getString("id", "0");

                new CreditRequestTask(specialoffer_activity.this).execute("freecredits", googleId, "diacollect");


			}
			if (rated == 1)
			{
				Toast.makeText(specialoffer_activity.this, "thanks!", Toast.LENGTH_SHORT).show();
			}
        }
        if (id == R.id.like)
        {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "fb_like");
            analytics.logEvent("special_offer", params);


			int liker = getSharedPreferences("freegold", Context.MODE_PRIVATE).getInt("likefs", 0);
			if (liker == 1)
			{
				Toast.makeText(specialoffer_activity.this, "thanks!", Toast.LENGTH_SHORT).show();
			}
			if (liker != 1)
			{
				try
				{
					// getPackageInfo throws when the Facebook app is absent, sending control to
					// the catch, which opens the web page instead.
					getPackageManager().getPackageInfo("com.facebook.katana", 0);
					Uri uri = Uri.parse("fb://page/100000000000001");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));

				}
				catch (Exception e)
				{

					Uri uri = Uri.parse("https://www.facebook.com/ExamplePage");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				// As with rating, the flag and credit request follow any successful launch of
				// either page.
				getSharedPreferences("freegold", Context.MODE_PRIVATE).edit().putInt("likefs", 1).apply();
			   String userId = getSharedPreferences("google", Context.MODE_PRIVATE).getString("id", "0");

				new CreditRequestTask(specialoffer_activity.this).execute("freecredits", userId, "diacollect");
			}
        }
        if (id == R.id.backbtnspec)
        {
           finish();
        }
    }


    /**
     * Sets up the screen in the order the handlers depend on: layout, fullscreen mode, button
     * listeners, analytics, the stored id, the feedback dialog and the lockscreen widget.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.specialoffer_activity);
        // Before Jelly Bean the window fullscreen flag is used; newer versions hide the status bar
        // through the decor view and also hide the action bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            View decorView = getWindow().getDecorView();
// Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
// Remember that you should never show the action bar if the
// status bar is hidden, so hide that too if necessary.
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.hide();
        }
        if (getSharedPreferences("improvements_store", Context.MODE_PRIVATE).getBoolean("specialoffer", false))
		{
            RelativeLayout l = (RelativeLayout) findViewById(R.id.inspiration_view);

		}
        openVideoOverviewButton = (Button)findViewById(R.id.openvidoverview);
        openVideoOverviewButton.setOnClickListener(this);
		// Created before any button can be tapped, since several onClick branches and the
		// lockscreen callback log through it.
		analytics = FirebaseAnalytics.getInstance(this);
        dailyRewardButton = (Button) findViewById(R.id.showdailyreward);
        dailyRewardButton.setOnClickListener(this);
        backButton = (Button)findViewById(R.id.backbtnspec);
        backButton.setOnClickListener(this);
        networkOpenButton = (Button)findViewById(R.id.networkopen);
        networkOpenButton.setOnClickListener(this);
        likeButton = (Button)findViewById(R.id.like);
        likeButton.setOnClickListener(this);
        rateButton = (Button)findViewById(R.id.rate);
        rateButton.setOnClickListener(this);
        refLinkButton = (Button)findViewById(R.id.show_ref_link);
        refLinkButton.setOnClickListener(this);
        forumRegisterButton = (Button)findViewById(R.id.forum_register);
        forumRegisterButton.setOnClickListener(this);
        // Default null, so googleId stays null for users with no stored id; the feedback email and
        // the lockscreen callback then use null.
        googleId = getSharedPreferences("google", Context.MODE_PRIVATE).getString("id", null);

        // The first step of the feedback chain; its handler is inline rather than in the shared
        // onClick.
        Button inviteFriendsButton = (Button) findViewById(R.id.inspiration_button);
        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(specialoffer_activity.this);
                builder.setTitle(R.string.inspus);
                builder.setMessage(R.string.any_improvs);

// Set up the input
                final EditText inputField = new EditText(specialoffer_activity.this);
                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                inputField.setText(inspirationText);
                builder.setView(inputField);

// Set up the buttons
                builder.setPositiveButton("SEND", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						inspirationText = inputField.getText().toString();
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Inspiration");
						emailIntent.putExtra(Intent.EXTRA_TEXT, "Hey Example Team! \n" + inspirationText  + "\n\nMy number is " + googleId);
						// Requires more than 20 characters here; too short opens the 10-character
						// dialog, and a long enough answer skips straight to the last question.
						if (inspirationText == "yes" || inspirationText.length() <= 20 )
						{
//                   alert the user to write a little more
							showInspirationDialog();
							Toast.makeText(specialoffer_activity.this, R.string.more_infos_please  , Toast.LENGTH_SHORT).show();
						}
						if (inspirationText != "yes" && inspirationText.length() > 20)
						{
							showLastQuestionDialog();
						}
					}
				});
                builder.setNegativeButton("later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                          dialog.cancel();
                    }
                });
                builder.show();

            }
        });
        // The app id, key and lockscreen options are set before the callback is attached to the
        // button.
        sdk.adenda.lockscreen.AdendaConfig.setAppId(context, "YOUR_ADENDA_APP_ID");
        sdk.adenda.lockscreen.AdendaConfig.setAppKey(context, "YOUR_ADENDA_APP_KEY");
		lockInButton = (AdendaButton) findViewById(R.id.lock_in_button);
		sdk.adenda.lockscreen.AdendaConfig.setLockscreenEnabled(this, true);
        sdk.adenda.lockscreen.AdendaConfig.setCallAdEnabled(context, true);
        sdk.adenda.lockscreen.AdendaConfig.setConfirmationText(context, getString(R.string.chlckscr));
		// The widget asks this callback for user details; only the vendor id carries data, and the
		// other getters return empty strings or zero.
		lockInButton.setAdendaCallback(new sdk.adenda.widget.AdendaCallback() {
            // Logs the lockscreen event and supplies the stored Google id
            @Override
            public String getVendorId() {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "lockscreen");
                analytics.logEvent("special_offer", params);
                // Each request for the vendor id also logs a "lockscreen" analytics event.
                return googleId;
            }

            @Override
            public String getAudienceId() {
                return "";
            }

            @Override
            public String getCategory() {
                return "";
            }

            @Override
            public float getLatitude() {
                return 0;
            }

            @Override
            public float getLongitude() {
                return 0;
            }

            @Override
            public void onOptInStarted() {
            }

            @Override
            public void onOptOutStarted() {

            }

            @Override
            public void onOptInFinished() {

            }

            @Override
            public void onOptOutFinished() {

            }
        });

	}
}
