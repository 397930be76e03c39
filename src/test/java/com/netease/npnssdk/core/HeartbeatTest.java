package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alarm's heartbeat is answered while the link is up; unanswered, SdkClient rebinds. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

    @Test
    public void heartbeatIsAnsweredOrSdkClientRebinds() {
        final ConnectionService service = Device.register("5e6f7081", null);

        Device.fireHeartbeatAlarm();
        Device.fireHeartbeatAlarm();
        Device.until(() -> Device.logged("Heartbeat ACK from") == 2);
        assertEquals(1, Device.logged("Bind to ConnectionService"));

        Device.setNetwork(false);
        Device.until(() -> !service.connected);
        Device.fireHeartbeatAlarm();
        Device.fireHeartbeatAlarm();
        assertEquals(2, Device.logged("Heartbeat ACK from"));
        assertEquals(2, Device.logged("Bind to ConnectionService"));
    }
}
