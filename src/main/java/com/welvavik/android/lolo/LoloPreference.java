/*
 * Keeps the login tokens in the app's default shared preferences through one process-wide
 * instance, created on the first getInstance call. Setters commit synchronously and return whether
 * the write succeeded. Getters return null when no token is stored, and storing null removes the
 * key.
 */
package com.welvavik.android.lolo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class LoloPreference {

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private static LoloPreference instance = null;

    private LoloPreference(Context context) {

        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }

    /**
     * Synchronized so that concurrent first calls build one instance; later calls ignore their
     * context argument.
     */
    public static synchronized LoloPreference getInstance(Context context) {

        if (instance != null) {

            return instance;

        } else {

            instance = new LoloPreference(context);
            return instance;
        }
    }

    public boolean setFacebookToken(String facebookToken) {

        editor.putString("facebook_token", facebookToken);
        return editor.commit();
    }

    public String getFacebookToken() {

        return pref.getString("facebook_token", null);
    }

    public boolean setKakaoToken(String kakaoToken) {

        editor.putString("kakao_token", kakaoToken);
        return editor.commit();
    }

    public String getKakaoToken() {

        return pref.getString("kakao_token", null);
    }
}
