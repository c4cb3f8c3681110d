package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a list of {@link StateBinding} bindings and walks them
 * in a single pass to apply a fresh {@link UiState} snapshot.
 *
 * Bindings whose apply() returns false get pruned in-place.
 */
public final class StateBindings {

    private final List<ThemeColorBinding> bindings = new ArrayList<>();

    public void add(@NonNull ThemeColorBinding binding) {
        bindings.add(binding);
    }

    /** Walks #bindings calling apply(); bindings returning false are removed. */
    public void applyAll(@NonNull ColorPalette state) {
        // In one pass, each binding sees the state once, and a binding returning false is dropped
        // and never applied again. Adding a binding from inside apply() changes the list during
        // removeIf, which throws ConcurrentModificationException.
        bindings.removeIf(b -> !b.apply(state));
    }

    public int size() {
        return bindings.size();
    }
}
