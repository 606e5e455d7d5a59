/*
 * Launches the app under Robolectric, waits until its registration calls appear in the server log,
 * then prints the screen and that log. print walks the content view depth-first and reports only
 * Spinners (selected item) and TextViews (text, or hint when empty); other leaf views print
 * nothing.
 */
package com.alnolia.EEAKA;

import static com.alnolia.EEAKA.EventServerProcess.idleUntil;
import static com.alnolia.EEAKA.EventServerProcess.logged;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone does, against the stand-in event server, and prints
 * the event screen and the server's log. Not part of the tests; run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        EventServerProcess.start();
        Activity screen = EventServerProcess.launchApp();
        idleUntil(() -> logged("register_instance", SharedData.getUUID(), "OK") && logged("register", SharedData.getUUID(), ""));

        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        print(screen.findViewById(android.R.id.content));
        System.out.println("== the event server logged:\n" + EventServerProcess.log());
    }

    private static void print(View view) {
        // Spinner is tested first because it is also a ViewGroup; under the last branch its item
        // views would be walked instead of its selection printed.
        if (view instanceof Spinner) {
            System.out.println("  list " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getResourceEntryName throws for a view with no id, so each reported view needs one;
            // an empty field with hint Name prints as (empty; hint: Name).
            System.out.println("  " + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + (text.getText().length() > 0 ? text.getText() : "(empty; hint: " + text.getHint() + ")"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
