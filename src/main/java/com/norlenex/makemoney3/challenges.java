/*
 * Shows the leaderboard for a daily or weekly challenge: the starting intent carries the challenge
 * type and its end time, and onCreate sets the texts, starts a countdown that ticks once a second
 * and launches a background request for the standings. The request posts the stored Google id to a
 * script chosen by period, and the answer, split on tildes, fills ten name and credit rows plus
 * the user's own credits. The switch button computes the other challenge's end time and restarts
 * this activity with new extras, while the other buttons move to the payout or main screen. The
 * countdown loop shares its handler with onDestroy, which clears it.
 */
package com.norlenex.makemoney3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class challenges extends AppCompatActivity implements View.OnClickListener{

    //variables for memberlist online
    TextView playerName1, playerName2, playerName3, playerName4, playerName5, playerName6, playerName7,
            playerName8, playerName9, playerName10;
    /**
     * Rows 1 to 10 of the leaderboard; names and credits are filled in pairs from the server
     * answer.
     */
    TextView creditsText1, creditsText2, creditsText3, creditsText4, creditsText5, creditsText6,
            creditsText7, creditsText8, creditsText9, creditsText10;

    TextView challengeTitle;
    TextView firstPrize, secondPrize, thirdPrize, countdownText;
    TextView yourCreditsText;
    /**
     * Read once in onCreate and sent URL-encoded as the only field of the highscore request.
     */
    String googleId;
    Handler handler = new Handler();;
    /**
     * End of the current challenge in epoch milliseconds, taken from the countdown extra.
     */
    long countdownEnd;

    Button backButton, payoutButton, openOtherButton;

    /**
     * 1 selects the daily challenge and 7 the weekly one, from the whichch extra; any other value
     * keeps the layout's title and prizes and loads the daily standings.
     */
    int challengeType;

    /**
     * Either day or week; it is handed to HighscoreTask to pick the endpoint.
     */
    String period;

    @Override
    public void onClick(View view) {


        switch(view.getId()) {
            case R.id.open_other:

            {
                // From the daily view the button opens the weekly one, ending at 00:00 in GMT-7 on
                // the first Sunday after today: the do-while always moves at least one day, so
                // from a Wednesday it lands on the coming Sunday and from a Sunday on the one
                // seven days later.
                if (challengeType == 1) {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
                    if(now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        now.add(Calendar.DATE, 1);
                    // Clearing the time fields puts the end exactly at midnight rather than at the
                    // current clock time plus whole days.
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    do
                    {
                        now.add(Calendar.DATE, 1);
                    }while(now.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
                    long countdown = now.getTimeInMillis();
                    Intent intent = new Intent(this, challenges.class);
                    Bundle extras = new Bundle();
                    extras.putInt("whichch", 7);
                    extras.putLong("countdown", countdown);
                    intent.putExtras(extras);
                    // Starting the new instance and then finishing this one replaces the screen,
                    // so the old challenge is not left on the back stack.
                    startActivity(intent);
                    finish();
                }
                // From the weekly view the button opens the daily one, ending at the next 00:00 in
                // GMT-7; at 15:00 on a Tuesday, for example, the end is Wednesday 00:00.
                if (challengeType == 7) {
                    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    now.add(Calendar.DATE, 1);
                    long countdown = now.getTimeInMillis();
                    Intent intent = new Intent(this, challenges.class);
                    Bundle extras = new Bundle();
                    extras.putInt("whichch", 1);
                    extras.putLong("countdown", countdown);
                    intent.putExtras(extras);
                    startActivity(intent);
                    finish();
                }
                break;
            }

            case R.id.payoutbtn:
            {
                // Each of these buttons opens another screen and finishes this one, and through
                // onDestroy that also stops the countdown.
                startActivity(new Intent(this, payout_activity.class));
                finish();
                break;
            }

            case R.id.backbtncha:
            {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            }
    }
}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenges);
        //get Fullscreen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getSupportActionBar();
            assert actionBar != null;
            actionBar.hide();
        }

        //get google id
        SharedPreferences googlePrefs = getSharedPreferences("google", MODE_PRIVATE);
        // Null when no id is stored, since that is the default passed to getString.
        googleId = googlePrefs.getString("id", null);

        //get TextViews for page and player names
        playerName1 = (TextView)findViewById(R.id.name1);
        playerName2 = (TextView)findViewById(R.id.name2);
        playerName3 = (TextView)findViewById(R.id.name3);
        playerName4 = (TextView)findViewById(R.id.name4);
        playerName5 = (TextView)findViewById(R.id.name5);
        playerName6 = (TextView)findViewById(R.id.name6);
        playerName7 = (TextView)findViewById(R.id.name7);
        playerName8 = (TextView)findViewById(R.id.name8);
        playerName9 = (TextView)findViewById(R.id.name9);
        playerName10 = (TextView)findViewById(R.id.name10);

        creditsText1 = (TextView) findViewById(R.id.credits1);
        creditsText2 = (TextView) findViewById(R.id.credits2);
        creditsText3 = (TextView) findViewById(R.id.credits3);
        creditsText4 = (TextView) findViewById(R.id.credits4);
        creditsText5 = (TextView) findViewById(R.id.credits5);
        creditsText6 = (TextView) findViewById(R.id.credits6);
        creditsText7 = (TextView) findViewById(R.id.credits7);
        creditsText8 = (TextView) findViewById(R.id.credits8);
        creditsText9 = (TextView) findViewById(R.id.credits9);
        creditsText10 = (TextView) findViewById(R.id.credits10);

        backButton = (Button) findViewById(R.id.backbtncha);
        backButton.setOnClickListener(this);

        challengeTitle = (TextView) findViewById(R.id.challenge_title);
        firstPrize = (TextView) findViewById(R.id.firstpr);
        secondPrize = (TextView) findViewById(R.id.secondpr);
        thirdPrize = (TextView) findViewById(R.id.thirdpr);
        countdownText = (TextView) findViewById(R.id.countdown);
        yourCreditsText = (TextView) findViewById(R.id.yourcredits);

        payoutButton = (Button) findViewById(R.id.payoutbtn);
        payoutButton.setOnClickListener(this);

        openOtherButton = (Button) findViewById(R.id.open_other);
        openOtherButton.setOnClickListener(this);

        // Both extras come from whoever started this screen; the switch button supplies countdown
        // and whichch when it restarts the activity.
        Bundle extras = getIntent().getExtras();
        countdownEnd = extras.getLong("countdown");
        // The runnable posts itself again every second, so the countdown keeps updating until
        // onDestroy clears the handler; the first update comes after one second, and the layout's
        // own text shows until then.
        handler.postDelayed(new Runnable() {
            public void run() {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                now.setTimeZone(TimeZone.getTimeZone("GMT-7:00"));
                // getTimeInMillis returns epoch milliseconds whatever zone the calendar carries,
                // the same basis as countdownEnd, so the difference is the real time left.
                long currentTime = now.getTimeInMillis();
                long millisUntilFinished = countdownEnd - currentTime;
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                // Splits the remaining seconds into days, hours, minutes and seconds by
                // subtracting the larger units already counted: 90061 seconds gives 1 day, 25
                // minus 24 hours, 1501 minus 1500 minutes and 90061 minus 90060 seconds, shown as
                // 01:01:01:01.
                String time = String.format(Locale.US, "%02d:%02d:%02d:%02d", TimeUnit.SECONDS.toDays(seconds), TimeUnit.SECONDS.toHours(seconds) - TimeUnit.DAYS.toHours(TimeUnit.SECONDS.toDays(seconds)), TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)), TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
                countdownText.setText(time);
                handler.postDelayed(this, 1000);
            }
        }, 1000);
        challengeType = extras.getInt("whichch");
        // Only these two types change the texts: the weekly case sets the title and relabels the
        // switch button, while the daily case sets its title and overrides the three prize labels.
        if (challengeType == 7)
        {
            challengeTitle.setText(R.string.challenge_title);
            openOtherButton.setText(R.string.change_challenge_button_text);
        }
        if (challengeType == 1)
        {
            challengeTitle.setText(R.string.daily_challenge_chg_btn_text);
            firstPrize.setText("+ 20%");
            secondPrize.setText("+ 10%");
            thirdPrize.setText("+ 5%");

        }

        //Set all High-Score Entrys
        HighscoreTask highscoreTask = new HighscoreTask();
        // Any type other than 7, including a missing extra that getInt reads as 0, loads the daily
        // standings.
        period = "day";
        if (challengeType == 7)
            period = "week";
        // The period goes in as a String array, which doInBackground receives as its params array.
        highscoreTask.execute(new String[]{period});



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending callback stops the countdown runnable, which would otherwise keep
        // posting itself after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Extends the raw AsyncTask type, so parameters, progress values and result are all typed as
     * Object and cast inside the overrides.
     */
    class HighscoreTask extends AsyncTask {
        protected String fetchHighscores(String ... type) {
            // Only the first parameter is read, and it picks the endpoint; any text other than
            // week or day makes the method return null.
            String highscoreString = type[0];
            String result;
            InputStream inputStream;
            if (highscoreString.equals("week")) {


                try {
                    URL url = new URL("https://highscores.example/highscore_week.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // With POST and output enabled, the request body carries one form-encoded
                    // field, googleID.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStream outputstream = conn.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputstream, "UTF-8"));
                    // URLEncoder escapes reserved characters in the id so that they cannot break
                    // the form field.
                    String data = URLEncoder.encode("googleID", "UTF-8") + "=" + URLEncoder.encode(googleId, "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    // The writer and its stream are closed before the response is read, which
                    // completes the request body.
                    outputstream.close();

                    //Get Server message
                    inputStream = conn.getInputStream();
                    // Reads the answer as ISO-8859-1 text; readLine drops line breaks, so a
                    // multi-line answer is joined without separators before it is split on tildes.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String serverData = "";
                    String serverResponse = null;
                    while ((serverResponse = bufferedReader.readLine()) != null) {
                        serverData += serverResponse;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    conn.disconnect();
                    return serverData;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (highscoreString.equals("day"))
            {
                try {
                    // Sends the same request as the weekly branch to the daily script, so a change
                    // to the request format has to be made in both branches.
                    URL url = new URL("https://highscores.example/highscore_day.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    OutputStream outputstream = conn.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputstream, "UTF-8"));
                    String data = URLEncoder.encode("googleID", "UTF-8") + "=" + URLEncoder.encode(googleId, "UTF-8");
                    bufferedWriter.write(data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputstream.close();

                    //Get Server message
                    inputStream = conn.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String serverData = "";
                    String serverResponse = null;
                    while ((serverResponse = bufferedReader.readLine()) != null) {
                        serverData += serverResponse;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    conn.disconnect();
                    return serverData;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached after a network or I/O error or an unknown period; the rows then keep
            // whatever the layout shows.
            return null;
        }


        protected void showHighscores(String serverData) {
            // A null answer skips every update.
            if (serverData != null) {
                // Fields 1 to 20 alternate name and credits for ranks 1 to 10, field 21 holds the
                // user's own credits, and field 0 is not read. For example, rank 3 uses fields 5
                // and 6. Fields missing from a shorter answer (split drops trailing empty fields)
                // are padded with null, which shows as empty text.
                String[] splittedParts = serverData.split("~");
                // copyOf also cuts answers longer than 22 fields, so any extra fields are ignored.
                List<String> standingsList = Arrays.asList(Arrays.copyOf(splittedParts, 22));
                playerName1.setText(standingsList.get(1));
                playerName2.setText(standingsList.get(3));
                playerName3.setText(standingsList.get(5));
                playerName4.setText(standingsList.get(7));
                playerName5.setText(standingsList.get(9));
                playerName6.setText(standingsList.get(11));
                playerName7.setText(standingsList.get(13));
                playerName8.setText(standingsList.get(15));
                playerName9.setText(standingsList.get(17));
                playerName10.setText(standingsList.get(19));

                creditsText1.setText(standingsList.get(2));
                creditsText2.setText(standingsList.get(4));
                creditsText3.setText(standingsList.get(6));
                creditsText4.setText(standingsList.get(8));
                creditsText5.setText(standingsList.get(10));
                creditsText6.setText(standingsList.get(12));
                creditsText7.setText(standingsList.get(14));
                creditsText8.setText(standingsList.get(16));
                creditsText9.setText(standingsList.get(18));
                creditsText10.setText(standingsList.get(20));

                yourCreditsText.setText(standingsList.get(21));

            }
        }
        /**
         * Passes progress values to the base implementation, which is empty in AsyncTask.
         */
        protected void handleProgress(Void ... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchHighscores((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showHighscores((String) result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((Void[]) values);
        }
    }
}
