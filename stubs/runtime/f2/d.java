/*
 * Stand-in for the app's shrunk Kotlin runtime (no registry serves these names): a continuation.
 */
package f2;

public interface d {
}
