/*
 * Starting the game activity must make it the current instance and bring up the engine's bridges.
 * The token store then answers, device info has a writable path and the default audio route is
 * active. Exactly one push token has been sent to the engine by the time the start returns.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldelix.authentication.SsoTokenStoreBridge;
import com.meldelix.core.platform.DeviceInfo;

import engine.Engine;
import engine.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startCreatesTheBridgesTheEngineCalls() {
        GameActivity activity = Host.start();

        assertSame(activity, GameActivity.Get());
        assertNotNull(SsoTokenStoreBridge.get());
        assertNotNull(DeviceInfo.getWritablePath());
        assertTrue(activity.isDefaultAudioRouteActive());
        assertEquals(1, Engine.calls("nativeFCMRegisteredForRemoteNotifications").size());
    }
}
