package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.evrivel.ue4.GameActivity;
import com.meldelix.authentication.SsoTokenStoreBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sibling.TokenProvider;

/**
 * The host's part under Robolectric: gives the device what a real one always has (the app's
 * signing certificate and the sticky battery broadcast) and launches the app as the launcher does.
 */
public class Host {
    public static final Signature APP_SIGNATURE = new Signature("3082010a0282010100c0ffee");

    /** Launches GameActivity from the launcher intent, with a new engine record. */
    public static GameActivity start() {
        Engine.calls.clear();
        forgetStaticState();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {APP_SIGNATURE};
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        Intent launch = packageManager.getLaunchIntentForPackage(app.getPackageName());
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Installs another package with the given certificate, serving its token provider. */
    public static TokenProvider installSibling(String packageName, Signature signature) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = packageName;
        providerInfo.packageName = packageName;
        providerInfo.name = TokenProvider.class.getName();
        providerInfo.applicationInfo = applicationInfo;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        packageInfo.signatures = new Signature[] {signature};
        packageInfo.providers = new ProviderInfo[] {providerInfo};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
        return Robolectric.buildContentProvider(TokenProvider.class).create(providerInfo).get();
    }

    /**
     * Robolectric keeps the app's classes loaded from one test to the next; a real process starts
     * with the bridge not yet initiated, and with no media router bound to an earlier device.
     */
    private static void forgetStaticState() {
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(SsoTokenStoreBridge.class, "mAggregator", null);
    }
}
