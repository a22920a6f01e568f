/*
 * The calls every printer connection offers: UsbPrinter implements them for a USB device (mode 0)
 * and a USB accessory (mode 1).
 */
package usbprinter;

public abstract class PrinterBase {
    public abstract int read(byte[] data, int offset, int length) throws PrinterException;

    public abstract void write2(byte[] data, int length) throws PrinterException;

    public abstract void close2();

    public abstract void extendTimeouts();

    public abstract PrinterStatus waitForReady() throws PrinterException;

    public abstract PrinterStatus finishPrint() throws PrinterException;
}
