/*
 * Drives the Facebook and Kakao logins end to end. login calls the named method on the page's
 * LoloApp object by reflection, takes the login intent that was started, and feeds back a result
 * with an access_token extra. Each test then checks the tokens in LoloPreference, the Kakao
 * Session and the URL the web view last loaded. The preference store and the Session singleton
 * outlive activities, so both are emptied before each launch.
 */
package com.welvavik.android.lolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.kakao.auth.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The logins, from the page's JavaScript interface, through the login's result, to the URL that
 * the page is sent to.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppStart {

    private LoloPreference pref;

    private MainActivity activity;

    @Before
    public void clearLoginsAndStart() throws Exception {

        // The token store and the Kakao session outlive an activity.
        pref = LoloPreference.getInstance(RuntimeEnvironment.getApplication());
        pref.setFacebookToken(null);
        pref.setKakaoToken(null);
        Session.getCurrentSession().close();

        activity = startPage();
    }

    /**
     * The page calls method on the JavaScript interface, and the login screen returns resultCode
     * with token.
     */
    private void login(String method, int resultCode, String token) throws Exception {

        // The object is the private LoginInterface instance, so its method is found and called by
        // reflection. The test runs on the main thread, so runOnUiThread starts the login at once
        // and the next line finds its intent.
        Object page = shadowOf(webView(activity)).getJavascriptInterface("LoloApp");
        page.getClass().getMethod(method).invoke(page);

        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null token still adds the extra, with a null value, which getStringExtra returns as
        // null; the SDK classes then treat it as no token.
        shadowOf(activity).receiveResult(login, resultCode, new Intent().putExtra("access_token", token));
    }

    @Test
    public void facebookLoginHandsItsTokenToThePageAndCancelAndErrorTellTheUser() throws Exception {

        WebView webView = webView(activity);
        // The login page carries next=/mypage/, which the expected redirect below passes on
        // URL-encoded as next=%2Fmypage%2F.
        webView.loadUrl(Constants.URL_BASE + "login/?next=/mypage/");
        pref.setKakaoToken("kk-0");

        login("facebookLogin", Activity.RESULT_OK, "fb-1");

        assertEquals("fb-1", pref.getFacebookToken());
        assertNull(pref.getKakaoToken());
        assertEquals(Constants.URL_BASE + "redirect/facebook/?access_token=fb-1&next=%2Fmypage%2F",
                shadowOf(webView).getLastLoadedUrl());

        // showLoading first, so the check proves the cancel and the error hide the overlay rather
        // than it never having shown.
        activity.showLoading();
        login("facebookLogin", Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals("페이스북 로그인이 취소되었습니다.", ShadowToast.getTextOfLatestToast());

        activity.showLoading();
        // RESULT_OK without a token is the error case of LoginManager.onLoginResult.
        login("facebookLogin", Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals("페이스북 로그인 중에 오류가 발생했습니다. 잠시후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kakaoLoginHandsItsTokenToThePageOnlyWhileNoneIsStored() throws Exception {

        WebView webView = webView(activity);
        pref.setFacebookToken("fb-0");

        login("kakaoLogin", Activity.RESULT_OK, "kk-1");

        assertEquals("kk-1", pref.getKakaoToken());
        assertNull(pref.getFacebookToken());
        assertEquals(Constants.URL_BASE + "redirect/kakao/?access_token=kk-1", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(Constants.URL_BASE + "mypage/");
        // With kk-1 still stored, reopening the session fires onSessionOpened again, and the page
        // staying on mypage/ shows no redirect happens.
        Session.getCurrentSession().checkAndImplicitOpen();
        assertEquals(Constants.URL_BASE + "mypage/", shadowOf(webView).getLastLoadedUrl());

        login("kakaoLogin", Activity.RESULT_CANCELED, null);
        // A Kakao cancel shows no toast here; the check is that the first log entry under the tag
        // "Kakao" is an error.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Kakao").get(0).type);
    }

    @Test
    public void anOpenKakaoSessionWithNoKakaoTokenStoredLeavesTheNextStartAlone() throws Exception {

        // A Facebook login after a Kakao one clears the stored Kakao token, not the session.
        login("kakaoLogin", Activity.RESULT_OK, "kk-1");
        login("facebookLogin", Activity.RESULT_OK, "fb-1");
        // Destroyed by hand so that the relaunch is the only live activity; @After then destroys
        // only the second one.
        destroyStarted();

        activity = startPage();

        assertEquals("fb-1", pref.getFacebookToken());
        assertNull(pref.getKakaoToken());
        // The Kakao session still holds kk-1, but with no Kakao token stored the start page stays
        // at URL_BASE instead of redirecting.
        assertEquals(Constants.URL_BASE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void logoutClearsBothTokensSoTheNextLoginReachesThePageAgain() throws Exception {

        WebView webView = webView(activity);
        login("kakaoLogin", Activity.RESULT_OK, "kk-1");
        pref.setFacebookToken("fb-1");

        // Called directly, as the WebView would call it for a link. false means the logout URL is
        // in the pass list and loads in place.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, Constants.URL_BASE + "accounts/logout/"));

        assertNull(pref.getFacebookToken());
        assertNull(pref.getKakaoToken());
        assertNull(Session.getCurrentSession().getAccessToken());

        // Once logout has cleared both stored tokens, a new Kakao login redirects the page again.
        login("kakaoLogin", Activity.RESULT_OK, "kk-2");
        assertEquals(Constants.URL_BASE + "redirect/kakao/?access_token=kk-2", shadowOf(webView).getLastLoadedUrl());
    }
}
