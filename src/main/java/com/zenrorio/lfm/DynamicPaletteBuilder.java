package com.zenrorio.lfm;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.TonalPalette;

import java.util.EnumMap;

/**
 * Builds the dynamic colour token map from a seed colour.
 *
 * <p>Call {@link #build(int, boolean)} with the seed colour and the dark-mode
 * flag. The returned palette holds one entry per {@link ColorToken}, resolved
 * against HCT tonal palettes derived from the seed.
 */
@SuppressLint("RestrictedApi")
public final class DynamicPaletteBuilder {

    private DynamicPaletteBuilder() { /* static-only */ }

    /** Seed for which some derived colours are replaced by fixed, hand-tuned ones. */
    private static final int DEFAULT_SEED_RGB = 0xFF2196F3;

    /**
     * Minimum HCT chroma for the primary palette. If the source colour is too
     * desaturated, a tonal palette at chroma 0 is a uniform grey; we bump
     * to this floor so downstream tones still feel themed.
     */
    private static final double CHROMA_FLOOR = 36.0;

    /** Chroma of the neutral palette. */
    private static final double NEUTRAL_CHROMA = 4.0;

    /** Chroma of the dark-mode player ambient palette. */
    private static final double MUTED_DARK_CHROMA = 20.0;

    /**
     * Builds a complete (light or dark) token map from a seed colour.
     *
     * @param seedArgb seed colour; {@link #DEFAULT_SEED_RGB} selects the fixed
     *                 card and chip colours.
     * @param isDark   {@code true} -> dark mixin; {@code false} -> light mixin.
     */
    @NonNull
    public static ColorPalette build(int seedArgb, boolean isDark) {
        // The default-seed check below compares the full ARGB int, so the same RGB with a
        // different alpha byte does not select the fixed colours.
        Hct seed = Hct.fromInt(seedArgb);
        // The default seed uses fixed colours for the now-playing card and chips.
        boolean isDefaultSeed = (seedArgb == DEFAULT_SEED_RGB);

        // Keep the source hue but never drop below CHROMA_FLOOR, so grey
        // seeds still yield tinted tones.
        double effectiveChroma = Math.max(seed.getChroma(), CHROMA_FLOOR);

        // Only the lower bound applies to primary. A seed of chroma 80 keeps 80 here, while
        // secondary and tertiary are clamped to 56.
        TonalPalette primary = TonalPalette.fromHueAndChroma(
                seed.getHue(),
                effectiveChroma);

        // Low-chroma palette for surfaces and bars.
        TonalPalette neutral = TonalPalette.fromHueAndChroma(
                seed.getHue(),
                NEUTRAL_CHROMA);

        // Secondary and tertiary sit 120 and 240 degrees away from the seed hue.
        double secondaryChroma = Math.min(
                Math.max(seed.getChroma(), CHROMA_FLOOR),
                56.0);
        // secondaryChroma is clamped to [36, 56]: chroma 10 gives 36, and 80 gives 56. A seed hue
        // of 300 plus 120 wraps to 60.
        TonalPalette secondary = TonalPalette.fromHueAndChroma(
                wrapHue(seed.getHue() + 120.0),
                secondaryChroma);

        // Same clamp as secondary, so secondary and tertiary always share one chroma.
        double tertiaryChroma = Math.min(
                Math.max(seed.getChroma(), CHROMA_FLOOR),
                56.0);
        TonalPalette tertiary = TonalPalette.fromHueAndChroma(
                wrapHue(seed.getHue() + 240.0),
                tertiaryChroma);

        EnumMap<ColorSlot, Integer> out =
                new EnumMap<>(ColorSlot.class);

        if (isDark) {
            mapDark(out, primary, secondary, tertiary, neutral, isDefaultSeed);
        } else {
            mapLight(out, primary, secondary, tertiary, neutral, isDefaultSeed);
        }

        // Muted palette for the dark player ambient background.
        TonalPalette ambientTones = TonalPalette.fromHueAndChroma(
                seed.getHue(), MUTED_DARK_CHROMA);
        // None of these player and stats tokens is written in mapDark or mapLight. EnumMap.put
        // replaces, so a put added there for one of them would be overwritten here.
        if (isDark) {
            out.put(ColorSlot.PLAYER_AMBIENT, ambientTones.tone(16));
            // Alpha 64 is about 25% opacity.
            out.put(ColorSlot.PLAYER_GLOW,
                    withAlpha(primary.tone(35), 64));
            out.put(ColorSlot.PLAYER_PLAY_START, primary.tone(40));
            out.put(ColorSlot.PLAYER_PLAY_END, primary.tone(24));
            out.put(ColorSlot.PLAYER_SEEK_START, primary.tone(45));
            out.put(ColorSlot.PLAYER_PAGE, neutral.tone(12));
            out.put(ColorSlot.PLAYER_ON_PAGE, neutral.tone(88));
            out.put(ColorSlot.PLAYER_ACCENT, primary.tone(80));
            out.put(ColorSlot.PLAYER_ON_PLAY, primary.tone(95));
            // Fully transparent, so dark mode has no artwork shadow.
            out.put(ColorSlot.PLAYER_ART_SHADOW, 0x00000000);
            out.put(ColorSlot.PLAYER_SCRUB_CARD, primary.tone(28));
            out.put(ColorSlot.PLAYER_ON_SCRUB_CARD, 0xFFFFFFFF);
            // Stats header gradient from tone 38 to tone 20.
            out.put(ColorSlot.STATS_HEADER_START, primary.tone(38));
            out.put(ColorSlot.STATS_HEADER_END, primary.tone(20));
            out.put(ColorSlot.STATS_ON_HEADER, 0xFFFFFFFF);
            out.put(ColorSlot.STATS_TAB_SELECTED, neutral.tone(34));
        } else {
            // Page background is the opaque seed; text is white where it
            // reaches 3:1 against it, otherwise near-black.
            int pageBg = seedArgb | 0xFF000000;
            int pageFg = neutral.tone(10);
            // ColorUtils.calculateContrast throws for a translucent background, which is why the
            // seed's alpha is forced to 0xFF first. White is used only at 3:1 or better; otherwise
            // the tone-10 neutral stays.
            if (ColorUtils.calculateContrast(0xFFFFFFFF, pageBg) >= 3.0) {
                pageFg = 0xFFFFFFFF;
            }
            double seedTone = seed.getTone();
            // Ambient sits 16 tones under the seed but never below 18. Seed tone 50 gives 34; tone
            // 25 gives 18.
            int ambientArgb = Hct.from(seed.getHue(), seed.getChroma(),
                    Math.max(18.0, seedTone - 16.0)).toInt();
            // PLAYER_PAGE and PLAYER_ON_PLAY take pageBg here, before the loop below rewrites it.
            // They keep the opaque seed, while STATS_HEADER_START gets the darkened value. Moving
            // these puts after the loop would change the player page.
            out.put(ColorSlot.PLAYER_PAGE, pageBg);
            out.put(ColorSlot.PLAYER_AMBIENT, ambientArgb);
            out.put(ColorSlot.PLAYER_ON_PAGE, pageFg);
            out.put(ColorSlot.PLAYER_ACCENT, pageFg);
            out.put(ColorSlot.PLAYER_ON_PLAY, pageBg);
            // Alpha 0x2E is about 18% black.
            out.put(ColorSlot.PLAYER_ART_SHADOW, 0x2E000000);
            // Scrub card is 16 tones darker than the seed (or lighter when
            // that would fall below 18), capped at tone 42.
            double scrubTone = seedTone - 16.0 >= 18.0
                    ? seedTone - 16.0 : seedTone + 16.0;
            // Worked numbers: seed tone 70 gives 54, capped to 42. Tone 40 gives 24. Tone 30 gives
            // 14, which is below 18, so 46 is used and then capped to 42. Tone 20 gives 36.
            int scrubArgb = Hct.from(seed.getHue(), seed.getChroma(),
                    Math.min(42.0, scrubTone)).toInt();
            out.put(ColorSlot.PLAYER_SCRUB_CARD, scrubArgb);
            out.put(ColorSlot.PLAYER_ON_SCRUB_CARD, 0xFFFFFFFF);
            // With white text, darken the header start until it reaches 4.5:1.
            double fillTone = seedTone;
            // Runs only when white text was chosen at 3:1. It steps the header start down one tone
            // at a time until white reaches 4.5:1 or the tone is no longer above 18. A fractional
            // seed tone can end just under 18; for example, 18.5 stops at 17.5.
            while (pageFg == 0xFFFFFFFF
                    && ColorUtils.calculateContrast(pageFg, pageBg) < 4.5
                    && fillTone > 18.0) {
                fillTone -= 1.0;
                pageBg = Hct.from(seed.getHue(), seed.getChroma(), fillTone).toInt();
            }
            // With dark text, lighten the header end until it reaches 4.5:1,
            // but not past the start tone.
            double endTone = Math.max(18.0, fillTone - 16.0);
            // endTone is based on fillTone after the darkening loop, so a darkened start also
            // darkens the end. For example, fillTone 60 gives 44, and 30 gives 18.
            int headerEnd = Hct.from(seed.getHue(), seed.getChroma(), endTone).toInt();
            final double headerTextHct = 4.5;
            // Runs only for near-black text. It stops at fillTone, so the end never gets lighter
            // than the start and may stay under 4.5:1.
            while (pageFg != 0xFFFFFFFF
                    && ColorUtils.calculateContrast(pageFg, headerEnd) < headerTextHct
                    && endTone < fillTone) {
                endTone += 1.0;
                headerEnd = Hct.from(seed.getHue(), seed.getChroma(), endTone).toInt();
            }
            // This is the possibly darkened pageBg, not the seed itself.
            out.put(ColorSlot.STATS_HEADER_START, pageBg);
            out.put(ColorSlot.STATS_HEADER_END, headerEnd);
            out.put(ColorSlot.STATS_ON_HEADER, pageFg);
            // Tone 100 is white for any hue.
            out.put(ColorSlot.STATS_TAB_SELECTED, neutral.tone(100));
            // Play and seek colours reuse the page text colour, so they follow the same white or
            // near-black choice.
            out.put(ColorSlot.PLAYER_PLAY_START, pageFg);
            out.put(ColorSlot.PLAYER_PLAY_END, pageFg);
            out.put(ColorSlot.PLAYER_SEEK_START, pageFg);
            // Alpha 102 is 40% opacity.
            out.put(ColorSlot.PLAYER_GLOW,
                    withAlpha(primary.tone(75), 102));
        }

        return new ColorPalette(out);
    }

    // -------------------------------------------------------------------------
    // Per-mixin builders.
    // -------------------------------------------------------------------------

    private static void mapDark(
            EnumMap<ColorSlot, Integer> out,
            TonalPalette primary,
            TonalPalette secondary,
            TonalPalette tertiary,
            TonalPalette neutral,
            boolean isDefaultSeed) {

        // ----- core colours -----
        out.put(ColorSlot.PRIMARY, primary.tone(28));
        out.put(ColorSlot.ON_PRIMARY, primary.tone(95));
        out.put(ColorSlot.SURFACE, neutral.tone(12));
        out.put(ColorSlot.ON_SURFACE, neutral.tone(88));
        out.put(ColorSlot.STATUS_BAR, primary.tone(22));
        out.put(ColorSlot.NAV_BAR, neutral.tone(9));
        out.put(ColorSlot.MINI_PLAYER_BG, primary.tone(22));
        out.put(ColorSlot.MINI_PLAYER_BANNER_BG, primary.tone(15));
        // Alpha 26 is about 10%.
        out.put(ColorSlot.MINI_PLAYER_BORDER,
                withAlpha(neutral.tone(80), 26));
        out.put(ColorSlot.PLAYER_SURFACE, primary.tone(7));

        // ----- screen color_mixin -----
        // The now-playing card uses tertiary; audio, video and play chips use
        // primary, secondary and tertiary respectively.
        if (isDefaultSeed) {
            // Fixed values for the default seed.
            out.put(ColorSlot.CARD_PLAYING_BG, 0xFF0E2612);
            out.put(ColorSlot.CARD_PLAYING_STROKE, 0xFF66BB6A);
            out.put(ColorSlot.CHIP_AUDIO_BG, 0x2E64B5F6);
            out.put(ColorSlot.CHIP_AUDIO_DONE_BG, 0x3B64B5F6);
            out.put(ColorSlot.CHIP_AUDIO_FG, 0xFF64B5F6);
            out.put(ColorSlot.CHIP_AUDIO_GLOW, 0xFF64B5F6);
            out.put(ColorSlot.CHIP_VIDEO_BG, 0x2EBA68C8);
            out.put(ColorSlot.CHIP_VIDEO_DONE_BG, 0x3BBA68C8);
            out.put(ColorSlot.CHIP_VIDEO_FG, 0xFFBA68C8);
            out.put(ColorSlot.CHIP_VIDEO_GLOW, 0xFFCE93D8);
            out.put(ColorSlot.CHIP_PLAY_BG, 0x2E81C784);
            out.put(ColorSlot.CHIP_PLAY_FG, 0xFF81C784);
            out.put(ColorSlot.CHIP_PLAY_GLOW, 0xFF81C784);
        } else {
            out.put(ColorSlot.CARD_PLAYING_BG, tertiary.tone(15));
            out.put(ColorSlot.CARD_PLAYING_STROKE, tertiary.tone(70));
            // Idle chips use alpha 0x2E (46, about 18%) and done chips 0x3B (59, about 23%), the
            // same alphas as the default-seed branch.
            out.put(ColorSlot.CHIP_AUDIO_BG,
                    withAlpha(primary.tone(70), 0x2E));
            out.put(ColorSlot.CHIP_AUDIO_DONE_BG,
                    withAlpha(primary.tone(70), 0x3B));
            out.put(ColorSlot.CHIP_AUDIO_FG, primary.tone(70));
            out.put(ColorSlot.CHIP_AUDIO_GLOW, primary.tone(70));
            out.put(ColorSlot.CHIP_VIDEO_BG,
                    withAlpha(secondary.tone(70), 0x2E));
            out.put(ColorSlot.CHIP_VIDEO_DONE_BG,
                    withAlpha(secondary.tone(70), 0x3B));
            out.put(ColorSlot.CHIP_VIDEO_FG, secondary.tone(70));
            out.put(ColorSlot.CHIP_VIDEO_GLOW, secondary.tone(70));
            out.put(ColorSlot.CHIP_PLAY_BG,
                    withAlpha(tertiary.tone(70), 0x2E));
            out.put(ColorSlot.CHIP_PLAY_FG, tertiary.tone(70));
            out.put(ColorSlot.CHIP_PLAY_GLOW, tertiary.tone(70));
        }

        out.put(ColorSlot.PLAYING_ROW_BG, primary.tone(35));
        out.put(ColorSlot.PLAYING_ROW_ACCENT, primary.tone(60));
        out.put(ColorSlot.PLAYING_ROW_SHADOW, primary.tone(25));
        out.put(ColorSlot.TAB_INDICATOR, primary.tone(50));
        out.put(ColorSlot.LYRICS_ACTIVE, primary.tone(75));
        out.put(ColorSlot.ROW_LONG_PRESS_BG, primary.tone(20));
        out.put(ColorSlot.PLAYER_ART_GLYPH, primary.tone(70));
        out.put(ColorSlot.CHIP_PRESET_BG, neutral.tone(22));
        out.put(ColorSlot.CHIP_PRESET_RIPPLE, neutral.tone(35));
        out.put(ColorSlot.CHIP_PRESET_FG, primary.tone(80));

        // Primary accent for text on the dark surface.
        out.put(ColorSlot.PRIMARY_ON_SURFACE, primary.tone(80));
    }

    private static void mapLight(
            EnumMap<ColorSlot, Integer> out,
            TonalPalette primary,
            TonalPalette secondary,
            TonalPalette tertiary,
            TonalPalette neutral,
            boolean isDefaultSeed) {

        // ----- core colours -----
        out.put(ColorSlot.PRIMARY, primary.tone(60));
        out.put(ColorSlot.ON_PRIMARY, primary.tone(100));
        out.put(ColorSlot.SURFACE, neutral.tone(100));
        out.put(ColorSlot.ON_SURFACE, neutral.tone(13));
        out.put(ColorSlot.STATUS_BAR, primary.tone(47));
        out.put(ColorSlot.NAV_BAR, neutral.tone(0));
        out.put(ColorSlot.MINI_PLAYER_BG, primary.tone(47));
        out.put(ColorSlot.MINI_PLAYER_BANNER_BG, primary.tone(40));
        // Alpha 51 is 20% white.
        out.put(ColorSlot.MINI_PLAYER_BORDER,
                withAlpha(neutral.tone(100), 51));
        out.put(ColorSlot.PLAYER_SURFACE, primary.tone(47));

        // ----- screen color_mixin -----
        if (isDefaultSeed) {
            out.put(ColorSlot.CARD_PLAYING_BG, 0xFFE8F5E9);
            out.put(ColorSlot.CARD_PLAYING_STROKE, 0xFF2E7D32);
            out.put(ColorSlot.CHIP_AUDIO_BG, 0xFFE3F0FD);
            out.put(ColorSlot.CHIP_AUDIO_DONE_BG, 0xFFC9DFF4);
            out.put(ColorSlot.CHIP_AUDIO_FG, 0xFF1565C0);
            out.put(ColorSlot.CHIP_AUDIO_GLOW, 0xFF42A5F5);
            out.put(ColorSlot.CHIP_VIDEO_BG, 0xFFF2E6F5);
            out.put(ColorSlot.CHIP_VIDEO_DONE_BG, 0xFFDCC5E4);
            out.put(ColorSlot.CHIP_VIDEO_FG, 0xFF6A1B9A);
            out.put(ColorSlot.CHIP_VIDEO_GLOW, 0xFFCE93D8);
            out.put(ColorSlot.CHIP_PLAY_BG, 0xFFE6F4EA);
            out.put(ColorSlot.CHIP_PLAY_FG, 0xFF1B5E20);
            out.put(ColorSlot.CHIP_PLAY_GLOW, 0xFF66BB6A);
        } else {
            out.put(ColorSlot.CARD_PLAYING_BG, tertiary.tone(95));
            out.put(ColorSlot.CARD_PLAYING_STROKE, tertiary.tone(40));
            // Light mode uses opaque light tones here instead of translucent overlays.
            out.put(ColorSlot.CHIP_AUDIO_BG, primary.tone(95));
            out.put(ColorSlot.CHIP_AUDIO_DONE_BG, primary.tone(88));
            out.put(ColorSlot.CHIP_AUDIO_FG, primary.tone(38));
            out.put(ColorSlot.CHIP_AUDIO_GLOW, primary.tone(64));
            out.put(ColorSlot.CHIP_VIDEO_BG, secondary.tone(94));
            out.put(ColorSlot.CHIP_VIDEO_DONE_BG, secondary.tone(85));
            out.put(ColorSlot.CHIP_VIDEO_FG, secondary.tone(30));
            out.put(ColorSlot.CHIP_VIDEO_GLOW, secondary.tone(70));
            out.put(ColorSlot.CHIP_PLAY_BG, tertiary.tone(94));
            out.put(ColorSlot.CHIP_PLAY_FG, tertiary.tone(30));
            out.put(ColorSlot.CHIP_PLAY_GLOW, tertiary.tone(70));
        }

        out.put(ColorSlot.PLAYING_ROW_BG, primary.tone(90));
        out.put(ColorSlot.PLAYING_ROW_ACCENT, primary.tone(70));
        out.put(ColorSlot.PLAYING_ROW_SHADOW, primary.tone(80));
        out.put(ColorSlot.TAB_INDICATOR, primary.tone(85));
        out.put(ColorSlot.LYRICS_ACTIVE, primary.tone(40));
        out.put(ColorSlot.ROW_LONG_PRESS_BG, primary.tone(85));
        out.put(ColorSlot.PLAYER_ART_GLYPH, primary.tone(95));
        out.put(ColorSlot.CHIP_PRESET_BG, neutral.tone(94));
        out.put(ColorSlot.CHIP_PRESET_RIPPLE, neutral.tone(82));
        out.put(ColorSlot.CHIP_PRESET_FG, primary.tone(35));

        // Primary accent for text on the white surface.
        out.put(ColorSlot.PRIMARY_ON_SURFACE, primary.tone(60));

    }

    // -------------------------------------------------------------------------
    // Helpers.
    // -------------------------------------------------------------------------

    /** Returns {@code argb} with its alpha byte replaced by {@code alpha}. */
    private static int withAlpha(int argb, int alpha) {
        // The mask drops any existing alpha. For example, withAlpha(0xFF336699, 64) gives
        // 0x40336699. Alpha must be 0–255; larger values lose bits in the shift, so 256 becomes 0.
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /** Wraps {@code hueDeg} into {@code [0,360)}. */
    private static double wrapHue(double hueDeg) {
        // Java's % keeps the sign of the dividend, so negative input needs the +360: -30 gives
        // 330, and 420 gives 60.
        double h = hueDeg % 360.0;
        return h < 0 ? h + 360.0 : h;
    }
}
