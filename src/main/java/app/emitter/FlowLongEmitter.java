package app.emitter;

/** Suspend lambda that stores a long value under the given key of the receiver. */
public final class FlowLongEmitter extends h2.g_2 implements m2.p_2 {

    public Object receiver;

    public final d0.d flow;
    public final long value;

    public FlowLongEmitter(d0.d flow, long value, f2.d completion) {
        this.flow = flow;
        this.value = value;
        super(2, completion);
    }

    @Override
    public final Object d(Object receiver, Object completion) {
        d0.b_2 target = (d0.b_2) receiver;
        // Each call builds its own copy through i, so calls never share or overwrite this
        // instance's receiver.
        FlowLongEmitter flowEmitter = (FlowLongEmitter) i((f2.d) completion, target);
        d2.g_2 unit = d2.g_2.a;
        flowEmitter.l(unit);
        return unit;
    }

    @Override
    public final f2.d i(f2.d completion, Object receiver) {
        FlowLongEmitter flowEmitter = new FlowLongEmitter(this.flow, this.value, completion);
        flowEmitter.receiver = receiver;
        return flowEmitter;
    }


    @Override
    public final Object l(Object result) {
        // Only i assigns receiver; l run on a constructor-made instance sees null here.
        d0.b_2 target = (d0.b_2) this.receiver;
        a.a_2.H(result);
        Long l = new Long(this.value);
        target.d(this.flow, l);
        return d2.g_2.a;
    }
}
