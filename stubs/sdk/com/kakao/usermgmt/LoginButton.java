package com.kakao.usermgmt;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.kakao.auth.Session;

/**
 * Stand-in for the Kakao SDK's LoginButton (a sign-in service, not rebuilt here): a click opens
 * the current session, starting the login for a result in the activity that holds the button.
 */
public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {

        super(context, attrs);
        setText("Kakao");
    }

    @Override
    public boolean performClick() {

        super.performClick();
        // Opens at once, skipping the SDK's login-type choice.
        Session.getCurrentSession().open((Activity) getContext());
        return true;
    }
}
