/*
 * Queues up to 500 outgoing byte arrays, and a SendThread writes them to the PushConnection in
 * order. start clears the queue, so data enqueued before start is lost; call start first, then
 * enqueue. stop halts the thread and clears any pending data.
 */
package com.netease.npnssdk.push;

import java.util.concurrent.ArrayBlockingQueue;

import com.netease.npnssdk.client.Logger;

/**
 * 启动新的线程向Push接入点发送数据
 *
 */
public class MessageSender {
    PushConnection connection;
    private SendThread senderThread;
    ArrayBlockingQueue<byte[]> queue;
    static final String TAG = Logger.tagFor(MessageSender.class);

    public MessageSender(PushConnection connection) {
        this.connection = connection;
        queue = new ArrayBlockingQueue<byte[]>(500);
    }

    public void enqueue(byte[] data) {
        try {
            // add does not block. When 500 items are already waiting it throws
            // IllegalStateException, and the data is dropped after logging.
            queue.add(data);
        } catch (IllegalStateException e) {
            Logger.logError(TAG, "IllegalStateException:" + e.getMessage());
        }
    }

    public void start() {
        if (senderThread != null) {
            senderThread.halt();
            senderThread.interrupt();
            senderThread = null;
        }
        queue.clear();
        senderThread = new SendThread(this);
        senderThread.start();
        Logger.logVerbose(TAG, "Start sending messages");
    }

    public void stop() {
        // Thread is already stopped or hasn't started
        if (senderThread == null) {
            return;
        }

        senderThread.halt();
        senderThread.interrupt();
        senderThread = null;
        queue.clear();
    }
}
