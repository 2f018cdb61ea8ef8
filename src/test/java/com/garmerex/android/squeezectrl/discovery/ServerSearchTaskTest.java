/*
 * Checks the server discovery task against two local fake servers, each answering one discovery
 * datagram on port 3483 with a reply built by reply(). The task is run synchronously, and the
 * servers it finds come back through its listener.
 */
package com.garmerex.android.squeezectrl.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garmerex.android.squeezectrl.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerSearchTaskTest {

    /**
     * A reply is 'E' followed by entries: a 4-byte ASCII tag, a one-byte length and the UTF-8
     * value. write(int) keeps only the low byte, so a value must stay under 256 bytes, and a tag
     * shorter than four characters throws.
     */
    private static byte[] reply(String... tagsAndValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('E');
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            byte[] value = tagsAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            out.write(tagsAndValues[i].getBytes(StandardCharsets.US_ASCII), 0, 4);
            out.write(value.length);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    /** Answers one discovery datagram on host:3483 with the given reply. */
    private static Thread answer(String host, byte[] reply) throws Exception {
        // The socket is bound before the thread starts, so the task's datagram cannot arrive
        // before the socket exists.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host, 3483));
        Thread t = new Thread(() -> {
            try (DatagramSocket s = socket) {
                // Only the first 64 bytes of the request are kept; the reply goes back to the
                // sender's address, and the socket then closes.
                DatagramPacket in = new DatagramPacket(new byte[64], 64);
                s.receive(in);
                s.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception ignored) {
                // the test fails on what was found
            }
        });
        t.start();
        return t;
    }

    @Test
    public void readsEachReplySortedByNameAndDropsATruncatedEntry() throws Exception {
        byte[] truncated = reply("NAME", "Zeta", "JSON", "9002");
        // The reply is 19 bytes: 'E', NAME, 4, Zeta, JSON, 4, 9002, so index length-5 (14) is the
        // JSON length byte, now 40 although only 4 bytes follow.
        truncated[truncated.length - 5] = 40; // the JSON entry claims more bytes than came
        answer("127.0.0.1", reply("NAME", "Alpha", "IPAD", "127.0.0.9", "JSON", "9000", "UUID", "u-1"));
        answer("127.0.0.2", truncated);
        final List<ServerInfo> found = new ArrayList<>();
        // run() is called directly, so the search has finished before the asserts; onError turns
        // any reported error into a failure.
        new ServerSearchTask(new InetAddress[] {InetAddress.getByName("127.0.0.1"), InetAddress.getByName("127.0.0.2")},
                500, new ServerSearchTask.ServerSearchListener() {
                    public void onServersFound(List<ServerInfo> servers) {
                        found.addAll(servers);
                    }

                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                }).run();

        assertEquals(2, found.size());
        // Sorted by name, Alpha comes first, and its IPAD value replaces the sender's address.
        assertEquals("Alpha", found.get(0).name);
        assertEquals("127.0.0.9", found.get(0).host);
        assertEquals("9000", found.get(0).json);
        assertEquals("u-1", found.get(0).uuid);
        assertEquals("Zeta", found.get(1).name);
        // Zeta has no IPAD, so the sender's address is used; its truncated JSON entry is dropped
        // while its name is kept.
        assertEquals("127.0.0.2", found.get(1).host);
        assertNull(found.get(1).json);
    }
}
