/*
 * Sends one UDP datagram holding a text message to an address packed into a 17-character string.
 * The constructor splits that string into a dotted host and a port. send checks both and the
 * message before opening a socket, and sendStatus records the outcome for callers.
 */
package io.selvedex.sdk.network;

import android.net.TrafficStats;

import io.selvedex.sdk.component.AbxLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public final class UdpSender {
    private String host;
    private int port;
    private String message;

    /**
     * Stays 0 until send acts; it becomes 200 once the socket accepts a datagram and 201 when the
     * message was null.
     */
    public int sendStatus = 0;

    public UdpSender(String ipPort, String message) {
        this.host = toIpAddress(ipPort);
        int port = -1;
        // Characters 12 to 16 hold the port, and a leading zero is dropped, so 08080 gives 8080.
        // Any other length leaves port at -1, and send then returns early. Non-digit characters
        // make parseInt throw from the constructor.
        if (ipPort != null && ipPort.length() == 17) {
            String portPart = ipPort.substring(12, 17);
            port =
                    Integer.parseInt(portPart.charAt(0) == '0' ? portPart.substring(1, 5) : portPart);
        }
        this.port = port;
        this.message = message;
        AbxLog.d("SKB:: Attempting to connect to " + host + ":" + port, true);
    }

    /**
     * The first 12 characters are read as four 3-character groups joined by dots, so aaabbbcccddd
     * becomes aaa.bbb.ccc.ddd; substring(0, 15) drops the trailing dot.
     */
    private static String toIpAddress(String ipPort) {
        String ip = null;
        if (ipPort != null && ipPort.length() == 17) {
            String s = "";
            String ipDigits = ipPort.substring(0, 12);
            for (int i = 0; i < ipDigits.length(); i += 3) {
                s += ipPort.substring(i, i + 3) + ".";
            }
            ip = s.substring(0, 15);
        }
        return ip;
    }

    public final void send() {
        // A malformed address string ends here without touching sendStatus.
        if (host == null || port == -1) {
            return;
        }
        if (message == null) {
            AbxLog.d("SKB:: Message is invalid. Skip this turn.", true);
            sendStatus = 201;
            return;
        }

        TrafficStats.setThreadStatsTag(Math.abs((int) Thread.currentThread().getId()));
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(host);
            // The message bytes use the platform default charset.
            byte[] bytes = message.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
            socket.send(packet);
            sendStatus = 200;
            AbxLog.d("SKB:: Client sent " + message + " to the server.", true);
        } catch (IOException e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        TrafficStats.clearThreadStatsTag();
    }
}
