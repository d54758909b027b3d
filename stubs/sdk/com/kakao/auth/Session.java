package com.kakao.auth;

import android.app.Activity;
import android.content.Intent;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kakao SDK's Session (a sign-in service, not rebuilt here). It keeps the access
 * token of the open session in memory and tells the callbacks when it opens or fails to. The
 * login screen is not rebuilt: a login is an intent started for a result, whose result comes
 * back with the token in EXTRA_ACCESS_TOKEN.
 */
public class Session {

    public static final String ACTION_LOGIN = "com.kakao.auth.LOGIN";

    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static final int REQUEST_CODE = 0x1f02;

    private static final Session currentSession = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();

    private String accessToken;

    public static Session getCurrentSession() {

        return currentSession;
    }

    public void addCallback(ISessionCallback callback) {

        callbacks.add(callback);
    }

    public void removeCallback(ISessionCallback callback) {

        callbacks.remove(callback);
    }

    /**
     * Takes only the activity, whereas the SDK's open also takes the AuthType to log in with.
     */
    public void open(Activity activity) {

        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /**
     * Reopens a session that is still open and tells the callbacks. Returns whether it did.
     */
    public boolean checkAndImplicitOpen() {

        if (accessToken == null) {

            return false;
        }

        tellOpened();
        return true;
    }

    /**
     * Takes the result of a login started by open() alone, and returns whether it took it.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != REQUEST_CODE) {

            return false;
        }

        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);

        if (resultCode == Activity.RESULT_OK && token != null) {

            accessToken = token;
            tellOpened();

        } else {

            KakaoException exception = new KakaoException(resultCode == Activity.RESULT_CANCELED
                    ? "Login cancelled" : "Login returned no access token");

            for (ISessionCallback callback : new ArrayList<>(callbacks)) {

                callback.onSessionOpenFailed(exception);
            }
        }

        return true;
    }

    private void tellOpened() {

        for (ISessionCallback callback : new ArrayList<>(callbacks)) {

            callback.onSessionOpened();
        }
    }

    public String getAccessToken() {

        return accessToken;
    }

    public void close() {

        accessToken = null;
    }
}
