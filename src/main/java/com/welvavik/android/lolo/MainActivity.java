/*
 * Runs the app's single screen: a splash with an animated intro bar, a startup info check, and a
 * stack of web view fragments added on top of each other. onCreate shows the splash, then
 * callInfoApi fetches a JSON file, compares its app_version with the installed one, and either
 * shows a notice or opens the base URL in a first fragment. Facebook and Kakao login results are
 * saved in LoloPreference, with only one provider's token kept at a time, and sent to the server
 * by loading a redirect URL in the current fragment. currFragment, set by startFragment and
 * closeCurrentFragment, is the state that the login callbacks and back handling share.
 */
package com.welvavik.android.lolo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private ConnectivityManager connMgr;

    private LoloPreference pref;

    private IntroBarView introBarView;

    private View splashLayer;

    private View loading;

    private Handler handler = new Handler();

    private String appVersion;

    /**
     * Substrings filled on each successful info check and exposed through getPassUrlList; the list
     * is empty until then.
     */
    private List<String> passUrlList = new ArrayList<>();

    /**
     * The fragment treated as on top; it is null until the first startFragment and after
     * closeCurrentFragment finishes the activity.
     */
    private WebviewFragment currFragment;

    /**
     * Static, and replaced on each onCreate by facebookInit; onActivityResult forwards results to
     * it.
     */
    public static CallbackManager callbackManager;

    public static LoginManager loginManager;

    private LoginButton facebookLoginButton;

    private com.kakao.usermgmt.LoginButton kakaoLoginButton;

    /**
     * Kept so that a later kakaoInit or onDestroy can unregister it from the shared Kakao session.
     */
    private KaKaoSessionCallback kakaoCallback = null;
    
    /**
     * Given to the intro bar as its end callback: it fades the splash out and sets it GONE once
     * the fade finishes.
     */
    private Runnable splashRunnable = new Runnable() {

        @Override
        public void run() {

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout_intro);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    splashLayer.setVisibility(View.GONE);
                }
            });

            splashLayer.startAnimation(anim);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        pref = LoloPreference.getInstance(getApplicationContext());

        try {

            // appVersion stays null if this lookup throws; setSplashLayer and the version
            // comparison both read it later.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

        } catch (Exception e) {

        }

        loading = findViewById(R.id.loading);
        loading.setOnClickListener(this);

        // Order matters here: setSplashLayer shows appVersion, so the lookup must come first. The
        // info check is asynchronous, so no fragment exists yet when kakaoInit's implicit session
        // reopen may fire.
        setSplashLayer();
        callInfoApi();
        kakaoInit();
        facebookInit();
    }

    @Override
    public void onBackPressed() {

        // With a fragment open, back is handed to that fragment; with none, the default behavior
        // finishes the activity.
        WebviewFragment fragment = getCurrentFragment();

        if (fragment != null) {

            fragment.moveToBack();

        } else {

            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // Tapping the loading overlay dismisses it.
            case R.id.loading:

                hideLoading();
                break;
        }
    }

    public void showLoading() {

        // Exceptions are swallowed here and in the dialog and toast helpers, so callers from async
        // callbacks do not fail on a UI call.
        try {

            loading.setVisibility(View.VISIBLE);

        } catch (Exception e) {

        }
    }

    public void hideLoading() {

        try {

            loading.setVisibility(View.GONE);

        } catch (Exception e) {

        }

    }

    public void showDialog(String msg, DialogInterface.OnClickListener listener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("로로 알림")
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .create();

        try {

            dialog.show();

        } catch (Exception e) {

        }
    }

    public void showConfirm(String msg,
                            DialogInterface.OnClickListener okListener,
                            DialogInterface.OnClickListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("로로 알림")
                .setMessage(msg)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .create();

        try {

            dialog.show();

        } catch (Exception e) {

        }
    }

    public void showToast(String msg) {
        
        try {
            
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

        }
    }

    private void callInfoApi() {

        // When offline, a dialog explains the problem and OK finishes the activity without sending
        // any request.
        if (!isNetworkConnected()) {

            handler.removeCallbacks(splashRunnable);

            String msg = "인터넷에 연결되어 있지 않습니다. "
                    + "고객님의 네트워크 설정을 확인하신 후 다시 시도해 주세요.";

            showDialog(msg, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MainActivity.this.finish();
                }
            });

            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // The request is asynchronous: onCreate continues while it runs, and the handlers below
        // receive the result.
        client.get(getApplicationContext(), Constants.INFO_URL, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    JSONObject infoJson = new JSONObject(new String(responseBody));

                    String appVersionNew = infoJson.getString("app_version");

                    String[] verNewStrArr = appVersionNew.split("\\.");
                    String[] verCurrStrArr = appVersion.split("\\.");

                    int compare = 0;

                    // Compares the first three dot-separated numbers in order and stops at the
                    // first difference. Example: installed 1.2.3 against server 1.3.0 ties at 1,
                    // then 2 < 3 gives -1, so the under block is used. Fewer than three parts or a
                    // non-number throws, and the catch below only logs it.
                    for (int i = 0; i < 3; i++) {

                        int verNew = Integer.valueOf(verNewStrArr[i]);
                        int verCurr = Integer.valueOf(verCurrStrArr[i]);

                        if (verCurr < verNew) {

                            compare = -1;
                            break;

                        } else if (verCurr > verNew) {

                            compare = 1;
                            break;
                        }
                    }

                    JSONObject json;

                    // -1 means the installed build is older than app_version, 1 means newer and 0
                    // means equal; each value picks its own block holding message, link and exit.
                    if (compare < 0) {

                        json = infoJson.getJSONObject("under");

                    } else if (compare > 0) {

                        json = infoJson.getJSONObject("upper");

                    } else {

                        json = infoJson.getJSONObject("current");
                    }

                    final String message = json.getString("message");
                    final String link = json.getString("link");
                    final boolean exit = json.getBoolean("exit");

                    // Cleared first so that repeated checks do not pile up duplicates.
                    passUrlList.clear();
                    passUrlList.add("app.channel.io");
                    passUrlList.add("/logout/");
                    passUrlList.add("/connect/");
                    passUrlList.add("/redirect/");
                    passUrlList.add("/payredirect/");

                    // A message or link of four characters or fewer counts as absent; with no
                    // message, the base URL opens directly.
                    if (message.length() > 4) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(message);

                        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // With exit true, OK opens the link, if any, outside the app with
                                // ACTION_VIEW and then closes. With exit false, it opens the link,
                                // if any, in a new fragment; otherwise nothing opens.
                                if (exit) {

                                    if (link.length() > 4) {

                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(link));
                                        startActivity(intent);
                                    }

                                    finish();

                                } else {

                                    if (link.length() > 4) {

                                        startFragment(link);
                                    }
                                }
                            }
                        };
                        builder.setPositiveButton(R.string.ok, okListener);

                        // A forced-exit notice cannot be dismissed with back; only OK closes it.
                        // Back on any other notice does what OK does.
                        builder.setCancelable(!exit);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                okListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            }
                        });
                        builder.create().show();

                    } else {

                        startFragment(Constants.URL_BASE);
                    }

                } catch (Exception e) {

                    // JSON, version-parsing and dialog errors end here: they are logged, and no
                    // fragment is opened.
                    LoLog.e("info", e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // OK runs the check again.
                showDialog("서버에 연결할 수 없습니다. 잠시후 다시 시도해 주세요.", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each failure shows a new dialog, so the check retries as many times as
                        // the user presses OK.
                        callInfoApi();
                    }
                });
            }
        });
    }

    public List<String> getPassUrlList() {

        return passUrlList;
    }

    private void setSplashLayer() {

        splashLayer = findViewById(R.id.splash_layer);

        introBarView = findViewById(R.id.intro_bar_view);
        introBarView.init(splashRunnable);

        // Starts the bar 300 ms after layout; when the bar finishes, it triggers splashRunnable.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                introBarView.start();
            }
        }, 300);

        TextView versionView = findViewById(R.id.txt_version);
        versionView.setText("v" + appVersion);
    }

    private void facebookInit() {

        // Login button results arrive through onActivityResult, which passes them to this
        // callbackManager.
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        facebookLoginButton = findViewById(R.id.facebook_login_button);
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken accessToken = loginResult.getAccessToken();

                if (accessToken != null) {

                    String tokenFb = accessToken.getToken();

                    // Storing the Facebook token clears the Kakao one, so at most one provider's
                    // token is stored; a null Kakao token also lets the next Kakao session open
                    // take effect.
                    pref.setFacebookToken(tokenFb);
                    pref.setKakaoToken(null);

                    // Example: token abc with next /my becomes URL_BASE +
                    // redirect/facebook/?access_token=abc&next=%2Fmy; both values are URL-encoded.
                    String url = Constants.URL_BASE + "redirect/facebook/?access_token=" + Uri.encode(tokenFb);

                    WebviewFragment fragment = getCurrentFragment();
                    String next = fragment.getParameter("next");

                    if (next != null) {

                        url += "&next=" + Uri.encode(next);
                    }

                    fragment.loadUrl(url);
                }
            }

            @Override
            public void onCancel() {

                hideLoading();
                showToast("페이스북 로그인이 취소되었습니다.");
            }

            @Override
            public void onError(FacebookException error) {

                hideLoading();
                showToast("페이스북 로그인 중에 오류가 발생했습니다. 잠시후 다시 시도해 주세요.");
            }
        });
    }

    public void facebookLoginStart() {

        // Starts the SDK login by clicking the layout's login button in code; facebookInit must
        // have run first.
        facebookLoginButton.performClick();
    }

    private class KaKaoSessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {

            String accessToken = Session.getCurrentSession().getAccessToken();
            WebviewFragment fragment = getCurrentFragment();

            // Acts only when no Kakao token is stored and a screen is open. This way the implicit
            // session reopen at startup, before any screen, neither reloads the page nor stores a
            // token.
            if (pref.getKakaoToken() == null && fragment != null) {

                // Mirrors the Facebook path: the Kakao token replaces any stored Facebook token.
                pref.setKakaoToken(accessToken);
                pref.setFacebookToken(null);

                String url = Constants.URL_BASE + "redirect/kakao/?access_token=" + Uri.encode(accessToken);

                String next = fragment.getParameter("next");

                if (next != null) {

                    url += "&next=" + Uri.encode(next);
                }

                fragment.loadUrl(url);
            }
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {

            if (exception != null) {

                Logger.e(exception);
            }
        }
    }

    public void kakaoInit() {

        kakaoLoginButton = findViewById(R.id.kakao_login_button);
        LoloApplication.setCurrentActivity(this);

        // Removing the earlier callback first keeps repeated calls from registering this activity
        // twice.
        if (kakaoCallback != null) {

            Session.getCurrentSession().removeCallback(kakaoCallback);
        }

        kakaoCallback = new KaKaoSessionCallback();
        Session.getCurrentSession().addCallback(kakaoCallback);
        // A cached Kakao session may reopen here and call onSessionOpened.
        Session.getCurrentSession().checkAndImplicitOpen();
    }

    public void kakaoLoginStart() {

        kakaoLoginButton.performClick();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Unregisters so that the shared session keeps no callback into this destroyed activity.
        Session.getCurrentSession().removeCallback(kakaoCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Kakao gets the result first; only a result it does not handle reaches Facebook and the
        // default handler.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {

            return;
        }

        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isNetworkConnected() {

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // With no active network, the result is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void startFragment(String url) {

        currFragment = new WebviewFragment();

        Bundle data = new Bundle();
        data.putString("url", url);
        currFragment.setArguments(data);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(R.anim.slidein_from_right, R.anim.slideout_to_right);
        // The fragment is added, not replaced: earlier fragments stay in the container beneath it,
        // and the URL becomes its tag.
        transaction.add(R.id.fragment_container, currFragment, url);

        // Allows committing after state is saved, as when called from network or dialog callbacks,
        // at the cost that the change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops the top screen: walking from the newest fragment and skipping invisible ones, it
     * removes the visible run that shares the newest URL, and the next visible fragment below
     * becomes current. Example: a visible stack A, B, C, C from oldest loses both C fragments, and
     * B is restarted. With no such fragment below, the activity finishes.
     */
    public WebviewFragment closeCurrentFragment() {

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        WebviewFragment prevFragment = null;
        // This local shadows the field; the field is set at the end through this.currFragment.
        WebviewFragment currFragment = null;
        List<WebviewFragment> currFragmentList = new ArrayList<>();

        boolean isFoundPrev = false;

        for (int i = fragments.size() - 1; i >= 0; i--) {

            WebviewFragment fragment = (WebviewFragment) fragments.get(i);

            if (fragment != null && fragment.isVisible()) {

                if (currFragment == null || fragment.getUrl().equals(currFragment.getUrl())) {

                    currFragment = fragment;
                    currFragmentList.add(fragment);
                    continue;
                }

                if (!isFoundPrev) {

                    prevFragment = fragment;
                    isFoundPrev = true;

                    break;
                }
            }
        }

        if (prevFragment != null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            boolean first = true;

            for (WebviewFragment fragment : currFragmentList) {

                if (first) {

                    first = false;
                    // Set once before the first remove, so the slide-out animation applies to
                    // every removal in this transaction.
                    transaction.setCustomAnimations(R.anim.hold, R.anim.slideout_to_right);
                }

                LoLog.e("closeCurrentFragment: " + fragment.getUrl());
                transaction.remove(fragment);
            }

            transaction.commitAllowingStateLoss();

            prevFragment.onRestart();
            this.currFragment = prevFragment;

        } else {

            finish();

            this.currFragment = null;
        }

        return prevFragment;
    }

    public WebviewFragment getCurrentFragment() {

        return this.currFragment;
    }
}
