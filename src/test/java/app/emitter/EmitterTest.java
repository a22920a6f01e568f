/*
 * Checks that FlowLongEmitter and FlowDoubleEmitter, each built with a key, a value and a
 * completion, write that value under the key into the MutablePreferences passed to invoke. The
 * completion is a Continuation with the empty coroutine context that ignores whatever it is
 * resumed with, so the tests judge invoke only by what ends up in the preferences.
 */
package app.emitter;

import static org.junit.Assert.assertEquals;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;

public class EmitterTest {
    /**
     * Ignores the result it is resumed with, so nothing invoke returns or resumes with is checked;
     * only the preferences are read back.
     */
    private final Continuation<Object> completion = new Continuation<>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    @Test
    public void longEmitterStoresItsValueInEachPreferencesItIsGiven() {
        Preferences.Key<Long> key = PreferencesKeys.longKey("count");
        FlowLongEmitter emitter = new FlowLongEmitter(key, 42L, completion);
        MutablePreferences first = PreferencesFactory.createMutable();
        MutablePreferences second = PreferencesFactory.createMutable();

        // The same emitter is invoked on two fresh preferences, and the asserts require both to
        // hold 42, so one invoke does not use the value up for the next.
        emitter.invoke(first, completion);
        emitter.invoke(second, completion);

        assertEquals(Long.valueOf(42L), first.get(key));
        assertEquals(Long.valueOf(42L), second.get(key));
    }

    @Test
    public void doubleEmitterStoresItsValue() {
        Preferences.Key<Double> key = PreferencesKeys.doubleKey("ratio");
        MutablePreferences preferences = PreferencesFactory.createMutable();

        // Built and invoked in one expression; the emitter is never kept, so the stored 0.25 must
        // come from that single invoke.
        new FlowDoubleEmitter(key, 0.25, completion).invoke(preferences, completion);

        assertEquals(Double.valueOf(0.25), preferences.get(key));
    }
}
