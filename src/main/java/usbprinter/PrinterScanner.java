/*
 * Base of the scanners. running is set while a scan runs and is read and cleared under the
 * scanner's own lock; each scan thread hands the printers it finds to reportPrinter.
 */
package usbprinter;

import discovery.ScanListener;

public abstract class PrinterScanner {
    public boolean running;

    public final synchronized void reportPrinter(PrinterId printerId, ScanListener listener) {
        listener.onPrinterFound(printerId);
    }
}
