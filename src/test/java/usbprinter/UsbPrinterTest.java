/*
 * Drives UsbPrinter over USB devices attached directly (mode 0) with UsbHost.attachDevice under
 * PrinterConnectionShadow: listing by vendor, opening by path, number or serial, writing and
 * reading, both status formats, the checked block, closing, and the static helpers that parse
 * device paths and replies. setUp resets the shared permission time and sets UsbPrinter.appContext
 * before each test. In this mode finishPrint throws PrinterException with the message that the
 * accessory tests find logged instead, while connectDevice and listPrinters report through
 * UiMessage; reports reads those messages back and UsbAccessoryTest reuses it.
 */
package usbprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import printerstub.PrinterConnectionShadow;
import printerstub.PrinterModel;
import printerstub.UsbHost;

/** Printers attached directly (mode 0), as a caller drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterConnectionShadow.class)
public class UsbPrinterTest {
    /**
     * Vendor and product ids passed to attachDevice; a device of any other vendor is left out of
     * the listing.
     */
    static final int VENDOR = 0x0519;
    static final int STAR_ID = 0x0003;
    static final int ESCPOS_ID = 0x0002;
    /**
     * The message of the PrinterException thrown when the printer stays silent, the same text
     * PrintStage.readStatus throws after 3 s.
     */
    static final String NO_RESPONSE = "There was no response of the printer within the timeout period.";

    @Before
    public void setUp() {
        UsbPermissionHelper.lastRequestTime = 0;
        UsbPrinter.appContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds an unconnected printer the way a caller does: the address chooses the device and the
     * model string the status format; nothing opens until the first call.
     */
    static UsbPrinter printer(String address, String model) {
        UsbPrinter printer = new UsbPrinter();
        printer.deviceAddress = address;
        printer.libContext = model;
        return printer;
    }

    /**
     * The messages UiMessage.report logged under its tag, in order; the exact-list asserts rely on
     * the log holding only this test's messages.
     */
    static List<String> reports() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UiMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    static PrinterModel star() {
        return UsbHost.attachDevice("/dev/bus/usb/001/002", VENDOR, STAR_ID, "ABCDEFGH1", true);
    }

    static PrinterModel escPos() {
        return UsbHost.attachDevice("/dev/bus/usb/001/003", VENDOR, ESCPOS_ID, "XYZ12345", true);
    }

    private static List<String> ids(List<?> printers) {
        List<String> ids = new ArrayList<>();
        for (Object printer : printers) {
            ids.add(((PrinterId) printer).id);
        }
        // Sorted, so the check does not depend on the order of the listing.
        ids.sort(null);
        return ids;
    }

    @Test
    public void listsThePrintersOfTheVendor() throws Exception {
        star();
        escPos();
        UsbHost.attachDevice("/dev/bus/usb/003/019", VENDOR, STAR_ID, "1234", true);
        UsbHost.attachDevice("/dev/bus/usb/003/020", 0x1234, STAR_ID, "OTHERVENDOR", true);

        List<?> printers = UsbPrinter.listPrinters(RuntimeEnvironment.getApplication());

        // Serials ABCDEFGH1 and XYZ12345 are listed as USB:SN:<serial>, the device with serial
        // 1234 by its path as USB:3-19, and the 0x1234 vendor device not at all.
        assertEquals(Arrays.asList("USB:3-19", "USB:SN:ABCDEFGH1", "USB:SN:XYZ12345"), ids(printers));
    }

    @Test
    public void listingFailsWithoutPrintersOrWithADuplicatedSerial() throws Exception {
        // With nothing attached, the result is null and exactly one report is logged.
        assertNull(UsbPrinter.listPrinters(RuntimeEnvironment.getApplication()));
        assertEquals(Arrays.asList("Cannot find printer"), reports());

        star();
        // A second device with the same serial makes the whole listing fail instead of skipping
        // one entry.
        UsbHost.attachDevice("/dev/bus/usb/001/009", VENDOR, STAR_ID, "ABCDEFGH1", true);
        assertNull(UsbPrinter.listPrinters(RuntimeEnvironment.getApplication()));
        assertEquals("USB serial number is duplicated.", reports().get(1));
    }

    @Test
    public void opensThePrinterNamedAndWritesToIt() throws Exception {
        PrinterModel byPath = UsbHost.attachDevice("/dev/bus/usb/003/019", VENDOR, STAR_ID, "1234", true);
        // With one device attached, both "USB:" and "USB:1" open it, so it records "first" twice.
        for (String address : new String[] {"USB:", "USB:1"}) {
            UsbPrinter printer = printer(address, "StarLine");
            printer.write2("first".getBytes(StandardCharsets.US_ASCII), 5);
            printer.close2();
        }
        assertEquals("firstfirst", new String(byPath.printed(), StandardCharsets.US_ASCII));

        PrinterModel bySerial = star();
        // A write of 40000 bytes must reach the model whole and in order.
        byte[] receipt = new byte[40000];
        Arrays.fill(receipt, (byte) 'R');
        printer("USB:SN:ABCDEFGH1", "StarLine").write2(receipt, receipt.length);
        // USB:3-19 names the device at /dev/bus/usb/003/019 by bus and device, the form
        // usbPathToId gives.
        printer("USB:3-19", "StarLine").write2("second".getBytes(StandardCharsets.US_ASCII), 6);

        assertArrayEquals(receipt, bySerial.printed());
        assertEquals("firstfirstsecond", new String(byPath.printed(), StandardCharsets.US_ASCII));
    }

    @Test
    public void reportsAnUnknownPrinterAndFailsToWriteToIt() throws Exception {
        star();
        UsbPrinter printer = printer("USB:SN:NOSUCHPRINTER", "StarLine");
        // connectDevice reports an unknown printer instead of throwing; the later write then
        // fails.
        printer.connectDevice();
        assertEquals(Arrays.asList("Cannot find star micronics printer"), reports());
        try {
            printer.write2(new byte[] {'a'}, 1);
            fail("write2 returned");
        } catch (PrinterException e) {
            assertEquals("unable to connect to printer", e.getMessage());
        }
    }

    @Test
    public void reportsAPrinterWithoutPermissionAfterTheWait() throws Exception {
        UsbHost.attachDevice("/dev/bus/usb/001/002", VENDOR, STAR_ID, "ABCDEFGH1", false);
        long start = System.currentTimeMillis();

        printer("USB:1", "StarLine").connectDevice();

        // Without permission the wait lasts at least 10 s before "Permission denied" is reported,
        // as the last message.
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals("Permission denied", reports().get(reports().size() - 1));
    }

    @Test
    public void readsWhatThePrinterSendsAndFiltersAutomaticStatus() throws Exception {
        PrinterModel model = star();
        UsbPrinter printer = printer("USB:SN:ABCDEFGH1", "StarLine");
        model.answer("HELLO".getBytes(StandardCharsets.US_ASCII));
        byte[] data = new byte[64];
        // With nothing to filter, read returns exactly the bytes the printer sent.
        assertEquals("HELLO", new String(data, 0, printer.read(data, 0, data.length), StandardCharsets.US_ASCII));

        model.answer(new byte[] {0x10, 0x00, 0x0c, 0x00, 'O', 'K', 0x18, 0x00, 0x00, 0x00});
        // Of these ten bytes readFiltered returns only "O" and "K"; the rest are taken as
        // automatic status and removed.
        assertEquals("OK", new String(data, 0, printer.readFiltered(data, data.length), StandardCharsets.US_ASCII));
    }

    /** Reads the status with the printer online, offline, its cover open and its paper out, in that order. */
    private static List<PrinterStatus> statuses(PrinterModel model, UsbPrinter printer) throws Exception {
        List<PrinterStatus> statuses = new ArrayList<>();
        statuses.add(printer.readPrinterStatus());
        model.offline = true;
        statuses.add(printer.readPrinterStatus());
        model.offline = false;
        model.coverOpen = true;
        statuses.add(printer.readPrinterStatus());
        model.coverOpen = false;
        // The cover is closed again before paper-out, so the last status is offline without
        // coverOpen.
        model.paperEmpty = true;
        statuses.add(printer.readPrinterStatus());
        return statuses;
    }

    /**
     * Each fault leaves the printer offline, and only the cover case sets coverOpen.
     */
    private static void assertStatuses(List<PrinterStatus> statuses) {
        assertFalse(statuses.get(0).offline);
        assertFalse(statuses.get(0).coverOpen);
        assertTrue(statuses.get(1).offline);
        assertFalse(statuses.get(1).coverOpen);
        assertTrue(statuses.get(2).offline);
        assertTrue(statuses.get(2).coverOpen);
        assertTrue(statuses.get(3).offline);
        assertFalse(statuses.get(3).coverOpen);
    }

    @Test
    public void readsTheStarLineStatus() throws Exception {
        PrinterModel model = star();
        assertStatuses(statuses(model, printer("USB:SN:ABCDEFGH1", "StarLine")));
    }

    @Test
    public void readsTheEscPosStatus() throws Exception {
        PrinterModel model = escPos();
        // The same expectations as for the automatic status; only the device and the libContext
        // string differ.
        assertStatuses(statuses(model, printer("USB:SN:XYZ12345", "ESCPOS")));
    }

    @Test
    public void beginsAndEndsACheckedBlock() throws Exception {
        star();
        escPos();
        for (UsbPrinter printer : new UsbPrinter[] {printer("USB:SN:ABCDEFGH1", "StarLine"),
                printer("USB:SN:XYZ12345", "ESCPOS")}) {
            printer.connectDevice();
            // waitForReady, write2, then finishPrint is the order of a checked print, the same for
            // both formats.
            PrinterStatus ready = printer.waitForReady();
            printer.write2("receipt".getBytes(StandardCharsets.US_ASCII), 7);
            PrinterStatus done = printer.finishPrint();

            assertFalse(ready.offline);
            assertFalse(done.offline);
            assertFalse(done.paperPresent);
        }
    }

    /**
     * In mode 0 a failed finishPrint throws, and its message is compared.
     */
    private static void assertFinishFails(UsbPrinter printer, String message) {
        try {
            printer.finishPrint();
            fail("finishPrint returned");
        } catch (PrinterException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void aCheckedBlockEndsOnAnOfflinePrinterOrOneWithoutIt() throws Exception {
        PrinterModel model = star();
        UsbPrinter printer = printer("USB:SN:ABCDEFGH1", "StarLine");
        printer.connectDevice();
        model.offline = true;
        // Unlike finishPrint, waitForReady returns the offline status instead of throwing.
        assertTrue(printer.waitForReady().offline);
        assertFinishFails(printer, "Printer is offline");

        model.offline = false;
        // statusLength 7 leaves out status 6 and its ETB counter, so the block cannot be checked
        // even online.
        model.statusLength = 7;
        assertFinishFails(printer, "Checked block is not available for this printer");

        model = escPos();
        model.offline = true;
        printer = printer("USB:SN:XYZ12345", "ESCPOS");
        printer.connectDevice();
        assertTrue(printer.waitForReady().offline);
        // The real-time-status device ends the same way when it is offline.
        assertFinishFails(printer, "Printer is offline");
    }

    @Test
    public void aCheckedBlockEndsWhenThePaperIsNotTaken() throws Exception {
        PrinterModel model = star();
        UsbPrinter printer = printer("USB:SN:ABCDEFGH1", "StarLine");
        printer.connectDevice();
        printer.waitForReady();
        // Set after waitForReady, so only finishPrint sees the paper held in the presenter.
        model.paperInPresenter = true;
        assertFinishFails(printer, "Paper was not removed.");
    }

    @Test
    public void aCheckedBlockFailsWhenThePrinterStopsAnswering() throws Exception {
        PrinterModel model = star();
        UsbPrinter printer = printer("USB:SN:ABCDEFGH1", "StarLine");
        printer.connectDevice();
        // With the printer silent, both calls time out and throw NO_RESPONSE.
        model.silent = true;
        try {
            printer.waitForReady();
            fail("waitForReady returned");
        } catch (PrinterException e) {
            assertEquals(NO_RESPONSE, e.getMessage());
        }
        assertFinishFails(printer, NO_RESPONSE);
    }

    @Test
    public void closeReleasesThePrinterAndTheNextCallConnectsAgain() throws Exception {
        PrinterModel model = star();
        UsbPrinter printer = printer("USB:SN:ABCDEFGH1", "StarLine");
        // The first write connects and claims the device.
        printer.write2(new byte[] {'a'}, 1);
        assertTrue(model.claimed);

        printer.close2();
        assertFalse(model.claimed);

        // After close2 the next write connects again, and the model keeps the bytes recorded
        // before.
        printer.write2(new byte[] {'b'}, 1);
        assertTrue(model.claimed);
        assertEquals("ab", new String(model.printed(), StandardCharsets.US_ASCII));
    }

    @Test
    public void usbPathToIdTakesBusAndDeviceFromTheDevicePath() {
        // Bus and device are the last two path parts with leading zeros dropped: 003/019 gives
        // 3-19 and 012/100 gives 12-100.
        assertEquals("3-19", UsbPrinter.usbPathToId("/dev/bus/usb/003/019"));
        assertEquals("12-100", UsbPrinter.usbPathToId("/dev/bus/usb/012/100"));
        // A path outside /dev/bus/usb/ gives null.
        assertNull(UsbPrinter.usbPathToId("/dev/usb/003/019"));
    }

    @Test
    public void printEndCounterAndStatusByteAreFoundInTheReplies() {
        byte[] counterThenStatus = {0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00, 0x05, 0x00, 0x1a, 0, 0};
        // The counter reply starts 0x1b 0x1d 0x03 and holds the counter 5 at index 6;
        // findStatusByte skips past that reply to 0x1a at index 8.
        assertEquals(5, UsbPrinter.parseStatusByte(counterThenStatus));
        assertEquals(0x1a, UsbPrinter.findStatusByte(counterThenStatus));

        byte[] statusOnly = {0x12, 0, 0, 0, 0, 0, 0, 0};
        // Without a counter reply parseStatusByte gives -1, and the status byte is the first byte.
        assertEquals(-1, UsbPrinter.parseStatusByte(statusOnly));
        assertEquals(0x12, UsbPrinter.findStatusByte(statusOnly));

        // The counter reply's own bytes are not taken for a status byte.
        byte[] counterOnly = {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00, 0x12, 0x00, 0, 0};
        // The 0x12 at index 6 lies inside the counter reply and is skipped, so the 0 that follows
        // the reply is returned.
        assertEquals(0, UsbPrinter.findStatusByte(counterOnly));
    }
}
