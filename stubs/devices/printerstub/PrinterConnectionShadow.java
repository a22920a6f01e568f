/*
 * Stand-in for the USB connection to a printer under Robolectric: OUT transfers go to the device's
 * PrinterModel and IN transfers come from it; the vendor request 192/3 answers how many bytes
 * wait, and the device descriptor request returns 18 bytes.
 */
package printerstub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Routes UsbDeviceConnection calls to the PrinterModel registered under the connection's device
 * name; claiming and releasing only set the model's claimed flag.
 */
@Implements(UsbDeviceConnection.class)
public class PrinterConnectionShadow {
    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    private PrinterModel model() {
        synchronized (UsbHost.devices) {
            return UsbHost.devices.get(device().getDeviceName());
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        model().claimed = true;
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        model().claimed = false;
        return true;
    }

    /**
     * Does nothing in this stub, unlike Android, which closes the device connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return model().send(buffer, length);
        }
        model().receive(buffer, length);
        return length;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
            int timeout) {
        if (requestType == 192 && request == 3 && length >= 2) {
            int waiting = model().waiting();
            buffer[0] = (byte) waiting;
            buffer[1] = (byte) (waiting >> 8);
            return 2;
        }
        if (requestType == 0x80 && request == 6 && value == 1 << 8 && length >= 18) {
            int productId = device().getProductId();
            byte[] descriptor = {18, 1, 0x00, 0x02, 0, 0, 0, 64, 0x19, 0x05, (byte) productId, (byte) (productId >> 8),
                    0, 1, 1, 2, 3, 1};
            System.arraycopy(descriptor, 0, buffer, 0, 18);
            return 18;
        }
        return -1;
    }
}
