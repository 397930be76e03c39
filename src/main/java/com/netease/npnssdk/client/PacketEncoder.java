package com.netease.npnssdk.client;

import com.netease.npnssdk.core.ShortFrame;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PacketEncoder {

    private static final String tag = Logger.tagFor(PacketEncoder.class);
    /**
     * create heartbeat request , the packet structure is as following:
     *
     * <pre>
     *      0               1               2               3
     *      0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |       0x02    |
     *     +-+-+-+-+-+-+-+-+
     *     |           	      Body Size =0        	|
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * </pre>
     */
    public static byte[] createHeartbeatPacket() {

        byte[] packet = new byte[1 + 4];

        // packet type
        packet[0] = 0x02;
        // no packet body
        packet[1] = 0x00;
        packet[2] = 0x00;
        packet[3] = 0x00;
        packet[4] = 0x00;

        return packet;
    }

    /**
     * create the packet of type 0x01 with three string items,the packet structure is as following:
     *
     * <pre>
     *      0               1               2               3
     *      0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |       0x01    |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |       Body Size               |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | ItemId    |    ItemBodySize   |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | ItemBodySize  |    ItemBody   |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |                      ....     |              ....
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * </pre>
     *
     * each item has 3 parts,the ItemId identify what item is,
     * ItemBodySize specify the size of this item's content,
     * and then the ItemBody follows for the content (UTF-8).
     */

    public static byte[] encodeStringTriple(String appkey, String id, String token) {

        ArrayList<ShortFrame> frames = new ArrayList<ShortFrame>();

        ShortFrame item_accesskey = new ShortFrame();
        ShortFrame item_deviceid = new ShortFrame();
        ShortFrame item_devicetoken = new ShortFrame();

        item_accesskey.type = 0x05;
        item_deviceid.type = 0x06;
        item_devicetoken.type = 0x08;

        try {

            item_accesskey.body = appkey.getBytes("UTF-8");
            item_deviceid.body = id.getBytes("UTF-8");
            item_devicetoken.body = token.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            Logger.logError(tag, "UnsurpporedEncodingException:" + e.getMessage());
            e.printStackTrace();
        }

        item_accesskey.count = (short) item_accesskey.body.length;
        item_deviceid.count = (short) item_deviceid.body.length;
        item_devicetoken.count = (short) item_devicetoken.body.length;

        frames.add(item_accesskey);
        frames.add(item_deviceid);
        frames.add(item_devicetoken);

        return buildPacket((byte)0x01, frames);
    }

    /**
     * create the packet of type 0x03 with label, code, time and data checker items,
     * the packet structure is as following:
     *
     * <pre>
     *      0               1               2               3
     *      0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |       0x03    |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |       Body Size               |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | ItemId    |    ItemBodySize   |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | ItemBodySize  |    ItemBody   |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     |                      ....     |              ....
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | ItemBodySize  |   DataChecker |
     *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *     | (ItemId=0)
     * </pre>
     *
     * each item has 3 parts,the ItemId identify what item is,
     * ItemBodySize specify the size of this item's content,
     * and then the ItemBody follows for the content.
     */
    public static byte[] encodeReportPacket(String label, int code,byte dataChecker) {

        ArrayList<ShortFrame> frames = new ArrayList<ShortFrame>();

        ShortFrame item_label = new ShortFrame();
        ShortFrame item_code = new ShortFrame();
        ShortFrame item_time = new ShortFrame();
        ShortFrame item_dataChecker = new ShortFrame();

        item_label.type = 0x03;
        item_code.type = 0x02;
        item_time.type = 0x07;
        item_dataChecker.type = 0x00;

        try {

            item_label.body = label.getBytes("UTF-8");

        } catch (UnsupportedEncodingException e) {
            Logger.logError(tag, "UnsurpporedEncodingException:" + e.getMessage());
            e.printStackTrace();
        }

        item_code.body = intToBytes(code);
        // current time in seconds
        item_time.body = intToBytes((int) (System.currentTimeMillis()/1000));
        item_dataChecker.body = new byte[1];
        item_dataChecker.body[0] = dataChecker;

        item_label.count = (short) item_label.body.length;
        item_code.count = (short) item_code.body.length;
        item_time.count = (short) item_time.body.length;
        item_dataChecker.count = (short) item_dataChecker.body.length;

        frames.add(item_label);
        frames.add(item_code);
        frames.add(item_time);
        frames.add(item_dataChecker);

        return buildPacket((byte)0x03, frames);
    }

    public static byte[] intToBytes(int v) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (v >> 24);
        bytes[1] = (byte) (v >> 16);
        bytes[2] = (byte) (v >> 8);
        bytes[3] = (byte) (v);

        return bytes;
    }

    private static byte[] buildPacket(byte type, ArrayList<ShortFrame> frames) {

        int bodySize = 0;

        for(ShortFrame f : frames) {
            bodySize += 1 + 2;
            bodySize += f.count;
        }

        ByteBuffer buffer = ByteBuffer.allocate(5 + bodySize);
        // the packet type
        buffer.put(type);
        // the packet body size
        buffer.put(intToBytes(bodySize));

        // put each item
        for (ShortFrame f : frames) {

            byte[] sizeBytes = new byte[2];
            sizeBytes[0] = (byte) (f.count >> 8);
            sizeBytes[1] = (byte) f.count;

            // ItemId
            buffer.put(f.type);
            // ItemBodySize
            buffer.put(sizeBytes);
            // ItemBody
            buffer.put(f.body);
        }

        return buffer.array();
    }

}
