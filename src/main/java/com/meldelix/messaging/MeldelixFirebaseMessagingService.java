/*
 * Receives Firebase Cloud Messaging data messages and registration tokens. It routes each message
 * through a static handler list kept in descending priority order, stopping at the first handler
 * that returns true; the built-in handler forwards the data to Manager. Tokens arrive through
 * onNewToken or initFirebaseToken. initFirebaseToken reuses the token cached in a private
 * SharedPreferences file, or else requests one asynchronously, saves it and passes it to native
 * code. unregisterFirebaseToken clears the cached token on a background thread.
 */
package com.meldelix.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evrivel.ue4.GameActivity;
import com.evrivel.ue4.g_2;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.json.JSONException;

/**
 * This is the implementation of Firebase services.
 * It is used to pick up notification payloads from Firebase and route them to other valid handlers.
 */

public class MeldelixFirebaseMessagingService extends FirebaseMessagingService {

    private static final g_2 Log = new g_2("UE4-" + MeldelixFirebaseMessagingService.class.getSimpleName());
    private static final String PAYLOAD_KEY = "payload";
    private static final String ATTR_TYPE = "type";

    // Message Handler system
    private static class MessageHandler implements Comparable<MeldelixFirebaseMessagingService.MessageHandler> {
        public int Priority = 0;
        public @NonNull String DebugName = "";
        public @NonNull BiPredicate<Context, Map<String, String>> HandlerFunction;

        /**
         * Sorts such that higher priority values appear first.
         */
        @Override
        public int compareTo(@NonNull MessageHandler rhs) {
            // Arguments are reversed so larger priorities sort first; with this at 5 and rhs at 0,
            // Integer.compare(0, 5) is negative, placing 5 before 0.
            return Integer.compare(rhs.Priority, Priority);
        }
    }

    /**
     * Preferences file shared by the save, read and unregister paths; the three keys below all
     * live in it.
     */
    private static final String PREFS_FILE_FIREBASE = "meldelix.messaging.firebase";
    private static final String KEY_FIREBASE_TOKEN = "firebasetoken";
    private static final String KEY_IS_REGISTERED = "isRegistered";
    private static final String KEY_IS_UPDATED_TOKEN = "isUpdatedToken";

    // This must remain sorted by priority
    private static final ArrayList<MessageHandler> registeredHandlers;
    static {
        // The built-in handler keeps the default priority 0, so handlers registered with a higher
        // priority are tried before it.
        registeredHandlers = new ArrayList<MessageHandler>() {
            {
                // Post Push notification to Meldelix Core Manager
                add(new MessageHandler() {
                    {
                        DebugName = "MeldelixManager";
                        HandlerFunction = (Context context, Map<String, String> data) -> {
                            // A single "payload" entry is forwarded as a string; without it the
                            // whole data map is forwarded, which the log calls the FCM V1 format.
                            String payload = data.get(PAYLOAD_KEY);
                            try {
                                if (payload != null) {
                                    Manager.postPushNotification(context, "FCM", payload);
                                } else {
                                    Log.h("Processing FCM V1 payload");
                                    Manager.postPushNotification(context, "FCM", data);
                                }
                                return true;
                            } catch (JSONException je) {
                                Log.d(" Exception during parsing push notification thrown");
                            }
                            // The handler returns true on every path, including a parse failure,
                            // so dispatch always stops here and handlers placed after it are not
                            // reached.
                            return true;
                        };
                    }
                });
            }
        };
    }

    /**
     * Passes the token on to the native side.
     *
     * @param firebaseToken registered token to be broadcasted
     */
    private static void broadcastPushToken(@NonNull String firebaseToken) {
        try {
            // Empty tokens are never passed to native code.
            if (!TextUtils.isEmpty(firebaseToken)) {
                nativeFCMRegisteredForRemoteNotifications(firebaseToken);
            }
        } catch (UnsatisfiedLinkError ule) {
            // The native method may be unbound, so a missing symbol is logged rather than
            // propagated.
            Log.d("MeldelixFirebaseMessagingService.nativeFCMRegisteredForRemoteNotifications not found, probably app is closed no need to handle event ");
        }
    }

    private static void getFirebaseInstanceToken() {

        FirebaseMessaging.o().r().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure the exception message goes to the native failure callback and nothing
                // is cached or broadcast.
                if (!task.isSuccessful()) {

                    String message = Objects.requireNonNull(task.getException()).getMessage();
                    Log.e(" getFirebaseInstanceToken: Fetching FCM registration token failed", task.getException());
                    MeldelixFirebaseMessagingService.nativeFCMFailedToRegisterForRemoteNotifications(message);
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                if (TextUtils.isEmpty(token)) {
                    Log.d(" getFirebaseInstanceToken: Firebase token is empty or null");
                } else {
                    // The token is cached only while a GameActivity exists, but it is broadcast
                    // either way.
                    GameActivity activity = GameActivity.Get();
                    if (Objects.nonNull(activity)) {

                        Log.c("Meldelix Refreshed Firebase token: " + token);
                        saveFirebaseToken(activity, token);
                    }
                    MeldelixFirebaseMessagingService.broadcastPushToken(token);
                }
            }
        });
    }

    private static String getFirebaseTokenFromCache(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE_FIREBASE, Context.MODE_PRIVATE);
        return preferences.getString(KEY_FIREBASE_TOKEN, "");
    }

    /**
     * Does nothing when no GameActivity exists. A cached token is broadcast at once; otherwise the
     * fetch completes later on the task callback.
     */
    public static void initFirebaseToken() {
        GameActivity activity = GameActivity.Get();

        if (Objects.nonNull(activity)) {
            String firebaseTokenFromCache = getFirebaseTokenFromCache(activity);
            if (TextUtils.isEmpty(firebaseTokenFromCache)) {
                getFirebaseInstanceToken();
            } else {
                Log.c("Firebase token retrieved from cache: (" + firebaseTokenFromCache + ")");
                broadcastPushToken(firebaseTokenFromCache);
            }
        }
    }

    /**
     * Handlers may be registered at any time and are consulted in priority order by
     * onMessageReceived.
     */
    public static void registerMessageHandler(@NonNull String debugName, int priority, @NonNull BiPredicate<Context, Map<String, String>> msgHandler) {
        MessageHandler handler = new MessageHandler() {
            {
                Priority = priority;
                DebugName = debugName;
                HandlerFunction = msgHandler;
            }
        };
        // binarySearch returns the insertion point as -(point) - 1 when no equal priority exists.
        // With priorities [5, 0], registering 3 returns -2, giving index 1 and the list [5, 3, 0].
        // When an equal priority is found, the new handler is inserted at that match's index.
        int index = Collections.binarySearch(registeredHandlers, handler);
        if (index < 0) {
            index = -index - 1;
        }
        registeredHandlers.add(index, handler);
    }

    private static void saveFirebaseToken(@NonNull Context context, @NonNull String token) {
        Log.c(" Firebase token to save: (" + token + ")");
        // isUpdatedToken is true only when a non-empty token was already cached: false on the
        // first save, true on later ones.
        boolean isUpdatedToken = !TextUtils.isEmpty(getFirebaseTokenFromCache(context));
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_FIREBASE, Context.MODE_PRIVATE).edit();
        Log.c("Firebase token isUpdated : " + isUpdatedToken);
        editor.putBoolean(KEY_IS_UPDATED_TOKEN, isUpdatedToken).apply();
        // Every save resets isRegistered to false, whatever token is written.
        editor.putBoolean(KEY_IS_REGISTERED, false).apply();
        // The token is written last, after isUpdatedToken has been computed from the previous
        // value.
        editor.putString(KEY_FIREBASE_TOKEN, token).apply();
    }

    /**
     * Clear the firebase  token from shared preference and delete the registration
     */
    public static void unregisterFirebaseToken() {
        // The work runs on a new thread, so this method returns before the token is cleared.
        new Thread(new Runnable() {
            @Override
            public void run() {

                GameActivity activity = GameActivity.Get();
                if (Objects.nonNull(activity)) {
                    // this unregisters any firebase to which we are currently registered
                    saveFirebaseToken(activity, "");
                    FirebaseMessaging.o().l();
                }

            }
        }).start();
    }

    // ** Firebase methods and callbacks **


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // message has been received
        super.onMessageReceived(remoteMessage);
        Log.h("Meldelix Firebase onMessageReceived");

        // Only the data map is dispatched; the notification part of the message is not read here.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Handlers are visited from highest to lowest priority; the loop ends at the first
            // handler that returns true.
            for (MessageHandler handler : registeredHandlers) {
                if (handler.HandlerFunction.test(this, data)) {
                    Log.h(" Firebase message handled by: " + handler.DebugName);
                    break;
                }
            }
        }
    }

    /**
     * Called if the registration token is updated.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // Empty tokens are logged and neither cached nor broadcast.
        if (TextUtils.isEmpty(token)) {
            Log.d(" onNewToken: Firebase token is empty or null");
        } else {

            GameActivity gameActivity = GameActivity.Get();
            if (Objects.nonNull(gameActivity)) {
                Log.c("Meldelix Refreshed Firebase token: " + token);
                // A refreshed token is cached and passed to native code while the game runs.
                saveFirebaseToken(gameActivity, token);
                broadcastPushToken(token);
            } else {
                Log.c(" Firebase token is received while main game activity is not active");
                // Cached through this service, so the next initFirebaseToken broadcasts it.
                saveFirebaseToken(this, token);
            }
        }
    }

    // Implemented in native code
    private static native void nativeFCMRegisteredForRemoteNotifications(String token);

    /**
     * Receives the failed token task's exception message from getFirebaseInstanceToken.
     */
    private static native void nativeFCMFailedToRegisterForRemoteNotifications(String message);

}
