/*
 * Static entry point for native code: a constructor call registers the Activity in a static
 * instance, after which DisplayCaptcha creates a CaptchaViewController using that instance as its
 * activity delegate. Results come back through a listener that forwards each one to one of the two
 * native methods, chosen by status code.
 */
package com.meldelix.authentication;

import android.app.Activity;
import android.util.Log;

public class CaptchaViewControllerBridge implements CaptchaViewController.ICaptchaActivityDelegate {

    /**
     * Set by the most recent constructor call; DisplayCaptcha throws until one has run.
     */
    private static CaptchaViewControllerBridge mInstance = null;
    private static final String LogTag = "CaptchaBridge";

    private Activity mActivity;

    public static void DisplayCaptcha(final String url) {
        if (mInstance == null) {
            throw new RuntimeException("CaptchaViewControllerBridge DisplayCaptcha: mInstance is null. Call CaptchaViewControllerBridge ctor to init.");
        } else {
            CaptchaViewController viewController = new CaptchaViewController(mInstance, new CaptchaViewController.ICaptchaListener() {
                @Override
                public void onCaptchaFinished(final CaptchaResult result) {
                    Log.d(LogTag, String.format("onCaptchaFinished with status: %d", result.mStatusCode));

                    // Status 0 passes the token to the success callback; any other code, such as
                    // -3 for a cancel, passes the code and message to the failure callback.
                    if (result.mStatusCode != 0)
                        captchaFailed(result.mStatusCode, result.mError);
                    else
                        captchaCompletedWithToken(result.mToken);
                }
            });

            viewController.DisplayCaptcha(url);
        }
    }

    public CaptchaViewControllerBridge(Activity activity) {
        if (activity == null) {
            throw new RuntimeException("CaptchaViewControllerBridge ctor: activity is null");
        }

        mActivity = activity;
        mInstance = this;
    }

    public void Shutdown() {
        mActivity = null;
    }

    public Activity getActivity() {
        return mActivity;
    }

    private static native void captchaCompletedWithToken(String token);
    private static native void captchaFailed(int error, String errorMessage);
}
