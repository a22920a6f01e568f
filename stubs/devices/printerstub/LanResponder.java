/*
 * Stand-in for printers on a LAN (devices on a network): a UDP responder on 127.0.0.1:22222 that
 * answers a packet starting with "STR_BCAST" with one reply per printer it stands for, carrying the
 * MAC address at bytes 78-83, the IPv4 address at 88-91 and a zero-terminated name at 204.
 * Anything else gets no answer.
 */
package printerstub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class LanResponder extends Thread implements AutoCloseable {
    private final DatagramSocket socket;
    private final ArrayList<byte[]> replies = new ArrayList<>();

    public LanResponder() throws IOException {
        socket = new DatagramSocket(22222, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
    }

    /** mac such as aa:bb:cc:dd:ee:ff, ipv4 such as 192.0.2.5 */
    public synchronized void addPrinter(String mac, String ipv4, String name) throws IOException {
        byte[] reply = new byte[268];
        String[] macParts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            reply[78 + i] = (byte) Integer.parseInt(macParts[i], 16);
        }
        System.arraycopy(InetAddress.getByName(ipv4).getAddress(), 0, reply, 88, 4);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(nameBytes, 0, reply, 204, Math.min(nameBytes.length, 63));
        replies.add(reply);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (!new String(buffer, 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("STR_BCAST")) {
                    continue;
                }
                synchronized (this) {
                    for (byte[] reply : replies) {
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws InterruptedException {
        socket.close();
        // The port is free once the receiving thread has left receive.
        join();
    }
}
