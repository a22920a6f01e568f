/*
 * Stand-in for the app's shrunk DataStore runtime (no registry serves these names): e joins a
 * string and a number.
 */
package androidx.datastore.preferences.protobuf;

public final class e_2 {
    public static String e(String text, int number) {
        return text + number;
    }
}
