package com.kakao.util.exception;

/**
 * Stand-in for the Kakao SDK's KakaoException (a sign-in service, not rebuilt here).
 */
public class KakaoException extends RuntimeException {

    public KakaoException(String message) {

        super(message);
    }
}
