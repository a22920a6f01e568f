/*
 * Drives a receipt printer over Android USB in one of two modes, fixed by the constructor used.
 * Direct mode finds a UsbDevice with vendor id 0x0519, checks permission, opens it and moves bytes
 * over the bulk endpoints of its first interface. Accessory mode opens a UsbAccessory, wraps its
 * file descriptor in streams and reads from a byte list that a StreamReaderThread fills. write2
 * and read carry the bytes; readPrinterStatus, waitForReady and finishPrint build on them by
 * sending StarLine or ESC/POS commands and polling the replies until a counter, a flag or a time
 * limit ends the wait. Many fields hold different types in each mode, so every cast must match
 * mode.
 */
package usbprinter;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import stage.PrintStage;
import message.UiMessage;
import status.StatusParser;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public final class UsbPrinter extends PrinterBase {
    /**
     * Product ids matched as ESC/POS-type devices during the direct-mode search; a match here sets
     * usingAccessory to true even in direct mode, which changes how read and claimInterface
     * behave.
     */
    public static final int[] escposProductIds = {0x02, 0x04, 0x06, 0x0a, 0x0c, 0x0e};

    // 0x0003: the one id of this vendor's printers that usb.ids documents
    public static final int[] starProductIds = {0x0003};
    /**
     * Read by connectDevice for the USB service, the duplicate check and permission requests, so
     * it must be set before any direct-mode transfer or those calls fail with a
     * NullPointerException.
     */
    public static Context appContext;

    /**
     * Collects the serials that validSerial accepts from vendor 0x0519 devices, then compares
     * every pair, so the result is true if any two match. For example, the serials ABC12345,
     * XYZ99999 and ABC12345 match at i = 0, j = 2. A refused permission returns false at once, so
     * devices after it are never checked.
     */
    public static boolean hasDuplicateSerial(Context context) throws PrinterException {
	ArrayList<String> serialList = new ArrayList<>();
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	for (UsbDevice device : manager.getDeviceList().values()) {
	    int vendorId = device.getVendorId();
	    if (vendorId != 0x0519)
		continue;
            // From Android 10, reading a device's serial number needs USB permission, so
            // permission is requested before validSerial calls getSerialNumber.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        UsbPermissionHelper checker = new UsbPermissionHelper(context, 10000);
		if (!checker.ensurePermission(device)) {
                     UiMessage.report("Permission denied");
		    return false;
		}
	    }
	    String serial = validSerial(device);
	    if (serial != null) serialList.add(serial);
        }
	boolean result = false;
        for (int i = 0; i < serialList.size(); i++) {
	    if (!serialList.get(i).isEmpty()) {
                for (int j = i + 1; j < serialList.size(); j++) {
		    if (serialList.get(i).equals(serialList.get(j)))
                        result = true;
		}
	    }
	}
	return result;
    }

    /**
     * Serials under 8 characters count as missing. Callers then fall back to the bus-device id
     * from usbPathToId. For example, "1234567" gives null and "ABC12345" is returned as it is.
     */
    public static String validSerial(UsbDevice device) {
        String s = device.getSerialNumber();
        // Reject serial numbers shorter than 8 characters.
	if (s == null || s.length() < 8) return null;
	return s;
    }

    // Convert deviceName of USB device such as /dev/bus/usb/003/019 to bus-device
    public static String usbPathToId(String deviceName) {
        String[] data = null;
	String busNumber = null, devNumber = null; 
        // The information about bus number and device is encoded in file path such as:
	//    /dev/bus/usb/003/019
	if (!deviceName.startsWith("/dev/bus/usb/"))
	    return null;
	data = (deviceName.substring(13)).split("/");
	busNumber = data[0].replaceFirst("^0+", "");
	devNumber = data[1].replaceFirst("^0+", "");
	if (busNumber == null || devNumber == null)
	    return null;
	return (busNumber + "-" + devNumber);
    }

    /**
     * Builds one PrinterId per attached vendor 0x0519 device that has at least one interface. It
     * returns null rather than an empty list when serials are duplicated or no USB device is
     * attached at all.
     */
    public static ArrayList listPrinters (Context context) throws PrinterException {
	ArrayList<PrinterId> printerList = new ArrayList<>();
	if (hasDuplicateSerial(context)) {
            UiMessage.report("USB serial number is duplicated.");
            return null;
        }
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList.isEmpty()) {
            UiMessage.report("Cannot find printer");
            return null;
        }
	for (UsbDevice device : deviceList.values()) {
	    int vendorId = -1;
	    String payload = "";
	    String serial = "";
            if (0 == device.getInterfaceCount())
                continue;
	    vendorId = device.getVendorId();
	    if (vendorId != 0x0519)
	        continue;
	    serial = validSerial(device);
	    
	    // A device with a valid serial gets the address "USB:SN:<serial>", for example
	    // "USB:SN:ABC12345", with the serial as the third field; connectDevice later matches it by
	    // dropping the "SN:" part.
	    if (serial != null) {
	        payload = "USB:SN:" + serial;
                device.getProductName();
                String payload2 = "";
                payload2 += serial;
                printerList.add(new PrinterId(payload, "", payload2));
		continue;
	    }
	    // A device without a valid serial is addressed by its bus-device id, so
	    // "/dev/bus/usb/003/019" becomes "USB:3-19".
	    payload = usbPathToId(device.getDeviceName());
	    if (payload != null) {
		payload = "USB:" + payload;
		device.getProductName();
                String payload2 = "";
                if (serial != null) payload2 += serial;
                printerList.add(new PrinterId(payload, "", payload2));
	    }
	}
        return printerList;
    }

    // UsbDevice when connected directly, received-byte buffer in accessory mode
    public Object device;
    /**
     * UsbDeviceConnection in direct mode; in accessory mode, the FileOutputStream that
     * openAccessory wraps around the accessory descriptor.
     */
    public Object connection;
    /**
     * Bulk IN endpoint in direct mode; in accessory mode, the ParcelFileDescriptor that close2
     * closes last.
     */
    public Parcelable transport;
    /**
     * Bulk OUT endpoint in direct mode; in accessory mode, the FileInputStream opened on the
     * accessory descriptor.
     */
    public Object outputChannel;
    /**
     * In direct mode, the timeout in milliseconds for bulk and control transfers and the lower
     * bound for finishPrint's wait. In accessory mode the constructor sets 1 up to API 28 and 0
     * after, and openAccessory uses it as its retry limit.
     */
    public int timeout;
    /**
     * Address string: its "USB:" or "USBVEN:" prefix and the part after the first colon drive
     * connectDevice, while accessory mode passes it to UsbScanner.findAccessory.
     */
    public String deviceAddress;
    /**
     * Lower bound of 10000 is applied wherever it is read; extendTimeouts raises it to 30000 in
     * direct mode, where waitForReady uses it.
     */
    public int printTimeout;
    /**
     * Limits how long direct-mode finishPrint waits for paper removal, and bounds accessory-mode
     * waitForReady with a floor of 10000.
     */
    public int paperTimeout;
    // Model name when connected directly, buffer lock in accessory mode
    public Object model;
    // Claimed UsbInterface when connected directly, reader thread in accessory mode
    public Object readerThread;
    /**
     * In accessory mode this is true while the streams are open: openAccessory returns early when
     * it is set and close2 clears it. In direct mode it marks an ESC/POS product-id match.
     */
    public boolean usingAccessory;
    // Address type when connected directly, paper removal timeout in accessory mode
    public int connectionType;
    // Model string when connected directly, Context in accessory mode
    public Object libContext;
    /**
     * UsbManager in direct mode; in accessory mode, a PrintStage wrapping another PrintStage whose
     * delegate is this object, so waitForReady and finishPrint reach this printer through
     * manager.delegate.delegate.
     */
    public Object manager;
    // 0: direct USB device, 1: USB accessory
    public final int mode;

    /**
     * Runs lazily before every direct-mode transfer. It returns at once once device is set, which
     * also makes it a no-op in accessory mode, where device holds the byte list. Each failure is
     * reported through UiMessage and leaves connection null, so read and write2 then throw.
     * deviceAddress and libContext, here a String, must be set first.
     */
    public void connectDevice() throws PrinterException {
        String targetAddress = this.deviceAddress;
        if (null != this.device)
            return;
        // Type 3 searches both product-id lists, type 2 only the ESC/POS list and type 1 only the
        // StarLine list. Any address without either prefix ends up as type 1.
        if (targetAddress.toUpperCase().startsWith("USB:"))
            this.connectionType = 3;
        else if (targetAddress.toUpperCase().startsWith("USBVEN:"))
            this.connectionType = 2;
        else if (targetAddress.toUpperCase().startsWith(""))
            this.connectionType = 1;
        // A duplicated serial would make a serial-based match ambiguous, so no device is selected.
        if (hasDuplicateSerial(appContext)) {
            UiMessage.report("USB serial number is duplicated.");
            return;
        }
        int portNumber;
        String serialNumber = "";
        // A number after the colon selects the n-th matching printer; anything else
        // is matched against the serial number or the bus-device id.
        int selectorStart = targetAddress.indexOf(":") + 1;
        // Examples: "USB:2" gives portNumber 2, the second matching device. "USB:SN:ABC12345"
        // gives portNumber 0 with serialNumber "SN:ABC12345". "USB:" gives portNumber 1. An
        // address without a colon uses the whole string as the selector.
        if (targetAddress.length() > selectorStart) {
            boolean allDigits = true;
            String selector = targetAddress.substring(selectorStart);
            for (int i = 0; i < selector.length(); i++)
                if (!Character.isDigit(selector.charAt(i))) {
                    allDigits = false;
                    break;
                }
            try {
                // "USB:0" parses to 0 and so falls into serial matching with serialNumber "0".
                portNumber = allDigits ? Integer.parseInt(selector) : 0;
                if (portNumber == 0)
                    serialNumber = selector;
            } catch (NumberFormatException e) {
                // An all-digit selector too large for an int, such as "99999999999", fails to
                // parse and selects the first printer.
                portNumber = 1;
            }
        } else {
            portNumber = 1;
        }
        // The exact strings "ESCPOS" and "StarLine" stored here are what readPrinterStatus,
        // waitForReady and finishPrint compare against to choose their command sets.
        if (((String)this.libContext).toUpperCase(Locale.US).contains("ESCPOS")) {
            this.model = "ESCPOS";
        } else {
            this.model = "StarLine";
        }
        this.manager = appContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = ((android.hardware.usb.UsbManager)this.manager).getDeviceList();
        if (deviceList.isEmpty()) {
            UiMessage.report("Cannot find printer");
            return;
        }
        Set<String> keySet = deviceList.keySet();
        // The n-th device is counted in this key order, which follows the HashMap's iteration and
        // not bus or device numbering.
        String keys[] = new String[keySet.size()];
        keySet.toArray(keys);
        int escposIds[] = escposProductIds;
        int starIds[] = starProductIds;
        UsbDevice thisDevice = null;
        // Counting branch. counter rises once for each listed product id a device matches,
        // checking the StarLine list before the ESC/POS list. Trace with portNumber 2 and type 3:
        // device A with id 0x03 gives counter 1, then device B with id 0x04 gives counter 2 in the
        // ESC/POS list, so B is chosen with usingAccessory true. Permission is only checked after
        // the search.
        if (portNumber > 0) {
            int counter = 0;
            boolean found = false;
            search:
            for (int i = 0; i < keys.length; i++) {
                thisDevice = deviceList.get(keys[i]);
                if (thisDevice.getVendorId() == 0x0519) {
                    if (this.connectionType == 3 ||
                        this.connectionType == 1) {
                        for (int j = 0; j < starIds.length; j++) {
                            if (starIds[j] == thisDevice.getProductId())
                                counter ++;
                            if (counter == portNumber) {
                                this.usingAccessory = false;
                                found = true;
                                break search;
                            }
                        }
                    }
                    if (this.connectionType == 3 ||
                        this.connectionType == 2) {
                        for (int j = 0; j < escposIds.length; j++) {
                            if (escposIds[j] == thisDevice.getProductId())
                                counter ++;
                            if (counter == portNumber) {
                                this.usingAccessory = true;
                                found = true;
                                break search;
                            }
                        }
                    }
                }
            }
            // Without this, thisDevice would still point at the last device the loop visited.
            if (!found)
                thisDevice = null;
            this.device = thisDevice;
        } else {
            // Matching branch. Only devices with a listed product id, granted permission and at
            // least one interface are compared, and the first one that matches ends the search.
            boolean found = false;
            search:
            for (int i = 0; i < keys.length; i++) {
                thisDevice = deviceList.get(keys[i]);
                if (thisDevice.getVendorId() == 0x0519) {
                    if (this.connectionType == 3 ||
                        this.connectionType == 1) {
                        for (int j = 0; j < starIds.length; j++) {
                            if (starIds[j] == thisDevice.getProductId() &&
                        	ensurePermission(appContext, thisDevice ) &&
	                        thisDevice.getInterfaceCount() > 0) {
			        String commonSerial = validSerial(thisDevice);
                                String serialViaDevName = usbPathToId(thisDevice.getDeviceName());
                                // Three forms are tried in turn: the selector without its first
                                // three characters, so "SN:ABC12345" matches serial ABC12345; the
                                // whole selector against the serial; and the whole selector
                                // against the bus-device id, so "3-19" matches
                                // /dev/bus/usb/003/019.
                                if (serialNumber.substring(3).equals(commonSerial)) {
                                    this.usingAccessory = false;
                                    found = true;
                                    break search;
                                }
                         	if (serialNumber.equals(commonSerial)) {
                                    this.usingAccessory = false;
                                    found = true;
                                    break search;
                                }
                        	if (serialNumber.equals(serialViaDevName)) {
                                    this.usingAccessory = false;
                                    found = true;
                                    break search;
                                }
		            }
	                }
                    }
                    if (this.connectionType == 3 ||
                        this.connectionType == 2) {
                        for (int j = 0; j < escposIds.length; j++) {
                            if (escposIds[j] == thisDevice.getProductId() &&
                        	ensurePermission(appContext, thisDevice ) &&
	                        thisDevice.getInterfaceCount() > 0) {
			        String commonSerial = validSerial(thisDevice);
                                String serialViaDevName = usbPathToId(thisDevice.getDeviceName());
                                if (serialNumber.substring(3).equals(commonSerial)) {
                                    this.usingAccessory = true;
                                    found = true;
                                    break search;
                                }
                         	if (serialNumber.equals(commonSerial)) {
                                    this.usingAccessory = true;
                                    found = true;
                                    break search;
                                }
                        	if (serialNumber.equals(serialViaDevName)) {
                                    this.usingAccessory = true;
                                    found = true;
                                    break search;
                                }
		            }
	                }
                    }
                }
            }
            if (!found)
                thisDevice = null;
            this.device = thisDevice;
        }
        UsbDevice thisDevice1 = (android.hardware.usb.UsbDevice)this.device;
        if (null == thisDevice1) {
            UiMessage.report("Cannot find star micronics printer");
            return;
        }
        if (0 == thisDevice1.getInterfaceCount()) {
            UiMessage.report("Cannot find printer");
            return;
        }
        // Only interface 0 is used, and it is kept in readerThread so that claimInterface and
        // close2 can release the same interface later.
        UsbInterface thisI = ((android.hardware.usb.UsbDevice)this.device).getInterface(0);
        this.readerThread = thisI;
        int count = thisI.getEndpointCount();
        // If the interface has several endpoints in one direction, the last one of each direction
        // is kept.
        for (int i = 0; i < count; i++) {
            UsbEndpoint thisEndpoint = ((android.hardware.usb.UsbInterface)this.readerThread).getEndpoint(i);
            if (thisEndpoint.getDirection() == UsbConstants.USB_DIR_IN)
                this.transport = thisEndpoint;
            else if (thisEndpoint.getDirection() == UsbConstants.USB_DIR_OUT)
                this.outputChannel = thisEndpoint;
        }
        // Both directions are required: write2 sends on the OUT endpoint and read polls the IN
        // endpoint.
        if (this.transport == null ||
            this.outputChannel == null) {
            UiMessage.report("Missing usb endpiont");
            return;
        }
        ensurePermission(appContext, (android.hardware.usb.UsbDevice)this.device);
        // Permission is requested once more and then checked directly. On refusal device is
        // cleared, so the next transfer searches again.
        if (!((android.hardware.usb.UsbManager)this.manager).hasPermission(
                                                      (android.hardware.usb.UsbDevice)this.device)) {
            this.device = null;
            UiMessage.report("Permission denied");
            return;
        }
        UsbDeviceConnection thisConn = ((android.hardware.usb.UsbManager)this.manager).openDevice(
                                                                        (android.hardware.usb.UsbDevice)this.device);
        this.connection = thisConn;
        if (thisConn == null) {
            UiMessage.report("unable to connect to printer");
            return;
        }
        // force is true for StarLine ids, which detaches any kernel driver bound to the interface,
        // and false for ESC/POS ids.
        boolean result = thisConn.claimInterface(
                                   (android.hardware.usb.UsbInterface)this.readerThread, !this.usingAccessory);
        if (!result) {
            // Connection and device are both cleared so that the next transfer reconnects from the
            // search instead of returning early.
            thisConn.close();
            this.connection = null;
            this.device = null;
            UiMessage.report("unable to claim interface");
            return;
        }
        // For product ids 3 to 6, a standard GET_DESCRIPTOR request reads the device descriptor.
        // The values are bmRequestType 0x80 (device to host), request 6, wValue 1<<8 (descriptor
        // type 1, index 0), 18 bytes (the descriptor's length) and 200 ms. A short reply is
        // reported but the connection stays open.
        if (((android.hardware.usb.UsbDevice)this.device).getProductId() == 3 ||
            ((android.hardware.usb.UsbDevice)this.device).getProductId() == 4 ||
            ((android.hardware.usb.UsbDevice)this.device).getProductId() == 5 ||
            ((android.hardware.usb.UsbDevice)this.device).getProductId() == 6) {
            byte buf[] = new byte[18];
            int ret = ((android.hardware.usb.UsbDeviceConnection)this.connection).controlTransfer(0x80, 
                                                                                                     6, 
                                                                                          1 << 8, 
                                                                                                 0, 
                                                                                               buf, 
                                                                                         buf.length, 
                                                                                                200);
            if (ret != buf.length) {
                UiMessage.report("unable to get device descriptor");
                return;
            }
        }
    }

    @Override
    public final int read(byte[] data, int offset, int length) throws PrinterException {
        // Mode 0 reads from the USB IN endpoint; mode 1 drains the byte list that the accessory
        // reader fills.
        switch (this.mode) {
            case 0: {
                int timeout = this.timeout;
                this.connectDevice();
                if (this.connection == null) {
                    throw new PrinterException("unable to connect to printer", 0);
                }
                byte[] tmpData = new byte[2];
                int ret = 0;
                // For ESC/POS ids, a vendor IN control request (type 192, request 3, wValue =
                // length) returns two bytes first; if both are zero, 0 is returned without a bulk
                // read.
                if (this.usingAccessory) {
                    ((android.hardware.usb.UsbDeviceConnection)this.connection).controlTransfer(192, 
                                                                                              3,
                                                                                         length, 
                                                                                              0,
                                                                                        tmpData, 
                                                                                              2,
                                                                                    this.timeout);
                    if (tmpData[0] == 0 && tmpData[1] == 0)
                        return ret;
                }
                // The bulk read fills data from index 0 for up to data.length bytes, waiting at
                // most timeout milliseconds. A negative result from an error or timeout becomes 0,
                // which callers treat as "nothing yet" and keep polling.
                int count = ((android.hardware.usb.UsbDeviceConnection)this.connection).bulkTransfer(
                                                                                        (UsbEndpoint)this.transport,
                                                                                        data,
                                                                                        data.length,
                                                                                        timeout);
                return (count >= 0) ? count : 0;
            }
            default: {
                int count;
                // model is the lock object in accessory mode, the same one openAccessory and
                // close2 hold when clearing the list. Bytes are taken from the head, up to length
                // of them, and written from data[0]. The call never blocks and returns 0 when the
                // list is empty.
                synchronized (this.model) {
                    ArrayList thisByteArrayList = (ArrayList)this.device;
                    count = 0;
                    for (int i = 0; i < length && !thisByteArrayList.isEmpty(); i++) {
                        data[count] = (Byte)thisByteArrayList.get(0);
                        thisByteArrayList.remove(0);
                        count++;
                    }
                }
                return count;
            }
        }
    }

    public PrinterStatus readPrinterStatus() throws PrinterException {
        // connectDevice returns at once in accessory mode, and model there is a plain Object that
        // matches neither branch, so accessory mode gets an empty, unparsed PrinterStatus.
        this.connectDevice();
        PrinterStatus status = new PrinterStatus();
        byte[] data = status.rawData;
        if ("StarLine".equals(this.model)) {
            // Older bytes are drained into a throwaway buffer first. A following read of at least
            // 7 bytes counts as a complete status and is parsed without sending anything.
            byte[] trashData = new byte[100];
            read(trashData, 0, trashData.length);
            status.rawLength = read(data, 0, data.length);
            if (7 <= status.rawLength) {
                StatusParser.parseStarLine(status);
                return status;
            }
            byte[] writeData = new byte[] {0x1b, 0x1e, 0x61, 0x01}; // ESC RS a 1: automatic status on
            write2(writeData, 4);
            long startTime = System.currentTimeMillis();
            boolean isFirst = true;
            // This loop does not sleep. Each read is paced by the bulk-transfer timeout, and a
            // null result after 3 seconds is what callers turn into their timeout exceptions.
            while (true) {
                status.rawLength = read(data, 0, data.length);
                if (7 <= status.rawLength) {
                    // Skip the first complete status after the request.
                    if (isFirst) {
                        isFirst = false;
                        continue;
                    }
                    StatusParser.parseStarLine(status);
                    return status;
                }
                // If it passes 3 seconds, it is a timeout.
                if (3000 < System.currentTimeMillis() - startTime) {
                   UiMessage.report("unable to read status");
                   return null;
		}
            }
        }
        if ("ESCPOS".equals(this.model)) {
            // startTime is taken once, so the 3-second limit covers all three queries together,
            // not each one.
            long startTime = System.currentTimeMillis();
            byte[] writeData = new byte[] {0x1d, 0x61, 0x00, 0x1b, 0x3d, 0x01}; // GS a 0: automatic status off; ESC = 1: select the printer
            write2(writeData, 6);

            writeData = new byte[] {0x10, 0x04, 0x01}; // DLE EOT 1: printer status
            write2(writeData, 3);
            // A reply is accepted when bits 1 and 4 are set and bits 0 and 7 are clear in its
            // first byte. For example, 0x16 passes because 0x16 & 0x93 is 0x12, and 0x10 fails.
            // readFiltered has already removed automatic status blocks.
            while ((status.rawLength = readFiltered(data, data.length)) < 1 || (data[0] & 0x93) != 0x12) {
                if (3000 < System.currentTimeMillis() - startTime) {
                    UiMessage.report(
                              "There was no response of the printer within the timeout period.");
                    return null;
                }
                try {Thread.sleep(10);}
                catch (InterruptedException e) {}
            }
            StatusParser.parseEscPos(status, "Online/CashDrawer");
            boolean isOffline = status.offline;
            writeData = new byte[] {0x10, 0x04, 0x02}; // DLE EOT 2: offline cause status
            write2(writeData, 3);
            while ((status.rawLength = readFiltered(data, data.length)) < 1 || (data[0] & 0x93) != 0x12) {
                if (3000 < System.currentTimeMillis() - startTime) {
                    UiMessage.report(
                              "There was no response of the printer within the timeout period.");
                    return null;
                }
                try {Thread.sleep(10);}
                catch (InterruptedException e) {}
            }
            StatusParser.parseEscPos(status, "CoverOpen");
            boolean isOpen = status.coverOpen;
            boolean isOpenStatus = status.offline;
            writeData = new byte[] {0x10, 0x04, 0x04}; // DLE EOT 4: roll paper sensor status
            write2(writeData, 3);
            while ((status.rawLength = readFiltered(data, data.length)) < 1 || (data[0] & 0x93) != 0x12) {
                if (3000 < System.currentTimeMillis() - startTime) {
                    UiMessage.report(
                              "There was no response of the printer within the timeout period.");
                    return null;
                }
                try {Thread.sleep(10);}
                catch (InterruptedException e) {}
            }
            StatusParser.parseEscPos(status, "PaperEmpty");
            boolean isNoPaper = status.offline;
            // coverOpen is taken from the second reply and restored here, so the third parse does
            // not decide it. offline combines all three replies, so any one of offline, cover open
            // or paper end marks the printer offline.
            status.coverOpen = isOpen;
            status.offline = isOffline || isOpenStatus || isNoPaper;
            return status;
        }
        return status;
    }

    /**
     * Opens the accessory at most once: it returns early while usingAccessory is set. Each failure
     * is reported and returns with connection still null, which makes write2 throw "Write failed."
     */
    public void openAccessory() throws PrinterException {
        if (this.usingAccessory)
            return;
        UsbAccessory thisAccessory = new UsbScanner((Context)this.libContext)
	                                                                           .findAccessory(this.deviceAddress);
        if (null == thisAccessory) {
            UiMessage.report("Device not found.");
            return;
        }
        boolean result = new UsbPermissionHelper((Context)this.libContext).ensurePermission(thisAccessory);
        if (!result) {
            UiMessage.report("Permission denied");
            return;
        }
        UsbManager manager = (UsbManager)((Context)this.libContext).getSystemService(Context.USB_SERVICE);
        if (null == manager) {
            UiMessage.report("Get system service failed.");
            return;
        }
        ParcelFileDescriptor thisParcelFileDescriptor = null;
        int i = 0;
        // Retries are 500 ms apart and number timeout + 1 in all. With timeout 1 (API 28 and
        // below), a failed first attempt sleeps and tries once more before the i >= 1 check ends
        // the loop; with timeout 0 there is only one attempt.
        while (null == thisParcelFileDescriptor) {
            thisParcelFileDescriptor = manager.openAccessory(thisAccessory);
            if (thisParcelFileDescriptor != null || i >= this.timeout) break;
            try {Thread.sleep(500);}
            catch (InterruptedException e) {}
            i++;
        }
        if (null == thisParcelFileDescriptor) {
            UiMessage.report("Open failed.");
            return;
        }
        FileDescriptor fd = thisParcelFileDescriptor.getFileDescriptor();
        FileInputStream inStream = new FileInputStream(fd);
        FileOutputStream outStream = new FileOutputStream(fd);
        // Builds the chain manager -> PrintStage(9) -> PrintStage(10) -> this; waitForReady and
        // finishPrint in accessory mode follow it to reach readStatus and write2.
        PrintStage thisStage = new PrintStage(10, this);
        this.transport = thisParcelFileDescriptor;
        this.outputChannel = inStream;
        this.connection = outStream;
        this.manager = new PrintStage(9, thisStage);
        this.usingAccessory = true;
        ((StreamReaderThread)this.readerThread).start();
        try {Thread.sleep(20);}
        catch (InterruptedException e) {return;}
        synchronized (this.model) {
            ((ArrayList)this.device).clear();
        }
    }

    @Override
    public final void close2() {
        // Mode 0 releases interface 0 and closes the connection. Clearing device makes the next
        // transfer run the full connectDevice search again.
        switch (this.mode) {
            case 0:
                if (this.connection != null) {
                    ((UsbDeviceConnection)this.connection).releaseInterface((android.hardware.usb.UsbInterface)this.readerThread);
                    ((UsbDeviceConnection)this.connection).close();
                }
                this.connection = null;
                this.readerThread = null;
                this.device = null;
                return;
            default:
                if (!this.usingAccessory) {
                    return;
                }
                // The flag is cleared before anything else, so a later openAccessory reopens
                // instead of returning early.
                this.usingAccessory = false;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    try {
                        Thread.sleep(20);
                        if (((StreamReaderThread)this.readerThread).isAlive()) {
                            byte[] data = new byte[]{0x1b, 0x06, 0x01}; // ESC ACK SOH: the printer answers, which wakes the reader
                            ((FileOutputStream)this.connection).write(data, 0, 3);
                        }
                    }
                    catch (Exception e) {
                    }
                }
                // Each close is wrapped on its own, so one IOException does not stop the others
                // from running. The reader is joined only after the descriptor is closed.
                try {
                    ((FileInputStream)this.outputChannel).close();
                }
                catch (IOException e) {
                }
                this.outputChannel = null;
                try {
                    ((FileOutputStream)this.connection).close();
                }
                catch (IOException e) {
                }
                this.connection = null;
                try {
                    ((ParcelFileDescriptor)this.transport).close();
                }
                catch (IOException e) {
                }
                this.transport = null;
                this.manager = null;
                try {
                    ((StreamReaderThread)this.readerThread).join();
                }
                catch (InterruptedException e) {
                }
                // A Java Thread can be started only once, so a fresh reader is made here for the
                // next openAccessory to start.
                this.readerThread = new StreamReaderThread(this);
                synchronized (this.model) {
                    ((ArrayList)this.device).clear();
                }
                return;
        }
    }

    @Override
    public final void write2(byte[] data, int length) throws PrinterException {
        switch (this.mode) {
            case 0: {
                // Mode 0 connects lazily and sends in chunks of at most 0x4000 (16384) bytes. With
                // length 40000 equal to data.length, the chunks are 16384, 16384 and 7232, each
                // resliced from data at the new offset. A zero-byte transfer stops silently, and a
                // negative one is reported without throwing.
                this.connectDevice();
                if (this.connection == null) {
                    throw new PrinterException("unable to connect to printer", 0);
                }
                byte[] data2 = new byte[length];
                System.arraycopy(data, 0, data2, 0, length);
                int offset = 0;
                while (offset < length) {
                    int count = 0x4000;
                    if (0x4000 >= data2.length) {
                        count = data2.length;
                    }
                    int ret = ((UsbDeviceConnection)this.connection).bulkTransfer((UsbEndpoint)this.outputChannel, data2, count, this.timeout);
	            if (ret == 0) {
                        return;
                    } else if (ret < 0) {
                        UiMessage.report("unable to claim write");
                        return;
                    }
                    offset += ret;
                    data2 = new byte[data.length - offset];
                    System.arraycopy(data, offset, data2, 0, data2.length);
                }
                return;
            }
            default:
                // Accessory writes open the accessory on demand and send all length bytes in one
                // call; an IOException is reported, not thrown.
                this.openAccessory();
                if (this.connection == null) {
                    throw new PrinterException("Write failed.", 0);
                }
                try {
                    FileOutputStream outStream = (FileOutputStream)this.connection;
                    outStream.write(data, 0, length);
                }
                catch (IOException e) {
                    UiMessage.report("Write failed.");
                }
                return;
        }
    }

    /**
     * Reads once and copies into output everything except 4-byte automatic status blocks, so
     * output must hold at least bufferLen bytes. Example: 10 00 00 00 16 gives output 16 and
     * returns 1.
     */
    public int readFiltered(byte[] output, int bufferLen) throws PrinterException {
	byte[] data = new byte[bufferLen];
	int dataPos = 0;
	int ret = read(data, 0, bufferLen);
	int i = 0;
	while (i < ret) {
	    // Skip 4-byte blocks matching the status pattern.
	    if (ret - i >= 4 && (data[i] & 0x93) == 0x10 && (data[i + 1] & 0x90) == 0x00
	        && (data[i + 2] & 0x90) == 0x00 && (data[i + 3] & 0x90) == 0) {
		i += 4;
		continue;
	    }
  	    output[dataPos++] = data[i++];
	}
	return dataPos;
    }

    @Override
    public final void extendTimeouts() {
        switch (this.mode) {
            case 0:
                this.printTimeout = 30000;
                break;
            default:
                this.paperTimeout = 30000;
                break;
        }
    }

    @Override
    public final PrinterStatus waitForReady() throws PrinterException {
        int executionTime;
        switch (this.mode) {
          case 0: {
             try {
                 if ("StarLine".equals(this.model)) {
                     byte[] bArray = new byte[] {0x1b, 0x1e, 0x61, 0x01}; // ESC RS a 1: automatic status on
                     write2(bArray, 4);
                 }
                 byte[] bData = null;
                 if ("StarLine".equals(this.model)) {
                     bData = new byte[] {0x17};
                 } else if ("ESCPOS".equals(this.model)) {
                     bData = new byte[] {0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00, 0x1b, 0x1d, 0x03, 0x01, 0x00, 0x00}; // ESC GS ETX 2 0 0: clear the print-end counter; ESC GS ETX 1 0 0: count the end of printing
                 }
                 write2(bData, bData.length);
                 bData = new byte[] {0x1b, 0x1e, 0x45, 0x00, 0x17, 0x17}; // ESC RS E 0: clear the ETB counter; ETB, ETB: count to 2 once printed
                 write2(bData, 6);
                 if (10000 < this.printTimeout)
                     executionTime = this.printTimeout;
                 else
              	     executionTime = 10000;
                 long startTime = System.currentTimeMillis();

                 if ("StarLine".equals(this.model)) {
                     // The first status is read and thrown away; after that, polling every 500 ms
                     // stops on offline or when the ETB counter reaches 2, the value the two ETBs
                     // sent above produce.
                     readPrinterStatus();
                     do {
                         PrinterStatus status = readPrinterStatus();
                         if (status == null) {
                             throw new TimeoutException("There was no response of the printer within the timeout period.");
                         }
                         if (status.offline || status.etbCounter == 2) {
                            return status;
                         }
                         try {
                             Thread.sleep(500);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                     } while (System.currentTimeMillis() - startTime <= executionTime);
                     throw new TimeoutException("There was no response of the printer within the timeout period.");
                 }
                 // ESC/POS wait: each round sends DLE EOT 1 and reads until bytes arrive. A reply
                 // of 8 or more bytes whose counter byte (see parseStatusByte) is positive marks
                 // completion. With 9 or more bytes, a status byte found beside the counter block
                 // ends the loop straight away; with exactly 8, the next non-empty read is taken
                 // first.
                 boolean isValid = false;
                 while (true) {
                      byte[] data = new byte[64];
                      bData = new byte[] {0x10, 0x04, 0x01}; // DLE EOT 1: printer status
                      write2(bData, 3);
                      int size = 0;
                      while (size == 0) {
                          size = readFiltered(data, data.length);
                          if (System.currentTimeMillis() - startTime > executionTime) {
                              throw new TimeoutException("There was no response of the printer within the timeout period.");
	                  }
                          try {
                              Thread.sleep(10);
                          } catch (InterruptedException e) {
                          }
                      }
                      if (size >= 8 && parseStatusByte(data) > 0) {
		          if (size >= 9) {
                              if (findStatusByte(data) != 0) {
                                  break;
			      }
		          } else {
                              size = 0;
                              while (size == 0) {
                       	          data = new byte[64];
                       	          size = readFiltered(data, data.length);
                       	          try {
                                      Thread.sleep(10);
                       	          } catch (InterruptedException e) {
                       	          }
                       	          if (System.currentTimeMillis() - startTime > executionTime) {
                                      throw new TimeoutException("There was no response of the printer within the timeout period.");
                       	          }
                              }
		          }
                          isValid = true;
	              }
                      if (size >= 1 && size < 8) {
                          byte statusByte = findStatusByte(data);
                          // Parsed as (statusByte != 0 && bit 3 set) || isValid, so a short reply
                          // with bit 3 (0x08) set, which finishPrint treats as offline, also ends
                          // the wait.
                          if (statusByte != 0 && (statusByte & 0x08) == 0x08 || isValid) {
                              break;
                          }
                      }
                      if (System.currentTimeMillis() - startTime > executionTime) {
                          throw new TimeoutException("There was no response of the printer within the timeout period.");
                      }
                      try {
                          Thread.sleep(200);
                      } catch (InterruptedException e) {
                      }
                 }
                 return this.readPrinterStatus();
             }
             catch (TimeoutException e) {
                 throw new PrinterException(e.getMessage(), 0);
             }
             catch (PrinterException e) {
                 UiMessage.report("can not write to printer");
             }
             return null;
          }
          default: {
            if (10000 < this.paperTimeout) {
                executionTime = this.paperTimeout;
            } else {
        	executionTime = 10000;
            }
            // manager.delegate is the PrintStage built with 10, whose delegate is this printer;
            // readStatus and write2 go through that stage.
            PrintStage thisStage = (PrintStage)((PrintStage)this.manager).delegate;
            byte[] data = new byte[] {0x1b, 0x40, 0x1b, 0x1e, 0x45, 0x00, 0x17}; // ESC @: initialize; ESC RS E 0: clear the ETB counter; ETB: count to 1 once printed
            ((UsbPrinter)thisStage.delegate).write2(data, 7);
            long startTime = System.currentTimeMillis();
            while (true) {
                PrinterStatus thisStatus = thisStage.readStatus();
                // Returns on offline, or once the ETB counter shows 1 after the clear and single
                // ETB above, polling every 200 ms; a timeout reports and returns null.
                if (thisStatus.offline) {return thisStatus;}
                if (thisStatus.etbCounter == 1) {return thisStatus;}
                if (System.currentTimeMillis() - startTime > executionTime) {
                    UiMessage.report("There was no response of the printer within the timeout period.");
                    return null;
                }
                try {Thread.sleep(200);}
                catch (InterruptedException e) {e.printStackTrace();}
            }
          }
        }
    }

    @Override
    public final PrinterStatus finishPrint() throws PrinterException {
        switch (this.mode) {
            case 0: {
                try {
                    // Direct mode first requires an online printer and, for StarLine, a checked
                    // block before it sends the end-of-document commands.
                    PrinterStatus status = readPrinterStatus();
                    if (status == null) {
                        throw new TimeoutException("There was no response of the printer within the timeout period.");
                    }
                    if (status.offline) {
                        throw new PrinterException("Printer is offline", 0);
                    }
                    if ("StarLine".equals(this.model) && !status.checkedBlockAvailable) {
                        throw new PrinterException("Checked block is not available for this printer", 0);
                    }
		   byte[] data = null;
                   if ("StarLine".equals(this.model)) {
                       data = new byte[] {0x1b, 0x1e, 0x61, 0x01}; // ESC RS a 1: automatic status on
                   } else {
                       data = new byte[] {0x1b, 0x1d, 0x03, 0x02, 0x00, 0x00}; // ESC GS ETX 2 0 0: clear the print-end counter
                   }
                   this.write2(data, data.length);
                   data = null;
                   if ("StarLine".equals(this.model)) {
                       data = new byte[] {0x1b, 0x1e, 0x45, 0x00}; // ESC RS E 0: clear the ETB counter
                   } else if ("ESCPOS".equals(this.model)) {
                       data = new byte[] {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00}; // ESC GS ETX 4 0 0: end of document, waits for printing
	           }
                   this.write2(data, data.length);
                   // The wait limit is the larger of timeout and 10000 milliseconds.
                   int executionTime = this.timeout;
                   if (10000 >= executionTime) {
                       executionTime = 10000;
                   }
                   long startTime = System.currentTimeMillis();
                   if ("StarLine".equals(this.model)) {
                       byte[] data2 = new byte[] {0x17}; // ETB: count to 1 once printed
                       this.write2(data2, 1);
                       // Done when the ETB counter is 1 and no paper is present. While paper is
                       // still present, only paperTimeout applies and continue skips the general
                       // limit; offline throws at any point.
                       while (true) {
                           status = this.readPrinterStatus();
                           if (status == null) {
                               throw new TimeoutException("There was no response of the printer within the timeout period.");
                           }
                           if (status.offline) {
                               throw new PrinterException("Printer is offline", 0);
                           }
                           if (status.etbCounter == 1 && !status.paperPresent) {
		               break;
		           }
                           try {
                               Thread.sleep(500);
	                   }
                           catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                           long now = System.currentTimeMillis();
                           if (status.paperPresent) {
                               if (now - startTime > this.paperTimeout) {
                                   throw new PrinterException(
                                                              "Paper was not removed.", 0);
		               }
                               continue;
                           }
                           if (now - startTime > executionTime) {
                               throw new TimeoutException("There was no response of the printer within the timeout period.");
                           }
                       }
                   } else {
                       byte[] bData = new byte[] {0x1b, 0x1d, 0x03, 0x00, 0x00, 0x00}; // ESC GS ETX 0 0 0: print-end counter, 0 after the clear
                       write2(bData, 6);
                       // Same polling shape as in waitForReady, but completion needs a counter
                       // reply whose counter byte is 0, and a short reply with offline bit 0x08
                       // throws instead of ending the wait.
                       boolean isValid = false;
                       while (true) {
                            data = new byte[64];
                            byte[] bData2 = new byte[] {0x10, 0x04, 0x01}; // DLE EOT 1: printer status
                            this.write2(bData2, 3);
                            int size = 0;
                            while (size == 0) {
                                size = readFiltered(data, data.length);
                                if (System.currentTimeMillis() - startTime > executionTime) {
                                    throw new TimeoutException("There was no response of the printer within the timeout period.");
		                }
                                try {
                                    Thread.sleep(10);
		                }
                                catch (InterruptedException e) {
                                }
                            }
                            if (size >= 8 && parseStatusByte(data) == 0) {
                                    if (size >= 9) {
                                        if (findStatusByte(data) != 0) {
                                            break;
		                        }
		                    } else {
                                        size = 0;
                                        while (size == 0) {
                                            data = new byte[64];
                                            size = readFiltered(data, data.length);
                                            if (System.currentTimeMillis() - startTime > executionTime) {
                                                throw new TimeoutException("There was no response of the printer within the timeout period.");
                                            }
                                            try {
                                                Thread.sleep(10);
                                            }
                                            catch (InterruptedException e) {
                                            }
	            	                }
	       		            }
                                isValid = true;
		            }
                            if (size >= 1 && size < 8) {
                                byte statusByte = findStatusByte(data);
                                if (statusByte != 0 && (statusByte & 0x08) == 0x08) {
                                    throw new PrinterException("Printer is offline", 0);
                                }
                                if (isValid) {
                                    break;
                                }
	                    }
                            if (System.currentTimeMillis() - startTime > executionTime) {
                                throw new TimeoutException("There was no response of the printer within the timeout period.");
	                    }
                            try {
                                Thread.sleep(200);
			    }
                            catch (InterruptedException e) {
                            }
	                }
                       status = this.readPrinterStatus();
	           }
                   // Sent after both the StarLine and the ESC/POS waits, just before the status is
                   // returned.
                   this.write2(new byte[] {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00}, 6); // ESC GS ETX 3 0 0: start of the next document
                   return status;
	        }
                catch (TimeoutException e) {
                    throw new PrinterException(e.getMessage(), 0);
	        }
            }
	    default: {
                // The wait limit is the larger of printTimeout and 10000 milliseconds. Per its
                // field comment, connectionType holds the paper-removal limit here, which the
                // constructor sets to 10000; a negative value falls back to the general limit.
                int executionTime = Math.max(this.printTimeout, 10000);
                PrintStage thisStage = (PrintStage)((PrintStage)this.manager).delegate;
                UsbPrinter printer = (UsbPrinter)thisStage.delegate;
                int paperLimit = this.connectionType;
                if (paperLimit < 0) {
                    paperLimit = executionTime;
                }
                PrinterStatus status = thisStage.readStatus();
                if (status.offline) {
                    UiMessage.report("Printer is offline");
                    return null;
                }
                if (!status.checkedBlockAvailable) {
                    UiMessage.report("Checked block is not available for this printer");
                    return null;
                }
                printer.write2(new byte[] {0x1b, 0x1d, 0x03, 0x04, 0x00, 0x00, 0x1b, 0x1e, 0x45, 0x00, 0x1b, 0x1e, 0x61, 0x01}, 14); // ESC GS ETX 4 0 0: end of document, waits for printing; ESC RS E 0: clear the ETB counter; ESC RS a 1: automatic status on
                long startTime = System.currentTimeMillis();
                while (true) {
                    status = thisStage.readStatus();
                    if (status.offline) {
                        UiMessage.report("Printer is offline");
                        return null;
                    }
                    // After the ETB clear in the sequence above, a counter of 0 with no paper
                    // present means the document is done, and the next document is started before
                    // returning.
                    if (status.etbCounter == 0 && !status.paperPresent) {
                        printer.write2(new byte[] {0x1b, 0x1d, 0x03, 0x03, 0x00, 0x00}, 6); // ESC GS ETX 3 0 0: start of the next document
                        return status;
                    }
                    if (status.paperPresent) {
                        if (System.currentTimeMillis() - startTime > paperLimit) {
                            UiMessage.report("Paper was not removed.");
                            return null;
                        }
                    } else if (System.currentTimeMillis() - startTime > executionTime) {
                        UiMessage.report("There was no response of the printer within the timeout period.");
                        return null;
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
       }
    }

    /**
     * Returns the seventh byte of the first block starting ESC GS ETX, or -1 if there is none. The
     * loop bound keeps i + 6 inside the array. Example: 1B 1D 03 00 00 00 05 returns 5. Bytes are
     * signed, so values of 0x80 and above come back negative and fail the callers' > 0 test.
     */
    public static int parseStatusByte(byte[] data) {
        for (int i = 0; i < data.length - 6; i++) {
            if (data[i] == 0x1b 
                && data[i + 1] == 0x1d 
                && data[i + 2] == 0x03) {
                return data[i + 3 + 3];
            }
        }
        return -1;
    }

    public static byte findStatusByte(byte[] data) {
        // Works on a copy so the caller's buffer is untouched. Each 8-byte counter block is zeroed
        // first, so its bytes cannot pass for a status byte.
        byte[] clearData = data.clone();
        for (int i = 0; i < clearData.length - 2; i += 1) {
            if (clearData[i] == 0x1b 
                && clearData[i + 1] == 0x1d 
                && clearData[i + 2] == 0x03) {
                for (int j = i; j < i + 8 && j < clearData.length; j += 1) {
                    clearData[j] = 0;
                }
                i += 8;
             }
        }
        // Scans from the end and returns the last byte with bits 1 and 4 set and bits 0 and 7
        // clear, or 0 if there is none. Example: an 8-byte block followed by 16 returns 0x16.
        for (int i = clearData.length - 1; i >= 0 ; i -= 1) {
              if ((clearData[i] & 0x93) == 0x12) {
                   return clearData[i];
              }
        }
        return 0;
    }

    /**
     * Direct mode. Every other field keeps its default here, so deviceAddress, libContext (as the
     * model String), timeout and the static appContext must be set before the first transfer.
     */
    public UsbPrinter() {
        super();
        this.mode = 0;
    }

    /**
     * Accessory mode: fills the buffer, its lock and the first reader thread, then opens at once.
     * openAccessory reports its failures instead of throwing, so the object can exist unopened and
     * write2 tries opening again.
     */
    public UsbPrinter(Context libContext, String deviceAddress) throws PrinterException {
        super();
        this.mode = 1;
        this.timeout = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ? 1 : 0;
        this.model = new Object();
        this.device = new ArrayList<Byte>();
        this.readerThread = new StreamReaderThread(this);
        this.deviceAddress = deviceAddress;
        this.printTimeout = 10000;
        this.paperTimeout = 10000;
        this.connectionType = 10000;
        this.libContext = libContext;
        this.openAccessory();
    }

    /**
     * Asks for permission through UsbPermissionHelper's one-argument constructor, which is used
     * wherever connectDevice checks a device.
     */
    public static boolean ensurePermission(Context context, android.hardware.usb.UsbDevice usbDevice) {
        return new UsbPermissionHelper(context).ensurePermission(usbDevice);
    }
}
