/*
 * Stand-in for the USB side of the Android host under Robolectric: attaches a printer stand-in
 * (PrinterModel) to Robolectric's UsbManager as a USB device or as a USB accessory. Transfers reach
 * the model through PrinterConnectionShadow and AccessoryManagerShadow, which a run names in its
 * @Config(shadows = ...).
 */
package printerstub;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;

public final class UsbHost {
    static final HashMap<String, PrinterModel> devices = new HashMap<>();
    static final HashMap<UsbAccessory, PrinterModel> accessories = new HashMap<>();

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Attaches a device at deviceName (such as /dev/bus/usb/001/002) with one bulk IN and one bulk OUT endpoint. */
    public static PrinterModel attachDevice(String deviceName, int vendorId, int productId, String serial,
            boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "Printer maker",
                "Receipt printer", "1.0", new UsbConfiguration[] {configuration}, serial, false, false, false,
                false, false).build(serialReader(serial));
        PrinterModel model = new PrinterModel();
        synchronized (devices) {
            devices.put(deviceName, model);
        }
        Shadows.shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return model;
    }

    /** Attaches an accessory; Android has one accessory attached at a time. */
    public static PrinterModel attachAccessory(String manufacturer, String serial, boolean permission) {
        UsbAccessory accessory = new UsbAccessory(manufacturer, "Receipt printer", "printer", "1.0", null, serial);
        PrinterModel model = new PrinterModel();
        synchronized (accessories) {
            accessories.put(accessory, model);
        }
        Shadows.shadowOf(usbManager()).setAttachedUsbAccessory(accessory);
        if (permission) {
            Shadows.shadowOf(usbManager()).grantPermission(accessory);
        }
        return model;
    }

    private static IUsbSerialReader serialReader(String serial) {
        return new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        };
    }
}
