/*
 * Holds, in one static field shared by the whole process, the last activity passed to
 * setCurrentActivity, replacing any earlier one.
 */
package com.welvavik.android.lolo;

import android.app.Activity;
import android.app.Application;

/**
 * The application class that the manifest names. It keeps the activity in front, which
 * MainActivity hands it.
 */
public class LoloApplication extends Application {

    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {

        currentActivity = activity;
    }
}
