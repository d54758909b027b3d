/*
 * Exercises WebviewFragment and MainActivity's screen stack by calling the WebView's WebViewClient
 * and WebChromeClient directly, the way the page's navigation and script would. Each test starts
 * at the start page and then triggers links, back presses, page-load callbacks, or JavaScript
 * alerts and confirms. It then checks the fragment count, the current screen's URL, the loading
 * overlay, and what the dialogs hand back to the page's JsResult.
 */
package com.welvavik.android.lolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The web screens' links, back, loading overlay, and the page's alerts and confirms, driven
 * through the WebView's own clients as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest extends AppStart {

    @Test
    public void linkOutsideThePassListOpensANewScreenAndOneInItLoadsInPlace() throws Exception {

        MainActivity activity = startPage();
        WebViewClient client = webView(activity).getWebViewClient();

        // redirect/ is in the pass list, so false keeps it in place and adds no screen; shop/1/ is
        // not, so true hands it to startFragment.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), Constants.URL_BASE + "redirect/x/"));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), Constants.URL_BASE + "shop/1/"));
        // The new fragment's transaction runs only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        // Two fragments: the start page and shop/1/.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(Constants.URL_BASE + "shop/1/", activity.getCurrentFragment().getUrl());
        assertEquals(Constants.URL_BASE + "shop/1/", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheHistoryThenClosesScreensThenTheApp() throws Exception {

        MainActivity activity = startPage();
        WebviewFragment start = activity.getCurrentFragment();
        WebView startView = webView(activity);

        // Two screens with the same URL on top close together.
        startView.getWebViewClient().shouldOverrideUrlLoading(startView, Constants.URL_BASE + "shop/");
        // The second call stacks a third screen with the same URL.
        startView.getWebViewClient().shouldOverrideUrlLoading(startView, Constants.URL_BASE + "shop/");
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the top screen a two-entry history, so canGoBack is true once and one goBack moves
        // it from ?page=2 to shop/.
        shadowOf(webView(activity)).pushEntryToHistory(Constants.URL_BASE + "shop/");
        shadowOf(webView(activity)).pushEntryToHistory(Constants.URL_BASE + "shop/?page=2");

        activity.onBackPressed();
        // The first back steps back in history and leaves all three screens.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertEquals(3, activity.getSupportFragmentManager().getFragments().size());

        // With the history used up, back closes the top screen and the shop/ screen below it too.
        // This leaves the start screen, which is reloaded once.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertSame(start, activity.getCurrentFragment());
        assertEquals(1, shadowOf(startView).getReloadInvocations());

        // With only the start screen left and no history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoadsAndATapDismissesIt() throws Exception {

        MainActivity activity = startPage();
        WebView webView = webView(activity);
        View loading = activity.findViewById(R.id.loading);

        // onPageStarted shows the overlay and onPageFinished hides it.
        webView.getWebViewClient().onPageStarted(webView, Constants.URL_BASE, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        webView.getWebViewClient().onPageFinished(webView, Constants.URL_BASE);
        assertEquals(View.GONE, loading.getVisibility());

        webView.getWebViewClient().onPageStarted(webView, Constants.URL_BASE, null);
        // A tap hides the overlay while the page is still loading.
        loading.performClick();
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void pageAlertAndConfirmShowAsTheAppsDialogsAndAnswerThePage() throws Exception {

        MainActivity activity = startPage();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The one-element array lets the lambda store the answer the JsResult received.
        boolean[] confirmed = new boolean[1];
        // The receiver is called when the result is answered; confirm() makes getResult() true.
        JsResult alert = new JsResult(result -> confirmed[0] = result.getResult());

        assertTrue(chrome.onJsAlert(webView, Constants.URL_BASE, "저장되었습니다.", alert));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert carries the app's title, read through appcompat's title view.
        assertEquals("로로 알림", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("저장되었습니다.", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // The cancel is checked through the shadow's wasCancelled rather than through a receiver.
        JsResult confirm = new JsResult(null);
        assertTrue(chrome.onJsConfirm(webView, Constants.URL_BASE, "삭제할까요?", confirm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
    }
}
