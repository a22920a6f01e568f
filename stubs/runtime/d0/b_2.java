/*
 * Stand-in for the app's shrunk DataStore runtime (no registry serves these names): mutable
 * preferences. d stores a value under a key, get reads it back.
 */
package d0;

import java.util.HashMap;

public final class b_2 {
    private final HashMap<d, Object> values = new HashMap<>();

    public void d(d key, Object value) {
        values.put(key, value);
    }

    public Object get(d key) {
        return values.get(key);
    }
}
