/*
 * Tests push messaging as the engine sees it. The Firebase token reaches the engine through
 * nativeFCMRegisteredForRemoteNotifications. The messaging service turns incoming messages into
 * notifications, and registered handlers may consume a message first. Taps on a notification or on
 * its buttons go through NotificationTrampolineActivity. A message is delivered by starting the
 * service with a MESSAGING_EVENT intent whose extras are the message data.
 */
package com.meldelix.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.evrivel.ue4.GameActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import engine.Engine;
import engine.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Returns the argument of the latest token report; it throws if none was made.
     */
    private static String lastTokenSent() {
        List<Engine.Call> sent = Engine.calls("nativeFCMRegisteredForRemoteNotifications");
        return (String) sent.get(sent.size() - 1).args[0];
    }

    private static void receive(Bundle data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data);
        // Creates the service and hands it the intent through startCommand, as the system does
        // when a message arrives.
        Robolectric.buildService(MeldelixFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void receivePayload(String payload) {
        Bundle data = new Bundle();
        data.putString("payload", payload);
        receive(data);
    }

    /**
     * Returns every notification currently posted through the application's notification manager,
     * as the shadow records them.
     */
    private static List<Notification> shown() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Opens the trampoline as the system does when the pending intent is tapped. */
    private static NotificationTrampolineActivity tap(PendingIntent pendingIntent) {
        // The saved intent is the one Manager.tapIntent built, carrying the id extra plus the
        // button index and URL extras when they are present.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        NotificationTrampolineActivity trampoline =
                Robolectric.buildActivity(NotificationTrampolineActivity.class, intent).create().get();
        // Idles so that anything the trampoline posted on the main looper has run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return trampoline;
    }

    @Test
    public void theTokenIsFetchedOnceThenSentFromTheCache() throws Exception {
        Host.start();
        String first = lastTokenSent();

        // The task from FirebaseMessaging.o().l() is completed with getResult before the second
        // start. That start must send the same token as the first one.
        FirebaseMessaging.o().l().getResult();
        Host.start();
        assertEquals(first, lastTokenSent());

        // While an activity is running, a new token from the service reaches the engine at once.
        Robolectric.buildService(MeldelixFirebaseMessagingService.class).create().get().onNewToken("refreshed");
        assertEquals("refreshed", lastTokenSent());
        // Clearing sInstance makes GameActivity.Get return null while the next token arrives. The
        // start that follows must still send that token.
        ReflectionHelpers.setStaticField(GameActivity.class, "sInstance", null);
        Robolectric.buildService(MeldelixFirebaseMessagingService.class).create().get().onNewToken("rotated");
        Host.start();
        assertEquals("rotated", lastTokenSent());

        // Polls the firebasetoken preference every 10 ms for up to five seconds until it is empty,
        // since the clearing may finish after the call returns.
        MeldelixFirebaseMessagingService.unregisterFirebaseToken();
        long deadline = System.currentTimeMillis() + 5000;
        while (!GameActivity.Get().getSharedPreferences("meldelix.messaging.firebase", Context.MODE_PRIVATE)
                .getString("firebasetoken", "").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // With the saved token gone, this start must send a token other than the rotated one.
        Host.start();
        assertNotEquals("rotated", lastTokenSent());
    }

    @Test
    public void messagesAreShownAsNotifications() {
        Host.start();

        // A payload extra carries the notification as JSON, with id 7, a url and one button.
        receivePayload("{\"title\":\"Daily reward\",\"body\":\"Come back\",\"id\":7,"
                + "\"url\":\"example.com/offer\",\"buttons\":[\"Open\"]}");
        // A message with bare title and body extras and no payload is shown too, so two
        // notifications must be posted.
        Bundle v1 = new Bundle();
        v1.putString("title", "Tournament");
        v1.putString("body", "Starts now");
        receive(v1);

        List<Notification> notifications = shown();
        assertEquals(2, notifications.size());
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications) {
            titles.add(title(notification));
        }
        assertTrue(titles.contains("Daily reward"));
        assertTrue(titles.contains("Tournament"));
    }

    @Test
    public void handlersRunByPriorityAndAMalformedPayloadShowsNothing() {
        Host.start();
        List<Map<String, String>> seen = new ArrayList<>();
        // At priority 10, the handler sees every message and consumes only those whose type is
        // game. Returning false lets a message go on to be shown.
        MeldelixFirebaseMessagingService.registerMessageHandler("game events", 10, (context, data) -> {
            seen.add(data);
            return "game".equals(data.get("type"));
        });

        Bundle gameEvent = new Bundle();
        gameEvent.putString("type", "game");
        gameEvent.putString("title", "not for the tray");
        // The handler consumes this message: it is seen once and nothing is shown.
        receive(gameEvent);
        assertEquals(1, seen.size());
        assertTrue(shown().isEmpty());

        // The handler still sees a payload that is not JSON, and nothing is shown for it.
        receivePayload("{not json");
        assertEquals(2, seen.size());
        assertTrue(shown().isEmpty());

        // A well-formed payload that the handler declines is shown, titled Gift.
        receivePayload("{\"title\":\"Gift\",\"body\":\"For you\"}");
        assertEquals(3, seen.size());
        assertEquals("Gift", title(shown().get(0)));
    }

    @Test
    public void tappingOpensTheUrlAndAButtonHidesTheNotification() {
        Host.start();
        receivePayload("{\"title\":\"Offer\",\"body\":\"Half price\",\"id\":7,"
                + "\"url\":\"example.com/offer\",\"buttons\":[\"Later\"]}");
        Notification notification = shown().get(0);
        Application app = RuntimeEnvironment.getApplication();

        NotificationTrampolineActivity trampoline = tap(notification.contentIntent);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/offer", browser.getDataString());
        assertTrue(trampoline.isFinishing());
        assertEquals(1, shown().size());

        // Tapping button 0, whose pending intent carries the button index, must remove the
        // notification.
        tap(notification.actions[0].actionIntent);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tappingWithoutAUrlRelaunchesTheGame() {
        Host.start();
        receivePayload("{\"title\":\"News\",\"body\":\"Patch notes\"}");
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity pops one intent per call, so the loop empties the queue before
        // the tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Forget the launch of the game itself.
        }

        tap(shown().get(0).contentIntent);

        // With no url in the payload, the tap must start GameActivity.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
