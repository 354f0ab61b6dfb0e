package com.norlenex.makemoney3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Starts the app as a user would, with the stand-in servers up, and waits for its server requests. */
final class ServerJobs {
    static final String ME = System.getProperty("google.id");

    private ServerJobs() {
    }

    /** Runs the main looper until the condition holds (the app's tasks run on real threads). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A returning user: the first-run intro is done, so home opens itself. */
    static void introSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tutopener", 0).edit().putBoolean("tutopener", false).commit();
    }

    /** Opens the home screen signed in as googleId and waits until it shows the server's credits. */
    static MainActivity home(String googleId) throws Exception {
        StubServer.start();
        introSeen();
        System.setProperty("google.id", googleId);
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView credits = home.findViewById(R.id.home_credits);
            until(() -> credits.getText().length() > 0);
            return home;
        } finally {
            System.setProperty("google.id", ME);
        }
    }
}
