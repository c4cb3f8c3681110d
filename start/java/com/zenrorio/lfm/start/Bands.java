package com.zenrorio.lfm.start;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * The device's equalizer: five bands of ±15 dB at a phone's usual centres (in milliHertz). Robolectric's own answers
 * a level range of 0..0 and centres of 0, so no band could move and each read 0 Hz. The start registers it on
 * {@link Device}; the equalizer's test runs on it too.
 */
@Implements(Equalizer.class)
public class Bands extends ShadowEqualizer {
    private static final int[] CENTRES = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};

    @Implementation
    protected short[] getBandLevelRange() {
        return new short[] {-1500, 1500};
    }

    @Implementation
    protected int getCenterFreq(short band) {
        return CENTRES[band];
    }
}
