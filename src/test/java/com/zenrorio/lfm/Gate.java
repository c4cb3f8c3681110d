package com.zenrorio.lfm;

import java.lang.reflect.Field;

/** For tests that begin behind the limited-mode gate: its fields as a genuine build's clean, unlocked run leaves them. */
final class Gate {
    private Gate() {
    }

    /** Lifts the gate (true) or puts it back (false); no member sets these fields, so they are set by reflection. */
    static void lift(boolean lifted) throws Exception {
        for (String name : new String[] {"tamperCleanConfirmed", "unlockedForever"}) {
            Field field = LimitedModeGate.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, lifted);
        }
    }
}
