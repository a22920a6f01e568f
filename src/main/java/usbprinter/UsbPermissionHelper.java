/*
 * Checks for and requests permission to use a USB device or accessory, then blocks until
 * permission is granted or a timeout passes. The static lastRequestTime throttles requests across
 * all instances, and ensurePermission blocks its caller for up to the timeout.
 */
package usbprinter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Parcelable;

public final class UsbPermissionHelper {
    /**
     * Time of the last request in milliseconds. Zero lets the next call ask at once.
     */
    public static long lastRequestTime = 0;
    public final Context context;
    public final long timeout;

    public UsbPermissionHelper(Context context) {
        // The default wait is 20000 ms below API 26 and 10000 ms from API 26 on.
        this(context, Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 20000 : 10000);
    }

    public UsbPermissionHelper(Context context, int timeoutMs) {
        this.context = context;
        // A negative timeout is clamped to 0, which still allows one 100 ms poll before giving up.
        if (timeoutMs < 0) {
            timeoutMs = 0;
        }
        this.timeout = timeoutMs;
    }

    /**
     * Anything other than a UsbDevice or UsbAccessory, including null, counts as not permitted.
     */
    public final boolean hasPermission(Object obj) {
        UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        if (obj instanceof UsbDevice) {
            return usbManager.hasPermission((UsbDevice) obj);
        }
        if (obj instanceof UsbAccessory) {
            return usbManager.hasPermission((UsbAccessory) obj);
        }
        return false;
    }

    public final boolean ensurePermission(Parcelable parcelable) {
        if (parcelable != null && !hasPermission(parcelable)) {
            Context context = this.context;
            boolean skipWait = false;
            PendingIntent permissionIntent;
            // From API 31 a mutability flag is required, so the intent is marked immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION"),
                        PendingIntent.FLAG_IMMUTABLE);
            } else {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.StarMicronics.StarIO.USB_PERMISSION"), 0);
            }
            // Only one permission request every 3 seconds; a repeated call within that time does not wait
            if (3000L < System.currentTimeMillis() - lastRequestTime) {
                lastRequestTime = System.currentTimeMillis();
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    if (parcelable instanceof UsbDevice) {
                        usbManager.requestPermission((UsbDevice) parcelable, permissionIntent);
                    } else if (parcelable instanceof UsbAccessory) {
                        usbManager.requestPermission((UsbAccessory) parcelable, permissionIntent);
                    }
                }
            } else {
                skipWait = true;
            }
            long startTime = System.currentTimeMillis();
            // The loop polls every 100 ms, so a 10000 ms timeout gives about 100 checks before it
            // returns false. Interrupts are swallowed and do not end the wait.
            while (!hasPermission(parcelable) && !skipWait) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                if (!hasPermission(parcelable)) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (this.timeout >= elapsed) {
                        continue;
                    }
                }
                if (hasPermission(parcelable)) {
                    // Clearing lastRequestTime after a grant lets the next request go out at once.
                    lastRequestTime = 0L;
                }
                break;
            }
        }
        return hasPermission(parcelable);
    }
}
