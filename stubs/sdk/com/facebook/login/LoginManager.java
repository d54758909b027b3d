package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/**
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service, not rebuilt here). It keeps
 * the token of the current login. The login screen is not rebuilt: a login is an intent started
 * for a result, whose result comes back with the token in EXTRA_ACCESS_TOKEN.
 */
public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static final int REQUEST_CODE = 0x1f01;

    private static final LoginManager instance = new LoginManager();

    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {

        return instance;
    }

    /**
     * Takes no permissions, unlike the SDK's login calls, which take the permissions to ask for as
     * well as the activity.
     */
    public void logIn(Activity activity) {

        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    /**
     * OK with a token is a success, cancelled a cancel, and OK without a token an error.
     */
    public void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {

        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);

        if (resultCode == Activity.RESULT_CANCELED) {

            callback.onCancel();

        } else if (resultCode == Activity.RESULT_OK && token != null) {

            currentAccessToken = new AccessToken(token);
            callback.onSuccess(new LoginResult(currentAccessToken));

        } else {

            callback.onError(new FacebookException("Login returned no access token"));
        }
    }

    public void logOut() {

        currentAccessToken = null;
    }
}
