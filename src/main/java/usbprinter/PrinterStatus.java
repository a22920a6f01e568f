/*
 * A status as the printer sent it (rawData, rawLength) and as StatusParser decodes it.
 */
package usbprinter;

public final class PrinterStatus {
    // One USB packet at most
    public final byte[] rawData = new byte[64];
    public int rawLength;
    public boolean offline;
    public boolean coverOpen;
    // Paper waits in the presenter
    public boolean paperPresent;
    // The status carries the ETB counter
    public boolean checkedBlockAvailable;
    public int etbCounter;
}
