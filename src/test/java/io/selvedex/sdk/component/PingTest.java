/*
 * Checks the socket ping payload for each ping version, and how the UDP sender turns a digit-only
 * address into a host and port and reports its send status. The payload comes from values seeded
 * into a fresh registry. The sender is aimed at a local UDP socket that reads back what was sent.
 */
package io.selvedex.sdk.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import io.selvedex.sdk.TestStores;
import io.selvedex.sdk.core.data.DataKey;
import io.selvedex.sdk.network.UdpSender;
import io.selvedex.sdk.registry.DataRegistry;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTest {

    @Test
    public void thePayloadFollowsThePingVersion() {
        DataRegistry registry = TestStores.registry();
        TestStores.put(registry, DataKey.STRING_IGAW_ID, "igaw-1");
        TestStores.put(registry, DataKey.STRING_GAID, "gaid-1");
        SocketPingScheduler scheduler = new SocketPingScheduler(registry);
        // With no ping version stored, there is no payload.
        assertNull(scheduler.buildPingPayload());

        TestStores.put(registry, DataKey.INT_S3_CONFIG_SK_PING_VERSION, 0);
        // Version 0 sends the igaw id alone.
        assertEquals("igaw-1", scheduler.buildPingPayload());

        TestStores.put(registry, DataKey.INT_S3_CONFIG_SK_PING_VERSION, 1);
        String payload = scheduler.buildPingPayload();
        // Version 1 starts with "0001", then the gaid "gaid-1", then "0036". "0036" matches the
        // length of the Base64 tail checked on the next line.
        assertEquals("0001gaid-10036", payload.substring(0, 14));
        assertEquals(36, payload.length() - 14);
        // The test decodes the tail itself and compares it with the expected JSON fragment.
        assertEquals("\"os\":\"0\",\"ccode\":\"C03000\"",
                new String(Base64.decode(payload.substring(14), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void theAddressStringGivesHostAndPort() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            String address = "127000000001" + String.format("%05d", server.getLocalPort());
            UdpSender sender = new UdpSender(address, "ping");
            sender.send();
            // 200 is the status after a successful send, and the packet is then read back to
            // confirm its bytes.
            assertEquals(200, sender.sendStatus);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            server.receive(packet);
            assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));

            UdpSender nothingToSend = new UdpSender(address, null);
            nothingToSend.send();
            // A null message gives status 201 and no send.
            assertEquals(201, nothingToSend.sendStatus);
            UdpSender malformed = new UdpSender("127.0.0.1:4200", "ping");
            malformed.send();
            // A dotted address with a colon does not fit the digit format, so the status stays 0.
            assertEquals(0, malformed.sendStatus);
        }
    }
}
