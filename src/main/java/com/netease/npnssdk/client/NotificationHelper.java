/*
 * Turns a JSON push message into a system notification. It reads the title, the content and the
 * sound/vibrate/LED switches from the "body" object, fills an empty title from the application
 * label, and posts a notification that opens the app's launch activity. Any JSONException aborts
 * the whole call after it is logged.
 */
package com.netease.npnssdk.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {

    private static final String tag = Logger.tagFor(NotificationHelper.class);

    public static void showNotification(Context context, int messageId, String content) {
        try {
            JSONObject jsonNotification = new JSONObject(content);
            // getJSONObject and getString throw when a key is missing, so "body", "title",
            // "content", "notifyType" and each of its three switches are all required.
            JSONObject body = jsonNotification.getJSONObject("body");

            // get the notification infomations
            String messageTitle = body.getString("title");
            String messageContent = body.getString("content");

            JSONObject notifyType = body.getJSONObject("notifyType");
            String sound_notify = notifyType.getString("sound");
            // Only the exact text "true" turns a switch on; any other value leaves it off.
            boolean soundNotification = (sound_notify != null && sound_notify.equals("true"));


            String vibrate_notify = notifyType.getString("vibrate");

            boolean vibrateNotification = (vibrate_notify != null && vibrate_notify.equals("true"));

            String led_notify = notifyType.getString("LED");
            boolean ledNotification = (led_notify != null && led_notify.equals("true"));
            // if no title,try to get the application's name
            if (messageTitle == null || messageTitle.equals("")) {
                ApplicationInfo info = context.getApplicationInfo();
                int stringId = info.labelRes;
                // labelRes is 0 when the label is not a string resource; in that case the title
                // stays empty rather than calling getString with id 0.
                messageTitle = stringId == 0 ? "" : context.getString(stringId);
            }

            // build the notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(context.getApplicationInfo().icon)
                            .setContentTitle(messageTitle)
                            .setContentText(messageContent)
                            .setTicker(messageContent)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true);

            // notification sound
            int defaultNoti = 0;
            // Each enabled switch ORs in one default flag; with none enabled, setDefaults(0)
            // applies no default sound, vibration or lights.
            if (soundNotification) {
                defaultNoti |= Notification.DEFAULT_SOUND;
            }

            // notification vibrate
            if (vibrateNotification) {
                defaultNoti |= Notification.DEFAULT_VIBRATE;
            }

            //notification LED
            if (ledNotification) {
                defaultNoti |= Notification.DEFAULT_LIGHTS;
            }

            mBuilder.setDefaults(defaultNoti);

            // set intent
            Intent result_intent;
            final String packageName = context.getPackageName();
            // The app's own launch intent is used, so tapping the notification opens its main
            // activity, and setAutoCancel above dismisses the notification on that tap.
            result_intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            // Request code 0 and flags 0 mean notifications built here share one PendingIntent
            // identity for the same launch intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, result_intent, 0);

            mBuilder.setContentIntent(contentIntent);

            // show the notification
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The seed-to-id mapping is deterministic, so a second message with the same messageId
            // replaces the earlier notification instead of adding another.
            mNotificationManager.notify(DeviceInfo.nextNotificationId(messageId),
                    mBuilder.build());

            Logger.logVerbose(tag, "show the notification on the notification drawer!", true);
        } catch (JSONException e) {
            Logger.logError(tag, "JSONException:" + e.getMessage());
            e.printStackTrace();
        }
    }
}
