/*
 * Shows a captcha web page inside a cancelable dialog and keeps the same WebView across
 * configuration changes. A caller creates it with newInstance, then injects a WebViewClient, a
 * JavaScript handler object and a cancel listener before the dialog is built, because
 * onCreateDialog wires those fields into the WebView when it first inflates the layout. Because
 * the fragment is retained, the inflated layout survives activity recreation. onCreateDialog then
 * only detaches the layout from its old parent and hands it to a new AlertDialog, so the page is
 * not reloaded, and onDestroyView releases the WebView only when the dialog is really going away.
 */
package com.meldelix.authentication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.meldelix.authentication.captchaviewcontroller.R;

@SuppressLint({"JavascriptInterface","SetJavaScriptEnabled"})
public class CaptchaDialogFragment extends DialogFragment {

    // Tag under which the fragment is shown and later looked up in the FragmentManager by
    // CaptchaViewController.
    public static final String CAPTCHA_TAG = CaptchaDialogFragment.class.getName();
    // Name under which the handler object is exposed to page scripts, so the page calls it as
    // Android.SomeMethod().
    private static final String CAPTCHA_JAVASCRIPT_TAG = "Android";

    private RelativeLayout mRelativeLayout;
    private WebView mCaptchaWebView;
    private String mUrl;
    private Object mJavascriptHandler;
    private WebViewClient mWebViewClient;
    private IDialogCanceledListener mCanceledListener;

    public interface IDialogCanceledListener {
        void dialogCanceled();
    }

    // mUrl is set directly on the instance rather than through fragment arguments, so it lives
    // only as long as this object; setRetainInstance keeps that object across configuration
    // changes.
    public static CaptchaDialogFragment newInstance(String url) {
        CaptchaDialogFragment instance = new CaptchaDialogFragment();
        instance.mUrl = url;
        return instance;
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCanceledListener.dialogCanceled();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setCancelable(true);
        // Retaining the instance keeps mRelativeLayout and mCaptchaWebView alive through
        // recreation, which both onCreateDialog and onDestroyView depend on.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // First creation inflates and configures the WebView. mWebViewClient and
        // mJavascriptHandler are read here, so values set before show take effect now; values set
        // later reach the live WebView through the setters.
        if (mRelativeLayout == null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            mRelativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_captcha, null);
            mCaptchaWebView = mRelativeLayout.findViewById(R.id.webview_captcha);

            // Initial scale 1 together with overview mode and a wide viewport makes the page zoom
            // out to fit the dialog width.
            mCaptchaWebView.setInitialScale(1);
            mCaptchaWebView.getSettings().setLoadWithOverviewMode(true);
            mCaptchaWebView.getSettings().setUseWideViewPort(true);
            mCaptchaWebView.getSettings().setJavaScriptEnabled(true);
            mCaptchaWebView.setWebViewClient(mWebViewClient);

            mCaptchaWebView.setWebChromeClient(new WebChromeClient());
            mCaptchaWebView.addJavascriptInterface(mJavascriptHandler, CAPTCHA_JAVASCRIPT_TAG);

            // Turn off hardware acceleration for the web view
            mCaptchaWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mCaptchaWebView.setBackgroundColor(Color.WHITE);

            mCaptchaWebView.loadUrl(mUrl);
        } else {
            // On recreation the retained layout is still attached to the previous dialog's view
            // tree, and a view can have only one parent, so it is removed before setView.
            ViewGroup toRemove = (ViewGroup) mRelativeLayout.getParent();
            if (toRemove != null ) {
                toRemove.removeView(mRelativeLayout);
            }
        }

        builder.setView(mRelativeLayout);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // For a retained fragment torn down for recreation, clearing the dismiss message stops
        // the dialog from being dismissed. Returning early keeps the WebView alive for reuse; a
        // dismissed or cancelled dialog goes on to release it.
        if (dialog != null && getRetainInstance() && getActivity().isChangingConfigurations()) {
            dialog.setDismissMessage(null);

            super.onDestroyView();
            return;
        }

        // Remove the CaptchaWebView from its parent before destroying it.
        ViewGroup vg = (ViewGroup) mCaptchaWebView.getParent();
        if(vg != null) {
            vg.removeView(mCaptchaWebView);
        }
        // Blanking, clearing and destroying the WebView frees its resources; nulling the field
        // stops the setters below from touching a destroyed view.
        mCaptchaWebView.clearCache(false);
        mCaptchaWebView.loadUrl("about:blank");
        mCaptchaWebView.removeAllViews();
        mCaptchaWebView.destroy();
        mCaptchaWebView = null;
        super.onDestroyView();
    }

    public void setCanceledListener(IDialogCanceledListener listener) {
        mCanceledListener = listener;
    }

    // When the WebView already exists, the old binding under the same name is removed before the
    // new handler is added.
    public void setJavascriptHandler(Object javascriptHandler) {
        mJavascriptHandler = javascriptHandler;

        if (mCaptchaWebView != null) {
            mCaptchaWebView.removeJavascriptInterface(CAPTCHA_JAVASCRIPT_TAG);
            mCaptchaWebView.addJavascriptInterface(mJavascriptHandler, CAPTCHA_JAVASCRIPT_TAG);
        }
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;

        if (mCaptchaWebView != null) {
            mCaptchaWebView.setWebViewClient(mWebViewClient);
        }
    }
}
