package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user-defined message reaches the app's receiver class. */
@RunWith(RobolectricTestRunner.class)
public class UserMessageTest {

    @Test
    public void deliversTheMessageToTheReceiver() {
        Device.register("1a2b3c4d", null);

        Device.push("message", 8101, "{\"order\":42}");
        Device.until(() -> !Device.Recorder.messages.isEmpty());

        assertEquals("8101:{\"order\":42}", Device.Recorder.messages.get(0));
        assertTrue(Device.Recorder.got("USER_MESSAGE_RECEIVED", "msg_id", 8101));
        assertTrue(Device.acked(8101));
    }
}
