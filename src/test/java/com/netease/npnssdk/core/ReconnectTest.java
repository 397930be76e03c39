package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dropped link or an expired node heartbeat reconnects, up to the daily cap. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /** Waits for the app's n-th "disconnected", then for the link to be up again. */
    private static void waitForReconnect(final int n) {
        Device.until(() -> Device.Recorder.intents.stream().filter(intent ->
                intent.getAction().endsWith("CONNECTION_STATUS_RECEIVED")
                        && !intent.getBooleanExtra("connection_state", true)).count() == n);
        Device.until(NpnsSdkInterface::isConnectionAlive);
    }

    @Test
    public void reconnectsUpToTheDailyCap() {
        Device.register("3c4d5e6f", null);

        Device.server("POST", "/drop/" + Device.APP, "");
        waitForReconnect(1);
        assertEquals(1, LocalStore.getConnectTime().size());

        RemoteConfig.values.heartbeatExpiryCount = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RemoteConfig.values.heartbeatInterval));
        waitForReconnect(2);
        assertEquals(2, LocalStore.getConnectTime().size());

        RemoteConfig.values.maxReconnectPerDay = 2;
        Device.server("POST", "/drop/" + Device.APP, "");
        Device.until(() -> Device.logged("Too many reconnections today!") == 1);
        assertFalse(NpnsSdkInterface.isConnectionAlive());
        assertEquals(2, LocalStore.getConnectTime().size());
    }
}
