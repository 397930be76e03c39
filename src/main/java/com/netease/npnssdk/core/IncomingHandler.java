/*
 * Dispatches messages that the connection service sends back to SdkClient, keyed by msg.what. Push
 * notifications (2) and user messages (3) are acknowledged, filtered and deduplicated before they
 * are broadcast. Other codes trigger a rebind (5), a heartbeat reset (9), a version check (7), a
 * device bind (11) or a connection-state update (12). The handler holds the client only through a
 * weak reference, and each branch stops early when the bundle data it needs is absent.
 */
package com.netease.npnssdk.core;

import android.os.Handler;
import android.os.Message;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.client.PayloadDigest;

import java.lang.ref.WeakReference;

class IncomingHandler extends Handler {
    WeakReference<SdkClient> sdkRef;

    /**
     * The implicit no-argument Handler constructor ties this handler to the Looper of the thread
     * that creates it, so that thread must have one.
     */
    public IncomingHandler(SdkClient sdk) {
        this.sdkRef = new WeakReference<SdkClient>(sdk);
    }

    /*
     * Handle Messages from ConnectionService Process.
     */
    @Override
    public void handleMessage(Message msg) {
        // Once the client has been garbage-collected, every message is ignored.
        if (sdkRef.get() == null) {
            return;
        }

        int msgId;
        String payload;
        switch (msg.what) {
            //new push message received
            case 2:
                if (msg.getData() == null) {
                    break;
                }
                payload = msg.getData().getString("payload");
                msgId = msg.getData().getInt("msg_id", -1);
                // -1 is the default for a missing msg_id, so a message whose id really is -1 is
                // dropped too.
                if (msgId == -1 || payload == null) {
                    break;
                }
                Logger.logVerbose(SdkClient.TAG, "push notification received!", true);
                // The ack goes out before the disabled and dummy checks, so the service is
                // acknowledged even for messages that are then dropped.
                sdkRef.get().sendMessageAck(msgId);

                if (sdkRef.get().isPushDisabled()) {
                    break;
                }
                if (sdkRef.get().isDummyMessage(payload)) {
                    Logger.logVerbose(SdkClient.TAG, "dummy message, drop it!", true);
                    break;
                }

                LocalStore.init(sdkRef.get().context);
                // A message counts as seen by its id together with a digest of its payload. It is
                // recorded before the broadcast, so a redelivery with the same pair is skipped.
                if (!LocalStore.hasMessage(msgId, PayloadDigest.digest(payload))) {
                    LocalStore.recordMessage(msgId, PayloadDigest.digest(payload));
                    sdkRef.get().broadcastPushNotification(msgId, payload);
                }
                break;

            //new user message received
            case 3:
                if (msg.getData() == null) {
                    break;
                }

                payload = msg.getData().getString("payload");
                msgId = msg.getData().getInt("msg_id", -1);
                // Same checks and dedup as case 2, but the result is broadcast as a user message.
                if (msgId == -1 || payload == null) {
                    break;
                }
                Logger.logVerbose(SdkClient.TAG, "User message received!", true);
                sdkRef.get().sendMessageAck(msgId);

                if (sdkRef.get().isPushDisabled()) {
                    break;
                }
                if (sdkRef.get().isDummyMessage(payload)) {
                    Logger.logVerbose(SdkClient.TAG, "dummy message, drop it!", true);
                    break;
                }

                LocalStore.init(sdkRef.get().context);
                if (!LocalStore.hasMessage(msgId, PayloadDigest.digest(payload))) {
                    LocalStore.recordMessage(msgId, PayloadDigest.digest(payload));
                    sdkRef.get().broadcastUserMessage(msgId, payload);
                }
                break;

            //rebind to a new ConnectionService
            case 5:
                Logger.logVerbose(SdkClient.TAG, "Rebind to new ConnectionService", true);
                // Stopping unbinds and cancels the heartbeat alarm; starting again runs the
                // version query and binds to whichever service that query reports.
                sdkRef.get().stopReceiving();
                sdkRef.get().startReceiving();
                break;

            //heart beat ack from ConnectionService received
            case 9:
                Logger.logVerbose(SdkClient.TAG, "Heartbeat ACK from ConnectionService received", true);
                sdkRef.get().resetHeartbeatCount();
                break;

            case 7:
                if (msg.getData() == null) {
                    break;
                }
                int version = msg.getData().getInt("version", -1);
                if (version == -1) {
                    break;
                }
                Logger.logVerbose(SdkClient.TAG, "Running verion of ConnectionService:" +
                        version);

                // A service older than version 11 is sent a version query in reply.
                if (version < 11) {
                    sdkRef.get().sendVersionQuery();
                }
                break;

            //device token from ConnectionService
            case 11:
                if (msg.getData() == null) {
                    break;
                }

                String deviceToken = msg.getData().getString("token");
                if (deviceToken == null) {
                    break;
                }

                Logger.logVerbose(SdkClient.TAG, "Device token from ConnectionService" +
                        " received");

                // bindDevice skips the network call when this token equals the one already stored.
                sdkRef.get().bindDevice(deviceToken);

                break;

            //connection state changed
            case 12:
                if (msg.getData() == null){
                  break;
                }

                // A missing key reads as false. The client broadcasts only when the new state
                // differs from its current one.
                final boolean state = msg.getData().getBoolean("connection_state");
                sdkRef.get().setConnectionState(state);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
