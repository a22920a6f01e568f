package app.emitter;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Suspend lambda that stores a long value under the given key of the receiver. */
public final class FlowLongEmitter extends SuspendLambda implements Function2<MutablePreferences, Continuation<? super Unit>, Object> {

    public Object receiver;

    public final Preferences.Key<Long> flow;
    public final long value;

    public FlowLongEmitter(Preferences.Key<Long> flow, long value, Continuation<Object> completion) {
        this.flow = flow;
        this.value = value;
        super(2, completion);
    }

    @Override
    public final Object invoke(MutablePreferences target, Continuation<? super Unit> completion) {
        // Each call builds its own copy through create, so calls never share or overwrite this
        // instance's receiver.
        FlowLongEmitter flowEmitter = (FlowLongEmitter) create(target, completion);
        flowEmitter.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final Continuation create(Object receiver, Continuation<?> completion) {
        FlowLongEmitter flowEmitter = new FlowLongEmitter(this.flow, this.value, (Continuation<Object>) completion);
        flowEmitter.receiver = receiver;
        return flowEmitter;
    }


    @Override
    public final Object invokeSuspend(Object result) {
        // Only create assigns receiver; invokeSuspend run on a constructor-made instance sees null here.
        MutablePreferences target = (MutablePreferences) this.receiver;
        ResultKt.throwOnFailure(result);
        target.set(this.flow, this.value);
        return Unit.INSTANCE;
    }
}
