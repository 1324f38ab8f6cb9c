/*
 * Adds a Bluetooth route to the shadow media router and then removes it. Each time it checks that
 * the activity's default-route flag and the engine's latest mediaRouteChanged call follow the
 * change.
 */
package com.evrivel.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRouter;
import android.os.Looper;

import engine.Engine;
import engine.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRouteObserverTest {

    @Test
    public void routeSelectionsReachTheEngineBothWays() {
        GameActivity activity = Host.start();
        MediaRouter router = (MediaRouter) activity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        assertTrue(activity.isDefaultAudioRouteActive());

        shadowOf(router).addBluetoothRoute();
        // The main looper is idled so that any route callback posted there has run before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDefaultAudioRouteActive());
        // While a Bluetooth route is selected, the default route is not active, and the engine is
        // told false.
        assertEquals(false, lastRouteChange());

        shadowOf(router).removeBluetoothRoute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDefaultAudioRouteActive());
        assertEquals(true, lastRouteChange());
    }

    /**
     * Returns the first argument of the latest mediaRouteChanged call; it throws if the engine was
     * never told of a change.
     */
    private static Object lastRouteChange() {
        List<Engine.Call> changes = Engine.calls("mediaRouteChanged");
        return changes.get(changes.size() - 1).args[0];
    }
}
