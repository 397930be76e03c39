package com.netease.npnssdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stopped push acks but shows nothing and unbinds at the next heartbeat; start reconnects. */
@RunWith(RobolectricTestRunner.class)
public class StopStartTest {

    @Test
    public void stopsAndStartsReceiving() {
        final ConnectionService service = Device.register("4d5e6f70", null);

        NpnsSdkInterface.stopReceivePushMessage();
        assertTrue(NpnsSdkInterface.isPushStopped(Device.app()));
        Device.push("notification", 8301, "{\"dummy\":false}");
        Device.until(() -> Device.acked(8301));
        assertFalse(Device.Recorder.got("PUSH_NOTIFICATION_RECEIVED", "msg_id", 8301));

        Device.fireHeartbeatAlarm();
        Device.until(() -> !service.connected);
        assertFalse(shadowOf(Device.app()).getUnboundServiceConnections().isEmpty());
        assertFalse(NpnsSdkInterface.isConnectionAlive());

        NpnsSdkInterface.startReceivePushMessage();
        assertFalse(NpnsSdkInterface.isPushStopped(Device.app()));
        Device.until(NpnsSdkInterface::isConnectionAlive);
        Device.push("message", 8302, "{}");
        Device.until(() -> Device.Recorder.got("USER_MESSAGE_RECEIVED", "msg_id", 8302));
    }
}
