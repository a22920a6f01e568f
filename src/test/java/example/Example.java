/*
 * The library's example: it does what a calling app does, on the Android host (Robolectric) with the
 * printer stand-ins of stubs/, and prints what each job gives back. It is no test: the normal test
 * run leaves it out, and the README's command runs it.
 */
package example;

import android.content.Context;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.emitter.FlowDoubleEmitter;
import app.emitter.FlowLongEmitter;
import printerstub.AccessoryManagerShadow;
import printerstub.LanResponder;
import printerstub.PrinterConnectionShadow;
import printerstub.PrinterModel;
import printerstub.UsbHost;
import usbprinter.BroadcastScanThread;
import usbprinter.LanScanner;
import usbprinter.PrinterId;
import usbprinter.PrinterStatus;
import usbprinter.UsbPrinter;
import usbprinter.UsbScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrinterConnectionShadow.class, AccessoryManagerShadow.class})
public class Example {
    // The same bytes go to every printer, so each "printed:" block printed below should echo these
    // two lines.
    private static final byte[] RECEIPT = "Coffee 2.50\nTotal 2.50\n".getBytes(StandardCharsets.US_ASCII);

    // Null-tolerant one-line summary; finishPrint on an accessory returns null instead of
    // throwing, as UsbAccessoryTest shows.
    private static String describe(PrinterStatus status) {
        return status == null ? "null" : "offline=" + status.offline + " coverOpen=" + status.coverOpen
                + " paperPresent=" + status.paperPresent + " etbCounter=" + status.etbCounter;
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the messages UiMessage.report logs, to standard
        // output so any failure shows beside the results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // USB devices (mode 0)
        PrinterModel star = UsbHost.attachDevice("/dev/bus/usb/001/002", 0x0519, 0x0003, "ABCDEFGH1", true);
        PrinterModel escPos = UsbHost.attachDevice("/dev/bus/usb/001/003", 0x0519, 0x0002, "XYZ12345", true);
        // Set before any mode-0 call, the same way UsbPrinterTest's setUp sets it.
        UsbPrinter.appContext = context;
        // listPrinters returns a raw list of PrinterId, hence the cast, or null when nothing is
        // found; two devices are attached here, so the loop runs twice.
        for (Object printer : UsbPrinter.listPrinters(context)) {
            System.out.println("listPrinters: " + ((PrinterId) printer).id);
        }
        // The third argument goes into libContext and picks the status format, as the tests pair
        // "StarLine" with the automatic status and "ESCPOS" with the one-byte real-time status.
        printOnDevice(star, "USB:SN:ABCDEFGH1", "StarLine");
        printOnDevice(escPos, "USB:SN:XYZ12345", "ESCPOS");

        // USB accessory (mode 1)
        PrinterModel accessoryModel = UsbHost.attachAccessory("STAR", "UsSrN=ACC00001", true);
        // Only the keys are walked; an accessory whose serial is UsSrN=ACC00001 is listed as
        // USB:SN:ACC00001.
        for (PrinterId id : new UsbScanner(context).listAccessories().keySet()) {
            System.out.println("listAccessories: " + id.id);
            // This constructor connects at once; UsbAccessoryTest finds its reader thread alive
            // right after it returns.
            UsbPrinter printer = new UsbPrinter(context, id.id);
            printer.write2(RECEIPT, RECEIPT.length);
            // waitForReady starts a checked block and finishPrint ends it; on an accessory a
            // failure in either step is logged and finishPrint gives null, which describe prints.
            System.out.println(id.id + " waitForReady: " + describe(printer.waitForReady()));
            System.out.println(id.id + " finishPrint: " + describe(printer.finishPrint()));
            // close2 stops the reader thread; the model still holds what was printed, which is
            // read after it.
            printer.close2();
            System.out.print(id.id + " printed:\n" + new String(accessoryModel.printed(), StandardCharsets.US_ASCII));
        }

        // LAN
        System.setProperty("usbprinter.probeAddress", "127.0.0.1");
        // The probe-address property set just above sends the scan's probes to this machine, where
        // the responder answers once for each added printer with its MAC address, IP address and
        // name; try-with-resources closes it after the scan.
        try (LanResponder responder = new LanResponder()) {
            responder.addPrinter("02:00:00:00:00:01", "192.0.2.20", "Printer A");
            responder.addPrinter("02:00:00:00:00:02", "192.0.2.21", "Printer B");
            responder.start();
            LanScanner scanner = new LanScanner();
            // The scan thread reads running under the scanner's lock, so it is set the same way
            // and must be true before the thread starts.
            synchronized (scanner) {
                scanner.running = true;
            }
            // Each found printer arrives through reportPrinter with an id of "TCP:" plus its
            // reply's address, such as TCP:192.0.2.20.
            BroadcastScanThread scan = new BroadcastScanThread(scanner, InetAddress.getByName("127.0.0.1"),
                    found -> System.out.println("LAN: " + found.id + " " + found.macAddress));
            scan.start();
            // The scan ends a second after the last reply.
            scan.join();
        }

        // Preferences
        Continuation<Object> completion = new Continuation<>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        // The emitters are invoked directly with the no-op completion, so the values land in this
        // in-memory MutablePreferences and nothing is persisted.
        MutablePreferences preferences = PreferencesFactory.createMutable();
        Preferences.Key<Long> count = PreferencesKeys.longKey("count");
        Preferences.Key<Double> ratio = PreferencesKeys.doubleKey("ratio");
        new FlowLongEmitter(count, 42L, completion).invoke(preferences, completion);
        new FlowDoubleEmitter(ratio, 0.25, completion).invoke(preferences, completion);
        // Expected to print 42 and 0.25, the values EmitterTest asserts.
        System.out.println("preference count: " + preferences.get(count));
        System.out.println("preference ratio: " + preferences.get(ratio));
    }

    // Drives a mode-0 device the way a caller does: the no-argument constructor opens nothing,
    // deviceAddress and libContext are set first, and the first call (write2 here) connects.
    private static void printOnDevice(PrinterModel model, String address, String modelName) throws Exception {
        UsbPrinter printer = new UsbPrinter();
        printer.deviceAddress = address;
        printer.libContext = modelName;
        printer.write2(RECEIPT, RECEIPT.length);
        System.out.println(address + " readPrinterStatus: " + describe(printer.readPrinterStatus()));
        // In mode 0, waitForReady and finishPrint throw PrinterException on an offline printer or
        // a timeout, which would end run here.
        System.out.println(address + " waitForReady: " + describe(printer.waitForReady()));
        System.out.println(address + " finishPrint: " + describe(printer.finishPrint()));
        printer.close2();
        System.out.print(address + " printed:\n" + new String(model.printed(), StandardCharsets.US_ASCII));
    }
}
