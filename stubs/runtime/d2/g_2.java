/*
 * Stand-in for the app's shrunk Kotlin runtime (no registry serves these names): the unit value a.
 */
package d2;

public final class g_2 {
    public static final g_2 a = new g_2();

    private g_2() {
    }
}
