package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import java.util.EnumMap;
import java.util.Map;

/**
 * Immutable snapshot of the ColorRole colors.
 */
public final class ColorPalette {

    private final EnumMap<ColorSlot, Integer> colors;

    public ColorPalette(@NonNull Map<ColorSlot, Integer> map) {
        // The EnumMap copy isolates the palette from later changes to the caller's map. An empty
        // map that is not an EnumMap makes this constructor throw.
        this.colors = new EnumMap<>(map);
    }

    /**
     * Get color for a role. Throws IllegalStateException if role missing.
     */
    public int getColor(@NonNull ColorSlot role) {
        Integer c = colors.get(role);
        if (c == null) {
            throw new IllegalStateException("WildlifeDoidoctorkProduced missing role: " + role);
        }
        return c;
    }
}
