package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.netease.npnssdk.client.PayloadDigest;

import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LocalStore's flags, time lists and message table, as SdkClient and ConnectionService read them. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    @Before
    public void init() {
        LocalStore.init(Device.app());
    }

    @Test
    public void pushFlagAndValues() {
        assertNull(LocalStore.getPushEnabled());
        LocalStore.setPushEnabled(false);
        assertFalse(LocalStore.getPushEnabled());
        LocalStore.setPushEnabled(true);
        assertTrue(LocalStore.getPushEnabled());

        LocalStore.setReceiverClass("a.B");
        LocalStore.setReceiverClass(null);
        assertNull(LocalStore.getReceiverClass());
    }

    @Test
    public void timeListsSkipBadPieces() {
        assertNull(LocalStore.getConnectTime());
        LocalStore.setConnectTime(new LinkedList<Long>());
        assertTrue(LocalStore.getConnectTime().isEmpty());

        SQLiteDatabase db = Device.app().openOrCreateDatabase("com_netease_npnssdk.db", 0, null);
        ContentValues values = new ContentValues();
        values.put("key", PayloadDigest.digest("register_time"));
        values.put("value", PayloadDigest.toBytes("5,x,7,"));
        db.replace("config", null, values);
        assertEquals(List.of(5L, 7L), LocalStore.getRegisterTime());
    }

    @Test
    public void messagesAreRecognisedAndTrimmedTo500() {
        LocalStore.recordMessage(1, "a");
        assertTrue(LocalStore.hasMessage(1, "a"));
        assertFalse(LocalStore.hasMessage(1, "b"));
        assertFalse(LocalStore.hasMessage(2, "a"));

        for (int i = 2; i <= 501; i++) {
            LocalStore.recordMessage(i, "a");
        }
        assertFalse(LocalStore.hasMessage(1, "a"));
        assertTrue(LocalStore.hasMessage(2, "a"));
        assertTrue(LocalStore.hasMessage(501, "a"));
    }
}
