/*
 * Checks how remote configuration is loaded. A cache older than its ttl makes fetchConfig apply
 * and store the server's values, a cache within its ttl is applied without a server answer, and a
 * stale cache with no server config gives false. The cache boundary is exact: a cache 3600 seconds
 * old with a 3600-second ttl still counts as fresh, and one 3601 seconds old does not.
 */
package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote configuration, and the ttl rules that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigLoaderTest {

    private static final String CONFIG = "http://node-api.push.example/sdk/v1/config?v=1.1.3";
    private static final String NO_CONFIG = "http://node-api.push.example/sdk/v1/none";

    private static boolean fetch(String url) {
        final List<Boolean> results = new ArrayList<Boolean>();
        ConfigLoader.fetchConfig(Device.app(), url, results::add);
        Device.until(() -> !results.isEmpty());
        return results.get(0);
    }

    private static String cache(long updateTime) {
        // A cached config with a heartbeat interval of 1000 and a 3600-second ttl, stamped with
        // the given time in seconds.
        return "{\"heartbeat_interval\":1000,\"ttl\":3600,\"udpate_time\":" + updateTime + "}";
    }

    @Test
    public void fetchesAppliesAndCachesTheServersConfig() {
        Device.waitForServer();
        LocalStore.init(Device.app());
        LocalStore.setRemoteConfig(cache(System.currentTimeMillis() / 1000 - 3601));
        assertTrue(fetch(CONFIG));
        assertEquals(240000, RemoteConfig.values.heartbeatInterval);
        assertEquals(40, RemoteConfig.values.maxRegisterPerDay);
        assertTrue(LocalStore.getRemoteConfig().contains("\"heartbeat_interval\":240000"));

        // the cache serves while its ttl lasts
        RemoteConfig.values.heartbeatInterval = 1;
        // NO_CONFIG gives no server config, so a true result here can only come from the cache,
        // which restores 240000 over the 1.
        assertTrue(fetch(NO_CONFIG));
        assertEquals(240000, RemoteConfig.values.heartbeatInterval);

        LocalStore.setRemoteConfig(cache(System.currentTimeMillis() / 1000 - 3601));
        assertFalse(fetch(NO_CONFIG));
    }

    @Test
    public void localConfigLastsUpToItsTtl() {
        LocalStore.init(Device.app());
        long now;
        boolean fresh;
        // Repeats until the clock's second did not change during the load, so the cache was
        // exactly 3600 seconds old when it was read.
        do {
            now = System.currentTimeMillis() / 1000;
            LocalStore.setRemoteConfig(cache(now - 3600));
            fresh = ConfigLoader.loadLocalConfig(Device.app());
        } while (now != System.currentTimeMillis() / 1000);
        assertTrue(fresh);

        LocalStore.setRemoteConfig(cache(now - 3601));
        assertFalse(ConfigLoader.loadLocalConfig(Device.app()));
    }

    @Test
    public void configWithoutTtlIsRefused() {
        // A config without a ttl, or text that is not JSON, is refused.
        assertFalse(ConfigLoader.applyConfig("{\"heartbeat_interval\":1000}"));
        assertFalse(ConfigLoader.applyConfig("not JSON"));
    }
}
