/*
 * Fixes the build environment at PROD and, in the static block, picks the server base URL from it;
 * other classes read URL_BASE, INFO_URL and Env.isProd().
 */
package com.welvavik.android.lolo;

public class Constants {

	public enum Env {

		PROD, TEST, DEV;

		public static boolean isProd() {

			return Constants.ENV == PROD;
		}
	}

	public static final Env ENV = Env.PROD;

	private static final String URL_BASE_PROD = "https://app-host.example/";

	private static final String URL_BASE_TEST = "http://test.app-host.example/";

	private static final String URL_BASE_DEV = "http://192.168.0.11:8000/";

	/**
	 * Set only by the static block below; it ends with a slash, so callers append paths such as
	 * redirect/kakao/ directly.
	 */
	public static String URL_BASE;

	/**
	 * The startup check's info file. A run can point it at this machine.
	 */
	public static String INFO_URL = "https://s3-ap-northeast-1.amazonaws.com/example-files/misc/info_android.json";

	static {

		switch (ENV) {

			case DEV:

				URL_BASE = URL_BASE_DEV;
				break;
			case TEST:

				URL_BASE = URL_BASE_TEST;
				break;
			default:

				URL_BASE = URL_BASE_PROD;
				break;
		}
	}
}
