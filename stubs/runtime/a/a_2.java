/*
 * Stand-in for the app's shrunk Kotlin runtime (no registry serves these names): H throws the
 * exception of a failed result, handed on to kotlin-stdlib.
 */
package a;

public final class a_2 {
    public static void H(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
