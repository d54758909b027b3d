/*
 * Serves the startup info JSON from InfoServer, points Constants.INFO_URL at it, launches the
 * manifest's launcher activity through Robolectric, and drives the main looper until a condition
 * holds. The calls chain as start, then info, then launch. startPage adds a wait for the first web
 * screen, and webView and message read what the screen then shows. The static started field
 * remembers the last launched controller, so destroyStarted can end it.
 */
package com.welvavik.android.lolo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the README's start does: the startup check pointed at InfoServer on
 * loopback, and the launcher activity that the manifest names built by Robolectric. Classes that
 * extend it have the activity destroyed after each test, so that no session callback of an
 * earlier test's activity outlives it.
 */
public class AppStart {

    /**
     * Only one controller is tracked, so a second launch in one test replaces the first without
     * destroying it; SignInTest destroys by hand before relaunching.
     */
    private static ActivityController<MainActivity> started;

    @After
    public void destroyStarted() {

        if (started != null) {

            started.destroy();
            // Clearing the field keeps a manual destroyStarted followed by the @After one from
            // destroying the same activity twice.
            started = null;
        }
    }

    /**
     * Serves stubs/server/info_android.json, with its app_version replaced when appVersion isn't
     * null, and starts the launcher activity.
     */
    static ActivityController<MainActivity> start(String appVersion) throws Exception {

        // The app's startup check reads this static, so it must be set before launch builds the
        // activity.
        Constants.INFO_URL = InfoServer.serve(info(appVersion));
        return launch();
    }

    /**
     * stubs/server/info_android.json, with its app_version replaced when appVersion isn't null.
     */
    static byte[] info(String appVersion) throws Exception {

        // The relative path resolves against the test run's working directory.
        String info = new String(Files.readAllBytes(Paths.get("stubs/server/info_android.json")), StandardCharsets.UTF_8);

        if (appVersion != null) {

            // Only the first "app_version": "…" pair is swapped, with exactly one space after the
            // colon as the regex has it; appVersion "1.0.1" turns "app_version": "x" into
            // "app_version": "1.0.1". appVersion goes into the replacement as is, so a $ or
            // backslash in it would be read by replaceFirst as a group reference or escape.
            info = info.replaceFirst("\"app_version\": \"[^\"]*\"", "\"app_version\": \"" + appVersion + "\"");
        }

        return info.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Starts the launcher activity, its startup check going to Constants.INFO_URL.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {

        Context context = RuntimeEnvironment.getApplication();
        // The activity is found as Android would find it, from the manifest's launch intent. The
        // unchecked cast fails only later, where the activity is used as a MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());

        // setup() runs create, start, postCreate, resume and visible in order before returning the
        // controller.
        started = Robolectric.buildActivity(launcher, launch).setup();
        return started;
    }

    /**
     * Starts the app with the installed version current, and waits for the start page's screen.
     */
    static MainActivity startPage() throws Exception {

        final MainActivity activity = start(null).get();

        // The first web screen comes only after the splash and the startup check, which run on the
        // looper and InfoServer, so the wait has to drive them.
        idleUntil(() -> activity.getCurrentFragment() != null);

        return activity;
    }

    static WebView webView(MainActivity activity) {

        // This works because WebviewFragment returns its WebView as the fragment's root view.
        return (WebView) activity.getCurrentFragment().getView();
    }

    /**
     * The text of the dialog's message.
     */
    static String message(Dialog dialog) {

        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper, its clock and the network until done is true, for 10 s at most.
     */
    static boolean idleUntil(Callable<Boolean> done) throws Exception {

        // The 10 s limit is in wall-clock time, while idleFor moves the looper's own clock 50 ms
        // per step. The 5 ms sleep gives server and network threads real time to answer. On
        // timeout it returns false instead of throwing, so callers assert on the result.
        long end = System.currentTimeMillis() + 10000;

        while (!done.call()) {

            if (System.currentTimeMillis() > end) {

                return false;
            }

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }

        return true;
    }
}
