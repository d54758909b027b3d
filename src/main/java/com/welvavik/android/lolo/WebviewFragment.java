/*
 * Shows one URL in a WebView with JavaScript on, and routes the page's navigation, dialogs and
 * login calls back to the MainActivity that hosts it. onCreateView builds the view, installs both
 * clients and loads getUrl(). loadUrl, getParameter, moveToBack and onRestart therefore need
 * onCreateView to have run first, because webView is null until then. Every callback casts
 * getActivity() to MainActivity, so the fragment works only inside that activity.
 */
package com.welvavik.android.lolo;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kakao.auth.Session;

/**
 * One web screen of MainActivity's stack. Its URL is the arguments' "url". Links outside
 * MainActivity.getPassUrlList() open as new screens, the page's alerts and confirms show as the
 * app's dialogs, and the page starts the logins through the JavaScript interface "LoloApp".
 */
public class WebviewFragment extends Fragment {

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be the WebView itself, as the cast shows. The same view is
        // returned as the fragment's view, which AppStart.webView relies on.
        webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before the first loadUrl below, so the first page already sees
        // LoloApp.
        webView.addJavascriptInterface(new LoginInterface(), "LoloApp");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                MainActivity activity = (MainActivity) getActivity();

                // Logging out ends both logins, so that the next one hands its token again.
                if (url.contains("/logout/")) {

                    LoloPreference pref = LoloPreference.getInstance(activity.getApplicationContext());
                    pref.setFacebookToken(null);
                    pref.setKakaoToken(null);
                    // loginManager is a static field of MainActivity. After both sign-outs, the
                    // logout URL still goes through the pass-list check below like any other link.
                    MainActivity.loginManager.logOut();
                    Session.getCurrentSession().close();
                }

                // A URL that contains any pass-list entry as a substring loads in this WebView,
                // because returning false hands it back to the WebView. In WebScreenTest, URL_BASE
                // + "redirect/x/" stays in place while URL_BASE + "shop/1/" opens a new screen.
                for (String passUrl : activity.getPassUrlList()) {

                    if (url.contains(passUrl)) {

                        return false;
                    }
                }

                // Returning true stops this WebView from loading the URL itself;
                // MainActivity.startFragment opens it on a new screen instead.
                activity.startFragment(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                ((MainActivity) getActivity()).showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                ((MainActivity) getActivity()).hideLoading();
            }
        });

        // Returning true from both handlers tells the WebView that the app answers the JsResult
        // itself, so the page's script waits until a dialog button calls confirm or cancel.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                ((MainActivity) getActivity()).showDialog(message, answer(result, true));
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

                ((MainActivity) getActivity()).showConfirm(message, answer(result, true), answer(result, false));
                return true;
            }
        });

        webView.loadUrl(getUrl());
        return webView;
    }

    /**
     * A dialog button that confirms the page's result, or cancels it.
     */
    private static DialogInterface.OnClickListener answer(final JsResult result, final boolean confirm) {

        // Each button gets its own listener bound to the same JsResult, so the page sees true for
        // confirm and false for cancel.
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (confirm) {

                    result.confirm();

                } else {

                    result.cancel();
                }
            }
        };
    }

    /**
     * The fragment must be created with a "url" argument; with no arguments at all, getArguments()
     * is null and this throws a NullPointerException.
     */
    public String getUrl() {

        return getArguments().getString("url");
    }

    public void loadUrl(String url) {

        webView.loadUrl(url);
    }

    /**
     * Null when the page that the WebView shows now has no such query parameter.
     */
    public String getParameter(String name) {

        // webView.getUrl() is null before anything has loaded. For a page at URL_BASE +
        // "login/?next=/mypage/", getParameter("next") gives "/mypage/", decoded by Uri.
        String url = webView.getUrl();
        return url == null ? null : Uri.parse(url).getQueryParameter(name);
    }

    /**
     * Back in the page's history while it can go back, else the screen closes.
     */
    public void moveToBack() {

        // canGoBack looks only at this WebView's own history; the screen below in the stack is
        // reached through MainActivity.closeCurrentFragment.
        if (webView.canGoBack()) {

            webView.goBack();

        } else {

            ((MainActivity) getActivity()).closeCurrentFragment();
        }
    }

    /**
     * Reloads the page in place. WebScreenTest shows this happening to the screen that comes back
     * to the top after the screens above it close.
     */
    public void onRestart() {

        webView.reload();
    }

    /**
     * Called by the page's JavaScript on a background thread.
     */
    private class LoginInterface {

        @JavascriptInterface
        public void facebookLogin() {

            // JavaScript interface methods run on a WebView background thread, while the logins
            // start activities and touch views, so each call moves to the UI thread first.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ((MainActivity) getActivity()).facebookLoginStart();
                }
            });
        }

        @JavascriptInterface
        public void kakaoLogin() {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    ((MainActivity) getActivity()).kakaoLoginStart();
                }
            });
        }
    }
}
