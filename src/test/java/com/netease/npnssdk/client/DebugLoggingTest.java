/*
 * Checks which tag a log goes to. With debug mode on, setAlias before registration logs its error
 * under SdkClient's own tag; with it off, the error goes under the shared tag, and a bad JSON
 * parse in DeviceInfo leaves DeviceInfo's tag empty. Counts are cumulative, so the second step
 * still expects 1 under the first tag. Last, binding ConnectionService with debug_mode true turns
 * debug on.
 */
package com.netease.npnssdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.npnssdk.core.ConnectionService;
import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Debug mode logs under each class's tag, else only global messages under Npns_Sdk. */
@RunWith(RobolectricTestRunner.class)
public class DebugLoggingTest {

    private static final String NOT_REGISTERED = "setAlias(): push service is not registered!";

    private static long count(String tag) {
        // Only this exact message is counted, so other logs under the same tags do not change the
        // numbers.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(NOT_REGISTERED)).count();
    }

    @Test
    public void debugModeChoosesTheTags() {
        NpnsSdkInterface.setDebugMode(true);
        NpnsSdkInterface.setAlias("bob", null);
        assertEquals(1, count("Npns_Sdk_SdkClient"));
        assertEquals(0, count("Npns_Sdk"));

        NpnsSdkInterface.setDebugMode(false);
        NpnsSdkInterface.setAlias("bob", null);
        DeviceInfo.parseResultBundle("not JSON");
        assertEquals(1, count("Npns_Sdk_SdkClient"));
        assertEquals(1, count("Npns_Sdk"));
        assertTrue(ShadowLog.getLogsForTag("Npns_Sdk_DeviceInfo").isEmpty());

        ConnectionService service = Robolectric.buildService(ConnectionService.class).get();
        service.onBind(new Intent().putExtra("debug_mode", true));
        assertTrue(Logger.isDebugEnabled());
    }
}
