package com.netease.npnssdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.netease.npnssdk.interfaces.BaseReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What ServiceHandler and BaseReceiver drop. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    @Test
    public void serviceHandlerDropsUnsignedMessages() throws Exception {
        ConnectionService service = Robolectric.buildService(ConnectionService.class).get();
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        final List<Integer> versions = new ArrayList<Integer>();
        Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                versions.add(msg.getData().getInt("version"));
            }
        });

        Message register = Message.obtain(null, 0);
        Bundle data = register.getData();
        data.putString("app_id", Device.APP);
        data.putString("ticket", Device.TICKET);
        data.putString("package_name", Device.app().getPackageName());
        register.replyTo = reply;
        messenger.send(register);
        Message query = Message.obtain(null, 6);
        query.replyTo = reply;
        messenger.send(query);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0), versions);

        query = Message.obtain(null, 6);
        query.replyTo = reply;
        ConnectionService.withSignature(query);
        messenger.send(query);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 11), versions);
    }

    @Test
    public void baseReceiverIgnoresNoExtrasAndUnknownActions() {
        final List<String> calls = new ArrayList<String>();
        BaseReceiver receiver = new BaseReceiver() {
            @Override
            protected void onUserDefinedMessageReceived(android.content.Context c, int msgId, String content) {
                calls.add(content);
            }
        };
        receiver.onReceive(Device.app(), new Intent("com.netease.npnssdk.intent.USER_MESSAGE_RECEIVED"));
        receiver.onReceive(Device.app(), new Intent("com.netease.npnssdk.intent.OTHER").putExtra("payload", "p"));
        assertTrue(calls.isEmpty());
        receiver.onReceive(Device.app(), new Intent("com.netease.npnssdk.intent.USER_MESSAGE_RECEIVED")
                .putExtra("payload", "p"));
        assertEquals(List.of("p"), calls);
    }
}
