/*
 * Opens the home screen to read the credits the server holds, adds 250 through AppServer, and
 * opens home again. The shown text and the "cents" preference must both rise by exactly 250.
 */
package com.norlenex.makemoney3;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class backendTest {

    private static String credits(MainActivity home) {
        return ((TextView) home.findViewById(R.id.home_credits)).getText().toString();
    }

    @Test
    public void homeShowsTheCreditsTheServerHolds() throws Exception {
        // The label reads like "1200 Cr", so the " Cr" suffix is removed before parsing.
        int before = Integer.parseInt(credits(ServerJobs.home(ServerJobs.ME)).replace(" Cr", ""));
        AppServer.credit(ServerJobs.ME, 250);
        MainActivity home = ServerJobs.home(ServerJobs.ME);
        assertEquals((before + 250) + " Cr", credits(home));
        assertEquals(before + 250, home.getSharedPreferences("cents", 0).getInt("cents", 0));
    }
}
