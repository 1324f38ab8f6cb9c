package com.meldelix.authentication;

/**
 * The outcome of one captcha: status 0 with the token on success, else a failure code with its
 * message (see CaptchaViewController for the codes).
 */
public class CaptchaResult {
    public final int mStatusCode;
    public final String mError;
    public final String mToken;

    private CaptchaResult(int statusCode, String error, String token) {
        mStatusCode = statusCode;
        mError = error;
        mToken = token;
    }

    public static CaptchaResult CreateFailedCaptchaResult(int statusCode, String error) {
        return new CaptchaResult(statusCode, error, null);
    }

    public static CaptchaResult CreateCompletedCaptchaResult(String token) {
        return new CaptchaResult(0, null, token);
    }
}
