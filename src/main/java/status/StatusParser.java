/*
 * Decodes the statuses a printer sends: the Star Line mode automatic status, and the one-byte
 * ESC/POS real-time status (DLE EOT n).
 */
package status;

import usbprinter.PrinterStatus;

public final class StatusParser {
    /** Length of a Star Line automatic status, from header 1: bits 3..1, plus 8 for bit 5. */
    public static int starLineLength(byte header) {
        return ((header >> 1) & 0x07) | ((header >> 2) & 0x08);
    }

    public static void parseStarLine(PrinterStatus status) {
        byte[] data = status.rawData;
        int length = Math.min(starLineLength(data[0]), status.rawLength);
        // Status 1: bit 3 offline, bit 5 cover open
        status.offline = (data[2] & 0x08) != 0;
        status.coverOpen = (data[2] & 0x20) != 0;
        // Status 5: bit 1 paper in the presenter
        status.paperPresent = length >= 7 && (data[6] & 0x02) != 0;
        // Status 6, present from length 8 on, holds the ETB counter in bits 1-3 and 5-6.
        status.checkedBlockAvailable = length >= 8;
        status.etbCounter = status.checkedBlockAvailable ? ((data[7] >> 1) & 0x07) | ((data[7] >> 2) & 0x18) : 0;
    }

    /** what names the DLE EOT request answered in rawData[0]: Online/CashDrawer, CoverOpen or PaperEmpty. */
    public static void parseEscPos(PrinterStatus status, String what) {
        byte data = status.rawData[0];
        switch (what) {
            case "Online/CashDrawer":
                // n=1: bit 3 offline
                status.offline = (data & 0x08) != 0;
                break;
            case "CoverOpen":
                // n=2: bit 2 cover open; bits 2, 3, 5 and 6 are causes of going offline
                status.coverOpen = (data & 0x04) != 0;
                status.offline = (data & 0x6c) != 0;
                break;
            case "PaperEmpty":
                // n=4: bits 5 and 6 paper end
                status.offline = (data & 0x60) == 0x60;
                break;
            default:
                break;
        }
    }
}
