/*
 * Producer thread that decodes the connection's byte stream into DataFrames. Each frame is one
 * type byte, a four-byte length converted by PacketDecoder.bytesToInt, and then a body of that
 * length. Every frame goes into MessageProducer's queue for DispatchThread. The thread stops on a
 * bad length (reporting 2), on a read error (reporting 3), or after halt (reporting 0).
 */
package com.netease.npnssdk.push;

import java.io.IOException;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.client.PacketDecoder;
import com.netease.npnssdk.core.DataFrame;

/**
 * 从TCP通道中解析出数据包，然后放入消息队列中
 */
class ReaderThread extends Thread {
    final MessageProducer producer;
    private volatile boolean running;

    ReaderThread(MessageProducer producer) {
        this.producer = producer;
    }

    @Override
    public void run() {
        running = true;
        // The flag is seen only between frames, and interrupt does not unblock a socket read, so
        // the thread exits once a read returns or the socket is closed.
        while (running) {
            DataFrame data = new DataFrame();
            try {
                // 取出包头
                data.type = producer.connection.readByte();
                // 取出数据长度
                data.length = PacketDecoder.bytesToInt(producer.connection.readBytes(4));
                // Lengths from 0 to 20480 inclusive pass, matching readBytes' limit. A negative
                // value ends the thread instead of being used as an array size.
                if (data.length < 0 || data.length > 20480) {
                    Logger.logError(MessageProducer.TAG, "Body length exceeds the limit!");
                    if (producer.listener != null) {
                        // 通知上层数据长度异常
                        producer.listener.onError(2);
                    }

                    break;
                }
                // 取出数据
                if (data.length != 0) {
                    data.body = producer.connection.readBytes(data.length);
                }
            } catch (IOException e) {
                Logger.logError(MessageProducer.TAG, "IOException:" + e.getMessage());
                e.printStackTrace();
                if (producer.listener != null) {
                    // 通知上层连接已断开
                    producer.listener.onError(3);
                }

                break;
            }

            // 将消息放入消息队列中
            producer.queue.add(data);
        }

        // running stays true after an error break, so 0 is reported only when halt cleared the
        // flag. If halt is followed by a read failure, 3 is reported and then 0.
        if (!running && producer.listener != null) {
            // 通知上层已主动停止
            producer.listener.onError(0);
        }

        Logger.logVerbose(MessageProducer.TAG, "Exit producing thread!");
    }

    /**
     * 暂停
     */
    public void halt() {
        running = false;
    }
}
