/*
 * Keeps a list of VideoTrack rows on screen in one of three layouts: passive, classic buttons, or
 * new-look chips. The layout is fixed at construction by two final flags. Outside code pushes
 * playback and download state in by item id through the setters. These change the shared
 * VideoTrack objects in mDataset and post per-row notifications through safeNotify, some with a
 * payload so that only a progress ring or a button is repainted. Row controls carry the item id in
 * their view tag, which click handlers resolve with getItemById before calling the
 * AdapterListener. Theme changes arrive over EventBus while the adapter is attached; they
 * re-resolve the cached colors and strings, then rebind every row.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every notification below goes through the safeNotify and safeNotifyDataSetChanged helpers
 * inherited from SafeNotifyAdapter. Stable ids come from VideoTrack.id through getItemId, so each
 * track in the list needs a distinct id for RecyclerView to match rows across a full refresh.
 */
public class RemoteAdapter extends SafeNotifyAdapter<RemoteAdapter.ViewHolder>
{
    /**
     * Appends to the list the adapter holds, which is the caller's constructor list until clear
     * replaces it. It then issues a full refresh rather than a range insert, so every visible row
     * rebinds.
     */
    void addItems(@NonNull ArrayList<VideoTrack> videoItems) {
        mDataset.addAll(videoItems);
        safeNotifyDataSetChanged();
    }

    /**
     * Public overload for any collection of tracks or subtypes. Within the package, an ArrayList
     * argument resolves to the more specific overload above; both behave the same.
     */
    public void addItems(Collection<? extends VideoTrack> videoItems) {
        mDataset.addAll(videoItems);
        safeNotifyDataSetChanged();
    }

    void clear() {
        // Assigns a new empty list instead of emptying the old one. A list handed to the
        // constructor or taken earlier from getData keeps its items but is no longer the one
        // shown.
        mDataset = new ArrayList<>();
        safeNotifyDataSetChanged();
    }

    /**
     * Scans the whole list and counts positions by hand, so every row with a matching id is
     * updated and notified, not just the first. A missing id changes nothing.
     */
    void setAudioUri(int itemId, @NonNull Uri uri) {
        int adapterPosition = 0;
        for (VideoTrack item : mDataset) {
            if (item.id == itemId) {
                item.setAudioUri(uri);
                // Copied into a final local because the lambda handed to safeNotify can capture
                // only effectively final variables, and adapterPosition keeps changing.
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
            adapterPosition += 1;
        }
    }

    /**
     * Same scan as setAudioUri, but it stores the video uri. Every matching row gets its own
     * change notification at its own position.
     */
    void setVideoUri(int itemId, @NonNull Uri uri) {
        int adapterPosition = 0;
        for (VideoTrack item : mDataset) {
            if (item.id == itemId) {
                item.setVideoUri(uri);
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
            adapterPosition += 1;
        }
    }

    // Find a stored track by its YouTube video ID (not internal id)
    @Nullable
    VideoTrack getItemByVideoId(@NonNull String videoId) {
        // Linear scan in list order that returns the first row whose videoId equals the argument.
        // If the same video appears twice, only the earlier row is returned.
        for (VideoTrack item : mDataset) {
            if (item.videoId.equals(videoId)) return item;
        }
        return null;
    }

    /**
     * Statuses 1 and 3 reset every other non-resting row to 0, while 2 or 4 touch only the target.
     * Example: A (id 5, status 2) and B (id 7, status 0); setStreamStatus(7, 1) sets B to 1 and A
     * to 0, with two notifications.
     */
    void setStreamStatus(int itemId, int status) {
        int adapterPosition = 0;
        for (VideoTrack item : mDataset) {
            if (item.id == itemId) {
                item.streamStatus = status;
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
            else if ((status == 1 || status == 3) && item.streamStatus != 0) {
                // Another row starts preparing: every other row goes back to rest.
                item.streamStatus = 0;
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
            adapterPosition += 1;
        }
    }

    // downloadType: 0 = audio, anything else = video. Status 3 marks the file as downloaded.
    void setDownloadStatus(int itemId, int status, int downloadType) {
        int adapterPosition = 0;
        for (VideoTrack item : mDataset) {
            if (item.id == itemId) {
                if (downloadType == 0) {
                    item.audioDownloadStatus = status;
                    item.isAudioDownloadedBefore = status == 3;
                }
                else {
                    item.videoDownloadStatus = status;
                    item.isVideoDownloadedBefore = status == 3;
                }
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
            adapterPosition += 1;
        }
    }

    // Overload for callbacks that only carry the YouTube video id; updates the first matching row.
    void setDownloadStatus(@NonNull String videoId, int status, int downloadType) {
        int adapterPosition = 0;
        for (VideoTrack item : mDataset) {
            if (item.videoId.equals(videoId)) {
                if (downloadType == 0) {
                    item.audioDownloadStatus = status;
                    if (status == 0) item.isAudioDownloadedBefore = false;
                }
                else {
                    item.videoDownloadStatus = status;
                    if (status == 0) item.isVideoDownloadedBefore = false;
                }
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition));
                return;
            }
            adapterPosition += 1;
        }
    }

    /**
     * Stores the percentage and notifies with a payload naming the audio or video control. The
     * payload lets onBindViewHolder repaint just that control instead of the whole row. Only the
     * first row with the id is touched.
     */
    void setDownloadProgress(int itemId, int progress, int downloadType) {
        int adapterPosition = 0;
        for (VideoTrack item : getData()) {
            if (item.id == itemId) {
                Object payload;
                if (downloadType == 0) {
                    item.audioDownloadProgress = progress;
                    payload = PAYLOAD_DOWNLOAD_PROGRESS_AUDIO;
                }
                else {
                    item.videoDownloadProgress = progress;
                    payload = PAYLOAD_DOWNLOAD_PROGRESS_VIDEO;
                }
                final int changedPosition = adapterPosition;
                safeNotify(() -> notifyItemChanged(changedPosition, payload));
                return;
            }
            adapterPosition += 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions yield RecyclerView.NO_ID instead of throwing. Valid ones return
        // the track's own id, which stable-id mode relies on.
        return (position >= 0 && position < mDataset.size())
                ? mDataset.get(position).id : RecyclerView.NO_ID;
    }

    @Override
    public int getItemViewType(int position) {
        // Passive mode wins over the classic-vs-new-look choice.
        if (passiveMode) return VIEW_TYPE_PASSIVE;
        // Both flags are final, so every position gets the same view type. onCreateViewHolder
        // picks the layout from this value.
        return classicMode ? VIEW_TYPE_CLASSIC : VIEW_TYPE_NEW_LOOK;
    }

    public void setPlaying(int itemId) {
        // Switching tracks: the new track always starts from 0%.
        if (itemId != playingTrackId) playingTrackProgress = 0f;
        // Example: playing id 5 at 0.4; setPlaying(5) keeps 0.4, setPlaying(7) resets it to 0. The
        // loop then gives the target status 2 and every other row 0. It notifies only rows whose
        // status actually changed.
        playingTrackId = itemId;
        for (int pos = 0; pos < mDataset.size(); pos++) {
            VideoTrack item = mDataset.get(pos);
            int status = (item.id == itemId) ? 2 : 0;
            if (item.streamStatus != status) {
                item.streamStatus = status;
                final int changedPosition = pos;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
        }
    }

    /**
     * Marks the target 4 and every other row 0, notifying only changed rows. Unlike setPlaying it
     * never resets playingTrackProgress, so pausing a different id keeps the previous fraction.
     */
    public void setPaused(int itemId) {
        playingTrackId = itemId;
        for (int pos = 0; pos < mDataset.size(); pos++) {
            VideoTrack item = mDataset.get(pos);
            int status = (item.id == itemId) ? 4 : 0;
            if (item.streamStatus != status) {
                item.streamStatus = status;
                final int changedPosition = pos;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
        }
    }

    /**
     * Clears the playing id to the -1 sentinel and the progress to 0. It then returns every
     * non-resting row to 0, so findPlayingAdapterPosition yields -1 afterwards.
     */
    public void setStopped() {
        playingTrackId = -1;
        playingTrackProgress = 0f;
        for (int pos = 0; pos < mDataset.size(); pos++) {
            VideoTrack item = mDataset.get(pos);
            if (item.streamStatus != 0) {
                item.streamStatus = 0;
                final int changedPosition = pos;
                safeNotify(() -> notifyItemChanged(changedPosition));
            }
        }
    }

    // Updates the play progress of the playing row through a partial-bind payload.
    // Changes below half a percent are skipped.
    public void setPlayProgress(int itemId, float progress) {
        // Progress for any id other than the one set by setPlaying or setPaused is dropped. One of
        // those calls must come first for the ring to move.
        if (itemId != playingTrackId) return;
        // Clamped to 0..1. For example, 1.2 becomes 1.0 and -0.1 becomes 0.
        float clamped = Math.max(0f, Math.min(1f, progress));
        // Example: stored 0.500 and new 0.503 differ by 0.003, so the call is skipped; 0.506
        // passes. A skip doesn't update the stored value, so small steps add up until one crosses
        // the threshold.
        if (Math.abs(clamped - playingTrackProgress) < 0.005f) return;
        playingTrackProgress = clamped;
        for (int pos = 0; pos < mDataset.size(); pos++) {
            if (mDataset.get(pos).id == itemId) {
                final int changedPosition = pos;
                // Only the first row with the id gets the payload. The payload bind reads
                // playingTrackProgress directly, not any per-item field.
                safeNotify(() -> notifyItemChanged(changedPosition, PAYLOAD_PLAY_PROGRESS));
                return;
            }
        }
    }

// Searches through the RecyclerViewAdaptor list of items and returns the item with matching ID
    @Nullable
    VideoTrack getItemById(int id) {
        // Returns the first row in list order with the given internal id, or null. The click
        // listeners resolve their view tags through this.
        for (VideoTrack item : mDataset) {
            if (item.id == id)
                return(item);
        }
        return(null);
    }

    // The row for a media key (YouTube videoId or the internal id as text), or -1 if the
    // track is not in this list.
    public int findPositionByMediaId(@Nullable String videoId) {
        // A key matches either a row's videoId or its id written as decimal text. For example,
        // "42" finds the row with id 42 even when its videoId differs. Null or empty keys and any
        // thrown exception give -1.
        try {
            if (videoId == null || videoId.isEmpty()) return -1;
            final int count = mDataset.size();
            for (int i = 0; i < count; i++) {
                final VideoTrack item;
                // The size is read once before the loop, so an index that no longer exists is
                // skipped rather than ending the search.
                try {
                    item = mDataset.get(i);
                } catch (Exception oob) {
                    continue;
                }
                if (item != null && (videoId.equals(item.videoId)
                        || videoId.equals(String.valueOf(item.id)))) {
                    return i;
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return -1;
    }

    /**
     * Hands out the live list, not a copy. Changes made through it bypass every notification, so
     * the caller must notify.
     */
    public ArrayList<VideoTrack> getData() {
        return mDataset;
    }

    @Nullable
    VideoTrack getItem(int pos) {
        // Range-checked lookup that returns null instead of throwing for a bad position.
        return (pos >= 0 && pos < mDataset.size()) ? mDataset.get(pos) : null;
    }

    // The row currently carrying the playing track, or -1 if the playing track
    // isn't in this list.
    public int findPlayingAdapterPosition() {
        // The -1 sentinel set by setStopped short-circuits the scan. Otherwise the first row whose
        // id matches the playing id wins.
        if (playingTrackId < 0) return -1;
        for (int i = 0; i < mDataset.size(); i++) {
            VideoTrack item = mDataset.get(i);
            if (item != null && item.id == playingTrackId) return i;
        }
        return -1;
    }

    // Last progress rendered on the playing card.
    float getPlayingTrackProgress() { return playingTrackProgress; }

    /**
     * One holder class serves all three layouts. Fields found with findViewById stay null where a
     * layout lacks that view, so binding code null-checks the views that are not present in every
     * layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Track id last bound into this holder, or null after recycling. onBindViewHolder compares
         * it to decide whether play/pause changes animate.
         */
        Integer boundPlayTrackId;
        RelativeLayout mCard;
        TextView mTextView;
        @Nullable TextView mDuration;
        ImageView mImageView;
        TextView mStatus;
        @Nullable ProgressRingChip mVideoChip;
        @Nullable ProgressRingChip mAudioChip;
        @Nullable ProgressRingChip mPlayChip;
        @Nullable ImageView mMenuButton;
        @Nullable PlayTextBinding playTextBinding;
        @Nullable AppCompatButton mAudioDownloadButton;
        @Nullable AppCompatButton mVideoDownloadButton;
        @Nullable AppCompatButton mPlayButton;
        @Nullable AppCompatButton mInfoButton;
        // Edge decorations; absent on layouts that don't have them.
        @Nullable View shadowTop;
        @Nullable View shadowBottom;
        @Nullable View accentLeft;

        ViewHolder(View itemView) {
            super(itemView);
            mCard = itemView.findViewById(R.id.jabodetabeklowertakeshitabaliarlo);
            mTextView = itemView.findViewById(R.id.naturalgrowthcommencedlowermiddlediscuss);
            mDuration = itemView.findViewById(R.id.associatedjustushoracehighwaykarimunjawa);
            mImageView = itemView.findViewById(R.id.lecoleasceticssettlementglobalsquare);
            mStatus = itemView.findViewById(R.id.agocenteredindigoferainitially);
            // Chip views exist only on the new-look layout.
            mVideoChip = itemView.findViewById(R.id.magazinecolonialsecond);
            mAudioChip = itemView.findViewById(R.id.heritageruledreliable);
            mPlayChip = itemView.findViewById(R.id.volcanoessundaconflictlisabased);
            mMenuButton = itemView.findViewById(R.id.viharagroupssuharto);
            // The button views exist only on the classic and passive layouts.
            try {
                mAudioDownloadButton = itemView.findViewById(R.id.dependentwaybackyuzhnyextending);
                mPlayButton          = itemView.findViewById(R.id.representcontributeddancecoursedancers);
                // The play text binding exists only when a play button was found. Every branch
                // that calls showPause or showPreparing depends on that.
                if (mPlayButton != null) playTextBinding = new PlayTextBinding(mPlayButton);
                mVideoDownloadButton = itemView.findViewById(R.id.seranggraincontrast);
                mInfoButton          = itemView.findViewById(R.id.plainsyogyakartayan);
                // The info button label is set once here at creation. Binds never change it, only
                // its tint.
                if (mInfoButton != null)
                    mInfoButton.setText(StringResolver.get(mInfoButton.getContext(),
                            R.string.ChainApproximateContainsAtasBruining));
                shadowTop    = itemView.findViewById(R.id.rayaregencycityosing);
                shadowBottom = itemView.findViewById(R.id.jauhhegemonypublishertasmaniapleistocene);
                accentLeft   = itemView.findViewById(R.id.interactionsterritorialagriculture);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            // Chip icon typefaces are applied once per holder after lookup, and only to the chips
            // this layout has.
            if (mAudioChip != null) mAudioChip.applyIconTypeface();
            if (mVideoChip != null) mVideoChip.applyIconTypeface();
            if (mPlayChip != null)  mPlayChip.applyIconTypeface();
        }
    }

    // Shows an animated play/pause drawable inline in a button's text via a replacement span.
    private static final class PlayTextBinding implements Drawable.Callback {
        /**
         * Button whose text shows either the icon span or a plain preparing string. It also hosts
         * the icon's scheduled animation frames.
         */
        private final TextView button;
        private final PlayPauseDrawable icon;
        /**
         * A single object-replacement character whose ReplacementSpan draws the icon in place of a
         * glyph.
         */
        private final SpannableString iconText;
        /**
         * True while the button shows iconText. It decides whether the next showPause animates and
         * whether the icon may count as visible.
         */
        private boolean showingIcon;
        /**
         * Last tint handed to the icon. Together with hasIconColor, it makes setTint run only when
         * the text paint's color changes.
         */
        private int iconColor;
        private boolean hasIconColor;

        PlayTextBinding(@NonNull TextView button) {
            this.button = button;
            icon = new PlayPauseDrawable(button.getContext());
            // Routes the drawable's invalidate and schedule calls to the methods at the end of
            // this class, which redraw and post on the button.
            icon.setCallback(this);
            iconText = new SpannableString("\uFFFC");
            iconText.setSpan(new ReplacementSpan() {
                @Override
                public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end,
                        float x, int top, int y, int bottom, @NonNull Paint paint) {
                    // The icon is a square 1.35 times the text size. Example: 14px text gives
                    // Math.round(18.9) = 19px, the same width getSize reports.
                    int size = Math.round(paint.getTextSize() * 1.35f);
                    // Ascent is negative and descent positive, so this is the text's vertical
                    // midpoint. Example: baseline 40, ascent -13 and descent 3 give a center of
                    // 35.
                    float centerY = y + (paint.ascent() + paint.descent()) / 2f;
                    icon.setBounds(0, 0, size, size);
                    // The icon takes the color the button paints its text with, so tint changes to
                    // the text carry over to the icon.
                    if (!hasIconColor || iconColor != paint.getColor()) {
                        iconColor = paint.getColor();
                        hasIconColor = true;
                        icon.setTint(iconColor);
                    }
                    // Save and restore keep the translation from leaking into whatever the text
                    // layout draws after the span.
                    int save = canvas.save();
                    canvas.translate(x, centerY - size / 2f);
                    icon.draw(canvas);
                    canvas.restoreToCount(save);
                }

                @Override
                public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                        @Nullable Paint.FontMetricsInt fm) {
                    // Filling fm with the paint's own font metrics keeps the line height that of
                    // plain text, even though the icon is drawn taller.
                    if (fm != null) paint.getFontMetricsInt(fm);
                    // Must equal the size used in draw, or the text layout would reserve a
                    // different width than the icon covers.
                    return Math.round(paint.getTextSize() * 1.35f);
                }
            }, 0, iconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Keeps the drawable's visible flag in step with the button's attachment: hidden when
            // detached, and shown again on attach only if the icon is in use and the view is
            // shown.
            button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(@NonNull View v) {
                    icon.setVisible(showingIcon && v.isShown(), false);
                }
                @Override public void onViewDetachedFromWindow(@NonNull View v) {
                    icon.setVisible(false, false);
                }
            });
        }

        /**
         * Animates only when the icon was already showing. Example: a row going from preparing
         * text straight to playing swaps the text and jumps to the pause shape without animation.
         */
        void showPause(boolean paused, boolean animate) {
            boolean wasShowing = showingIcon;
            showingIcon = true;
            icon.setVisible(button.isShown() && button.getWindowVisibility() == View.VISIBLE, false);
            icon.setPause(paused, animate && wasShowing);
            // Sets the span only when coming from plain text, so repeated binds with the icon
            // already in place don't reset the button text.
            if (!wasShowing) button.setText(iconText);
            // The accessibility label comes from the media3 UI string resources and follows the
            // shape shown.
            button.setContentDescription(button.getContext().getString(paused
                    ? androidx.media3.ui.R.string.exo_controls_pause_description
                    : androidx.media3.ui.R.string.exo_controls_play_description));
        }

        /**
         * Replaces the icon with the given text, hides the drawable, and removes the content
         * description.
         */
        void showPreparing(@NonNull CharSequence text) {
            showingIcon = false;
            icon.setVisible(false, false);
            button.setText(text);
            button.setContentDescription(null);
        }

        /**
         * Called on recycle. It snaps any running transition to its end so a reused holder doesn't
         * show a half-finished shape.
         */
        void finish() { icon.jumpToCurrentState(); }

        /**
         * Hides the icon if the button is no longer shown or its window isn't visible, then
         * invalidates the button so the span redraws.
         */
        @Override public void invalidateDrawable(@NonNull Drawable who) {
            if (icon.isVisible() && (!button.isShown() || button.getWindowVisibility() != View.VISIBLE))
                icon.setVisible(false, false);
            button.invalidate();
        }
        /**
         * Drawables schedule by absolute uptime while View.postDelayed takes a delay. The
         * difference is clamped at 0 so past-due frames run at once.
         */
        @Override public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            button.postDelayed(what, Math.max(0L, when - SystemClock.uptimeMillis()));
        }
        @Override public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            // Removes a frame posted by scheduleDrawable before it runs.
            button.removeCallbacks(what);
        }
    }

    private class MyDownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the item id set during bind. Any other tag type, or an id no longer in
            // the list, makes the click do nothing.
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    Diagnostics.d("RemoteAdapter: audio save clicked id=" + item.videoId);
                    // The flag is set on the shared VideoTrack before the listener gets the item.
                    item.bringToTopOnComplete = true;
                    listener.downloadAudio(item);
                }
            }
        }
    }

    /**
     * Video counterpart of the audio save click. It resolves the tag, sets bringToTopOnComplete,
     * and calls downloadVideo.
     */
    private class MyVideoDownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    Diagnostics.d("RemoteAdapter: video save clicked id=" + item.videoId);
                    item.bringToTopOnComplete = true;
                    listener.downloadVideo(item);
                }
            }
        }
    }

    /**
     * Long-press on the video save control hands the item to the long-press download path,
     * unless the video is already downloaded or a download is in progress.
     */
    private class MyVideoDownloadLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            try {
                final Object objectId = v.getTag();
                // Returning false leaves the long-press unconsumed when the view holds no id or
                // the track is gone.
                if (!(objectId instanceof Integer)) return false;
                final VideoTrack item = getItemById((Integer) objectId);
                if (item == null) return false;

                // Returning true still consumes the long-press, so no normal click follows even
                // though nothing is started.
                if (item.isVideoDownloadedBefore()) {
                    Diagnostics.tap("RemoteAdapter", "video-quality-longpress",
                            "consumed-noop id=" + item.videoId + " dl=true");
                    return true;
                }

                final int downloadStatus = item.videoDownloadStatus;
                // Statuses 7, 5, 4 and 6 all count as busy here, so the long-press is swallowed
                // without starting a second download.
                if (downloadStatus == 7 || downloadStatus == 5
                        || downloadStatus == 4 || downloadStatus == 6) {
                    Diagnostics.tap("RemoteAdapter", "video-quality-longpress",
                            "consumed-noop id=" + item.videoId + " st=" + downloadStatus);
                    return true;
                }

                Diagnostics.tap("RemoteAdapter", "video-quality-longpress",
                        "id=" + item.videoId);
                // A light haptic tick is given only when the long-press actually reaches the
                // listener.
                Haptics.light(v.getContext());
                listener.downloadVideoLongPress(item);
                return true;
            } catch (Exception e) {
                Logger.printStackTrace(e);
                // Any exception is logged and the long-press is reported as not handled.
                return false;
            }
        }
    }

    private class MyPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Resolves the row by tag, gives a haptic tick, and asks the listener to play. Status
            // changes come back later through setPlaying and the related setters.
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    Diagnostics.d("RemoteAdapter: play clicked id=" + item.videoId);
                    Haptics.light(v.getContext());
                    listener.play(item);
                }
            }
        }
    }

    private class MyMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The menu is anchored to the tapped menu button itself, unlike the row long-press,
            // which may anchor to the row.
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    try { Diagnostics.d("RemoteAdapter: menu clicked id=" + item.videoId); }
                    catch (Exception ignored) { Diagnostics.d("RemoteAdapter: menu clicked"); }
                    showOverflowMenu(v, item);
                }
            }
        }
    }

    // Long-press anywhere on the row opens the overflow menu, anchored to the
    // row's menu button when that button is visible.
    private final View.OnLongClickListener mRowLongClickListener = view -> {
        // Called for a long-press on the card. The card carries the id tag in every layout that
        // registers this listener.
        try {
            Object tag = view.getTag();
            if (!(tag instanceof Integer)) return false;
            VideoTrack item = getItemById((Integer) tag);
            if (item == null) return false;
            try { Diagnostics.tap("RemoteAdapter", "row/longpress", "id=" + item.videoId); }
            catch (Exception ignored) { }
            View anchor = view;
            try {
                // The anchor stays the whole row when no menu button exists in this row or when it
                // isn't visible.
                View ourMenu = view.findViewById(R.id.viharagroupssuharto);
                if (ourMenu != null && ourMenu.getVisibility() == View.VISIBLE) {
                    anchor = ourMenu;
                }
            } catch (Exception ignored) { }
            showOverflowMenu(anchor, item);
            return true;
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return false;
        }
    };

    private class MyThumbnailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try { Diagnostics.d("RemoteAdapter: thumbnail clicked"); }
            catch (Exception ignored) { Diagnostics.d("RemoteAdapter: thumbnail clicked"); }
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    // Uses the adapter's own context, not the clicked view's, both to build the
                    // link and to open it.
                    ExternalLinkOpener.open(context, item.videoId, item.getYoutubeURL(context));
                }
            }
        }
    }

    private class MyInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Object objectId = v.getTag();
            if (objectId instanceof Integer) {
                VideoTrack item = getItemById(((Integer)objectId));
                if (item != null) {
                    Diagnostics.d("RemoteAdapter: info clicked id=" + item.videoId);
                    // Despite the button's name, the info button feeds the listener's
                    // addToPlaylist, the same call as menu item 1.
                    listener.addToPlaylist(item);
                }
            }
        }
    }

    /**
     * Callbacks the rows need handled elsewhere. All are called from click, long-click or
     * menu-item handlers on the UI thread.
     */
    public interface AdapterListener {
        void downloadAudio(VideoTrack item);
        void downloadVideo(VideoTrack item);
        void downloadVideoLongPress(VideoTrack item);
        void play(VideoTrack item);
        void addToPlaylist(VideoTrack item);
        void share(VideoTrack item);
        void copyLink(VideoTrack item);
        void similarTracks(VideoTrack item);
        void openInYouTube(VideoTrack item);
        void lyrics(VideoTrack item);
        void playNext(VideoTrack item);
        void addToQueue(VideoTrack item);
        void blockChannel(VideoTrack item);
        void hideResult(VideoTrack item);
    }

    /**
     * One instance of each listener is shared by all holders. They find their track through the
     * view tag, not the holder position, so rebinding a holder only needs a new tag.
     */
    private final View.OnClickListener mDownloadClickListener = new MyDownloadClickListener();
    private final View.OnClickListener mVideoDownloadClickListener = new MyVideoDownloadClickListener();
    private final View.OnLongClickListener mVideoDownloadLongClickListener = new MyVideoDownloadLongClickListener();
    private final View.OnClickListener mPlayClickListener = new MyPlayClickListener();
    private final View.OnClickListener mMenuClickListener = new MyMenuClickListener();
    private final View.OnClickListener mThumbnailClickListener = new MyThumbnailClickListener();
    private final View.OnClickListener mInfoClickListener = new MyInfoClickListener();
    /**
     * The rows shown, mutated in place by the setters and replaced by clear. Its size is the item
     * count.
     */
    private ArrayList<VideoTrack> mDataset;
    private final Context context;
    private final AdapterListener listener;
    // View types: passive rows, classic button rows and new-look chip rows.
    private static final int VIEW_TYPE_PASSIVE = 0;
    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_NEW_LOOK = 2;
    private static final int VIEW_TYPE_CLASSIC = 1;
    // Partial-bind payloads.
    private static final Object PAYLOAD_PLAY_PROGRESS = "play_progress";
    /**
     * Compared by equals against what arrives in onBindViewHolder's payload list.
     */
    private static final Object PAYLOAD_DOWNLOAD_PROGRESS_AUDIO = "dl_progress_a";
    private static final Object PAYLOAD_DOWNLOAD_PROGRESS_VIDEO = "dl_progress_v";
    /**
     * Set once in the constructor. Passive mode takes priority over classicMode everywhere the two
     * are checked.
     */
    private final boolean passiveMode;
    private final boolean classicMode;
    // Single background thread for reading the favorite state behind the overflow menu.
    private static final ExecutorService favStateExecutor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "myt-fav-read"));

    // Bind-time strings, resolved once instead of on every bind.
    private String strIconDownloaded, strIconDownloadError, strIconDownloadingFmt, strIconPreparing,
            strAudioDownload, strVideoDownload, strLimitedDownload,
            strChipSave, strChipSaved, strChipDots, strPicassoThumbTag;
    // Theme colors, resolved in the constructor and again on a theme change.
    private int blue500, blue100, blue700, blue800;
    private int purple500, purple700, purple800;
    private int green500, green800;
    private int red500, orange100, orange500;
    private int blueGrey50, surfaceColor, dividerColor, thumbPlaceholderColor;
    // Playing-card colors used while the palette isn't ready.
    private int cardPlayingBgFallback, cardPlayingStrokeFallback;
    // Card backgrounds cached by a key packed from fill color, stroke color and stroke width.
    private final HashMap<Long, GradientDrawable> cardBackgroundCacheKeyed =
            new HashMap<>();
    // Pre-built ColorStateLists (avoid creating them per onBindViewHolder call)
    private ColorStateList cslBlue500, cslBlue700, cslBlue800;
    private ColorStateList cslPurple500, cslPurple700, cslPurple800;
    private ColorStateList cslGreen500, cslGreen800, cslRed500;
    private ColorStateList cslOrange100, cslOrange500;

    // The currently open overflow menu, dismissed when a row is recycled.
    private PopupMenu activePopup;

    // For Picasso — with 8dp rounded corners
    private final RoundedTransformation roundedTransformation;

    // Id of the row flagged as playing (-1 for none) and its last rendered progress [0..1].
    private int playingTrackId = -1;
    /**
     * Read by both the full bind and the play-progress payload, so every playing chip shows this
     * one value.
     */
    private float playingTrackProgress = 0f;

    /**
     * The passed context is kept and used for resources, colors and menus built from the adapter.
     * The menu, however, uses its anchor's context.
     */
    RemoteAdapter(ArrayList<VideoTrack> dataset, Context appContext, AdapterListener adapterListener,
                          boolean passiveRows, boolean useClassicDesign) {
        super();
        mDataset = dataset;
        context = appContext;

        // 8dp rounded corners for thumbnails
        int cornerRadius = Math.round(8 * context.getResources().getDisplayMetrics().density);
        // Radius in pixels. For example, density 2.75 gives Math.round(22.0) = 22px corners on
        // every thumbnail.
        roundedTransformation = new RoundedTransformation(cornerRadius, 0);
        listener = adapterListener;
        passiveMode = passiveRows;
        classicMode = useClassicDesign;
        resolveBindResources();
        // Stable ids have to be set before the adapter gains observers. Doing it in the
        // constructor guarantees that.
        setHasStableIds(true);
    }

    // Re-resolves every bind-time string and color. Called from the constructor and on a theme change.
    private void resolveBindResources() {
        // Picasso request tag for thumbnail loads.
        strPicassoThumbTag = StringResolver.get(context, R.string.IndianizedMajorWritingAnthropologicalGrowthedit);
        // Strings are resolved once here rather than in every bind. The theme handler calls this
        // method again.
        strIconPreparing = StringResolver.get(context, R.string.DoubledTenggereseRingBeginningsEruption);
        strIconDownloadingFmt = StringResolver.get(context, R.string.ClearUnderPortcitiesLess);
        strIconDownloaded = StringResolver.get(context, R.string.MembersMuchAxelNot);
        strIconDownloadError = StringResolver.get(context, R.string.FicusSeaGovernment);
        strAudioDownload = StringResolver.get(context, R.string.CoinsStebbingLeggeYaleGenomic);
        strVideoDownload = StringResolver.get(context, R.string.StronglyEthnicBwaLevels);
        strLimitedDownload = StringResolver.get(context, R.string.SilveryGajahIsla);
        strChipDots = StringResolver.get(context, R.string.JavanaisFoodNeedsStorey);
        strChipSaved = StringResolver.get(context, R.string.ReflectedBorneoSouthwestStructuredFacto);
        strChipSave = StringResolver.get(context, R.string.SentAndreaConcessionsStructuringExodus);

        blue500 = ContextCompat.getColor(context, R.color.blue_500);
        blue700 = ContextCompat.getColor(context, R.color.blue_700);
        blue800 = ContextCompat.getColor(context, R.color.blue_800);
        purple500 = ContextCompat.getColor(context, R.color.purple_500);
        purple700 = ContextCompat.getColor(context, R.color.purple_700);
        purple800 = ContextCompat.getColor(context, R.color.purple_800);
        green500 = ContextCompat.getColor(context, R.color.green_500);
        green800 = ContextCompat.getColor(context, R.color.green_800);
        red500 = ContextCompat.getColor(context, R.color.red_500);
        orange100 = ContextCompat.getColor(context, R.color.orange_100);
        orange500 = ContextCompat.getColor(context, R.color.orange_500);
        blueGrey50 = ContextCompat.getColor(context, R.color.blue_grey_50);
        blue100 = ContextCompat.getColor(context, R.color.blue_100);
        surfaceColor = ContextCompat.getColor(context, R.color.mySurfaceColor);
        dividerColor = ContextCompat.getColor(context, R.color.myDividerColor);
        cardPlayingBgFallback = ContextCompat.getColor(context, R.color.card_playing_bg);
        cardPlayingStrokeFallback = ContextCompat.getColor(context, R.color.card_playing_stroke);
        // The ColorStateLists are rebuilt from the freshly resolved ints, so they follow the theme
        // whenever this method is called again.
        cslBlue500 = ColorStateList.valueOf(blue500);
        cslBlue700 = ColorStateList.valueOf(blue700);
        cslBlue800 = ColorStateList.valueOf(blue800);
        cslPurple500 = ColorStateList.valueOf(purple500);
        cslPurple700 = ColorStateList.valueOf(purple700);
        cslPurple800 = ColorStateList.valueOf(purple800);
        cslGreen500 = ColorStateList.valueOf(green500);
        cslGreen800 = ColorStateList.valueOf(green800);
        cslRed500 = ColorStateList.valueOf(red500);
        cslOrange100 = ColorStateList.valueOf(orange100);
        cslOrange500 = ColorStateList.valueOf(orange500);
        // Night mode gets a dark thumbnail backdrop, day a light grey one.
        boolean isNight = (context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The backdrop is painted behind every thumbnail during load, and stays behind the
        // launcher icon when a row has no thumbnail.
        thumbPlaceholderColor = isNight ? 0xFF2A2A2A : 0xFFEEEEEE;
    }

    /**
     * Plain pass-through to View.setAlpha, used by all the button branches below.
     */
    private static void setAlpha(@NonNull View v, float a) { v.setAlpha(a); }

    /**
     * Any failure while building or showing the menu is logged, so a long-press or tap never
     * crashes the list.
     */
    private void showOverflowMenu(@NonNull View anchor, @NonNull final VideoTrack item) {
        try {
            showOverflowMenuUnguarded(anchor, item);
        } catch (Exception e) {
            Diagnostics.w("RemoteAdapter: overflow menu failed "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    private void showOverflowMenuUnguarded(@NonNull View anchor, @NonNull final VideoTrack item) {
        // Built with the anchor's context so the popup follows the theme of the screen it appears
        // on.
        final Context menuContext = anchor.getContext();
        // The lambdas below reach the adapter through this final alias.
        final RemoteAdapter adapter = this;
        // Passive rows and limited playback get a reduced menu.
        final boolean guestLimitedMenu = passiveMode || LimitedModeGate.isLimited();
        final PopupMenu menu = new PopupMenu(menuContext, anchor);
        // Only the newest menu is tracked. The dismiss listener clears the field only if it still
        // points at this menu, so closing an older popup can't wipe a newer one's reference.
        activePopup = menu;
        menu.setOnDismissListener(ignored -> {
            if (adapter.activePopup == menu) adapter.activePopup = null;
        });
        // Arguments are group, item id, sort order and title. Ids 9 and 10 sort first, ids 1 and
        // 11 share order 20, and hide and block, at orders 100 and 101, sort last.
        menu.getMenu().add(Menu.NONE, 9, 10,
                        StringResolver.get(menuContext, R.string.SuchDominatesChallengedLearnMahabharata))
                .setIcon(R.drawable.pertypicalarmyintroducing);
        menu.getMenu().add(Menu.NONE, 10, 11,
                        StringResolver.get(menuContext, R.string.ScientificAdministeredEstablishingSubductionIntermittently))
                .setIcon(R.drawable.pertypicalarmyintroducing);
        menu.getMenu().add(Menu.NONE, 1, 20, StringResolver.get(menuContext, R.string.RemainedExpansionAnthropologicalCloseBackbone))
                .setIcon(R.drawable.composedhannahriverbeattychain);
        // Favorite toggle: the item is added first, then relabelled on the UI thread
        // once the background read finds the track already favorited.
        if (SmartFavorites.isVisible(menuContext)) {
            // Added right away with its initial label. The background read may relabel it while
            // the menu is already open.
            final MenuItem favItem = menu.getMenu()
                    .add(Menu.NONE, 11, 20, StringResolver.get(menuContext, R.string.TriedTeamFrost))
                    .setIcon(R.drawable.renderingfamiliesplantations);
            final String favVideoId = item.videoId;
            // The database check runs on the shared single-thread executor. Only a favorited
            // result posts back to the main thread; otherwise the label stays as added.
            favStateExecutor.execute(() -> {
                try {
                    if (!DatabaseHelper.getInstance(menuContext).isFavorited(favVideoId)) return;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // Skips the relabel if this popup was dismissed or replaced before the
                            // read finished.
                            if (adapter.activePopup != menu) return;
                            favItem.setTitle(StringResolver.get(menuContext, R.string.EcosystemsPrepareNicoleAuthorities));
                            favItem.setIcon(R.drawable.foreignvisualisasiacceptance);
                            // Icons are tinted again because swapping the drawable loses the tint
                            // applied earlier.
                            ThemeEngine.tintMenuIcons(menuContext, menu.getMenu());
                        } catch (Exception e2) { Logger.printStackTrace(e2); }
                    });
                } catch (Exception e) { Logger.printStackTrace(e); }
            });
        }
        // Similar-tracks is left out for passive rows and limited mode. The same check guards its
        // click branch below.
        if (!guestLimitedMenu) menu.getMenu().add(Menu.NONE, 2, 21, StringResolver.get(menuContext, R.string.AmericaSurplusesVallee))
                .setIcon(R.drawable.americanwarriorsea);
        menu.getMenu().add(Menu.NONE, 3, 22, StringResolver.get(menuContext, R.string.KudusWissemanPrambananBeliefEvents))
                .setIcon(R.drawable.capitaladditiongeriatricinevitably);
        if (!guestLimitedMenu) {
            menu.getMenu().add(Menu.NONE, 4, 30, StringResolver.get(menuContext, R.string.FloraSingaporeSakhalin))
                    .setIcon(R.drawable.latewaronwards);
            menu.getMenu().add(Menu.NONE, 5, 31, StringResolver.get(menuContext, R.string.MarkRepublicRelativelyRobert))
                    .setIcon(R.drawable.everycoinsmichaelmachine);
        }
        menu.getMenu().add(Menu.NONE, 6, 32, StringResolver.get(menuContext, R.string.ElaborateExpeditionExemplary))
                .setIcon(R.drawable.pertamalibrarysongroughlybanyumas);
        // Hide and block get their titles colored with the destructive color through a span
        // covering the whole title.
        final int destructiveColor = ContextCompat.getColor(menuContext, R.color.chip_destructive);
        SpannableString hideTitle = new SpannableString(StringResolver.get(menuContext, R.string.EstatesDevelopmentHurgronjePleistoceneNotesedit));
        hideTitle.setSpan(new ForegroundColorSpan(destructiveColor), 0, hideTitle.length(), 0);
        menu.getMenu().add(Menu.NONE, 7, 100, hideTitle)
                .setIcon(R.drawable.clearidentifyjagatkartapeak);
        SpannableString blockTitle = new SpannableString(StringResolver.get(menuContext, R.string.EkspedisiKarapanLeaving));
        blockTitle.setSpan(new ForegroundColorSpan(destructiveColor), 0, blockTitle.length(), 0);
        menu.getMenu().add(Menu.NONE, 8, 101, blockTitle)
                .setIcon(R.drawable.respondedthemselvesministryhow);
        // Without forcing, PopupMenu hides item icons.
        menu.setForceShowIcon(true);
        ThemeEngine.tintMenuIcons(menuContext, menu.getMenu());
        // The first switch only names the id for diagnostics; the second dispatches it. In limited
        // mode, ids 2, 4 and 5 break out to the final return true without calling the listener.
        menu.setOnMenuItemClickListener(it -> {
            int id = it.getItemId();
            String name;
            switch (id) {
                case 0: name = "?"; break;
                case 1: name = "addToPlaylist"; break;
                case 2: name = "similar"; break;
                case 3: name = "lyrics"; break;
                case 4: name = "share"; break;
                case 5: name = "copyLink"; break;
                case 6: name = "openYouTube"; break;
                case 7: name = "hide"; break;
                case 8: name = "blockChannel"; break;
                case 9: name = "playNext"; break;
                case 10: name = "addToQueue"; break;
                case 11: name = "favorite"; break;
                default: name = "?" + id; break;
            }
            Diagnostics.tap("RemoteAdapter", "menu/" + name);
            switch (id) {
                case 1: adapter.listener.addToPlaylist(item); return true;
                case 2: if (!guestLimitedMenu) adapter.listener.similarTracks(item); break;
                case 3: adapter.listener.lyrics(item); return true;
                case 4: if (!guestLimitedMenu) { adapter.listener.share(item); return true; } break;
                case 5: if (!guestLimitedMenu) { adapter.listener.copyLink(item); return true; } break;
                case 6: adapter.listener.openInYouTube(item); return true;
                case 7: adapter.listener.hideResult(item); return true;
                case 8: adapter.listener.blockChannel(item); return true;
                case 9: adapter.listener.playNext(item); return true;
                case 10: adapter.listener.addToQueue(item); return true;
                case 11: adapter.toggleFavoriteFromMenu(item); return true;
                default: return false;
            }
            return true;
        });
        // The menu stays referenced in activePopup until it is dismissed or any row is recycled.
        menu.show();
    }

    /** Toggles the favorite state of the item asynchronously, storing its composed title. */
    private void toggleFavoriteFromMenu(@Nullable VideoTrack item) {
        // Rows without a videoId are ignored. The stored title is built from the item before the
        // asynchronous toggle starts.
        if (item == null || item.videoId == null) return;
        try {
            final String videoId = item.videoId;
            final String storedTitle = QueueTrack.composeStoredTitle(item);
            DatabaseHelper.getInstance(context).toggleFavoriteAsync(videoId, storedTitle,
                    favorited -> Diagnostics.i(
                            "RemoteAdapter favorite: videoId=" + videoId + " favorited=" + favorited));
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Paints a download chip from the raw download state: statuses 7, 5 and 2 show as
     * preparing, 4 as downloading, 3 (or an earlier download) as done, -1 as error,
     * everything else as idle.
     */
    private void bindDownloadChip(@Nullable ProgressRingChip chip, int status, int progressPct,
                                  boolean downloadedBefore, @NonNull String buttonLabel) {
        // Checks run in order, so the live status beats the downloaded-before flag. Example:
        // status 4 with the flag set shows DOWNLOADING. Status -1 with the flag set shows DONE,
        // because the flag is tested before -1.
        if (chip == null) return;
        if (status == 7
                || status == 5
                || status == 2) {
            chip.setState(ProgressRingChip.State.PREPARING);
            chip.setLabel(buttonLabel + " " + strChipDots);
        } else if (status == 4) {
            chip.setState(ProgressRingChip.State.DOWNLOADING);
            // Example: 37 gives a ring fraction of 0.37 and a label of the button label followed
            // by " 37%".
            final float f = progressPct / 100f;
            chip.setProgress(f);
            chip.setLabel(buttonLabel + " " + progressPct + "%");
        } else if (status == 3 || downloadedBefore) {
            chip.setState(ProgressRingChip.State.DONE);
            chip.setLabel(buttonLabel + " " + strChipSaved);
        } else if (status == -1) {
            chip.setState(ProgressRingChip.State.ERROR);
            chip.setLabel(strIconDownloadError);
        } else {
            chip.setState(ProgressRingChip.State.IDLE);
            chip.setLabel(buttonLabel + " " + strChipSave);
        }
    }

    /**
     * Partial bind for a download-progress payload: repaints only the audio or video
     * download control. Returns true when the payload is fully handled, false when the
     * caller has to fall back to a full bind.
     */
    private boolean bindDownloadProgressPayload(@NonNull ViewHolder holder, int position,
                                                boolean audioVariant) {
        // For a stale position it reports handled, so the payload is dropped without a full bind.
        if (position < 0 || position >= mDataset.size()) return true;
        VideoTrack item = mDataset.get(position);
        if (passiveMode || classicMode) {
            AppCompatButton btn = audioVariant ? holder.mAudioDownloadButton
                    : holder.mVideoDownloadButton;
            final int status = audioVariant ? item.audioDownloadStatus : item.videoDownloadStatus;
            // Returns false when the button is missing or the status is no longer 4. Example: a
            // progress payload arriving after status 3 forces a full bind, which paints the done
            // state.
            if (btn == null || status != 4) return false;
            // The format string takes the integer percentage of whichever type this payload names.
            btn.setText(String.format(strIconDownloadingFmt,
                    audioVariant ? item.audioDownloadProgress : item.videoDownloadProgress));
            setAlpha(btn, 1.0f);
            ViewCompat.setBackgroundTintList(btn, audioVariant ? cslBlue700 : cslPurple700);
            return true;
        }
        // The chip path repaints the whole chip from the current state, so it handles any status
        // and never forces a full bind.
        if (audioVariant) {
            bindDownloadChip(holder.mAudioChip, item.audioDownloadStatus,
                    item.audioDownloadProgress, item.isAudioDownloadedBefore(), strAudioDownload);
        } else {
            bindDownloadChip(holder.mVideoChip, item.videoDownloadStatus,
                    item.videoDownloadProgress, item.isVideoDownloadedBefore(), strVideoDownload);
        }
        return true;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Full bind: every visible property is set from the item, because a recycled holder may
        // still show another track's state.
        final VideoTrack item = mDataset.get(position);
        // True when this visible holder is rebound for the same track; play/pause changes then animate.
        final boolean stillPlayingRow = holder.boundPlayTrackId != null
                && holder.boundPlayTrackId == item.id
                && holder.itemView.isAttachedToWindow()
                && holder.itemView.isShown();
        // Stored after the comparison above, so the next bind of this holder compares against this
        // track.
        holder.boundPlayTrackId = item.id;
        holder.mTextView.setText(item.title);
        holder.mStatus.setText(item.channelTitle);
        if (holder.mDuration != null) {
            holder.mDuration.setText(item.getDuration(context));
            // The duration text is always hidden first. The Picasso callback shows it after the
            // thumbnail loads, or the branch without a thumbnail shows it at once.
            holder.mDuration.setVisibility(View.GONE);
        }

        // The duration is shown once the thumbnail has loaded, or right away when there is none.
        holder.mImageView.setBackgroundColor(thumbPlaceholderColor);
        if (item.thumbnailURL != null && !item.thumbnailURL.isEmpty()) {
            try {
                // The tag groups thumbnail requests for Picasso. The callback captures this
                // holder, and onViewRecycled cancels the request so a late load can't land in a
                // reused view.
                Picasso.get()
                .load(item.thumbnailURL)
                .placeholder(R.drawable.immigrantsmosquesiliwangi)
                .transform(roundedTransformation)
                .fit()
                .centerCrop()
                .tag(strPicassoThumbTag)
                    .into(holder.mImageView, new Callback() {
                        @Override public void onSuccess() {
                            if (holder.mDuration != null) holder.mDuration.setVisibility(View.VISIBLE);
                        }
                        // On error the duration stays hidden and the placeholder remains.
                        @Override public void onError(Exception e) {
                        }
                    });

            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        } else {
            // With no thumbnail URL the launcher icon is shown and the duration appears at once.
            holder.mImageView.setImageDrawable(
                    ContextCompat.getDrawable(context, R.mipmap.ic_launcher));
            if (holder.mDuration != null) holder.mDuration.setVisibility(View.VISIBLE);
        }

        // The new-look branch dereferences the chips and menu button directly, so it relies on the
        // new-look layout containing all of them.
        if (!passiveMode && !classicMode) {
            // New-look rows: chips show the download and play state.
            holder.mAudioChip.setTag(item.id);
            holder.mVideoChip.setTag(item.id);
            holder.mPlayChip.setTag(item.id);
            holder.mMenuButton.setTag(item.id);
            holder.mImageView.setTag(item.id);
            if (holder.mCard != null) holder.mCard.setTag(item.id);
            bindDownloadChip(holder.mAudioChip, item.audioDownloadStatus, item.audioDownloadProgress,
                    item.isAudioDownloadedBefore(), strAudioDownload);
            bindDownloadChip(holder.mVideoChip, item.videoDownloadStatus, item.videoDownloadProgress,
                    item.isVideoDownloadedBefore(), strVideoDownload);
            final int streamStatus = item.streamStatus;
            // Status 0, or any value outside 1 to 4, gets the resting card and an idle chip.
            if (streamStatus != 3 && streamStatus != 1 && streamStatus != 2 && streamStatus != 4) {
                applyCardBackground(holder.mCard, surfaceColor);
                holder.mPlayChip.setState(ProgressRingChip.State.IDLE);
                holder.mPlayChip.setPause(false, stillPlayingRow);
            } else {
                int playingBg;
                int playingStroke;
                if (ThemeEngine.isReady()) {
                    // Both colors from one palette snapshot.
                    ColorPalette p = ThemeEngine.get().getPalette();
                    // Both colors are read from the theme palette when the engine is ready, and
                    // otherwise from the fallback color resources.
                    playingBg = p.getColor(ColorSlot.CARD_PLAYING_BG);
                    playingStroke = p.getColor(ColorSlot.CARD_PLAYING_STROKE);
                } else {
                    playingBg = cardPlayingBgFallback;
                    playingStroke = cardPlayingStrokeFallback;
                }
                if (streamStatus == 4) {
                    // Paused: a softer wash of the playing colors.
                    int pausedBg = ColorUtils.blendARGB(surfaceColor, playingBg, 0.25f);
                    // Blend fractions move from the surface toward the playing color. The fill
                    // goes 25% of the way and the stroke 50%, lighter than the playing card.
                    int pausedStroke = ColorUtils.blendARGB(surfaceColor, playingStroke, 0.5f);
                    // Stroke is 2dp for both active states; elevation is 4dp when paused and 6dp
                    // when playing, so the paused card sits lower.
                    applyCardBackground(holder.mCard, pausedBg, pausedStroke, 2f, 4f);
                    holder.mPlayChip.setState(ProgressRingChip.State.PLAYING);
                    holder.mPlayChip.setProgress(playingTrackProgress);
                    holder.mPlayChip.setPause(false, stillPlayingRow);
                } else {
                    applyCardBackground(holder.mCard, playingBg, playingStroke, 2f, 6f);
                    if (streamStatus == 2) {
                        holder.mPlayChip.setState(ProgressRingChip.State.PLAYING);
                        holder.mPlayChip.setProgress(playingTrackProgress);
                        holder.mPlayChip.setPause(true, stillPlayingRow);
                    } else {
                        // Statuses 1 and 3 reach here and show a preparing ring without progress.
                        holder.mPlayChip.setState(ProgressRingChip.State.PREPARING);
                        holder.mPlayChip.setPause(false, stillPlayingRow);
                    }
                }
            }
        } else if (!passiveMode) {
            // Classic rows: the edge decorations mark an active (playing, paused or preparing) row.
            final boolean isActiveRow =
                    item.streamStatus == 2
                    || item.streamStatus == 1
                    || item.streamStatus == 3
                    || item.streamStatus == 4;
            // Shadows and the accent bar show only for statuses 1 to 4 and are GONE otherwise.
            if (holder.shadowTop    != null) holder.shadowTop.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);
            if (holder.shadowBottom != null) holder.shadowBottom.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);
            if (holder.accentLeft   != null) holder.accentLeft.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);

            // The classic branch dereferences all four buttons directly, so it relies on the
            // classic layout having them.
            holder.mAudioDownloadButton.setTag(item.id);
            holder.mVideoDownloadButton.setTag(item.id);
            holder.mPlayButton.setTag(item.id);
            holder.mInfoButton.setTag(item.id);
            holder.mImageView.setTag(item.id);
            if (holder.mCard != null) holder.mCard.setTag(item.id);

            holder.mAudioDownloadButton.setVisibility(View.VISIBLE);
            // Explicit cases come first, so statuses 4, 7, 5 and 3 ignore the downloaded-before
            // flag. In default, the flag wins over 0, -1 and 2.
            switch (item.audioDownloadStatus) {
                case 4:
                    // The downloading label is the shared format string filled with the current
                    // audio percentage. The payload bind repaints it the same way.
                    holder.mAudioDownloadButton.setText(String.format(strIconDownloadingFmt, item.audioDownloadProgress));
                    setAlpha(holder.mAudioDownloadButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue700);
                    break;
                case 7:
                case 5:
                    holder.mAudioDownloadButton.setText(strIconPreparing);
                    setAlpha(holder.mAudioDownloadButton, 0.6f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    break;
                case 3:
                    holder.mAudioDownloadButton.setText(strIconDownloaded);
                    setAlpha(holder.mAudioDownloadButton, 1.0f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue800);
                    break;
                default:
                    if (item.isAudioDownloadedBefore()) {
                        holder.mAudioDownloadButton.setText(strIconDownloaded);
                        setAlpha(holder.mAudioDownloadButton, 1.0f);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue800);
                    } else if (item.audioDownloadStatus == 0) {
                        holder.mAudioDownloadButton.setText(strAudioDownload);
                        setAlpha(holder.mAudioDownloadButton, 1.0f);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    } else if (item.audioDownloadStatus == -1) {
                        setAlpha(holder.mAudioDownloadButton, 1.0f);
                        holder.mAudioDownloadButton.setText(strIconDownloadError);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslRed500);
                    } else if (item.audioDownloadStatus == 2) {
                        setAlpha(holder.mAudioDownloadButton, 1.0f);
                        holder.mAudioDownloadButton.setText(strIconPreparing);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    }
                    break;
            }

            holder.mVideoDownloadButton.setVisibility(View.VISIBLE);
            // Same ordering as the audio button, using the purple tints and the video fields.
            switch (item.videoDownloadStatus) {
                case 4:
                    holder.mVideoDownloadButton.setText(String.format(strIconDownloadingFmt, item.videoDownloadProgress));
                    setAlpha(holder.mVideoDownloadButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple700);
                    break;
                case 7:
                case 5:
                    holder.mVideoDownloadButton.setText(strIconPreparing);
                    setAlpha(holder.mVideoDownloadButton, 0.6f);
                    ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple500);
                    break;
                case 3:
                    holder.mVideoDownloadButton.setText(strIconDownloaded);
                    setAlpha(holder.mVideoDownloadButton, 1.0f);
                    ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple800);
                    break;
                default:
                    if (item.isVideoDownloadedBefore()) {
                        holder.mVideoDownloadButton.setText(strIconDownloaded);
                        setAlpha(holder.mVideoDownloadButton, 1.0f);
                        ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple800);
                    } else if (item.videoDownloadStatus == 0) {
                        holder.mVideoDownloadButton.setText(strVideoDownload);
                        setAlpha(holder.mVideoDownloadButton, 1.0f);
                        ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple500);
                    } else if (item.videoDownloadStatus == -1) {
                        holder.mVideoDownloadButton.setText(strIconDownloadError);
                        setAlpha(holder.mVideoDownloadButton, 1.0f);
                        ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslRed500);
                    } else if (item.videoDownloadStatus == 2) {
                        setAlpha(holder.mVideoDownloadButton, 1.0f);
                        holder.mVideoDownloadButton.setText(strIconPreparing);
                        ViewCompat.setBackgroundTintList(holder.mVideoDownloadButton, cslPurple500);
                    }
                    break;
            }

            // Statuses 1 and 3 are drawn as preparing, 2 as playing and 4 as paused. A value with
            // no case leaves the card and play button unchanged.
            switch (item.streamStatus) {
                case 3:
                case 1:
                    applyCardBackground(holder.mCard, blueGrey50);
                    holder.playTextBinding.showPreparing(strIconPreparing);
                    setAlpha(holder.mPlayButton, 0.6f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
                case 2: {
                    applyCardBackground(holder.mCard, blue100);
                    holder.playTextBinding.showPause(true, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen800);
                    break;
                }
                case 4: {
                    // A 20% step from the surface toward the playing blue gives the paused card
                    // its tint.
                    int pausedTint = ColorUtils.blendARGB(surfaceColor, blue100, 0.20f);
                    applyCardBackground(holder.mCard, pausedTint);
                    holder.playTextBinding.showPause(false, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
                }
                case 0:
                    applyCardBackground(holder.mCard, surfaceColor);
                    holder.playTextBinding.showPause(false, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
            }

            // Info button is highlighted once the audio is downloaded.
            if (item.audioDownloadStatus == 3 ||
                item.isAudioDownloadedBefore()) {
                // The highlight uses the same test as the DONE state: status 3 or an earlier
                // download.
                ViewCompat.setBackgroundTintList(holder.mInfoButton, cslOrange500);
            } else {
                ViewCompat.setBackgroundTintList(holder.mInfoButton, cslOrange100);
            }
        } else {
            // Passive rows: play and audio buttons only, plain card colors.
            final boolean isActiveRow =
                    item.streamStatus == 2
                    || item.streamStatus == 1
                    || item.streamStatus == 3
                    || item.streamStatus == 4;
            // Passive rows use the same active-row rule as classic rows for the edge decorations.
            if (holder.shadowTop    != null) holder.shadowTop.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);
            if (holder.shadowBottom != null) holder.shadowBottom.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);
            if (holder.accentLeft   != null) holder.accentLeft.setVisibility(isActiveRow ? View.VISIBLE : View.GONE);

            // Passive rows carry tags only on the play button, audio button and card, the only
            // views wired to listeners in this layout.
            holder.mPlayButton.setTag(item.id);
            holder.mAudioDownloadButton.setTag(item.id);
            holder.mCard.setTag(item.id);

            switch (item.streamStatus) {
                case 3:
                case 1:
                    // Passive cards take a flat background color instead of the cached rounded
                    // drawable, so they get no stroke or elevation change.
                    holder.mCard.setBackgroundColor(blueGrey50);
                    holder.playTextBinding.showPreparing(strIconPreparing);
                    setAlpha(holder.mPlayButton, 0.6f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
                case 2:
                    holder.mCard.setBackgroundColor(blue100);
                    holder.playTextBinding.showPause(true, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen800);
                    break;
                case 4: {
                    int pausedTint = ColorUtils.blendARGB(surfaceColor, blue100, 0.20f);
                    holder.mCard.setBackgroundColor(pausedTint);
                    holder.playTextBinding.showPause(false, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
                }
                case 0:
                    holder.mCard.setBackgroundColor(surfaceColor);
                    holder.playTextBinding.showPause(false, stillPlayingRow);
                    setAlpha(holder.mPlayButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mPlayButton, cslGreen500);
                    break;
            }

            holder.mAudioDownloadButton.setVisibility(View.VISIBLE);
            switch (item.audioDownloadStatus) {
                case 4:
                    holder.mAudioDownloadButton.setText(String.format(strIconDownloadingFmt, item.audioDownloadProgress));
                    setAlpha(holder.mAudioDownloadButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue700);
                    break;
                case 7:
                case 5:
                    holder.mAudioDownloadButton.setText(strIconPreparing);
                    setAlpha(holder.mAudioDownloadButton, 0.6f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    break;
                case 3:
                    holder.mAudioDownloadButton.setText(strIconDownloaded);
                    setAlpha(holder.mAudioDownloadButton, 1f);
                    ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue800);
                    break;
                default:
                    if (item.isAudioDownloadedBefore()) {
                        holder.mAudioDownloadButton.setText(strIconDownloaded);
                        setAlpha(holder.mAudioDownloadButton, 1f);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue800);
                    } else if (item.audioDownloadStatus == 0) {
                        // The idle label differs from classic rows: status 0 shows
                        // strLimitedDownload, not strAudioDownload.
                        holder.mAudioDownloadButton.setText(strLimitedDownload);
                        setAlpha(holder.mAudioDownloadButton, 1f);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    } else if (item.audioDownloadStatus == -1) {
                        setAlpha(holder.mAudioDownloadButton, 1f);
                        holder.mAudioDownloadButton.setText(strIconDownloadError);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslRed500);
                    } else if (item.audioDownloadStatus == 2) {
                        setAlpha(holder.mAudioDownloadButton, 1f);
                        holder.mAudioDownloadButton.setText(strIconPreparing);
                        ViewCompat.setBackgroundTintList(holder.mAudioDownloadButton, cslBlue500);
                    }
                    break;
            }
        }
    }

    // Progress payloads are handled by partial binds; anything else falls back to a full bind.
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Example: payloads [play progress, audio progress] with status 4 are both handled. Any
        // payload that isn't one of the three constants sets handled to false and forces a full
        // bind. An empty list always does a full bind.
        if (!payloads.isEmpty()) {
            boolean handled = true;
            for (Object payload : payloads) {
                if (PAYLOAD_PLAY_PROGRESS.equals(payload)) {
                    // The ring moves only if this row still holds the playing id. Play progress
                    // never forces a full bind.
                    if (holder.mPlayChip != null && position >= 0 && position < mDataset.size()
                            && mDataset.get(position).id == playingTrackId) {
                        holder.mPlayChip.setProgress(playingTrackProgress);
                    }
                    continue;
                }
                if (!PAYLOAD_DOWNLOAD_PROGRESS_AUDIO.equals(payload)
                        && !PAYLOAD_DOWNLOAD_PROGRESS_VIDEO.equals(payload)) {
                    handled = false;
                    continue;
                }
                // The &= means a single download payload that can't be handled forces the full
                // bind.
                handled &= bindDownloadProgressPayload(holder, position,
                        PAYLOAD_DOWNLOAD_PROGRESS_AUDIO.equals(payload));
            }
            if (handled) return;
        }
        // RecyclerView's default three-argument bind calls the two-argument full bind above.
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    @NonNull public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // The view type was fixed by getItemViewType. Each type inflates its own layout, and the
        // holder finds whatever views that layout contains.
        if (viewType == VIEW_TYPE_PASSIVE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.soejonosreformrainforestsciences, parent, false);
        } else if (viewType == VIEW_TYPE_CLASSIC) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.doibjacouldlink, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.buddhismevolvedjarrahexcavationset, parent, false);
        }
        ViewHolder vh = new ViewHolder(v);
        if (viewType == VIEW_TYPE_PASSIVE) {
            // Every button in the passive and classic layouts gets the same typeface, fetched
            // through TypefaceCache by the name held in a string resource.
            vh.mAudioDownloadButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            vh.mPlayButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            // Passive rows wire only audio save and play. There is no thumbnail click, video
            // button, info button or long-press menu.
            vh.mAudioDownloadButton.setOnClickListener(mDownloadClickListener);
            vh.mPlayButton.setOnClickListener(mPlayClickListener);
        } else if (viewType == VIEW_TYPE_CLASSIC) {
            vh.mAudioDownloadButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            vh.mPlayButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            vh.mVideoDownloadButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            vh.mInfoButton.setTypeface(TypefaceCache.get(vh.mAudioDownloadButton.getContext(), StringResolver.get(context, R.string.TurnPertjetakanMap)));
            vh.mAudioDownloadButton.setOnClickListener(mDownloadClickListener);
            vh.mVideoDownloadButton.setOnClickListener(mVideoDownloadClickListener);
            vh.mVideoDownloadButton.setOnLongClickListener(mVideoDownloadLongClickListener);
            vh.mPlayButton.setOnClickListener(mPlayClickListener);
            vh.mInfoButton.setOnClickListener(mInfoClickListener);
            vh.mImageView.setOnClickListener(mThumbnailClickListener);
            vh.mImageView.setContentDescription(StringResolver.get(context, R.string.ElaborateExpeditionExemplary));
            // Long-press anywhere on the row opens the overflow menu.
            if (vh.mCard != null) vh.mCard.setOnLongClickListener(mRowLongClickListener);
        } else {
            // New-look rows wire each chip only if it exists. The video chip also takes the
            // long-press path used by the classic video button.
            if (vh.mAudioChip   != null) vh.mAudioChip.setOnClickListener(mDownloadClickListener);
            if (vh.mVideoChip   != null) {
                vh.mVideoChip.setOnClickListener(mVideoDownloadClickListener);
                vh.mVideoChip.setOnLongClickListener(mVideoDownloadLongClickListener);
            }
            if (vh.mPlayChip    != null) vh.mPlayChip.setOnClickListener(mPlayClickListener);
            if (vh.mMenuButton  != null) {
                vh.mMenuButton.setOnClickListener(mMenuClickListener);
                vh.mMenuButton.setContentDescription(StringResolver.get(context, R.string.ShintaAmountTookEthnicImprove));
            }
            vh.mImageView.setOnClickListener(mThumbnailClickListener);
            vh.mImageView.setContentDescription(StringResolver.get(context, R.string.ElaborateExpeditionExemplary));
            // Long-press anywhere on the row opens the same menu as the menu button.
            if (vh.mCard != null) vh.mCard.setOnLongClickListener(mRowLongClickListener);
        }
        return vh;
    }

    // Registers for theme-change events while attached to a RecyclerView.
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registering twice with EventBus throws, so this guard makes repeated attaches harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Exceptions from unregistering are swallowed, so a detach without a prior registration
        // passes quietly.
        try { EventBus.getDefault().unregister(this); }
        catch (Exception ignored) { }
    }

    // Theme change: re-resolve every bind-time resource and rebind all rows.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onThemeChangedEvent(Events.ThemeChanged evt) {
        // Separate try blocks mean that a failure while resolving resources still leads to a
        // rebind with whatever values were already cached.
        try { resolveBindResources(); } catch (Exception e) { Logger.printStackTrace(e); }
        try { notifyDataSetChanged(); } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        // A recycled row binds fresh.
        holder.boundPlayTrackId = null;
        // Snaps play/pause and chip animations to their end state, so the next bind starts from a
        // settled drawable.
        if (holder.playTextBinding != null) holder.playTextBinding.finish();
        if (holder.mPlayChip != null) holder.mPlayChip.jumpDrawablesToCurrentState();
        try {
            // Cancelling stops an unfinished load from completing into this view once it shows
            // another row.
            Picasso.get().cancelRequest(holder.mImageView);
        } catch (Exception ignored) { }
        // Close any open overflow menu.
        if (activePopup != null) {
            // Any open overflow menu is dismissed when any row is recycled, not only the row it
            // was opened from.
            try { activePopup.dismiss(); } catch (Exception ignored) { }
            activePopup = null;
        }
    }

    // Resting card: the given fill with the divider color as a thin stroke.
    private void applyCardBackground(@NonNull View cardView, int solidColor) {
        // Resting cards get a 0.5dp divider-colored stroke and 2dp elevation.
        applyCardBackground(cardView, solidColor, dividerColor, 0.5f, 2f);
    }

    /**
     * The key puts the fill color in the high 32 bits; the low bits are the stroke color XOR the
     * float bits of the stroke width. Elevation is left out because it is set on the view, not the
     * drawable.
     */
    private void applyCardBackground(@NonNull View cardView, int solidColor,
                                     int strokeColor, float strokeDp,
                                     float elevationDp) {
        // Cache key packs the fill color, the stroke color and the stroke width bits.
        long k = ((long) solidColor << 32)
                | (strokeColor & 0xFFFFFFFFL
                ^ Float.floatToRawIntBits(strokeDp));
        GradientDrawable cached = cardBackgroundCacheKeyed.get(k);
        if (cached == null) {
            // Corners are 12dp. The stroke never drops below 1px: 0.5dp at density 1.0 rounds to
            // 1px, and at density 3.0 it is Math.round(1.5) = 2px.
            float d = context.getResources().getDisplayMetrics().density;
            cached = new GradientDrawable();
            cached.setShape(GradientDrawable.RECTANGLE);
            cached.setCornerRadius(12 * d);
            cached.setColor(solidColor);
            int strokePx = Math.max(1, Math.round(strokeDp * d));
            cached.setStroke(strokePx, strokeColor);
            cardBackgroundCacheKeyed.put(k, cached);
        }
        // Each view gets its own mutated copy so the cached drawable is never shared.
        Drawable toSet = cached.getConstantState() != null
                ? cached.getConstantState().newDrawable().mutate()
                : cached;
        // The cached drawable serves only as a template, and views receive mutated copies of it. A
        // tint or bounds change on one card therefore can't reach another.
        cardView.setBackground(toSet);

        // Elevation is set again on every call, so switching a card between playing, paused and
        // resting raises or lowers it.
        cardView.setElevation(elevationDp * context.getResources().getDisplayMetrics().density);
        // From API 28 both outline shadow colors take the stroke color, so active cards cast a
        // tinted shadow.
        if (Build.VERSION.SDK_INT >= 28 /* Android P */) {
            try {
                cardView.setOutlineAmbientShadowColor(strokeColor);
                cardView.setOutlineSpotShadowColor(strokeColor);
            } catch (Exception ignored) { }
        }
    }
}
