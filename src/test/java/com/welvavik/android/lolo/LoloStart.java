/*
 * Launches the app once and prints to standard output the version label, whether the splash is
 * gone, the web screen's last loaded URL and any dialog's message, asserting nothing.
 */
package com.welvavik.android.lolo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host (see README): not one of the tests. It starts the app, runs it
 * through the splash and the startup check, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoloStart extends AppStart {

    @Test
    public void start() throws Exception {

        MainActivity activity = start(null).get();
        View splash = activity.findViewById(R.id.splash_layer);

        // Waits until the splash has gone and either a web screen or a notice dialog has come up,
        // whichever the startup check leads to. After 10 s it prints whatever state was reached.
        idleUntil(() -> splash.getVisibility() == View.GONE
                && (activity.getCurrentFragment() != null || ShadowDialog.getLatestDialog() != null));

        System.out.println("version: " + ((TextView) activity.findViewById(R.id.txt_version)).getText());
        System.out.println("splash gone: " + (splash.getVisibility() == View.GONE));

        if (activity.getCurrentFragment() != null) {

            System.out.println("web screen: " + shadowOf(webView(activity)).getLastLoadedUrl());
        }

        Dialog dialog = ShadowDialog.getLatestDialog();

        if (dialog != null) {

            System.out.println("notice: " + message(dialog));
        }
    }
}
