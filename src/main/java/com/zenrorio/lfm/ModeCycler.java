package com.zenrorio.lfm;

final class ModeCycler {

    private ModeCycler() {
    }

    // Cycles 0 -> 2 -> 1 -> 0; any other value goes back to 0.
    static int next(final int state) {
        if (state == 0) {
            return 2;
        }
        if (state == 2) {
            return 1;
        }
        // Negative and other out-of-range states also land here, so the result is always 0, 1 or
        // 2.
        return 0;
    }
}
