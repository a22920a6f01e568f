/*
 * Lists the USB accessories whose manufacturer matches, keyed by PrinterId, and finds one by port
 * name. listAccessories asks for permission on each accessory through UsbPermissionHelper, which
 * may block, and names each kept accessory by its serial or by a running counter. findAccessory
 * rebuilds this map on every call.
 */
package usbprinter;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class UsbScanner extends PrinterScanner {
    public final Context context;

    public UsbScanner(Context context) {
        this.context = context;
    }

    public final UsbAccessory findAccessory(String portName) {
        for (Map.Entry<PrinterId, UsbAccessory> entry : listAccessories().entrySet()) {
            PrinterId key = entry.getKey();
            UsbAccessory value = entry.getValue();
            // A bare USB: matches the first entry in HashMap order, which is unspecified when
            // there are several accessories. No match or an empty map returns null.
            if (Objects.equals(portName.toUpperCase(), "USB:") || Objects.equals(portName.toUpperCase(), key.id.toUpperCase())) {
                return value;
            }
        }
        return null;
    }

    public final HashMap<PrinterId, UsbAccessory> listAccessories() {
        HashMap<PrinterId, UsbAccessory> printers = new HashMap<>();
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        // A null array marks that a manager exists and its list still needs filtering. Without a
        // manager the result is empty.
        UsbAccessory[] accessories = usbManager == null ? new UsbAccessory[0] : null;
        if (accessories == null) {
            ArrayList starAccessories = new ArrayList();
            UsbAccessory[] accessoryList = usbManager.getAccessoryList();
            if (accessoryList != null) {
                for (UsbAccessory usbAccessory : accessoryList) {
                    if (usbAccessory.getManufacturer().equals("STAR") || usbAccessory.getManufacturer().equals("Star Micronics")) {
                        starAccessories.add(usbAccessory);
                    }
                }
            }
            accessories = (UsbAccessory[]) starAccessories.toArray(new UsbAccessory[0]);
        }
        UsbPermissionHelper usbPermissionHelper = new UsbPermissionHelper(this.context);
        // The counter starts at 1 and advances only for accessories that got permission, so denied
        // ones use no number.
        int i = 1;
        for (UsbAccessory accessory : accessories) {
            if (usbPermissionHelper.ensurePermission(accessory)) {
                accessory.getModel();
                String serial = accessory.getSerial();
                // A serial such as UsSrN=ABC yields ABC and the port name USB:SN:ABC. Other or
                // missing serials fall back to USB: and the counter.
                String substring = (serial == null || !serial.startsWith("UsSrN=")) ? null : serial.substring(6);
                String portName = substring == null ? "USB:" + i : "USB:SN:".concat(substring);
                printers.put(new PrinterId(portName, "", substring == null ? "" : " SN:" + substring), accessory);
                i++;
            }
        }
        return printers;
    }
}
