/*
 * Keeps one TCP link to a push node, shared by all bound client apps, each known by its appId and
 * the Messenger it sent. A client without a token is first registered through PushClient, within a
 * daily limit; onRegistered stores the token. login then runs on the single worker thread: it
 * opens the link when sender is null, or else sends the app's login packet. openLink claims a
 * node, starts sender, producer and dispatcher, logs in every client that has a token and starts
 * the heartbeat. Incoming frames come back through onMessageReceived. Link errors, heartbeat
 * expiry and the network returning all go through reconnect, which closes and reopens the link on
 * the worker within a daily limit.
 */
package com.netease.npnssdk.core;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.client.PacketDecoder;
import com.netease.npnssdk.client.PacketEncoder;
import com.netease.npnssdk.push.MessageDispatcher;
import com.netease.npnssdk.push.MessageProducer;
import com.netease.npnssdk.push.MessageSender;
import com.netease.npnssdk.push.OnConnectionErrorListener;
import com.netease.npnssdk.push.OnMessageReceivedListener;
import com.netease.npnssdk.push.PushClient;
import com.netease.npnssdk.push.PushConnection;
import com.netease.npnssdk.push.RegisterCallback;
import com.netease.npnssdk.receivers.ConnectivityListener;
import com.netease.npnssdk.receivers.NetworkChangeReceiver;

/**
 * Holds the one TCP link to a push node for every client app bound to it: registers the apps'
 * devices, logs them in, and hands their pushes, token and connection state to them.
 */
public class ConnectionService extends Service implements RegisterCallback,
        OnMessageReceivedListener, OnConnectionErrorListener, ConnectivityListener {

    static final String LOG_TAG = Logger.tagFor(ConnectionService.class);

    private static final String CONFIG_URL = "http://node-api.push.example/sdk/v1/config?v=1.1.3";
    private static final String SIGNATURE_KEY = "npns_signature";
    /**
     * hasValidSignature accepts a message only if its data holds exactly this string under
     * SIGNATURE_KEY.
     */
    private static final String SIGNATURE = "com.netease.npnssdk.core.ConnectionService";
    /**
     * The 24-hour window of takeDailySlot, 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Set true when the node accepts a login, and false in closeLink and when the network is lost.
     */
    volatile boolean connected = false;

    /**
     * onBind hands out this binder, so every client message arrives at a ServiceHandler holding
     * this service.
     */
    private final Messenger messenger = new Messenger(new ServiceHandler(this));
    /**
     * Created on the thread that builds the service, so the heartbeat runs there and not on the
     * worker.
     */
    private final Handler handler = new Handler();
    // Opens and closes the link one step at a time; what comes after onDestroy is dropped.
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadPoolExecutor.DiscardPolicy());

    /**
     * Maps appId to the client's reply Messenger; registering the same appId again replaces it.
     */
    private final Map<String, Messenger> clients = new ConcurrentHashMap<String, Messenger>();
    /**
     * Tokens are kept when a client unbinds, so an app that comes back logs in without a new
     * registration or daily slot.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /**
     * Holds the apps whose login the current link accepted; closeLink empties it.
     */
    private final Set<String> loggedIn = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());

    private NetworkChangeReceiver networkReceiver;
    private volatile String fingerprint;
    private volatile String nodeId;
    /**
     * Non-null only while the link is up; login and the heartbeat treat null as link down.
     */
    private volatile MessageSender sender;
    private volatile MessageProducer producer;
    private volatile MessageDispatcher dispatcher;
    /**
     * Counts heartbeats sent since the last heartbeat reply.
     */
    private volatile int missedHeartbeats;

    /**
     * Each run sends one more heartbeat and counts it, then reschedules itself; a heartbeat reply
     * resets the count. With heartbeatExpiryCount 3 and no replies, runs one to three send and
     * count up to 3, and the fourth reconnects without rescheduling, because openLink posts it
     * afresh.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Read once, because the worker can null sender in closeLink between a check and a
            // use.
            MessageSender s = sender;
            if (s == null) {
                return;
            }
            if (missedHeartbeats >= RemoteConfig.values.heartbeatExpiryCount) {
                Logger.logWarn(LOG_TAG, "Heartbeat expired, reconnect to the push node", true);
                reconnect();
                return;
            }
            missedHeartbeats++;
            s.enqueue(PacketEncoder.createHeartbeatPacket());
            handler.postDelayed(this, RemoteConfig.values.heartbeatInterval);
        }
    };

    /**
     * One shared task, so onDestroy and the last unregisterClient queue the same close.
     */
    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            closeLink();
        }
    };

    /**
     * Stamps a message so that ServiceHandler accepts it.
     */
    public static void withSignature(Message msg) {
        // getData creates the Bundle if the message has none.
        msg.getData().putString(SIGNATURE_KEY, SIGNATURE);
    }

    static boolean hasValidSignature(Message msg) {
        // peekData creates nothing, so a message without data is refused.
        Bundle data = msg.peekData();
        return data != null && SIGNATURE.equals(data.getString(SIGNATURE_KEY));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The result is only logged; later reads of RemoteConfig.values use whatever was applied
        // by then.
        ConfigLoader.fetchConfig(this, CONFIG_URL, new ConfigCallback() {
            @Override
            public void onResult(boolean result) {
                Logger.logVerbose(LOG_TAG, "Remote config applied: " + result);
            }
        });
        // Connectivity changes reach onNetworkChanged through this receiver.
        networkReceiver = new NetworkChangeReceiver(this);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.setDebugEnabled(intent.getBooleanExtra("debug_mode", false));
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Clients are cleared before the close is queued, so a reconnect still waiting on the
        // worker stops after its own close instead of reopening. shutdown still lets the queued
        // close run.
        unregisterReceiver(networkReceiver);
        clients.clear();
        worker.execute(closeTask);
        worker.shutdown();
        super.onDestroy();
    }

    void sendVersionCode(Messenger to, int version) {
        Bundle data = new Bundle();
        data.putInt("version", version);
        data.putString("package_name", getPackageName());
        send(to, 7, data);
    }

    void registerClient(String appId, String ticket, String packageName, Messenger replyTo) {
        clients.put(appId, replyTo);
        // Recomputed on each registration; both the registration and the node query send it.
        fingerprint = DeviceInfo.getDeviceIdentifier(this);

        // A known token skips the server registration and its daily slot.
        if (tokens.get(appId) != null) {
            loginLater(appId);
            return;
        }

        // Over the day's limit the client gets no answer at all.
        if (!takeDailySlot(false, RemoteConfig.values.maxRegisterPerDay)) {
            Logger.logError(LOG_TAG, "Too many registrations today!", true);
            return;
        }
        // The result comes back through onRegistered.
        new PushClient().register(appId, ticket, fingerprint, this);
    }

    @Override
    public void onRegistered(StatusResult result, String appId, String token,
                             KeyTimestamp timestamp) {
        // Nothing is stored on failure, so the next registerClient for this app tries again.
        if (token == null) {
            Logger.logError(LOG_TAG, "Register device failed! code:" + result.code
                    + " message:" + result.message, true);
            return;
        }
        tokens.put(appId, token);
        loginLater(appId);
    }

    /**
     * Drops the app's client entry and login but keeps its token.
     */
    void unregisterClient(String appId) {
        clients.remove(appId);
        loggedIn.remove(appId);
        if (clients.isEmpty()) {
            // no client left: close the link for good
            worker.execute(closeTask);
        }
    }

    void sendAck(String appId, int msgId, byte checker) {
        MessageSender s = sender;
        // With the link down, the acknowledgement is dropped.
        if (s != null) {
            s.enqueue(PacketEncoder.encodeReportPacket(appId, msgId, checker));
        }
    }

    /**
     * Tells every client to bind to the newest ConnectionService again.
     */
    void broadcastToClients() {
        for (Messenger client : clients.values()) {
            send(client, 5, null);
        }
    }

    void sendHeartbeatToClient(Messenger to) {
        send(to, 9, null);
    }

    private void loginLater(final String appId) {
        // Queued on the worker so that a login never overlaps an open or a close of the link.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                login(appId);
            }
        });
    }

    /**
     * Runs on the worker: answers an app at once when it is logged in, else logs it in,
     * opening the link first when it is down.
     */
    private void login(String appId) {
        MessageSender s = sender;
        if (s == null) {
            // openLink sends the login packet of every client with a token, this app included, so
            // nothing more is sent here.
            openLink();
        } else if (loggedIn.contains(appId)) {
            answerLogin(appId);
        } else {
            // The packet holds appId, nodeId and token; the node's answer comes back as frame type
            // 0x01.
            s.enqueue(PacketEncoder.encodeStringTriple(appId, nodeId, tokens.get(appId)));
        }
    }

    private void openLink() {
        // Only apps that are bound and hold a token are logged in; with none, the link stays down.
        List<String> apps = new ArrayList<String>();
        for (String appId : clients.keySet()) {
            if (tokens.containsKey(appId)) {
                apps.add(appId);
            }
        }
        if (apps.isEmpty()) {
            return;
        }

        // The node is claimed for the first such app; a failure leaves sender null, so the next
        // login tries again.
        Bundle node = PushConnection.queryNode(apps.get(0), fingerprint);
        if (node == null) {
            Logger.logError(LOG_TAG, "Claim push node failed!", true);
            return;
        }
        nodeId = node.getString("node_id");

        PushConnection connection = PushConnection.getInstance();
        connection.setHost(node.getString("ip"));
        connection.setPort(node.getInt("port"));
        if (!connection.connect()) {
            Logger.logError(LOG_TAG, "Connect to the push node failed!", true);
            return;
        }

        MessageSender s = new MessageSender(connection);
        s.start();
        producer = new MessageProducer();
        // Link errors come back through onError until closeLink clears this listener.
        producer.setListener(this);
        producer.start(connection);
        dispatcher = new MessageDispatcher(this);
        dispatcher.start(producer);
        // Published last, so threads that test sender find the reader and the dispatcher already
        // running.
        sender = s;

        for (String appId : apps) {
            s.enqueue(PacketEncoder.encodeStringTriple(appId, nodeId, tokens.get(appId)));
        }
        // A fresh link starts with no missed heartbeats and sends its first heartbeat after one
        // interval.
        missedHeartbeats = 0;
        handler.postDelayed(heartbeat, RemoteConfig.values.heartbeatInterval);
    }

    /**
     * Runs on the worker. The producer loses its listener first, so this close is no link error.
     */
    private void closeLink() {
        // Removes a pending heartbeat so that it cannot start another reconnect during the close.
        handler.removeCallbacks(heartbeat);
        connected = false;
        // Logins belong to the closed link; openLink logs everyone in again.
        loggedIn.clear();
        if (producer != null) {
            producer.setListener(null);
            producer.stop();
            producer = null;
        }
        if (dispatcher != null) {
            dispatcher.stop();
            dispatcher = null;
        }
        if (sender != null) {
            sender.stop();
            sender = null;
        }
        PushConnection.getInstance().disconnect();
    }

    private void reconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeLink();
                // Clients hear that the link is down before any attempt to reopen it.
                tellClientsState(false);
                // With no client left, as after onDestroy or the last unbind, the link stays
                // closed.
                if (clients.isEmpty()) {
                    return;
                }

                if (!takeDailySlot(true, RemoteConfig.values.maxReconnectPerDay)) {
                    Logger.logError(LOG_TAG, "Too many reconnections today!", true);
                    return;
                }
                // Reopening logs in every client with a token; if it fails, sender stays null and
                // a later login tries again.
                openLink();
            }
        });
    }

    /**
     * Counts a connection (or a registration) in LocalStore's times of the last 24 h; false when
     * max of them are there already.
     */
    private boolean takeDailySlot(boolean connect, int max) {
        // LocalStore must be initialised before its getters are used.
        LocalStore.init(this);
        LinkedList<Long> times = connect ? LocalStore.getConnectTime() : LocalStore.getRegisterTime();
        if (times == null) {
            times = new LinkedList<Long>();
        }
        long now = System.currentTimeMillis();
        Iterator<Long> it = times.iterator();
        while (it.hasNext()) {
            // Times older than 24 hours are dropped. With max 2 and stored times 25 h and 2 h ago,
            // one time remains, the slot is taken, and the saved list holds 2 h ago and now.
            if (it.next() < now - DAY_MILLIS) {
                it.remove();
            }
        }
        // A refused attempt is not recorded, and the pruned list is not saved.
        if (times.size() >= max) {
            return false;
        }
        times.add(now);
        if (connect) {
            LocalStore.setConnectTime(times);
        } else {
            LocalStore.setRegisterTime(times);
        }
        return true;
    }

    @Override
    public void onMessageReceived(DataFrame frame) {
        if (frame.type == 0x02) {
            // heartbeat answered
            missedHeartbeats = 0;
            return;
        }

        // The body is split into items and read as a record whose label is the appId.
        ClientRecord record = PacketDecoder.parsePacket(PacketDecoder.decodeItems(frame.body));
        // Frames for an app that is not bound are dropped.
        if (record.label == null || !clients.containsKey(record.label)) {
            Logger.logWarn(LOG_TAG, "Packet for no client, type:" + frame.type);
            return;
        }

        switch (frame.type) {
            case 0x01:
                // A refused app is not marked logged in and gets no answer.
                if (record.code != 0) {
                    Logger.logError(LOG_TAG, "Login refused, appId="
                            + DeviceInfo.maskString(record.label), true);
                    break;
                }
                connected = true;
                loggedIn.add(record.label);
                answerLogin(record.label);
                break;
            // Types 0x04 and 0x05 reach the app as messages 2 and 3, with the record's code as
            // msg_id and its payload.
            case 0x04:
                deliver(2, record);
                break;
            case 0x05:
                deliver(3, record);
                break;
            default:
                Logger.logWarn(LOG_TAG, "Unsupported packet type:" + frame.type);
                break;
        }
    }

    private void deliver(int what, ClientRecord record) {
        Bundle data = new Bundle();
        data.putInt("msg_id", record.code);
        data.putString("payload", record.payload);
        // The client may have unbound meanwhile; send ignores a null Messenger.
        send(clients.get(record.label), what, data);
    }

    private void answerLogin(String appId) {
        Messenger client = clients.get(appId);
        if (client == null) {
            return;
        }
        Bundle data = new Bundle();
        // Two messages go out: what 11 with the token, then what 12 with connection state true.
        data.putString("token", tokens.get(appId));
        send(client, 11, data);

        data = new Bundle();
        data.putBoolean("connection_state", true);
        send(client, 12, data);
    }

    private void tellClientsState(boolean state) {
        for (Messenger client : clients.values()) {
            Bundle data = new Bundle();
            data.putBoolean("connection_state", state);
            send(client, 12, data);
        }
    }

    @Override
    public void onError(int code) {
        // Code 0 is ignored; any other code reconnects.
        if (code == 0) {
            return;
        }
        Logger.logWarn(LOG_TAG, "Push link lost, code:" + code, true);
        reconnect();
    }

    @Override
    public void onNetworkChanged(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            // When the network comes back, the link is closed and reopened even if it was up.
            reconnect();
        } else {
            // When the network is lost, only the flag and the clients are updated; the link is not
            // closed here.
            connected = false;
            tellClientsState(false);
        }
    }

    private void send(Messenger to, int what, Bundle data) {
        // A null target, such as an app that has unbound, is skipped.
        if (to == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        try {
            to.send(msg);
        } catch (RemoteException e) {
            Logger.logError(LOG_TAG, "RemoteException:" + e.getMessage());
        }
    }
}
