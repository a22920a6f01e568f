/*
 * Stand-in for the app's shrunk Kotlin runtime (no registry serves these names): a function of two
 * arguments.
 */
package m2;

public interface p_2 {
    Object d(Object first, Object second);
}
