/*
 * A PlayerControlView that never auto-hides and recolours its buttons, time bar and time labels
 * from ThemeEngine slots, falling back to resource colours. Clicks on its five transport buttons
 * are routed to onCommand, which logs the tap and issues the matching player command. The shuffle
 * and repeat buttons carry a dot drawable whose active state mirrors the player's modes. setPlayer
 * moves modeListener from the old player to the new one so the dots follow whichever player is
 * attached. Scrub events from the time bar are logged and forwarded to an optional preview
 * listener.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.media3.common.Player;
import androidx.media3.common.util.RepeatModeUtil;
import androidx.media3.common.util.Util;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.TimeBar;

/** Themed playback controls with a round play/pause button and shuffle/repeat mode dots. */
public final class LyricsControlView extends PlayerControlView {
    /**
     * A single listener instance is needed so setPlayer can remove exactly what it added.
     */
    private final Player.Listener modeListener = new Player.Listener() {
        @Override public void onShuffleModeEnabledChanged(boolean enabled) { updateModeDots(); }
        @Override public void onRepeatModeChanged(int repeatMode) { updateModeDots(); }
    };
    /**
     * This may be null, in which case scrub events are only logged, not forwarded.
     */
    private TimeBar.OnScrubListener scrubPreviewListener;

    public LyricsControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A timeout of 0 keeps the controls visible instead of hiding them after inactivity.
        setShowTimeoutMs(0);
        setShowShuffleButton(true);
        // Together with off, the repeat button cycles between all and one.
        setRepeatToggleModes(RepeatModeUtil.REPEAT_TOGGLE_MODE_ALL
                | RepeatModeUtil.REPEAT_TOGGLE_MODE_ONE);
        final int icon = ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE,
                ContextCompat.getColor(context, R.color.myTextPrimaryColor));
        final int surface = ThemeEngine.colorOrFallback(ColorSlot.SURFACE,
                ContextCompat.getColor(context, R.color.mySurfaceColor));
        final int accent = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY_ON_SURFACE,
                ContextCompat.getColor(context, R.color.myPrimaryColor));
        final int primary = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                ContextCompat.getColor(context, R.color.myPrimaryColor));
        int[] controls = { androidx.media3.ui.R.id.exo_shuffle, androidx.media3.ui.R.id.exo_prev,
                androidx.media3.ui.R.id.exo_play_pause, androidx.media3.ui.R.id.exo_next,
                androidx.media3.ui.R.id.exo_repeat_toggle };
        // Each of these ids must exist in the layout, or the calls below fail with a null view.
        // Setting a click listener replaces the base class's own handling for these buttons.
        for (int id : controls) {
            final ImageView v = findViewById(id);
            ThemeEngine.markSkip(v);
            // The play/pause icon uses the on-primary colour (white by default) because its
            // background is tinted with the primary colour below.
            final boolean hero = id == androidx.media3.ui.R.id.exo_play_pause;
            v.setImageTintList(ColorStateList.valueOf(hero
                    ? ThemeEngine.colorOrFallback(ColorSlot.ON_PRIMARY, 0xFFFFFFFF) : icon));
            v.setOnClickListener(this::onCommand);
            if (id == androidx.media3.ui.R.id.exo_shuffle || id == androidx.media3.ui.R.id.exo_repeat_toggle) DotIndicatorDrawable.attach(v, icon);
        }
        findViewById(androidx.media3.ui.R.id.exo_play_pause).setBackgroundTintList(ColorStateList.valueOf(primary));
        // blendARGB with 0.1f gives a colour that is 90% surface and 10% accent.
        findViewById(R.id.kewarganegaraantoursoutheuropeansxii).setBackgroundTintList(
                ColorStateList.valueOf(ColorUtils.blendARGB(surface, accent, 0.1f)));
        final DefaultTimeBar bar = findViewById(androidx.media3.ui.R.id.exo_progress);
        if (bar instanceof PlayerTimeBar) {
            ((PlayerTimeBar) bar).setSeedColor(accent);
        }
        // This assumes the layout supplies a DefaultTimeBar under exo_progress.
        bar.setPlayedColor(accent);
        bar.setScrubberColor(accent);
        // Alpha 90 of 255 is about 35% opacity; the unplayed alpha of 35 is about 14%.
        bar.setBufferedColor(ColorUtils.setAlphaComponent(accent, 90));
        bar.setUnplayedColor(ColorUtils.setAlphaComponent(icon, 35));
        bar.addListener(new TimeBar.OnScrubListener() {
            // The seek tap is logged once per drag, at its start, whether or not a preview
            // listener is set.
            @Override public void onScrubStart(TimeBar timeBar, long position) {
                Diagnostics.tap("Lyrics", "seek");
                if (scrubPreviewListener != null) scrubPreviewListener.onScrubStart(timeBar, position);
            }
            @Override public void onScrubMove(TimeBar timeBar, long position) {
                if (scrubPreviewListener != null) scrubPreviewListener.onScrubMove(timeBar, position);
            }
            @Override public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
                if (scrubPreviewListener != null) {
                    scrubPreviewListener.onScrubStop(timeBar, position, canceled);
                }
            }
        });
        for (int id : new int[]{ androidx.media3.ui.R.id.exo_position, androidx.media3.ui.R.id.exo_duration }) {
            ((TextView) findViewById(id)).setTextColor(icon);
        }
    }

    /** Reflects the player's shuffle and repeat modes on the mode dots. */
    private void updateModeDots() {
        // With no player attached, both dots show as inactive.
        final Player p = getPlayer();
        DotIndicatorDrawable.setActive(findViewById(androidx.media3.ui.R.id.exo_shuffle), p != null && p.getShuffleModeEnabled());
        DotIndicatorDrawable.setActive(findViewById(androidx.media3.ui.R.id.exo_repeat_toggle), p != null && p.getRepeatMode() != Player.REPEAT_MODE_OFF);
    }

    @Override public void setPlayer(@Nullable Player p) {
        // Returning early for the same player avoids adding modeListener to it a second time.
        if (getPlayer() == p) return;
        // The listener must come off the old player before super replaces it, while getPlayer()
        // still returns the old one.
        if (getPlayer() != null) getPlayer().removeListener(modeListener);
        super.setPlayer(p);
        if (p != null) p.addListener(modeListener);
        // The dots are refreshed immediately because no mode-change event arrives for the new
        // player's current state.
        updateModeDots();
    }

    void setScrubPreviewListener(TimeBar.OnScrubListener listener) {
        scrubPreviewListener = listener;
    }

    private void onCommand(View v) {
        final int id = v.getId();
        // Any id not matched earlier is labelled "repeat".
        final String action = id == androidx.media3.ui.R.id.exo_play_pause ? "play pause"
                : id == androidx.media3.ui.R.id.exo_prev ? "previous"
                : id == androidx.media3.ui.R.id.exo_next ? "next"
                : id == androidx.media3.ui.R.id.exo_shuffle ? "shuffle" : "repeat";
        // The tap is logged even when no player is attached.
        Diagnostics.tap("Lyrics", action);
        final Player p = getPlayer();
        if (p == null) return;
        try {
            if (id == androidx.media3.ui.R.id.exo_play_pause) {
                // Passing true shows the play button even when playback is suppressed.
                Util.handlePlayPauseButtonAction(p, true);
            } else if (id == androidx.media3.ui.R.id.exo_prev && p.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS)) {
                p.seekToPrevious();
            } else if (id == androidx.media3.ui.R.id.exo_next && p.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT)) {
                p.seekToNext();
            } else if (id == androidx.media3.ui.R.id.exo_shuffle && p.isCommandAvailable(Player.COMMAND_SET_SHUFFLE_MODE)) {
                p.setShuffleModeEnabled(!p.getShuffleModeEnabled());
            } else if (id == androidx.media3.ui.R.id.exo_repeat_toggle && p.isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE)) {
                // The next repeat mode comes from ModeCycler, based on the current one.
                p.setRepeatMode(ModeCycler.next(p.getRepeatMode()));
            }
        } catch (Exception e) {
            Diagnostics.w("Lyrics: playback command failed: " + e);
            Logger.printStackTrace(e);
        }
    }
}
