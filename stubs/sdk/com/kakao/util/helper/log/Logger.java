package com.kakao.util.helper.log;

import android.util.Log;

/**
 * Stand-in for the Kakao SDK's Logger (a sign-in service, not rebuilt here).
 */
public class Logger {

    private static final String TAG = "Kakao";

    public static void e(Throwable t) {

        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
