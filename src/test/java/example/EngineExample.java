/*
 * Walks one session end to end. The captcha dialog loads its page and takes a token through the
 * page's JavaScript interface, an SSO session is saved and read back, and device facts are
 * printed. Then a billing bridge is connected, queried, launched and closed. Each step that may
 * post work is followed by idle() so the main looper drains before results are read; nothing is
 * asserted, only printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.evrivel.ue4.GameActivity;
import com.meldelix.authentication.CaptchaDialogFragment;
import com.meldelix.authentication.CaptchaViewControllerBridge;
import com.meldelix.authentication.SsoTokenStoreBridge;
import com.meldelix.authentication.captchaviewcontroller.R;
import com.meldelix.core.platform.DeviceInfo;
import com.meldelix.payments.GooglePlayBillingJava;

import engine.Engine;
import engine.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * The start: launches the app under Robolectric, then calls the bridges as the engine would and
 * prints what came back. Run with: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        GameActivity activity = Host.start();
        System.out.println("started " + GameActivity.Get());

        CaptchaViewControllerBridge.DisplayCaptcha("https://captcha.example.com/challenge");
        // Lets work posted to the main looper run before the dialog fragment is looked up by its
        // tag.
        idle();
        DialogFragment captcha = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(CaptchaDialogFragment.CAPTCHA_TAG);
        WebView page = captcha.getDialog().findViewById(R.id.webview_captcha);
        System.out.println("captcha page: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("the page sends its token");
        // The shadow returns the interface as Object, so the method is found by reflection; that
        // needs it to be public and to take one String, as the page calls it.
        Object handler = shadowOf(page).getJavascriptInterface("Android");
        handler.getClass().getMethod("OnCaptchaTokenReceived", String.class).invoke(handler, "token-from-page");
        idle();

        // A session holding a user account and an SSO token; get() then lists the saved sessions.
        SsoTokenStoreBridge.save("{\"user_account\":{\"id\":7,\"name\":\"Ada\",\"email\":{\"id\":\"ada@example.com\",\"verified\":true}},"
                + "\"sso_token\":{\"token\":\"abc\",\"issued_at\":1700000000000,\"auth_context\":[\"game\"]}}");
        System.out.println("sso sessions: " + Arrays.toString(SsoTokenStoreBridge.get()));

        System.out.println("os " + DeviceInfo.getOSVersion() + ", model " + DeviceInfo.getDeviceModel()
                + ", locale " + DeviceInfo.getCurrentLocale() + ", time zone " + DeviceInfo.getTimeZone());
        System.out.println("screen " + DeviceInfo.getMainDisplaySize() + ", displays " + DeviceInfo.getDisplayCount()
                + ", memory MB " + DeviceInfo.getDeviceMemoryMB() + ", storage " + DeviceInfo.getDeviceStorageInfos());
        System.out.println("battery " + DeviceInfo.getRemainingBatteryPercentage() + "%, charging "
                + DeviceInfo.getDeviceBatteryChargingMode() + ", " + DeviceInfo.getBatteryTemperatureInCelsius() + " C"
                + ", cpu " + DeviceInfo.getCPUArchitectureName() + " x" + DeviceInfo.getGetCPUNumberOfLogicalCores());
        System.out.println("audio route is default: " + activity.isDefaultAudioRouteActive());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A freshly made 2048-bit public key, encoded with NO_WRAP so it has no line breaks;
        // nothing in this run is signed with it.
        String publicKey = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        GooglePlayBillingJava billing = new GooglePlayBillingJava(1234L, activity, publicKey);
        billing.retryConnection();
        // Nothing was added to the Store here, so these queries find no products and no purchases.
        billing.queryProductDetailsAsync(Arrays.asList("gems_100", "vip_monthly"));
        billing.queryPurchasesAsync();
        billing.launchBillingFlow("gems_100", "request-1", activity);
        billing.queryPlayStoreVersion(activity);
        // Runs before close, so callbacks posted by the calls above are recorded first.
        idle();
        billing.close();
        idle();

        // Engine.calls is never cleared in this test, so the count covers every call recorded in
        // this run, not only the billing ones.
        System.out.println(Engine.calls.size() + " calls reached the engine");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
