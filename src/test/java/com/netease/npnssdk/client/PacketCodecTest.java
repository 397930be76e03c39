/*
 * Checks the node link's framing: each packet is a type byte, a 4-byte length and a body of items.
 * Encoded packets decode back into items and records, and a truncated body keeps only the items it
 * holds whole. A MessageProducer reading a real socket from a local fake node turns the bytes into
 * frames. The reader's failures reach the listener as codes: 2 for a refused length header, and 3
 * when the stream ends inside a body.
 */
package com.netease.npnssdk.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.netease.npnssdk.core.ClientRecord;
import com.netease.npnssdk.core.DataFrame;
import com.netease.npnssdk.core.ShortFrame;
import com.netease.npnssdk.push.MessageProducer;
import com.netease.npnssdk.push.PushConnection;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The node link's framing: PacketEncoder's packets read back by PacketDecoder and ReaderThread. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    /**
     * Drops the 5-byte header of type and length.
     */
    private static byte[] body(byte[] packet) {
        return Arrays.copyOfRange(packet, 5, packet.length);
    }

    @Test
    public void packetsReadBack() {
        byte[] report = PacketEncoder.encodeReportPacket("demo-app", 77, (byte) 0);
        assertEquals(0x03, report[0]);
        // The length field counts the body only.
        assertEquals(report.length - 5, PacketDecoder.bytesToInt(Arrays.copyOfRange(report, 1, 5)));
        ClientRecord record = PacketDecoder.parsePacket(PacketDecoder.decodeItems(body(report)));
        assertEquals(77, record.code);
        assertEquals("demo-app", record.label);

        // A triple decodes to three items, and the third carries the token with item type 0x08.
        ArrayList items = PacketDecoder.decodeItems(body(PacketEncoder.encodeStringTriple("app", "42", "tok")));
        assertEquals(3, items.size());
        ShortFrame token = (ShortFrame) items.get(2);
        assertEquals(0x08, token.type);
        assertArrayEquals("tok".getBytes(), token.body);
    }

    @Test
    public void truncatedBodyKeepsTheWholeItems() {
        byte[] body = body(PacketEncoder.encodeReportPacket("demo-app", 77, (byte) 0));
        // the label item is 3 + 8 bytes; cut inside the code item after it
        assertEquals(1, PacketDecoder.decodeItems(Arrays.copyOf(body, 13)).size());
        // a size of 32768 or more is a size too, cut short as well
        body[12] = (byte) 0x80;
        assertEquals(1, PacketDecoder.decodeItems(body).size());
    }

    private final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
    /**
     * JUnit makes a new instance for each test, so each test gets its own producer and error list.
     */
    private final MessageProducer producer = new MessageProducer();

    /** A node on a local port, the library's link to it and its reader; returns the node's end. */
    private Socket link() throws Exception {
        // Port 0 picks a free port, and the fake node listens on loopback only.
        ServerSocket node = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        PushConnection connection = PushConnection.getInstance();
        connection.setHost("127.0.0.1");
        connection.setPort(node.getLocalPort());
        connection.connect();
        // connect completes against the listen backlog, so accept can follow it; closing the
        // listening socket leaves the accepted one open.
        Socket peer = node.accept();
        node.close();
        // The listener records each error code the reader reports.
        producer.setListener(errors::add);
        producer.start(connection);
        return peer;
    }

    private void awaitError() throws InterruptedException {
        // Polls for up to 5 seconds for the first error.
        long end = System.currentTimeMillis() + 5000;
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void readerFramesPacketsAndRefusesAnOversizedLength() throws Exception {
        Socket peer = link();
        OutputStream out = peer.getOutputStream();
        byte[] report = PacketEncoder.encodeReportPacket("demo-app", 5, (byte) 0);
        // Sends a heartbeat, a report and then a header the reader refuses.
        out.write(PacketEncoder.createHeartbeatPacket());
        out.write(report);
        out.write(new byte[] {0x04, 0x00, 0x00, 0x50, 0x01});
        out.flush();

        DataFrame heartbeat = producer.nextMessage();
        assertEquals(0x02, heartbeat.type);
        // A heartbeat frame carries length 0.
        assertEquals(0, heartbeat.length);
        DataFrame frame = producer.nextMessage();
        assertEquals(0x03, frame.type);
        assertArrayEquals(body(report), frame.body);
        awaitError();
        // The refused header gives exactly one error, code 2, after the two whole frames.
        assertEquals(List.of(2), errors);
        peer.close();
    }

    @Test
    public void readerDropsABodyCutShort() throws Exception {
        Socket peer = link();
        // A header that declares more body than the three bytes that follow, after which the
        // stream ends.
        peer.getOutputStream().write(new byte[] {0x04, 0x00, 0x00, 0x00, 0x0a, 0x01, 0x02, 0x03});
        peer.close();
        awaitError();
        assertEquals(List.of(3), errors);
        FutureTask<DataFrame> next = new FutureTask<DataFrame>(producer::nextMessage);
        new Thread(next).start();
        // No frame comes from the cut body, so nextMessage keeps blocking and the wait times out;
        // cancel interrupts the helper thread.
        assertThrows(TimeoutException.class, () -> next.get(300, TimeUnit.MILLISECONDS));
        next.cancel(true);
    }
}
