/*
 * Runs the reader side of the push pipeline. start binds a PushConnection and launches a
 * ReaderThread, which decodes frames into a queue of up to 1000 DataFrames that DispatchThread
 * drains through nextMessage. Read failures go to the OnConnectionErrorListener, which the thread
 * looks up on each error. start and stop both clear the queue, so frames not yet taken are
 * dropped.
 */
package com.netease.npnssdk.push;

import java.util.concurrent.ArrayBlockingQueue;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.DataFrame;

/**
 * 从Push接入点解析出数据包，并放入队列中
 *
 */
public class MessageProducer {
    private ReaderThread readerThread;
    ArrayBlockingQueue<DataFrame> queue = new ArrayBlockingQueue<DataFrame>(1000);
    PushConnection connection;
    OnConnectionErrorListener listener;
    static final String TAG = Logger.tagFor(MessageProducer.class);

    public void setListener(OnConnectionErrorListener listener) {
        this.listener = listener;
    }

    public void start(PushConnection connection) {
        this.connection = connection;
        if (readerThread != null) {
            readerThread.halt();
            readerThread.interrupt();
            readerThread = null;
        }
        queue.clear();
        readerThread = new ReaderThread(this);
        readerThread.start();
        Logger.logVerbose(TAG, "Start producing messages");
    }

    public void stop() {
        if (readerThread != null) {
            readerThread.halt();
            readerThread.interrupt();
            readerThread = null;

            Logger.logVerbose(TAG, "Stop producing messages");
        }

        queue.clear();
    }

    /**
     * Blocks until a frame is available. It is synchronized, so concurrent callers take frames one
     * at a time, and an interrupt ends the wait with InterruptedException.
     */
    public synchronized DataFrame nextMessage() throws InterruptedException {
        return queue.take();
    }
}
