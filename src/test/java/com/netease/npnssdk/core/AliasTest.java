/*
 * Drives setAlias through its callback. Before registration it answers SERVICE_NOT_REGISTERED.
 * After registering, a non-ASCII alias is stored against the token, an empty alias deletes it, and
 * 65 characters give WRONG_FORMAT.
 */
package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.npnssdk.interfaces.AliasCallback;
import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The alias is set and deleted on the device API, and its codes reach the callback. */
@RunWith(RobolectricTestRunner.class)
public class AliasTest {

    private final List<Integer> codes = new ArrayList<Integer>();

    private void setAlias(String alias) {
        // Each call adds one code, so waiting for the list to grow past its old size ties the wait
        // to this call.
        final int before = codes.size();
        NpnsSdkInterface.setAlias(alias, (code, description) -> codes.add(code));
        Device.until(() -> codes.size() > before);
    }

    @Test
    public void setsAndDeletesTheAlias() throws Exception {
        setAlias("bob");
        assertEquals(AliasCallback.SERVICE_NOT_REGISTERED, (int) codes.get(0));

        Device.register("92a3b4c5", null);
        // The token is the key under which the device API state holds the alias.
        String token = NpnsSdkInterface.getDeviceToken();

        setAlias("鲍勃");
        assertEquals(AliasCallback.SUCCEED, (int) codes.get(1));
        assertEquals("鲍勃", Device.state().getJSONObject("devices").getString(token));

        setAlias("");
        assertEquals(AliasCallback.SUCCEED, (int) codes.get(2));
        assertTrue(Device.state().getJSONObject("devices").isNull(token));

        setAlias("x".repeat(65));
        assertEquals(AliasCallback.WRONG_FORMAT, (int) codes.get(3));
    }
}
