package com.zenrorio.lfm;

/** One (key, value) line of an info screen, as InfoRows builds them. */
public final class InfoRow {
    public final String key;
    public final String value;

    public InfoRow(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
