package com.norlenex.makemoney3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import stubs.GoogleSignIn;

/**
 * The home screen: stores the signed-in account, arms the idle reminder and opens the app's screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSharedPreferences("tutopener", MODE_PRIVATE).getBoolean("tutopener", true)) {
            // first run: the intro, which leads back here through IntroActivity
            startActivity(new Intent(this, tutorial.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        getSharedPreferences("google", MODE_PRIVATE).edit()
                .putString("id", GoogleSignIn.id())
                .putString("email", GoogleSignIn.email())
                .apply();
        ((TextView) findViewById(R.id.home_account)).setText(GoogleSignIn.email());
        int[] buttons = {R.id.home_daily, R.id.home_weekly, R.id.home_specialoffers, R.id.home_affiliate};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        armIdleReminder();
        loadCredits();
    }

    /** Loads the user's credits from the server (registering him with his referrer the first time) and shows them. */
    private void loadCredits() {
        String referrer = getSharedPreferences("referrer", MODE_PRIVATE).getString("gid", "");
        new backend(this) {
            @Override
            protected void onPostExecute(String serverData) {
                super.onPostExecute(serverData);
                ((TextView) findViewById(R.id.home_credits)).setText(getSharedPreferences("cents", MODE_PRIVATE).getInt("cents", 0) + " Cr");
            }
        }.execute("credits", GoogleSignIn.id(), referrer);
    }

    /** Posts the idle reminder (idyle_service) once a day while the app goes unused. */
    private void armIdleReminder() {
        PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, idyle_service.class), 0);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, reminder);
    }

    /** The end of the current day (whichch 1) or week (whichch 7, to Sunday) in epoch ms, in the challenges' GMT-7. */
    static long challengeEnd(int whichch) {
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("GMT-7:00"));
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        if (whichch == 7) {
            end.add(Calendar.DATE, Calendar.SUNDAY - end.get(Calendar.DAY_OF_WEEK));
        }
        end.add(Calendar.DAY_OF_YEAR, whichch);
        return end.getTimeInMillis();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_daily:
            case R.id.home_weekly:
                int whichch = v.getId() == R.id.home_daily ? 1 : 7;
                startActivity(new Intent(this, challenges.class).putExtra("whichch", whichch).putExtra("countdown", challengeEnd(whichch)));
                break;
            case R.id.home_affiliate:
                boolean guide = getSharedPreferences("tutopener", MODE_PRIVATE).getBoolean("tutopeneraffi", true);
                startActivity(new Intent(this, guide ? affiliate_tutorial.class : Affilate_offers.class));
                break;
            case R.id.home_specialoffers:
                startActivity(new Intent(this, specialoffer_activity.class));
                break;
            default:
                break;
        }
    }
}
