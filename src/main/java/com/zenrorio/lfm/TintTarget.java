package com.zenrorio.lfm;

/**
 * Which part of a UI element to tint.
 */
public enum TintTarget {
    BACKGROUND,
    TEXT,
    TINT,
    STROKE
}
