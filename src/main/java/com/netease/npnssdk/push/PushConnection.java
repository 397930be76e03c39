/*
 * Holds the single TCP socket to the push access node and the raw byte I/O on it, plus a static
 * HTTP lookup for the node's address. Callers set host and port on the shared instance, then
 * connect. SendThread writes through send, and ReaderThread reads frames with readByte and
 * readBytes. connect, disconnect and send share the instance lock, so a write cannot overlap a
 * reconnect, while the read methods take no lock.
 */
package com.netease.npnssdk.push;

import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;

/**
 * 连接到云推送接入点
 *
 */
public class PushConnection {
    private Socket socket;
    private BufferedOutputStream outputStream;
    private InputStream inputStream;
    private String host;
    private int port;

    /**
     * Created lazily in getInstance, so host, port and socket state are shared by every caller of
     * getInstance.
     */
    private static PushConnection instance = null;
    private static final String TAG = Logger.tagFor(PushConnection.class);

    private PushConnection() {
    }

    public static PushConnection getInstance() {
        // Creation happens under the class lock, so two threads calling getInstance at the same
        // time get the same instance.
        synchronized (PushConnection.class) {
            if (instance == null) {
                instance = new PushConnection();
            }
        }
        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 连接到Push接入点
     */
    public synchronized boolean connect() {
        // Reconnecting closes the old socket first, so the streams of a previous connection are
        // never reused.
        if (socket != null) {
            disconnect();
        }

        try {
            Logger.logVerbose(TAG, "setting up connection to the CPNS server", true);

            // host must be set beforehand. getByName resolves a name or parses a literal address,
            // and throws UnknownHostException when it cannot.
            InetAddress serverAddress = InetAddress.getByName(host);
            socket = new Socket(serverAddress, port);
            socket.setKeepAlive(true);
            // send flushes after every write, so data never waits in this buffer between calls.
            outputStream = new BufferedOutputStream(socket.getOutputStream(),
                    20480);
            inputStream = socket.getInputStream();

            return !(inputStream == null || outputStream == null);
        } catch (UnknownHostException e) {
            Logger.logError(TAG, "UnknownHostException: " + e.getMessage());
        } catch (IOException e) {
            Logger.logError(TAG, "IOException: " + e.getMessage());
        }
        return false;
    }

    /**
     * 断开与Push接入点的连接
     */
    public synchronized void disconnect() {
        if (socket == null) {
            return;
        }

        // 断开socket
        inputStream = null;
        // With both streams null, send logs and returns, and readByte and readBytes throw
        // IOException instead of touching the closed socket.
        outputStream = null;

        try {
            // socket is not cleared here, so a later connect calls disconnect again on the already
            // closed socket, where close has no further effect.
            socket.close();
        } catch (IOException e) {
            Logger.logError(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 向Push接入点发送数据
     */
    public synchronized void send(byte[] buff) {
        if (outputStream == null) {
            Logger.logError(TAG, "OutputStream is null!");
            return;
        }

        try {
            outputStream.write(buff);
            // An IOException is only logged. The bytes are lost and no reconnect happens here.
            outputStream.flush();
        } catch (IOException e) {
            Logger.logError(TAG, "IOException:" + e.getMessage());
        }
    }

    /**
     * 从Push接入点接收数据
     */
    public byte[] readBytes(int size) throws IOException {
        // Larger sizes return null rather than throwing. ReaderThread checks the length against
        // the same 20480 limit before calling.
        if (size > 20480) {
            Logger.logError(TAG, "Lenght if message is out of range!");
            return null;
        }

        if (inputStream == null) {
            Logger.logError(TAG, "InputStream is null!");
            throw new IOException("Input stream is null");
        }

        byte[] bytes = new byte[size];
        // 读满size个字节，流提前结束时抛出异常
        int offset = 0;
        // read may return fewer bytes than asked for, so the loop repeats. For example, size 4
        // arriving as 3 bytes and then 1 byte ends with offset 4.
        while (offset < size) {
            int count = inputStream.read(bytes, offset, size - offset);
            if (count == -1) {
                throw new IOException("End of the input stream reached!");
            }
            offset += count;
        }

        return bytes;
    }

    /**
     * 读取数据包的包头
     */
    public byte readByte() throws IOException {
        if (inputStream == null) {
            Logger.logError(TAG, "InputStream is null!");
            throw new IOException("Input stream is null");
        }

        int value = -1;
        if ((value = inputStream.read()) == -1) {
            throw new IOException("End of the input stream reached!");
        }

        // read returns 0 to 255, and the cast gives a signed byte, so 200 becomes -56.
        return (byte)value;
    }

    /**
     * Asks the node service which access node to use for appId. It sends a GET whose path carries
     * appId, followed by the OS info from DeviceInfo and the fingerprint, each appended after an
     * '&'. On HTTP 200 with a body it fills a Bundle with ip, port and node_id from the JSON. A
     * non-200 status, a missing body or a network error returns null.
     */
    public static Bundle queryNode(String appId, String fingerprint) {
        Bundle result = null;
        HttpClient httpClient = new DefaultHttpClient();
        String cpnsNodeUrl = "http://node-api.push.example/";
        String api = "sdk/v1/claim/node/%s?v=1.1.3";
        api = String.format(api, appId);
        cpnsNodeUrl += api;
        cpnsNodeUrl += "&";
        cpnsNodeUrl += DeviceInfo.getOsInfo();
        cpnsNodeUrl += "&" + fingerprint;
        HttpGet httpGet = new HttpGet(cpnsNodeUrl);

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Only 200 is handled, and other statuses leave result null without logging.
            switch (httpResponse.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    // 返回云推送接入点的地址和手机端分配的ID
                    HttpEntity resEntity = httpResponse.getEntity();
                    if (resEntity != null) {
                        result = new Bundle();
                        JSONObject jsonObject = new JSONObject(EntityUtils.toString(resEntity));
                        result.putString("ip", jsonObject.getString("ip"));
                        result.putInt("port", jsonObject.getInt("port"));
                        result.putString("node_id", jsonObject.getString("node_id"));
                    }
                    break;
            }
        } catch (ClientProtocolException e) {
            Logger.logError(TAG, "ClientProtocolException:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.logError(TAG, "IOException:" + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.logError(TAG, "JSONException:" + e.getMessage());
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return result;
    }
}
