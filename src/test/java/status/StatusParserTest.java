/*
 * Feeds hand-built status bytes to StatusParser and checks the decoded flags: an automatic status
 * of 9 bytes and one of 7, then single real-time reply bytes read against each of the three
 * requests. Each helper fills rawData and rawLength as a read would, then calls the parser.
 */
package status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import usbprinter.PrinterStatus;

public class StatusParserTest {
    /**
     * Copies the ints as bytes into rawData and sets rawLength to their count, the state
     * readStatus leaves before parsing.
     */
    private static PrinterStatus starLine(int... bytes) {
        PrinterStatus status = new PrinterStatus();
        for (int i = 0; i < bytes.length; i++) {
            status.rawData[i] = (byte) bytes[i];
        }
        status.rawLength = bytes.length;
        StatusParser.parseStarLine(status);
        return status;
    }

    @Test
    public void starLineStatusCarriesTheCounterAndPresenterFromItsLength() {
        // 9 bytes: cover open and offline, paper in the presenter, ETB counter 27 (low bits 3, high bits 24)
        PrinterStatus full = starLine(0x23, 0x06, 0x28, 0, 0, 0, 0x02, 0x66, 0x06);
        // Header 0x23 gives (0x23 >> 1) & 7 = 1 plus (0x23 >> 2) & 8 = 8, a length of 9; status 1
        // is 0x28, with bit 3 (offline) and bit 5 (cover open) set, and data[6] = 0x02 sets paper
        // in the presenter.
        assertTrue(full.offline);
        assertTrue(full.coverOpen);
        assertTrue(full.paperPresent);
        assertTrue(full.checkedBlockAvailable);
        // From 0x66: (0x66 >> 1) & 0x07 = 0x33 & 0x07 = 3, and (0x66 >> 2) & 0x18 = 0x19 & 0x18 =
        // 24.
        assertEquals(27, full.etbCounter);

        // 7 bytes: no counter
        PrinterStatus shortStatus = starLine(0x0f, 0x02, 0x00, 0, 0, 0, 0x00);
        // Header 0x0f gives (0x0f >> 1) & 7 = 7 with bit 5 clear, so length 7: data[6] is read for
        // the presenter, but data[7] is not, so there is no counter.
        assertFalse(shortStatus.offline);
        assertFalse(shortStatus.paperPresent);
        assertFalse(shortStatus.checkedBlockAvailable);
        assertEquals(0, shortStatus.etbCounter);
    }

    /**
     * One reply byte, as a DLE EOT answer arrives, decoded for the request named by what.
     */
    private static PrinterStatus escPos(int reply, String what) {
        PrinterStatus status = new PrinterStatus();
        status.rawData[0] = (byte) reply;
        status.rawLength = 1;
        StatusParser.parseEscPos(status, what);
        return status;
    }

    @Test
    public void escPosRealTimeStatusIsReadForTheRequestAnswered() {
        // 0x1a has bit 3 (0x08) set; 0x16 has it clear.
        assertTrue(escPos(0x1a, "Online/CashDrawer").offline);
        assertFalse(escPos(0x16, "Online/CashDrawer").offline);

        // 0x16 has bit 2 (0x04) set, which lies inside the 0x6c mask, so it is both cover open and
        // offline; 0x12 sets none of bits 2, 3, 5 and 6.
        PrinterStatus cover = escPos(0x16, "CoverOpen");
        assertTrue(cover.coverOpen);
        assertTrue(cover.offline);
        assertFalse(escPos(0x12, "CoverOpen").offline);

        // 0x72 & 0x60 = 0x60, so both paper-end bits are set.
        assertTrue(escPos(0x72, "PaperEmpty").offline);
        // Near-end alone keeps the printer online.
        assertFalse(escPos(0x1e, "PaperEmpty").offline);
    }
}
