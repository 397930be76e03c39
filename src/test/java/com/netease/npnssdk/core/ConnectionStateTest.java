/*
 * Registers an app and expects a true connection state. It then switches the network off, checks
 * that the app sees false and the flag clears, and switches it back on to see the link reconnect.
 */
package com.netease.npnssdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The link's state reaches the app, and the network coming back reconnects. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStateTest {

    @Test
    public void followsTheNetwork() {
        ConnectionService service = Device.register("2b3c4d5e", null);
        assertTrue(Device.Recorder.got("CONNECTION_STATUS_RECEIVED", "connection_state", true));

        Device.setNetwork(false);
        Device.until(() -> !NpnsSdkInterface.isConnectionAlive());
        assertFalse(service.connected);
        assertTrue(Device.Recorder.got("CONNECTION_STATUS_RECEIVED", "connection_state", false));

        Device.setNetwork(true);
        // The network coming back triggers reconnect, which reopens the link and logs the app in
        // again.
        Device.until(NpnsSdkInterface::isConnectionAlive);
        assertTrue(service.connected);
    }
}
