/*
 * Drives one captcha attempt: DisplayCaptcha builds and shows a CaptchaDialogFragment on the UI
 * thread, wiring in a web client, a JavaScript bridge and a cancel listener, all inner classes
 * that report through the shared ICaptchaListener. Each outcome becomes a CaptchaResult: a token
 * on success, or a failure code with a message (-1 for exceptions and expired data, -2 for network
 * errors, -3 for user cancellation). Most paths report the result first and then dismiss the
 * dialog by looking it up under CAPTCHA_TAG. Favicon requests are filtered so that a failed icon
 * load is not reported as a page failure.
 */
package com.meldelix.authentication;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CaptchaViewController {

    /**
     * Suffix compared against request URLs or paths to recognize favicon requests.
     */
    private final String FavIconEnding = "/favicon.ico";

    /**
     * Supplies the Activity on demand, so each UI-thread hop and FragmentManager lookup uses
     * whichever activity the delegate holds at that moment.
     */
    public interface ICaptchaActivityDelegate {
        Activity getActivity();
    }

    public interface ICaptchaListener {
        void onCaptchaFinished(CaptchaResult result);
    }

    private ICaptchaActivityDelegate mDelegate;
    private ICaptchaListener mListener;

    public CaptchaViewController(ICaptchaActivityDelegate activityDelegate, ICaptchaListener captchaListener) {
        mDelegate = activityDelegate;
        mListener = captchaListener;
    }

    /**
     * Only reports code -3; the dialog is already being cancelled by the framework, so no dismiss
     * call is needed here.
     */
    public class CaptchaDialogCanceledListener implements CaptchaDialogFragment.IDialogCanceledListener {
        public void dialogCanceled() {
            CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-3, "User canceled the Captcha");
            mListener.onCaptchaFinished(result);
        }
    }

    /**
     * Work is posted to the UI thread because fragment transactions and WebView creation must run
     * there; the setters run before show so onCreateDialog finds the client and handler already
     * set.
     */
    public void DisplayCaptcha(final String url) {
        mDelegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaptchaDialogFragment captchaDialogFragment = CaptchaDialogFragment.newInstance(url);
                    captchaDialogFragment.setCanceledListener(new CaptchaDialogCanceledListener());
                    captchaDialogFragment.setWebViewClient(new CaptchaWebViewClient());
                    captchaDialogFragment.setJavascriptHandler(new CaptchaJavascriptHandler());
                    captchaDialogFragment.show(mDelegate.getActivity().getFragmentManager(), CaptchaDialogFragment.CAPTCHA_TAG);
                } catch (Exception e) {
                    // A failure while creating or showing first removes any fragment that was
                    // added under the tag, then reports code -1 with the exception message.
                    DismissCaptchaDialogFragment();

                    CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-1,
                            "Exception in DisplayCaptcha: " + e.getMessage());
                    mListener.onCaptchaFinished(result);
                }
            }
        });
    }

    /**
     * Also posted to the UI thread, since callers include JavaScript interface methods that
     * WebView invokes on a background thread. A missing fragment is skipped, so repeated dismiss
     * calls do nothing extra.
     */
    private void DismissCaptchaDialogFragment() {
        mDelegate.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Fragment captchaFragment = mDelegate.getActivity().getFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG);
                    if (captchaFragment != null) ((CaptchaDialogFragment)captchaFragment).dismiss();
                } catch (Exception e) {
                    CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-1,
                            "Exception in RemoveCaptchaView: " + e.getMessage());
                    mListener.onCaptchaFinished(result);
                }
            }
        });
    }

    public class CaptchaWebViewClient extends WebViewClient {

        private void FinishWithNetworkError() {
            CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-2,
                    "Captcha encountered a network connectivity error.");
            mListener.onCaptchaFinished(result);
            DismissCaptchaDialogFragment();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Errors for the favicon are ignored; any other failing URL ends the captcha with code
            // -2.
            if (!failingUrl.endsWith(FavIconEnding)) {
                FinishWithNetworkError();
            }
        }

        /**
         * Called only on API 23 and later, for HTTP error statuses of any resource the page loads,
         * not just the main frame; every non-favicon path ends the captcha.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResp) {
            super.onReceivedHttpError(view, request, errorResp);
            try {
                String urlEncodedPath = request.getUrl().getPath();
                if (!urlEncodedPath.endsWith(FavIconEnding)) {
                    FinishWithNetworkError();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Any URL containing the favicon suffix, compared in lower case, gets an empty PNG
         * response instead of a network fetch, so no favicon error reaches the error callbacks.
         * Returning null lets WebView load the request normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            try {
                if (url.toLowerCase().contains(FavIconEnding) ) {
                    return new WebResourceResponse("image/png", null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Not passed on to super, whose main-frame call of the older onReceivedError above would
         * report the same error a second time.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                String urlEncodedPath = request.getUrl().getPath();
                if (!urlEncodedPath.endsWith(FavIconEnding)) {
                    FinishWithNetworkError();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the request path cannot be read, the error is still treated as a network
                // failure so the caller always gets a result.
                FinishWithNetworkError();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                // Main-frame requests are never replaced, so a page URL ending in /favicon.ico
                // still loads; only subresource favicons get the empty PNG.
                if (!request.isForMainFrame() && request.getUrl().getPath().endsWith(FavIconEnding)) {
                    return new WebResourceResponse("image/png", null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public class CaptchaJavascriptHandler {

        /**
         * Invoked from page script on a WebView background thread; the dismissal that follows is
         * posted to the UI thread by DismissCaptchaDialogFragment.
         */
        @JavascriptInterface
        public void OnCaptchaError() {
            CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-2,
                    "Captcha encountered a network connectivity error.");
            mListener.onCaptchaFinished(result);

            DismissCaptchaDialogFragment();
        }

        @JavascriptInterface
        public void OnCaptchaCancel() {
            CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-3,
                    "User canceled the Captcha");
            mListener.onCaptchaFinished(result);

            DismissCaptchaDialogFragment();
        }

        @JavascriptInterface
        public void OnCaptchaDataExpired() {
            CaptchaResult result = CaptchaResult.CreateFailedCaptchaResult(-1,
                    "Captcha data expired.");
            mListener.onCaptchaFinished(result);

            DismissCaptchaDialogFragment();
        }

        @JavascriptInterface
        public void OnCaptchaTokenReceived(String token) {
            CaptchaResult result = CaptchaResult.CreateCompletedCaptchaResult(token);
            mListener.onCaptchaFinished(result);

            DismissCaptchaDialogFragment();
        }
    }
}
