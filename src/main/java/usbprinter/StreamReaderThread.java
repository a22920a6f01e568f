/*
 * Copies bytes from the connection's outputChannel into its device list while usingAccessory stays
 * true. Each batch of up to 1024 bytes is appended under the model lock, so readers of the list
 * must synchronize on that object. Failed reads are ignored, and the loop waits 10 ms between
 * reads.
 */
package usbprinter;

import java.io.FileInputStream;
import java.util.ArrayList;

public final class StreamReaderThread extends Thread {
    public final UsbPrinter connection;

    public StreamReaderThread(UsbPrinter usbPrinter) {
        this.connection = usbPrinter;
    }

    @Override
    public final void run() {
        super.run();
        while (this.connection.usingAccessory) {
            try {
                byte[] buffer = new byte[1024];
                int read = ((FileInputStream) this.connection.outputChannel).read(buffer, 0, 1024);
                synchronized (this.connection.model) {
                    for (int i = 0; i < read; i++) {
                        ((ArrayList) this.connection.device).add(Byte.valueOf(buffer[i]));
                    }
                }
            } catch (Exception unused) {
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException unused) {
            }
        }
    }
}
