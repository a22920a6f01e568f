/*
 * Stand-in for a receipt printer of vendor 0x0519 (a device: not rebuilt). A small model that keeps
 * the print data it receives and answers the commands of ../shared/protocol.md as documented there:
 * the Star Line automatic status (ESC RS a, ESC ACK SOH, ETB, ESC RS E), the print-end counter
 * (ESC GS ETX), the ESC/POS real-time status (DLE EOT) and automatic status (GS a). A run sets its
 * state through the public fields. UsbHost attaches it to the Android host.
 */
package printerstub;

import java.io.ByteArrayOutputStream;

public final class PrinterModel {
    public volatile boolean offline;
    public volatile boolean coverOpen;
    public volatile boolean paperEmpty;
    public volatile boolean paperInPresenter;
    // Whether it has stopped answering: IN transfers bring nothing
    public volatile boolean silent;
    // Length of its Star Line automatic status: 9 carries the ETB counter and the presenter, 7 neither.
    public volatile int statusLength = 9;
    // Whether the host holds its interface claimed
    public volatile boolean claimed;

    private final ByteArrayOutputStream printData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private boolean autoStatus;
    private int etbCounter;
    private boolean etbExecuted;
    private int printEndCounter;

    /** Takes what the host sends: commands are answered, everything else is print data. */
    public synchronized void receive(byte[] data, int length) {
        int i = 0;
        while (i < length) {
            int b = data[i] & 0xff;
            if (command(data, i, length, 4, 0x1b, 0x1e, 0x61)) {
                autoStatus = (data[i + 3] & 1) != 0;
                if (autoStatus) {
                    toHost.writeBytes(starStatus());
                }
                i += 4;
            } else if (command(data, i, length, 4, 0x1b, 0x1e, 0x45)) {
                etbCounter = 0;
                i += 4;
            } else if (command(data, i, length, 3, 0x1b, 0x06, 0x01)) {
                toHost.writeBytes(starStatus());
                i += 3;
            } else if (command(data, i, length, 2, 0x1b, 0x40)) {
                i += 2;
            } else if (command(data, i, length, 3, 0x1b, 0x3d)) {
                i += 3;
            } else if (command(data, i, length, 6, 0x1b, 0x1d, 0x03)) {
                printEndCounter(data, i);
                i += 6;
            } else if (b == 0x17) {
                etbCounter = (etbCounter + 1) & 0x1f;
                etbExecuted = true;
                if (autoStatus) {
                    toHost.writeBytes(starStatus());
                }
                i++;
            } else if (command(data, i, length, 3, 0x10, 0x04)) {
                toHost.write(realTimeStatus(data[i + 2]));
                i += 3;
            } else if (command(data, i, length, 3, 0x1d, 0x61)) {
                if (data[i + 2] != 0) {
                    toHost.writeBytes(escPosAutoStatus());
                }
                i += 3;
            } else {
                printData.write(b);
                i++;
            }
        }
    }

    /** Fills an IN transfer: what waits for the host, else its status while automatic status is on. */
    public synchronized int send(byte[] buffer, int length) {
        if (silent) {
            return 0;
        }
        byte[] waiting = toHost.toByteArray();
        if (waiting.length == 0 && autoStatus) {
            waiting = starStatus();
        }
        int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, 0, count);
        toHost.reset();
        toHost.write(waiting, count, waiting.length - count);
        return count;
    }

    /** Takes all that waits for the host. */
    public synchronized byte[] takeAll() {
        byte[] waiting = toHost.toByteArray();
        toHost.reset();
        return waiting;
    }

    public synchronized int waiting() {
        return toHost.size();
    }

    /** Bytes the printer sends to the host, such as a reply to print data. */
    public synchronized void answer(byte[] bytes) {
        toHost.writeBytes(bytes);
    }

    public synchronized byte[] printed() {
        return printData.toByteArray();
    }

    // Whether a command of commandLength bytes that begins with prefix stands at i
    private static boolean command(byte[] data, int i, int length, int commandLength, int... prefix) {
        if (i + commandLength > length) {
            return false;
        }
        for (int j = 0; j < prefix.length; j++) {
            if ((data[i + j] & 0xff) != prefix[j]) {
                return false;
            }
        }
        return true;
    }

    // ESC GS ETX s n1 n2: 0 reports, 1 counts the end of printing and reports, 2 clears; 3 and 4
    // (start and end of a document) are not answered. Printing ends at once here.
    private void printEndCounter(byte[] data, int i) {
        int s = data[i + 3];
        if (s == 2) {
            printEndCounter = 0;
        } else if (s == 0 || s == 1) {
            if (s == 1) {
                printEndCounter = (printEndCounter + 1) & 0xff;
            }
            toHost.write(data, i, 6);
            toHost.write(printEndCounter);
            toHost.write(0);
        }
    }

    private boolean isOffline() {
        return offline || coverOpen || paperEmpty;
    }

    // Star Line automatic status, protocol.md point 7
    private byte[] starStatus() {
        int length = statusLength;
        byte[] status = new byte[length];
        status[0] = (byte) (0x01 | ((length & 7) << 1) | ((length & 8) << 2));
        status[1] = (byte) (length >= 9 ? 0x06 : 0x02);
        status[2] = (byte) ((etbExecuted ? 0x02 : 0) | (isOffline() ? 0x08 : 0) | (coverOpen ? 0x20 : 0));
        status[5] = (byte) (paperEmpty ? 0x08 : 0);
        status[6] = (byte) (paperInPresenter ? 0x02 : 0);
        if (length >= 8) {
            status[7] = (byte) (((etbCounter & 7) << 1) | ((etbCounter & 0x18) << 2));
        }
        if (length >= 9) {
            // Presenter position 3: ejected, can be pulled out
            status[8] = (byte) (paperInPresenter ? 3 << 1 : 0);
        }
        etbExecuted = false;
        return status;
    }

    // DLE EOT n, protocol.md point 4
    private int realTimeStatus(int n) {
        switch (n) {
            case 1:
                return 0x12 | (isOffline() ? 0x08 : 0);
            case 2:
                return 0x12 | (coverOpen ? 0x04 : 0) | (paperEmpty ? 0x20 : 0);
            case 4:
                return 0x12 | (paperEmpty ? 0x60 : 0);
            default:
                return 0x12;
        }
    }

    // GS a automatic status, protocol.md point 6
    private byte[] escPosAutoStatus() {
        return new byte[] {(byte) (0x10 | (isOffline() ? 0x08 : 0) | (coverOpen ? 0x20 : 0)), 0,
                (byte) (paperEmpty ? 0x0c : 0), 0};
    }
}
