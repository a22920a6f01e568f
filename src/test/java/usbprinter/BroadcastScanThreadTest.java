/*
 * Runs BroadcastScanThread for a LanScanner against a LanResponder on this machine and checks the
 * PrinterIds it reports, in the order the replies come. Each scan sets running under the scanner's
 * lock, polls a synchronized list until enough printers arrive or 3 s pass, then clears running
 * and needs the thread to end within another 3 s, so a thread that does not stop when running is
 * cleared fails the test.
 */
package usbprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import printerstub.LanResponder;

public class BroadcastScanThreadTest {
    /**
     * Set once for the class so the probes of every scan reach the responder on 127.0.0.1.
     */
    @BeforeClass
    public static void probeThisMachine() {
        System.setProperty("usbprinter.probeAddress", "127.0.0.1");
    }

    /** Scans until count printers are found or 3 s pass, then clears running and waits for the thread to end. */
    private static List<PrinterId> scan(int count) throws Exception {
        LanScanner scanner = new LanScanner();
        synchronized (scanner) {
            scanner.running = true;
        }
        // Synchronized because the scan thread adds to it while this thread reads its size.
        List<PrinterId> found = Collections.synchronizedList(new ArrayList<>());
        BroadcastScanThread thread = new BroadcastScanThread(scanner, InetAddress.getByName("127.0.0.1"), found::add);
        thread.start();
        long start = System.currentTimeMillis();
        // Stops as soon as count printers are in; otherwise the 3 s cap bounds the wait.
        while (found.size() < count && System.currentTimeMillis() - start < 3000) {
            Thread.sleep(10);
        }
        synchronized (scanner) {
            scanner.running = false;
        }
        // A bounded join, so a thread that keeps running fails the assert below instead of hanging
        // the test.
        thread.join(3000);
        assertFalse(thread.isAlive());
        return found;
    }

    @Test
    public void findsEachAnsweringPrinter() throws Exception {
        try (LanResponder responder = new LanResponder()) {
            responder.addPrinter("aa:bb:cc:dd:ee:ff", "192.0.2.10", "Printer A");
            responder.addPrinter("01:02:03:04:05:06", "192.0.2.11", "Printer B");
            responder.start();

            List<PrinterId> found = scan(2);

            // Each id is "TCP:" plus the reply's address, and the order follows the order of
            // addPrinter.
            assertEquals(2, found.size());
            assertEquals("TCP:192.0.2.10", found.get(0).id);
            assertEquals("aa:bb:cc:dd:ee:ff", found.get(0).macAddress);
            assertEquals("TCP:192.0.2.11", found.get(1).id);
            assertEquals("01:02:03:04:05:06", found.get(1).macAddress);
        }
    }

    @Test
    public void skipsAReplyWithoutAnAddress() throws Exception {
        try (LanResponder responder = new LanResponder()) {
            responder.addPrinter("aa:bb:cc:dd:ee:ff", "0.0.0.0", "unset");
            responder.addPrinter("01:02:03:04:05:06", "192.0.2.11", "Printer B");
            responder.start();

            // The replies come in order: once the second is reported, the first was read.
            List<PrinterId> found = scan(1);

            assertEquals(1, found.size());
            assertEquals("TCP:192.0.2.11", found.get(0).id);
        }
    }
}
