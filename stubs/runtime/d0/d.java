/*
 * Stand-in for the app's shrunk DataStore runtime (no registry serves these names): a preferences
 * key.
 */
package d0;

public final class d {
    public final String name;

    public d(String name) {
        this.name = name;
    }
}
