/*
 * Logs under one tag; the message-only form is silent in production, while the throwable form
 * always logs.
 */
package com.welvavik.android.lolo;

import android.util.Log;

public class LoLog {

	private static final String TAG = "LOLO";

	public static void e(String msg) {

		if (!Constants.Env.isProd()) {

			Log.e(TAG, msg);
		}
	}

	public static void e(String msg, Throwable e) {

		Log.e(TAG, msg, e);
	}
}
