/*
 * Covers the launch path from the splash to the first screen. It checks the version label and
 * splash timing, the startup check's outcomes for each app_version served by InfoServer (current,
 * older, newer, failed), and the missing network. Each test launches through AppStart and waits on
 * the looper for either the web screen or the notice dialog. It then clicks the dialog's button
 * and checks the intent started, the screen opened or whether the activity finishes.
 */
package com.welvavik.android.lolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The splash, the startup check, its failure and the missing network.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppStart {

    @Test
    public void splashShowsVersionUntilTheBarHasRunAndFaded() throws Exception {

        // Frames come only as the clock is moved, so the animations take their own time.
        ShadowChoreographer.setPaused(true);

        MainActivity activity = start(null).get();
        View splash = activity.findViewById(R.id.splash_layer);
        Context app = RuntimeEnvironment.getApplication();
        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

        // Robolectric builds the manifest's application class as the app.
        assertTrue(app instanceof LoloApplication);
        // The expected label is "v" plus the installed versionName, read from the package manager
        // rather than written out.
        assertEquals("v" + versionName, ((TextView) activity.findViewById(R.id.txt_version)).getText().toString());

        // After 1.5 s of looper time the splash must still show; idleUntil then drives up to 10 s
        // more until it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, splash.getVisibility());

        assertTrue(idleUntil(() -> splash.getVisibility() == View.GONE));
    }

    @Test
    public void currentVersionWithShortMessageOpensTheStartPage() throws Exception {

        MainActivity activity = startPage();

        // With a current version, both the fragment's "url" argument and the WebView's load are
        // URL_BASE.
        assertEquals(Constants.URL_BASE, activity.getCurrentFragment().getUrl());
        assertEquals(Constants.URL_BASE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void olderInstalledVersionShowsAForcedNoticeThatOpensTheLinkOutside() throws Exception {

        // Serving "1.0.1" as app_version makes the installed version the older one, so the notice
        // is forced.
        MainActivity activity = start("1.0.1").get();
        AlertDialog dialog = notice();

        assertEquals("새 버전이 나왔습니다. 업데이트 후 이용해 주세요.", message(dialog));
        // A forced notice can't be dismissed by back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the work the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link opens outside the app, and the activity finishes behind it.
        assertEquals("market://details?id=com.welvavik.android.lolo", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerInstalledVersionShowsANoticeThatOpensTheLinkInAWebScreen() throws Exception {

        // "0.9.9" is below the installed version, so the notice can be dismissed and its link
        // opens inside the app.
        MainActivity activity = start("0.9.9").get();
        AlertDialog dialog = notice();

        assertTrue(shadowOf(dialog).isCancelable());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The notice link comes from info_android.json, and the app keeps running.
        assertEquals("https://app-host.example/notice/", activity.getCurrentFragment().getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedCheckSaysSoAndItsOkTriesAgain() throws Exception {

        // No file is served at the address, so the server answers 404.
        Constants.INFO_URL = InfoServer.serve(new byte[0]).replace("info_android", "missing");

        // launch() rather than start(), so the broken INFO_URL set above is kept.
        MainActivity activity = launch().get();
        AlertDialog dialog = notice();

        assertEquals("서버에 연결할 수 없습니다. 잠시후 다시 시도해 주세요.", message(dialog));

        // A working address is set before the click, because OK reruns the check against
        // Constants.INFO_URL.
        Constants.INFO_URL = InfoServer.serve(info(null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(idleUntil(() -> activity.getCurrentFragment() != null));
        assertEquals(Constants.URL_BASE, activity.getCurrentFragment().getUrl());
    }

    @Test
    public void withoutANetworkTheNoticeClosesTheApp() throws Exception {

        Context app = RuntimeEnvironment.getApplication();
        // With no active network in the connectivity shadow, the dialog is read straight after
        // launch without idling.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity activity = start(null).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertTrue(message(dialog).startsWith("인터넷에 연결되어 있지 않습니다."));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }

    private static AlertDialog notice() throws Exception {

        // Fails the test if no dialog shows within idleUntil's 10 s.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));

        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
