/*
 * Turns each start request into a push registration. A request with app_id and ticket stores them
 * and the receiver class name in LocalStore, then registers through SdkClient. A heartbeat request
 * first restores the registration when SdkClient has no context yet, then sends the heartbeat. A
 * null intent or the check action restores the registration from LocalStore. Returning
 * START_STICKY lets the system restart the service with a null intent, which lands in that last
 * branch.
 */
package com.netease.npnssdk.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.netease.npnssdk.client.Logger;

/**
 * Started by registerPush, the heartbeat alarm and AlarmReceiver; hands each request to SdkClient.
 */
public class NpnsPushService extends Service {

    private static final String LOG_TAG = Logger.tagFor(NpnsPushService.class);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // LocalStore must be ready before any branch reads or writes it.
        LocalStore.init(this);

        if (intent != null && intent.hasExtra("app_id") && intent.hasExtra("ticket")) {
            String appId = intent.getStringExtra("app_id");
            String ticket = intent.getStringExtra("ticket");
            Class receiverClass = (Class) intent.getSerializableExtra("receiver_class");

            LocalStore.setAppId(appId);
            LocalStore.setTicket(ticket);
            // Stored by name so that restoreRegistration can load the class again with
            // Class.forName.
            LocalStore.setReceiverClass(receiverClass == null ? null : receiverClass.getName());

            SdkClient.getInstance().registerPush(getApplicationContext(), appId, ticket,
                    receiverClass, intent.getStringExtra("alias"));
        } else if (intent != null
                && intent.getBooleanExtra("com.netease.npnssdk.intent.SEND_HEART_BEAT", false)) {
            // After a restart nothing is registered in this process yet.
            if (SdkClient.getInstance().context == null) {
                restoreRegistration();
            }
            // Checked again, since restoring does nothing when no appId was stored.
            if (SdkClient.getInstance().context != null) {
                SdkClient.getInstance().sendHeartBeat();
            }
        } else if (intent == null
                || "com.netease.npnssdk.intent.CHECK_SERVICE".equals(intent.getAction())) {
            restoreRegistration();
        }

        return START_STICKY;
    }

    /**
     * Registers again with what LocalStore kept from the last registerPush.
     */
    private void restoreRegistration() {
        String appId = LocalStore.getAppId();
        if (appId == null) {
            Logger.logVerbose(LOG_TAG, "Nothing to restore: push was never registered");
            return;
        }

        Class receiverClass = null;
        String receiverName = LocalStore.getReceiverClass();
        if (receiverName != null) {
            try {
                receiverClass = Class.forName(receiverName);
            } catch (ClassNotFoundException e) {
                Logger.logError(LOG_TAG, "ClassNotFoundException:" + e.getMessage());
            }
        }

        Logger.logVerbose(LOG_TAG, "Restore push registration", true);
        // The alias is not stored, so a restored registration passes none.
        SdkClient.getInstance().registerPush(getApplicationContext(), appId,
                LocalStore.getTicket(), receiverClass, null);
    }
}
