/*
 * Stand-in for the accessory side of Android's UsbManager under Robolectric: openAccessory returns a
 * descriptor on a loopback socket whose other end is the accessory's PrinterModel. A link thread
 * hands what the host writes to the model and sends back what the model answers.
 */
package printerstub;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * Serves openAccessory from the PrinterModel registered for the accessory, linking the returned
 * descriptor over a loopback socket pair to a daemon thread that feeds host bytes to the model and
 * writes its replies back.
 */
@Implements(UsbManager.class)
public class AccessoryManagerShadow extends ShadowUsbManager {
    // The host's ends stay referenced: their descriptors are closed by ParcelFileDescriptor.close.
    private static final ArrayList<SocketChannel> hostEnds = new ArrayList<>();

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        PrinterModel model;
        synchronized (UsbHost.accessories) {
            model = UsbHost.accessories.get(accessory);
        }
        // Permission is never checked here, unlike Android, which throws SecurityException when
        // the app holds no permission for the accessory.
        if (model == null) {
            return null;
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketChannel hostEnd = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    server.getLocalPort()));
            hostEnd.configureBlocking(false);
            Socket printerEnd = server.accept();
            synchronized (hostEnds) {
                hostEnds.add(hostEnd);
            }
            Thread link = new Thread(() -> link(printerEnd, model), "accessory link");
            link.setDaemon(true);
            link.start();
            Method getFD = hostEnd.getClass().getDeclaredMethod("getFD");
            getFD.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) getFD.invoke(hostEnd));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void link(Socket printerEnd, PrinterModel model) {
        try (Socket socket = printerEnd) {
            socket.setSoTimeout(5);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    int count = in.read(buffer);
                    if (count < 0) {
                        return;
                    }
                    model.receive(buffer, count);
                } catch (SocketTimeoutException e) {
                }
                out.write(model.takeAll());
            }
        } catch (IOException e) {
        }
    }
}
