package com.zenrorio.lfm;

public final class ColorSwatches {
    public static final int[] SWATCHES = {-1754827, -291840, -141259, -12345273, -16732991, -14776091, -7461718,
            -9614271};
    private ColorSwatches() { }
}
