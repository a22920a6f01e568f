/*
 * Discovers network printers by broadcasting the LanScanner probe from one local address and
 * turning each UDP reply into a PrinterId passed to the scanner's reportPrinter with the caller's
 * listener. It runs until the scanner's running flag is cleared or a receive fails, then closes
 * its socket.
 */
package usbprinter;

import discovery.ScanListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public final class BroadcastScanThread extends Thread {
    public final LanScanner scanner;
    public final InetAddress address;
    public final ScanListener listener;

    public BroadcastScanThread(LanScanner scanner, InetAddress inetAddress, ScanListener listener) {
        this.scanner = scanner;
        this.address = inetAddress;
        this.listener = listener;
    }

    @Override
    public final void run() {
        super.run();
        DatagramSocket socket = null;
        try {
            // Port 0 lets the system pick a free port, and binding to the given address sends the
            // broadcast from that interface.
            socket = new DatagramSocket(0, this.address);
            // The system property usbprinter.probeAddress points the probe elsewhere, such as 127.0.0.1.
            String destination = System.getProperty("usbprinter.probeAddress", "255.255.255.255");
            socket.send(new DatagramPacket(LanScanner.probePacket, 28, InetAddress.getByName(destination), 22222));
            while (true) {
                boolean running;
                // The flag is read under the scanner's own monitor, so whoever stops the scan must
                // clear it while holding that lock.
                synchronized (this.scanner) {
                    running = this.scanner.running;
                }
                if (!running) {
                    break;
                }
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, 1024);
                // A second with no reply throws SocketTimeoutException, an IOException, which ends
                // the loop through the catch below.
                socket.setSoTimeout(1000);
                socket.receive(packet);
                // IPv4 address of the responding printer is at bytes 88-91 of the reply
                String ip = (buffer[88] & 0xff) + "." + (buffer[89] & 0xff) + "." + (buffer[90] & 0xff) + "."
                        + Integer.toString(buffer[91] & 0xff);
                String target = "TCP:" + ip;
                if (!ip.equals("0.0.0.0")) {
                    // MAC address is at bytes 78-83 of the reply
                    String mac = String.format("%1$02x", Integer.valueOf(buffer[78] & 0xff)) + ":"
                            + String.format("%1$02x", Integer.valueOf(buffer[79] & 0xff)) + ":"
                            + String.format("%1$02x", Integer.valueOf(buffer[80] & 0xff)) + ":"
                            + String.format("%1$02x", Integer.valueOf(buffer[81] & 0xff)) + ":"
                            + String.format("%1$02x", Integer.valueOf(buffer[82] & 0xff)) + ":"
                            + String.format("%1$02x", Integer.valueOf(buffer[83] & 0xff));
                    // zero-terminated name of up to 64 bytes starting at byte 204
                    int nameLength;
                    // The scan stops at the first zero byte or after 64 bytes, so it reads bytes
                    // 204 to 267 at most, always inside the 1024-byte buffer.
                    for (nameLength = 0; nameLength < 64 && buffer[nameLength + 204] != 0; nameLength++) {
                    }
                    new String(buffer, 204, nameLength);
                    this.scanner.reportPrinter(new PrinterId(target, mac, ""), this.listener);
                }
            }
        } catch (IOException e) {
        }
        if (socket != null) {
            socket.close();
        }
    }
}
