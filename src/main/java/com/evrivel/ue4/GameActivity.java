package com.evrivel.ue4;

import android.app.Activity;
import android.os.Bundle;

import com.meldelix.authentication.CaptchaViewControllerBridge;
import com.meldelix.authentication.SsoTokenStoreBridge;
import com.meldelix.core.platform.DeviceInfo;
import com.meldelix.messaging.MeldelixFirebaseMessagingService;

/**
 * Stand-in for the engine's own activity, which this project does not hold: the app's start. It
 * creates the Java bridges that the engine's native code calls, and answers the engine's queries.
 */
public class GameActivity extends Activity {
    public static g_2 Log = new g_2("UE4");

    private static GameActivity sInstance;

    private MediaRouteObserver mMediaRouteObserver;

    /** The running game activity, or null before one is created. */
    public static GameActivity Get() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        DeviceInfo.initialize(this, this);
        new CaptchaViewControllerBridge(this);
        SsoTokenStoreBridge.initiate(getApplicationContext());
        mMediaRouteObserver = new MediaRouteObserver(this);
        MeldelixFirebaseMessagingService.initFirebaseToken();
    }

    public boolean isDefaultAudioRouteActive() {
        return mMediaRouteObserver.isDefaultAudioRouteActive();
    }
}
