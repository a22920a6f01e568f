/*
 * Drives UsbPrinter over USB accessories attached with UsbHost.attachAccessory under
 * AccessoryManagerShadow: listing and finding through UsbScanner, permission waits in
 * UsbPermissionHelper, writing and reading, the checked block from waitForReady to finishPrint,
 * and closing and reopening. Each test resets the static UsbPermissionHelper.lastRequestTime so an
 * earlier request does not change its wait, and tearDown closes any printer a test left in the
 * field. In this mode finishPrint gives null on failure and logs the reason through UiMessage,
 * which UsbPrinterTest.reports collects.
 */
package usbprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbAccessory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printerstub.AccessoryManagerShadow;
import printerstub.PrinterModel;
import printerstub.UsbHost;

/** Printers attached as a USB accessory (mode 1), as a caller drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessoryManagerShadow.class)
public class UsbAccessoryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UsbPrinter printer;

    @Before
    public void setUp() {
        // Static and shared by all tests: a request within 3 s of the last one returns without
        // waiting, as the permission test shows, so zero gives each test the full wait.
        UsbPermissionHelper.lastRequestTime = 0;
    }

    @After
    public void tearDown() {
        // Null when a test never set the field; close2 may run again after a test's own close2,
        // and the last test shows a second close2 returns normally.
        if (printer != null) {
            printer.close2();
        }
    }

    /**
     * Each call lists what is attached now; the lists in the next test hold one id at most, so
     * each attachAccessory leaves only the newest accessory listed.
     */
    private static List<String> ids(UsbScanner scanner) {
        List<String> ids = new ArrayList<>();
        for (PrinterId id : scanner.listAccessories().keySet()) {
            ids.add(id.id);
        }
        return ids;
    }

    @Test
    public void listsAndFindsAccessoryPrinters() {
        UsbScanner scanner = new UsbScanner(context);
        UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        // The serial UsSrN=ABC becomes the id USB:SN:ABC.
        assertEquals(List.of("USB:SN:ABC"), ids(scanner));
        // findAccessory ignores case, bare "USB:" finds the listed accessory, and a serial that is
        // not listed gives null.
        assertNotNull(scanner.findAccessory("usb:sn:abc"));
        assertNotNull(scanner.findAccessory("USB:"));
        assertNull(scanner.findAccessory("USB:SN:XYZ"));

        // A serial without the UsSrN= prefix gives the numbered id USB:1, and this second maker
        // string is accepted as well.
        UsbHost.attachAccessory("Star Micronics", "12345", true);
        assertEquals(List.of("USB:1"), ids(scanner));

        // Another maker is not listed, even with a valid serial.
        UsbHost.attachAccessory("Another maker", "UsSrN=ABC", true);
        assertEquals(List.of(), ids(scanner));

        // With the last argument false, the accessory is not listed.
        UsbHost.attachAccessory("STAR", "UsSrN=DEF", false);
        assertEquals(List.of(), ids(scanner));
    }

    @Test
    public void permissionIsWaitedForOnceWithin3Seconds() {
        UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        UsbAccessory granted = new UsbScanner(context).findAccessory("USB:");
        // 300 is the permission wait in milliseconds, as the timings below bound it.
        UsbPermissionHelper helper = new UsbPermissionHelper(context, 300);
        long start = System.currentTimeMillis();
        // Already granted: true comes back without waiting.
        assertTrue(helper.ensurePermission(granted));
        assertTrue(System.currentTimeMillis() - start < 300);

        // Built directly instead of attached, so permission never comes; the first request waits
        // the full 300 ms and gives false.
        UsbAccessory denied = new UsbAccessory("STAR", "Receipt printer", "printer", "1.0", null, "UsSrN=DEF");
        start = System.currentTimeMillis();
        assertFalse(helper.ensurePermission(denied));
        assertTrue(System.currentTimeMillis() - start >= 300);

        // Within 3 s of the last request, a repeat gives false at once instead of waiting again.
        start = System.currentTimeMillis();
        assertFalse(helper.ensurePermission(denied));
        assertTrue(System.currentTimeMillis() - start < 300);
    }

    @Test
    public void writesToThePrinterAndReadsWhatItSends() throws Exception {
        PrinterModel model = UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        printer = new UsbPrinter(context, "USB:SN:ABC");
        printer.write2("receipt".getBytes(StandardCharsets.US_ASCII), 7);
        // Two answers are queued, and one read may return only part of them, so the loop adds up
        // reads until all 11 bytes are in or 3 s pass.
        model.answer("HELLO".getBytes(StandardCharsets.US_ASCII));
        model.answer(" AGAIN".getBytes(StandardCharsets.US_ASCII));

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] data = new byte[64];
        long start = System.currentTimeMillis();
        while (received.size() < 11 && System.currentTimeMillis() - start < 3000) {
            received.write(data, 0, printer.read(data, 0, data.length));
            Thread.sleep(10);
        }

        assertEquals("HELLO AGAIN", received.toString(StandardCharsets.US_ASCII));
        // The bytes of write2 reach the model unchanged.
        assertEquals("receipt", new String(model.printed(), StandardCharsets.US_ASCII));
    }

    @Test
    public void beginsAndEndsACheckedBlock() throws Exception {
        UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        printer = new UsbPrinter(context, "USB:SN:ABC");

        PrinterStatus ready = printer.waitForReady();
        printer.write2("receipt".getBytes(StandardCharsets.US_ASCII), 7);
        PrinterStatus done = printer.finishPrint();

        // The ETB counter reads 1 after waitForReady opens the block and 0 once finishPrint has
        // ended it, with no paper left in the presenter.
        assertEquals(1, ready.etbCounter);
        assertEquals(0, done.etbCounter);
        assertFalse(done.paperPresent);
    }

    @Test
    public void aCheckedBlockEndsOnAnOfflinePrinterOneWithoutItOrPaperNotTaken() throws Exception {
        PrinterModel model = UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        printer = new UsbPrinter(context, "USB:SN:ABC");
        // Offline: waitForReady still returns a status flagged offline, and finishPrint gives null
        // instead of throwing.
        model.offline = true;
        assertTrue(printer.waitForReady().offline);
        assertNull(printer.finishPrint());

        model.offline = false;
        // A 7-byte status has no ETB counter, so the block cannot be checked even online.
        model.statusLength = 7;
        assertNull(printer.finishPrint());

        // A full status again, but with paper held in the presenter, so finishPrint ends with the
        // third report.
        model.statusLength = 9;
        model.paperInPresenter = true;
        printer.connectionType = 300;
        assertNull(printer.finishPrint());

        // Each null return logged one message, in the order of the three cases.
        assertEquals(List.of("Printer is offline", "Checked block is not available for this printer",
                "Paper was not removed."), UsbPrinterTest.reports());
    }

    @Test
    public void closeEndsTheReaderOnceAndTheNextWriteOpensAgain() throws Exception {
        UsbHost.attachAccessory("STAR", "UsSrN=ABC", true);
        printer = new UsbPrinter(context, "USB:SN:ABC");
        // Held as an Object and cast; the accessory constructor has already started it.
        Thread reader = (Thread) printer.readerThread;
        assertTrue(reader.isAlive());

        // close2 stops the reader before it returns; the second close2 finds nothing open and
        // leaves usingAccessory false.
        printer.close2();
        assertFalse(reader.isAlive());
        printer.close2();
        assertFalse(printer.usingAccessory);

        // A write after close2 connects again and starts a new reader thread.
        printer.write2(new byte[] {'a'}, 1);
        assertTrue(((Thread) printer.readerThread).isAlive());
    }
}
