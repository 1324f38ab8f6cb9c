package com.meldelix.messaging;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows push notifications and keeps the one that was tapped. A payload is a JSON object with
 * "title", "body", an optional int "id", an optional "url" opened on tap and optional "buttons", an
 * array of labels. A tap and each button open NotificationTrampolineActivity.
 */
public class Manager {
    private static final String EXTRA_PREFIX = "meldelix.messaging.notifications.";
    private static final String EXTRA_ID = EXTRA_PREFIX + "__id";
    private static final String EXTRA_BUTTON_INDEX = EXTRA_PREFIX + "__button_index";
    private static final String EXTRA_OPEN_URL = EXTRA_PREFIX + "__open_url";

    private static Intent sIntent;

    public static void postPushNotification(Context context, String source, String payload) throws JSONException {
        postPushNotification(context, source, new JSONObject(payload));
    }

    /** The data map carries the payload's keys as strings; "buttons" is then a JSON array's text. */
    public static void postPushNotification(Context context, String source, Map<String, String> data) throws JSONException {
        postPushNotification(context, source, new JSONObject(data));
    }

    private static void postPushNotification(Context context, String source, JSONObject payload) throws JSONException {
        int id = payload.optInt("id", payload.toString().hashCode());
        String url = payload.optString("url", null);
        JSONArray buttons = new JSONArray(payload.optString("buttons", "[]"));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(
                new NotificationChannelCompat.Builder(source, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(source)
                        .build());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, source)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(payload.optString("title"))
                .setContentText(payload.optString("body"))
                .setAutoCancel(true)
                .setContentIntent(tapIntent(context, id, url, -1));
        for (int i = 0; i < buttons.length(); i++) {
            builder.addAction(0, buttons.getString(i), tapIntent(context, id, url, i));
        }
        notificationManager.notify(id, builder.build());
    }

    /** A button index of -1 is the tap on the notification itself. */
    private static PendingIntent tapIntent(Context context, int id, String url, int buttonIndex) {
        Intent intent = new Intent(context, NotificationTrampolineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ID, id);
        if (buttonIndex >= 0) {
            intent.putExtra(EXTRA_BUTTON_INDEX, buttonIndex);
        }
        if (url != null) {
            intent.putExtra(EXTRA_OPEN_URL, url);
        }
        // Each tap target needs its own request code, or the extras of one would replace another's.
        return PendingIntent.getActivity(context, 31 * id + buttonIndex + 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Keeps the intent of the notification that was tapped. */
    public static void setIntent(Intent intent) {
        sIntent = intent;
    }

    public static void hideNotification(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }
}
