/*
 * An image button that shows a play/pause drawable and keeps that drawable in step with whether
 * the button is actually on screen. setPause creates a single PlayPauseDrawable on first use,
 * installs it as the image and switches its state. It animates only when the morph was already the
 * image, the button is visible and laid out, and a state was set before. The attach, detach and
 * visibility callbacks hide the drawable and snap it to its end state whenever it is off screen.
 * setImageDrawable turns layer drawables that carry the play or pause layer id into setPause calls
 * instead of showing them.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.drawable.DrawableCompat;

public final class PlayPauseButton extends AppCompatImageButton {

    @Nullable
    private PlayPauseDrawable morphDrawable;
    // Das erste Bild zeichnet still in seiner Endposition, ohne vorher eine Animation abzuspielen.
    private boolean hasMorphState;

    public PlayPauseButton(Context context) {
        this(context, null);
    }

    public PlayPauseButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public PlayPauseButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * All three checks are needed: attached to a window, that window visible, and isShown, which
     * also checks the ancestors.
     */
    private boolean isMorphVisible() {
        return isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown();
    }

    private void syncMorphVisibility() {
        if (morphDrawable == null) {
            return;
        }

        // The morph counts as visible only while it is still the button's image, so it is hidden
        // after another image replaces it, even if the button is shown.
        boolean visible = getDrawable() == morphDrawable && isMorphVisible();
        morphDrawable.setVisible(visible, false);
        if (!visible) {
            // Ein nicht sichtbares Drawable darf kein animiertes Zwischenbild behalten.
            morphDrawable.jumpToCurrentState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncMorphVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hidden and finished before super detaches, so a running morph ends at its final frame
        // instead of staying mid-animation.
        if (morphDrawable != null) {
            morphDrawable.setVisible(false, false);
            morphDrawable.jumpToCurrentState();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        syncMorphVisibility();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncMorphVisibility();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        Drawable unwrapped = drawable == null ? null : DrawableCompat.unwrap(drawable);
        if (unwrapped instanceof LayerDrawable) {
            LayerDrawable prebuiltVectorLayers = (LayerDrawable) unwrapped;
            // The pause id is checked first, so a layer drawable carrying both ids selects pause;
            // this path uses the animating setPause.
            if (prebuiltVectorLayers.findDrawableByLayerId(R.id.play_pause_morph_state_pause) != null) {
                setPause(true);
                return;
            }
            if (prebuiltVectorLayers.findDrawableByLayerId(R.id.play_pause_morph_state_play) != null) {
                setPause(false);
                return;
            }
        }
        // A replaced morph is hidden and snapped to its end state so it does not keep animating
        // while unseen.
        if (morphDrawable != null && drawable != morphDrawable) {
            morphDrawable.setVisible(false, false);
            morphDrawable.jumpToCurrentState();
        }
        super.setImageDrawable(drawable);
    }

    public void setPause(boolean pause) {
        setPause(pause, true);
    }

    public void setPause(boolean pause, boolean animate) {
        if (morphDrawable == null) {
            morphDrawable = new PlayPauseDrawable(getContext());
        }

        // Captured before installing the morph, so a call that has just reinstalled it jumps
        // instead of animating.
        boolean hasDrawable = getDrawable() == morphDrawable;
        if (!hasDrawable) {
            super.setImageDrawable(morphDrawable);
        }

        boolean visible = isMorphVisible();
        morphDrawable.setVisible(visible, false);
        // Example: on the first call hasMorphState is false, so the morph jumps straight to its
        // state; a later call while shown and laid out animates.
        morphDrawable.setPause(pause, animate && hasMorphState && hasDrawable && visible && isLaidOut());
        hasMorphState = true;
    }
}
