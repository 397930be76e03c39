/*
 * Decodes a packet body into typed frames and then maps those frames onto a ClientRecord.
 * decodeItems splits raw bytes into frames, parsePacket copies frames of type 0x02, 0x03 and 0x04
 * into code, label and payload, and bytesToInt turns big-endian sizes and codes into ints.
 */
package com.netease.npnssdk.client;

import com.netease.npnssdk.core.ClientRecord;
import com.netease.npnssdk.core.ShortFrame;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PacketDecoder {

    private static final String tag = Logger.tagFor(PacketDecoder.class);

    public static ArrayList<ShortFrame> decodeItems(byte[] body){

        ArrayList<ShortFrame> items = new ArrayList<ShortFrame>();

        if(body == null) {
            return items;
        }

        int pos = 0;

        try {
            // Each frame is one type byte, a two-byte big-endian length and that many body bytes,
            // e.g. {0x02, 0x00, 0x01, 0x05} yields one frame of type 0x02 with body {0x05}.
            while( pos < body.length) {

                ShortFrame item = new ShortFrame();

                item.type = body[pos++];
                //2 bytes for size
                byte[] sizeBytes = new byte[2];
                sizeBytes[0] = body[pos++];
                sizeBytes[1] = body[pos++];

                item.body = new byte[bytesToInt(sizeBytes)];
                item.count = (short) item.body.length;

                for(int i=0;i < item.body.length; ++i ) {

                    item.body[i] = body[pos++];
                }

                items.add(item);
            }

        }catch(ArrayIndexOutOfBoundsException e) {
            // Truncated input runs off the array; frames completed before that point are kept and
            // returned, and the partial frame is dropped.
            Logger.logError(tag, "ArrayIndexOutOfBoundsException:" + e.getMessage());
            e.printStackTrace();
        }

        return items;
    }

    public static ClientRecord parsePacket(ArrayList<ShortFrame> items) {

        ClientRecord msg = new ClientRecord();

        for(ShortFrame item : items) {

            // A later frame of the same type overwrites the value from an earlier one; fields with
            // no matching frame keep whatever value a new ClientRecord has.
            switch (item.type) {

                case 0x02:
                    msg.code = bytesToInt(item.body);
                    break;
                case 0x03:
                    try {
                        msg.label = new String(item.body, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(tag, "UnsupportedEncodingException:" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case 0x04:
                    try {
                        msg.payload = new String(item.body, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.logError(tag, "UnsupportedEncodingException:" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                default:
                    Logger.logError(tag, "Unsupported item id!");
                    break;
            }
        }

        return msg;
    }

    public static int bytesToInt(byte[] bytes) {
        if(bytes == null) {
            throw new NullPointerException();
        }

        // Reads at most the first four bytes, big-endian: {0x01, 0x02} gives 0x0102 = 258, and an
        // empty array gives 0. A four-byte value with its top bit set comes out negative.
        int len = bytes.length > 4 ? 4 : bytes.length;

        int v = 0;
        for(int i=0;i < len;++i) {
            v <<= 8;
            v += (0xFF & bytes[i]);
        }

        return v;
    }
}
