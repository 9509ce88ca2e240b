/*
 * Starts the local server replacement, runs SplashScreen until it starts another screen, and
 * builds that screen from the intent it was given. It then dumps the visible text of the screen's
 * view tree to standard output, so the first screen a user would see can be read without a device.
 */
package com.gallero.kettlelend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not part of the test suite (its name doesn't end in Test): the README's command that starts the
 * server replacement and the app from SplashScreen, lets the splash route, and prints the screen it
 * reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowStart {

    @Test
    public void show() throws Exception {
        // The server must be up before the splash runs, in case the route it chooses or the next
        // screen asks it for anything.
        TestServer.start();
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        // Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper so the
        // splash's delayed routing can run. It stops as soon as an intent appears.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // If nothing was started in time, the splash itself is printed instead.
        Activity screen = splash;
        if (next != null) {
            // The started intent names its target only by class name, so the class is loaded by
            // that name and built with the same intent as its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Lets work the new screen posted during setup run before its views are read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("SplashScreen routed to " + screen.getClass().getSimpleName() + ", which shows:");
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth-first. Every level is printed with the same indent, so the output is a
     * flat list in layout order.
     */
    private static void print(View v, String indent) {
        // An invisible or gone view is skipped together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too. A view prints its text if it has any, otherwise
        // its hint if set, and nothing when both are empty.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText());
            } else if (t.getHint() != null) {
                System.out.println(indent + v.getClass().getSimpleName() + ": (hint) " + t.getHint());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
