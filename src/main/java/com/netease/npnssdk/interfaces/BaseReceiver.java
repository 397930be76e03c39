package com.netease.npnssdk.interfaces;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.npnssdk.client.NotificationHelper;

/**
 * Receives NPNS SDK broadcasts and dispatches them to the overridable callbacks below.
 * By default a push notification is shown; the other callbacks do nothing.
 */
public class BaseReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Broadcasts without extras are ignored, even for the known actions below.
            if (bundle == null) {
                return;
            }

            // Actions not listed here reach no callback.
            if (intent.getAction().equals("com.netease.npnssdk.intent.PUSH_NOTIFICATION_RECEIVED")) {
                // Missing int extras read as 0 and missing strings as null, so callbacks must
                // accept msgId 0 and a null payload.
                int msgId = bundle.getInt("msg_id");
                String payload = bundle.getString("payload");
                onPushNotificationReceived(context, msgId, payload);

            } else if (intent.getAction().equals("com.netease.npnssdk.intent.USER_MESSAGE_RECEIVED")) {
                int msgId = bundle.getInt("msg_id");
                String payload = bundle.getString("payload");
                onUserDefinedMessageReceived(context, msgId, payload);

            } else if (intent.getAction().equals("com.netease.npnssdk.intent.REGISTRATION_STATUS_RECEIVED")) {
                int statusCode = bundle.getInt("status_code");
                String token = bundle.getString("token");
                onRegistrationStateReceived(context, statusCode, token);

            } else if (intent.getAction().equals("com.netease.npnssdk.intent.CONNECTION_STATUS_RECEIVED")) {
                // A missing flag reads as false, the same as disconnected.
                boolean connected = bundle.getBoolean("connection_state");
                onConnectionStateReceived(context, connected);
            }
        }

        /**
         * Override to replace the default notification; calling super keeps it.
         */
        protected void onPushNotificationReceived(Context context, int msgId, String payload) {
            NotificationHelper.showNotification(context, msgId, payload);
        }

        /**
         * Does nothing unless overridden.
         */
        protected void onUserDefinedMessageReceived(Context context, int msgId, String content) {
            //user define what to do when a user-defined message comes
        }

        protected void onRegistrationStateReceived(Context context, int statusCode, String token) {
            //user is allowed to see if the registration is successful
        }

        protected void onConnectionStateReceived(Context context, boolean connected) {
            //the connection between server and client is established(connected is true) or closed
        }
    }
