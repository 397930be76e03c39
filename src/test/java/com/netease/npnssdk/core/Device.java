package com.netease.npnssdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.netease.npnssdk.interfaces.BaseReceiver;
import com.netease.npnssdk.interfaces.NpnsSdkInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's part for the tests (starts the services asked for, binds ConnectionService, sets
 * ANDROID_ID, idles the main looper), an app's receiver that records, and calls to the stand-in.
 */
public class Device {
    public static final String APP = "demo-app";
    public static final String TICKET = "demo-ticket";

    /** The app's receiver: records what it gets, and shows notifications as BaseReceiver does. */
    public static class Recorder extends BaseReceiver {
        public static final List<Intent> intents = new CopyOnWriteArrayList<Intent>();
        public static final List<String> messages = new CopyOnWriteArrayList<String>();

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
            super.onReceive(context, intent);
        }

        @Override
        protected void onUserDefinedMessageReceived(Context context, int msgId, String content) {
            messages.add(msgId + ":" + content);
        }

        public static boolean got(String action, String key, Object value) {
            for (Intent intent : intents) {
                if (intent.getAction().equals("com.netease.npnssdk.intent." + action)
                        && value.equals(intent.getExtras().get(key))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A ConnectionService as Android runs it for the package pkg, bound when asked. */
    public static <T extends ConnectionService> T connectionService(Class<T> cls, String pkg) {
        T service = Robolectric.buildService(cls).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(pkg, ConnectionService.class.getName()), service.onBind(new Intent()));
        return service;
    }

    /** Sets ANDROID_ID and registers the Recorder for the library's broadcasts. */
    public static void prepare(String androidId) {
        waitForServer();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PUSH_NOTIFICATION_RECEIVED", "USER_MESSAGE_RECEIVED",
                "REGISTRATION_STATUS_RECEIVED", "CONNECTION_STATUS_RECEIVED"}) {
            filter.addAction("com.netease.npnssdk.intent." + action);
        }
        app().registerReceiver(new Recorder(), filter);
    }

    /** What an earlier process's registerPush left in LocalStore, and the device ready. */
    public static void keptRegistration(String androidId) {
        LocalStore.init(app());
        LocalStore.setAppId(APP);
        LocalStore.setTicket(TICKET);
        LocalStore.setReceiverClass(Recorder.class.getName());
        prepare(androidId);
        connectionService(ConnectionService.class, app().getPackageName());
    }

    /** The usual start: the app registers with the Recorder and the device does its part. */
    public static ConnectionService register(String androidId, String alias) {
        prepare(androidId);
        ConnectionService service = connectionService(ConnectionService.class, app().getPackageName());
        NpnsSdkInterface.registerPush(app(), APP, TICKET, Recorder.class, alias);
        until(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return NpnsSdkInterface.isPushServiceRegistered() && NpnsSdkInterface.isConnectionAlive();
            }
        });
        return service;
    }

    /** Runs the device (services asked for, main looper) until done, for 20 s at most. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
        step();
    }

    public static void step() {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(NpnsPushService.class.getName())) {
                Robolectric.buildService(NpnsPushService.class, started).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The alarm the library scheduled goes off. */
    public static void fireHeartbeatAlarm() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        step();
    }

    private static NetworkInfo network;

    /** The network goes away or comes back, and Android says so. */
    public static void setNetwork(boolean up) {
        ConnectivityManager manager = (ConnectivityManager)
                app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(up ? network : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** How many times the library logged a message starting so under the global tag. */
    public static long logged(String start) {
        return ShadowLog.getLogsForTag("Npns_Sdk").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Calls the stand-in; returns the answer's body. */
    public static String server(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Pushes through the stand-in; returns the msg id. */
    public static int push(String type, int msgId, String payload) {
        try {
            return new JSONObject(server("POST", "/push/" + APP + "?type=" + type + "&msg_id=" + msgId,
                    payload)).getInt("msg_id");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static JSONObject state() {
        try {
            return new JSONObject(server("GET", "/state/" + APP, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static boolean acked(int msgId) {
        return state().optJSONArray("acked").toString().matches(".*[\\[,]" + msgId + "[,\\]].*");
    }

    static void waitForServer() {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                server("GET", "/sdk/v1/config", null);
                return;
            } catch (AssertionError e) {
                assertTrue("the stand-in in stubs/ does not answer", System.currentTimeMillis() < end);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
        }
    }
}
