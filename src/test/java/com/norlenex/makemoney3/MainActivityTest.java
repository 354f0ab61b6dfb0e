/*
 * Robolectric tests of the home screen, run as a returning user because the setup before each test
 * marks the intro as seen. One test checks that the Google id and email read from the `google.id`
 * and `google.email` system properties end up in the "google" preferences and in the account
 * label. The other fires the alarm that starting MainActivity schedules, then checks that it posts
 * notification 1 and that tapping that notification opens MainActivity again.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test so that the "tutopener" flag is already false when MainActivity is
     * built, and the home screen opens itself instead of the first-run intro.
     */
    @Before
    public void introSeen() {
        ServerJobs.introSeen();
    }

    @Test
    public void startStoresTheAccountAndShowsHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences google = home.getSharedPreferences("google", 0);
        assertEquals(System.getProperty("google.id"), google.getString("id", null));
        assertEquals(System.getProperty("google.email"), google.getString("email", null));
        assertEquals(System.getProperty("google.email"), ((TextView) home.findViewById(R.id.home_account)).getText().toString());
    }

    @Test
    public void idleReminderAlarmPostsNotificationThatOpensHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        // Only `setup()` has run, so any alarm found here was scheduled while MainActivity was
        // starting.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarm.operation.send();
        // Lets the main looper run the broadcast that the alarm delivered, so the notification is
        // posted before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(1);
        assertNotNull(posted);
        // `getSavedIntent` returns the Intent wrapped in the notification's PendingIntent, which
        // shows which activity a tap would open.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
