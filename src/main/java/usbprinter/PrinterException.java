/*
 * A printer call that failed: its message and a code.
 */
package usbprinter;

public final class PrinterException extends Exception {
    public final int code;

    public PrinterException(String message, int code) {
        super(message);
        this.code = code;
    }
}
