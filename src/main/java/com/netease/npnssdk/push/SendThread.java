/*
 * Writer thread that takes byte arrays from MessageSender's queue in order and writes each one
 * through PushConnection.send. MessageSender ends it with halt plus interrupt, because interrupt
 * is what breaks the blocking take.
 */
package com.netease.npnssdk.push;

import com.netease.npnssdk.client.Logger;

/**
 * 向推送接入节点发送数据
 *
 */
class SendThread extends Thread {
    final MessageSender sender;
    private volatile boolean running;

    SendThread(MessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                byte[] bytes = sender.queue.take();
                if (bytes != null) {
                    // send takes the connection's lock. With no open stream it logs and returns,
                    // so bytes taken while disconnected are lost.
                    sender.connection.send(bytes);
                }
            } catch (InterruptedException e) {
                Logger.logWarn(MessageSender.TAG, "InterruptedException:" + e.getMessage());
                break;
            }
        }
        Logger.logVerbose(MessageSender.TAG, "Exit sending thread!");
    }

    /**
     * 暂停
     */
    public void halt() {
        running = false;
    }
}
