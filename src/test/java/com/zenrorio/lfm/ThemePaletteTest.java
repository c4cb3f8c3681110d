/*
 * Checks the theme colours under Robolectric: palettes built from a seed, the engine that holds
 * the current palette and recolours bound views, and the settings row that picks the night mode.
 * The engine tests call ThemeEngine.init with the application before get(), then change seed or
 * mode and read the palette and the bound views back. The palette tests call
 * DynamicPaletteBuilder.build directly for a light and a dark palette and measure contrast with
 * ColorUtils and hue and chroma with Hct. The mode test clicks each chip of the inflated row and
 * reads AppCompatDelegate's default night mode after each click.
 */
package com.zenrorio.lfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.color.utilities.Hct;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme: a seed colour gives the palette (DynamicPaletteBuilder) that ThemeEngine paints bound views with. */
@RunWith(RobolectricTestRunner.class)
@SuppressLint("RestrictedApi")
public class ThemePaletteTest {

    /**
     * Opaque ARGB seed shared by the engine test and the contrast and hue test.
     */
    private static final int GREEN_SEED = 0xFF2E7D32;

    /** A new seed recolours a bound view, and every role of the palette is filled. */
    @Test
    public void seedRecoloursBoundViews() {
        Context ctx = RuntimeEnvironment.getApplication();
        // init comes before get(), so the engine built here has the application context.
        ThemeEngine.init(ctx);
        ThemeEngine engine = ThemeEngine.get();
        View v = new View(ctx);
        // The view is bound before the mode and seed change, so the assert below proves that later
        // changes reach views that are already bound.
        engine.bind(v, ColorSlot.SURFACE, TintTarget.BACKGROUND);
        engine.setMode(false, false);
        engine.setSeed(GREEN_SEED, false);
        ColorPalette p = engine.getPalette();
        // The engine's palette must match a palette built directly from the same seed in light
        // mode, so the engine changes nothing in PRIMARY.
        assertEquals(DynamicPaletteBuilder.build(GREEN_SEED, false).getColor(ColorSlot.PRIMARY), p.getColor(ColorSlot.PRIMARY));
        // No assertion here: the test fails only if getColor throws for some slot, so every slot
        // of the enum must have a colour.
        for (ColorSlot slot : ColorSlot.values()) p.getColor(slot);
        engine.setMode(true, false);
        // The cast requires the bound background to be a plain ColorDrawable; any other drawable
        // fails with a ClassCastException rather than an assertion.
        assertEquals(engine.getPalette().getColor(ColorSlot.SURFACE), ((ColorDrawable) v.getBackground()).getColor());
        // With the engine set up, the fallback of 0 is not used and the static lookup returns the
        // current palette's colour.
        assertEquals(engine.getPalette().getColor(ColorSlot.PRIMARY), ThemeEngine.colorOrFallback(ColorSlot.PRIMARY, 0));
    }

    /** The settings sheet's theme row: dark and light set the night mode and the palette, the next start reads the choice back, auto follows the system. */
    @Test
    public void themeRowChipsSetTheModeTheStartReadsBack() {
        Context ctx = RuntimeEnvironment.getApplication();
        ThemeEngine.init(ctx);
        View row = LayoutInflater.from(ctx).inflate(R.layout.theme_mode_preference, null);
        // The test view holder wraps the inflated layout, so binding finds the three chips by id
        // and attaches their click handlers.
        new TheoryWritersNorthcentralAppearsDescribed(ctx, null).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        row.findViewById(R.id.hegemonyemmabalidescendants).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(ThemeEngine.get().isNightMode());
        // Clearing the default night mode and calling applyTheme acts as the next start: the
        // stored choice alone has to bring back MODE_NIGHT_YES.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        ThemeHelper.applyTheme(ctx);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        row.findViewById(R.id.doiggiplantperfectedderives).performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(ThemeEngine.get().isNightMode());
        row.findViewById(R.id.vancouverwhooshincludingimmigrants).performClick();
        // After the follow-system chip, isNightMode is not checked.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    /** Text roles read against their backgrounds, light and dark, and accents keep the seed's hue. */
    @Test
    public void rolesAreDistinctAndReadable() {
        for (boolean dark : new boolean[] {false, true}) {
            ColorPalette p = DynamicPaletteBuilder.build(GREEN_SEED, dark);
            // 4.5:1 is the WCAG AA ratio for body text; 3:1 below is the one for large text and
            // controls.
            assertTrue(ColorUtils.calculateContrast(p.getColor(ColorSlot.ON_SURFACE), p.getColor(ColorSlot.SURFACE)) >= 4.5);
            // The OR sets the alpha to 255, so the ratio is measured for ON_PRIMARY as fully
            // opaque, not blended over PRIMARY.
            assertTrue(ColorUtils.calculateContrast(p.getColor(ColorSlot.ON_PRIMARY) | 0xFF000000, p.getColor(ColorSlot.PRIMARY)) >= 3.0);
            Set<Integer> core = new HashSet<>();
            for (ColorSlot s : new ColorSlot[] {ColorSlot.PRIMARY, ColorSlot.SURFACE, ColorSlot.ON_SURFACE,
                    ColorSlot.CHIP_AUDIO_FG, ColorSlot.CHIP_VIDEO_FG, ColorSlot.CHIP_PLAY_FG}) core.add(p.getColor(s));
            // Six distinct ints means no two of these roles come out as the same ARGB value.
            assertEquals(6, core.size());
            double seedHue = Hct.fromInt(GREEN_SEED).getHue();
            // Hct hue runs 0..360; the primary may drift at most 3 degrees from the seed.
            assertEquals(seedHue, Hct.fromInt(p.getColor(ColorSlot.PRIMARY)).getHue(), 3.0);
            // Video chips sit 120 degrees round from the seed, play chips 240.
            assertEquals((seedHue + 120) % 360, Hct.fromInt(p.getColor(ColorSlot.CHIP_VIDEO_FG)).getHue(), 3.0);
            // The modulo wraps the hue: a seed hue of 140 gives (140 + 240) % 360 = 20.
            assertEquals((seedHue + 240) % 360, Hct.fromInt(p.getColor(ColorSlot.CHIP_PLAY_FG)).getHue(), 3.0);
        }
        // The same seed must give a different surface in light and dark.
        assertNotEquals(DynamicPaletteBuilder.build(GREEN_SEED, false).getColor(ColorSlot.SURFACE),
                DynamicPaletteBuilder.build(GREEN_SEED, true).getColor(ColorSlot.SURFACE));
    }

    /** Only the exact default seed takes the fixed chip colours; a grey seed is still tinted. */
    @Test
    public void defaultSeedFixedColoursAndGreyFloor() {
        // The default seed gives one fixed audio chip colour in light mode and another in dark
        // mode.
        assertEquals(0xFF1565C0, DynamicPaletteBuilder.build(ThemeSeedPrefs.DEFAULT_SEED, false).getColor(ColorSlot.CHIP_AUDIO_FG));
        assertEquals(0xFF64B5F6, DynamicPaletteBuilder.build(ThemeSeedPrefs.DEFAULT_SEED, true).getColor(ColorSlot.CHIP_AUDIO_FG));
        // A seed whose alpha is 0x80 is not the default seed, so it must not get the fixed light
        // colour.
        assertNotEquals(0xFF1565C0, DynamicPaletteBuilder.build(0x802196F3, false).getColor(ColorSlot.CHIP_AUDIO_FG));
        // A grey seed has almost no chroma, yet the primary must reach a chroma above 20.
        assertTrue(Hct.fromInt(DynamicPaletteBuilder.build(0xFF808080, false).getColor(ColorSlot.PRIMARY)).getChroma() > 20);
    }

    /** The light player page is the seed; its text is white only at 3:1 or better, and the stats header then reaches 4.5:1. */
    @Test
    public void lightPlayerPageTextFollowsContrast() {
        ColorPalette darkSeed = DynamicPaletteBuilder.build(0xFF1A237E, false);
        // In light mode the player page is the seed itself.
        assertEquals(0xFF1A237E, darkSeed.getColor(ColorSlot.PLAYER_PAGE));
        assertEquals(0xFFFFFFFF, darkSeed.getColor(ColorSlot.PLAYER_ON_PAGE));
        ColorPalette mid = DynamicPaletteBuilder.build(0xFF43A047, false);
        assertEquals(0xFFFFFFFF, mid.getColor(ColorSlot.STATS_ON_HEADER));
        // The header's start colour must give white text at least 4.5:1.
        assertTrue(ColorUtils.calculateContrast(0xFFFFFFFF, mid.getColor(ColorSlot.STATS_HEADER_START)) >= 4.5);
        ColorPalette lightSeed = DynamicPaletteBuilder.build(0xFFFFEB3B, false);
        assertNotEquals(0xFFFFFFFF, lightSeed.getColor(ColorSlot.PLAYER_ON_PAGE));
        // On a light seed the page text is not white but still reaches 3:1 against the seed page.
        assertTrue(ColorUtils.calculateContrast(lightSeed.getColor(ColorSlot.PLAYER_ON_PAGE), 0xFFFFEB3B) >= 3.0);
    }
}
