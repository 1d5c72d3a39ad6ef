package com.torsaVex.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): the app as a phone starts it, on the stand-in backend; prints each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Three seconds pass after each screen so timed screens move on; the loop ends when no new
        // screen is asked for.
        for (Activity screen = Phone.launch(); screen != null; Phone.pass(3000), screen = Phone.next()) {
            System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + Phone.title(screen) + "\"");
        }
    }
}
