/*
 * Runs the consumer side of the push pipeline. start records the MessageProducer and launches a
 * DispatchThread, which reads this object's package-private producer and listener fields directly.
 * Calling start again replaces any running thread, and stop halts and interrupts it. Without a
 * listener, start stores the producer but starts no thread.
 */
package com.netease.npnssdk.push;

import com.netease.npnssdk.client.Logger;

/**
 * 从消息队列中取出消息包，并通过接口的方式通知应用
 *
 */
public class MessageDispatcher {
    OnMessageReceivedListener listener;
    MessageProducer producer;
    private DispatchThread consumer;
    static final String TAG = Logger.tagFor(MessageDispatcher.class);

    public MessageDispatcher(OnMessageReceivedListener listener) {
        this.listener = listener;
    }

    public void start(MessageProducer producer) {
        this.producer = producer;
        if (this.listener == null) {
            Logger.logError(TAG, "The OnMessageReceivedListener is not set!");
            return;
        }

        if (consumer != null) {
            // halt alone would not end a thread blocked in take, so interrupt is needed to wake
            // it.
            consumer.halt();
            consumer.interrupt();
            consumer = null;
        }

        consumer = new DispatchThread(this);
        consumer.start();
        Logger.logVerbose(TAG, "Start consuming messages");
    }

    public void stop() {
        if (consumer != null) {
            consumer.halt();
            consumer.interrupt();
            consumer = null;
            Logger.logVerbose(TAG, "Stop consuming message");
        }
    }
}
