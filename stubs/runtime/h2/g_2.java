/*
 * Stand-in for the app's shrunk Kotlin runtime (no registry serves these names): a suspend lambda.
 * It is a continuation itself; i binds a copy to its receiver and completion, l runs it.
 */
package h2;

public abstract class g_2 implements f2.d {
    public final int arity;
    public final f2.d completion;

    public g_2(int arity, f2.d completion) {
        this.arity = arity;
        this.completion = completion;
    }

    public abstract f2.d i(f2.d completion, Object receiver);

    public abstract Object l(Object result);
}
