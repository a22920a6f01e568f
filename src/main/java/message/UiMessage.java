/*
 * Where UsbPrinter reports a failure before it returns: the message goes to the log.
 */
package message;

import android.util.Log;

public final class UiMessage {
    private static final String TAG = "UiMessage";

    public static void report(String message) {
        Log.e(TAG, message);
    }
}
