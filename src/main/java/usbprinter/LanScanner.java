/*
 * Holds the fixed 28-byte probe that BroadcastScanThread broadcasts.
 */
package usbprinter;

public final class LanScanner extends PrinterScanner {
    public static final byte[] probePacket = {83, 84, 82, 95, 66, 67, 65, 83, 84, 0, 0, 0, 0, 0, 0, 0, 82, 81, 49, 46, 48, 46, 48, 0, 0, 28, 100, 49};
}
