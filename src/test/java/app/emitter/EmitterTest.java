package app.emitter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmitterTest {
    private final f2.d completion = new f2.d() {
    };

    @Test
    public void longEmitterStoresItsValueInEachPreferencesItIsGiven() {
        d0.d key = new d0.d("count");
        FlowLongEmitter emitter = new FlowLongEmitter(key, 42L, completion);
        d0.b_2 first = new d0.b_2();
        d0.b_2 second = new d0.b_2();

        emitter.d(first, completion);
        emitter.d(second, completion);

        assertEquals(42L, first.get(key));
        assertEquals(42L, second.get(key));
    }

    @Test
    public void doubleEmitterStoresItsValue() {
        d0.d key = new d0.d("ratio");
        d0.b_2 preferences = new d0.b_2();

        new FlowDoubleEmitter(key, 0.25, completion).d(preferences, completion);

        assertEquals(0.25, preferences.get(key));
    }
}
