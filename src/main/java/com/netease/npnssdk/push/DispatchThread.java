/*
 * Consumer thread that blocks on the MessageProducer's queue and hands each DataFrame to the
 * MessageDispatcher's listener. It ends when halt clears the flag and interrupt breaks the
 * blocking take, which is how MessageDispatcher stops it.
 */
package com.netease.npnssdk.push;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.core.DataFrame;

/**
 * 分发从消息队列中取出的消息
 *
 */
class DispatchThread extends Thread {
    final MessageDispatcher dispatcher;
    private volatile boolean running;

    DispatchThread(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                DataFrame frame = dispatcher.producer.nextMessage();
                // The listener is read again for every frame. When it is null, the frame is
                // dropped after logging.
                if (dispatcher.listener != null) {
                    dispatcher.listener.onMessageReceived(frame);
                } else {
                    Logger.logError(MessageDispatcher.TAG, "mOnMessageReceivedListener is null");
                }
            } catch (InterruptedException e) {
                Logger.logWarn(MessageDispatcher.TAG, "InterruptedException:" + e.getMessage());
                break;
            }
        }

        Logger.logVerbose(MessageDispatcher.TAG, "Exit consuming thread!");
    }

    /**
     * 暂停
     */
    public void halt() {
        running = false;
    }
}
