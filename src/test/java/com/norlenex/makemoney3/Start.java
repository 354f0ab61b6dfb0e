/*
 * Starts StubServer, launches MainActivity, and follows the activity it started, which on a first
 * run is the intro. It then advances the main looper 16 seconds and prints the screen's class name
 * and every visible, non-empty text in its view tree. The printed tree is indented two more spaces
 * at each level of nesting.
 */
package com.norlenex.makemoney3;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.StubServer;

/** The program's start (README): the stand-in servers, then MainActivity under Robolectric, printing its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        // MainActivity starts no other activity when the intro has been seen, so the home screen
        // itself is printed.
        if (next != null) {
            // the first run goes to the intro
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // what the screen shows after its first seconds (the intro fades its hints in)
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // The class name shows which of the two screens is printed, since `screen` may have been
        // replaced by the intro.
        System.out.println(screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first, starting at the window's decor view.
     */
    private static void print(View view, String indent) {
        // An invisible or gone view ends the walk for its whole subtree, so text inside hidden
        // containers is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView is skipped, but a ViewGroup is still searched, because the two checks
        // are independent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
