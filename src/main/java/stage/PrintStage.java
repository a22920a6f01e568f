/*
 * A stage of printing over a USB accessory, kept with the number it is built with and the object it
 * hands on to: a UsbPrinter, or another PrintStage. readStatus asks the printer behind it for its
 * Star Line mode automatic status.
 */
package stage;

import status.StatusParser;
import usbprinter.PrinterException;
import usbprinter.PrinterStatus;
import usbprinter.UsbPrinter;

public final class PrintStage {
    public final int stage;
    public final Object delegate;

    public PrintStage(int stage, Object delegate) {
        this.stage = stage;
        this.delegate = delegate;
    }

    public PrinterStatus readStatus() throws PrinterException {
        UsbPrinter printer = (UsbPrinter) this.delegate;
        PrinterStatus status = new PrinterStatus();
        byte[] data = status.rawData;
        // Drop what is left of earlier answers, so that the status read is the one asked for now.
        while (printer.read(data, 0, data.length) > 0) {
        }
        // ESC ACK SOH: real-time automatic status request
        printer.write2(new byte[] {0x1b, 0x06, 0x01}, 3);
        byte[] oneByte = new byte[1];
        int length = 0;
        status.rawLength = 0;
        long startTime = System.currentTimeMillis();
        while (length == 0 || status.rawLength < length) {
            if (printer.read(oneByte, 0, 1) == 1) {
                // The status begins at its header 1, 0xx0xxx1.
                if (length == 0 && (oneByte[0] & 0x91) == 0x01) {
                    length = Math.max(StatusParser.starLineLength(oneByte[0]), 1);
                }
                if (length > 0) {
                    data[status.rawLength++] = oneByte[0];
                }
                continue;
            }
            if (3000 < System.currentTimeMillis() - startTime) {
                throw new PrinterException("There was no response of the printer within the timeout period.", 0);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        StatusParser.parseStarLine(status);
        return status;
    }
}
