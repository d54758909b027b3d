package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Stand-in for the Facebook SDK's LoginButton (a sign-in service, not rebuilt here): a click
 * starts the login for a result, in the activity that holds the button.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        setText("Facebook");
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {

        callbackManager.registerCallback(LoginManager.REQUEST_CODE, new CallbackManager.Callback() {

            @Override
            public void onActivityResult(int resultCode, Intent data) {

                LoginManager.getInstance().onLoginResult(resultCode, data, callback);
            }
        });
    }

    /**
     * Always starts a login, whereas the SDK's button offers to log out instead once someone is
     * logged in.
     */
    @Override
    public boolean performClick() {

        super.performClick();
        LoginManager.getInstance().logIn((Activity) getContext());
        return true;
    }
}
