/*
 * Told of each printer a scan finds.
 */
package discovery;

import usbprinter.PrinterId;

public interface ScanListener {
    void onPrinterFound(PrinterId printerId);
}
