package app.emitter;

/** Suspend lambda that stores a double value under the given key of the receiver. */
public final class FlowDoubleEmitter extends h2.g_2 implements m2.p_2 {

    public Object receiver;

    public final d0.d flow;
    public final double value;

    public FlowDoubleEmitter(d0.d flow, double value, f2.d completion) {
        this.flow = flow;
        this.value = value;
        super(2, completion);
    }

    @Override
    public final Object d(Object receiver, Object completion) {
        d0.b_2 target = (d0.b_2) receiver;
        // Work runs on a fresh copy bound to the receiver by i, leaving this instance unchanged
        // and reusable.
        FlowDoubleEmitter flowEmitter = (FlowDoubleEmitter) i((f2.d) completion, target);
        d2.g_2 unit = d2.g_2.a;
        flowEmitter.l(unit);
        return unit;
    }

    @Override
    public final f2.d i(f2.d completion, Object receiver) {
        FlowDoubleEmitter flowEmitter = new FlowDoubleEmitter(this.flow, this.value, completion);
        flowEmitter.receiver = receiver;
        return flowEmitter;
    }


    @Override
    public final Object l(Object result) {
        // Receiver is set only by i; on an instance built by the constructor alone it is null.
        d0.b_2 target = (d0.b_2) this.receiver;
        a.a_2.H(result);
        Double boxed = new Double(this.value);
        target.d(this.flow, boxed);
        return d2.g_2.a;
    }
}
