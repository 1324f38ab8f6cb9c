/*
 * Runs the captcha dialog end to end. The engine's DisplayCaptcha call shows a dialog fragment
 * whose web view loads the given URL, and the dialog ends through a page JavaScript handler, a
 * dialog cancel or a load error. Each ending must reach the engine exactly once, as
 * captchaCompletedWithToken with the token or captchaFailed with a code, and must remove the
 * dialog. A load error for the favicon is the one error that leaves the captcha open.
 */
package com.meldelix.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrivel.ue4.GameActivity;
import com.meldelix.authentication.captchaviewcontroller.R;

import engine.Engine;
import engine.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {
    private GameActivity activity;

    /**
     * Each test starts a fresh game activity, whose onCreate creates the captcha bridge that
     * DisplayCaptcha goes through.
     */
    @Before
    public void start() {
        activity = Host.start();
    }

    private DialogFragment shownDialog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG);
    }

    /**
     * Shows a captcha and returns its web view. The looper is idled so the dialog's fragment
     * transaction has run before the fragment is looked up by tag.
     */
    private WebView display(String url) {
        CaptchaViewControllerBridge.DisplayCaptcha(url);
        idle();
        return shownDialog().getDialog().findViewById(R.id.webview_captcha);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls a method on the object the page registered as its "Android" JavaScript interface, as
     * the page's script would. Parameter types are taken from the runtime classes of the args, so
     * a String argument matches a String parameter, while a primitive parameter would not be
     * found. The looper is idled afterwards so the reply and the dismissal have landed.
     */
    private static void page(WebView page, String handlerMethod, Object... args) throws Exception {
        Object handler = shadowOf(page).getJavascriptInterface("Android");
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i].getClass();
        }
        handler.getClass().getMethod(handlerMethod, types).invoke(handler, args);
        idle();
    }

    /**
     * Exactly one captchaFailed call must carry the given code as its first argument, and no token
     * may have been reported.
     */
    private static void assertOneFailure(int code) {
        List<Engine.Call> failed = Engine.calls("captchaFailed");
        assertEquals(1, failed.size());
        assertEquals(code, failed.get(0).args[0]);
        assertTrue(Engine.calls("captchaCompletedWithToken").isEmpty());
    }

    @Test
    public void pageTokenReachesTheEngineAndClosesTheDialog() throws Exception {
        WebView page = display("https://captcha.example.com/a");
        assertEquals("https://captcha.example.com/a", shadowOf(page).getLastLoadedUrl());
        // Clears the calls made while showing the page, so the size check below counts only what
        // the token causes.
        Engine.calls.clear();

        page(page, "OnCaptchaTokenReceived", "token-1");

        // Only one engine call: the token is reported, and the dismissal adds no failure.
        assertEquals(1, Engine.calls.size());
        assertEquals("token-1", Engine.calls("captchaCompletedWithToken").get(0).args[0]);
        assertNull(shownDialog());
    }

    @Test
    public void eachPageFailureReportsItsCodeOnce() throws Exception {
        // Handlers and codes pair by index: data expired gives -1, a page error -2 and a cancel
        // -3. Each round shows a new dialog at a new URL.
        String[] handlers = {"OnCaptchaDataExpired", "OnCaptchaError", "OnCaptchaCancel"};
        int[] codes = {-1, -2, -3};
        for (int i = 0; i < handlers.length; i++) {
            Engine.calls.clear();
            page(display("https://captcha.example.com/" + i), handlers[i]);
            assertOneFailure(codes[i]);
            assertNull(shownDialog());
        }
    }

    @Test
    public void cancellingTheDialogReportsUserCancel() {
        display("https://captcha.example.com/b");
        Engine.calls.clear();

        // Cancelling the dialog itself reports the same -3 as the page's cancel handler.
        shownDialog().getDialog().cancel();
        idle();

        assertOneFailure(-3);
    }

    @Test
    public void loadErrorsEndTheCaptchaExceptForTheFavicon() {
        WebView page = display("https://captcha.example.com/c");
        WebViewClient client = shadowOf(page).getWebViewClient();
        Engine.calls.clear();

        // A non-null result means the client answers the favicon request with a response of its
        // own.
        assertNotNull(client.shouldInterceptRequest(page, "https://captcha.example.com/favicon.ico"));
        // An error for the favicon URL sends nothing to the engine and leaves the dialog open.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://captcha.example.com/favicon.ico");
        idle();
        assertTrue(Engine.calls.isEmpty());
        assertNotNull(shownDialog());

        // The same error on the page's own URL fails the captcha with -2, the code shared with the
        // page's error handler.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://captcha.example.com/c");
        idle();
        assertOneFailure(-2);
        assertNull(shownDialog());
    }

    @Test
    public void aMainFrameErrorOnNewerPlatformsReportsOnce() {
        WebView page = display("https://captcha.example.com/d");
        // A dynamic proxy implements the request: getUrl gives the page URL and every other method
        // returns true, so isForMainFrame reads as a main-frame request.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://captcha.example.com/d") : true);
        WebResourceError noNetwork = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "no network";
            }
        };
        Engine.calls.clear();

        // The three-argument callback must report -2 once, with no second report for the same
        // error.
        shadowOf(page).getWebViewClient().onReceivedError(page, mainFrame, noNetwork);
        idle();

        assertOneFailure(-2);
        assertNull(shownDialog());
    }
}
