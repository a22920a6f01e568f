package app.emitter;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Suspend lambda that stores a double value under the given key of the receiver. */
public final class FlowDoubleEmitter extends SuspendLambda implements Function2<MutablePreferences, Continuation<? super Unit>, Object> {

    public Object receiver;

    public final Preferences.Key<Double> flow;
    public final double value;

    public FlowDoubleEmitter(Preferences.Key<Double> flow, double value, Continuation<Object> completion) {
        this.flow = flow;
        this.value = value;
        super(2, completion);
    }

    @Override
    public final Object invoke(MutablePreferences target, Continuation<? super Unit> completion) {
        // Work runs on a fresh copy bound to the receiver by create, leaving this instance unchanged
        // and reusable.
        FlowDoubleEmitter flowEmitter = (FlowDoubleEmitter) create(target, completion);
        flowEmitter.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final Continuation create(Object receiver, Continuation<?> completion) {
        FlowDoubleEmitter flowEmitter = new FlowDoubleEmitter(this.flow, this.value, (Continuation<Object>) completion);
        flowEmitter.receiver = receiver;
        return flowEmitter;
    }


    @Override
    public final Object invokeSuspend(Object result) {
        // Receiver is set only by create; on an instance built by the constructor alone it is null.
        MutablePreferences target = (MutablePreferences) this.receiver;
        ResultKt.throwOnFailure(result);
        target.set(this.flow, this.value);
        return Unit.INSTANCE;
    }
}
