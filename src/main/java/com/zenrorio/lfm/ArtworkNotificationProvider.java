/*
 * Sets the large icon on media notifications and keeps the last notification builder so a
 * notification can be rebuilt outside the default build cycle. Each build passes through
 * addNotificationActions, which stores the builder and its session and bumps a build counter.
 * onTrackChanged clears the artwork and starts an async load; a matching result stores the bitmap
 * and calls invalidate, which waits 300 ms on the main thread and then runs the rebuild hook.
 * recordCompletedBuild snapshots the player state for the current build, and rebuildCurrentFor
 * rebuilds only while no later build happened and the player still matches that snapshot.
 */
package com.zenrorio.lfm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;

import com.google.common.collect.ImmutableList;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class ArtworkNotificationProvider extends DefaultMediaNotificationProvider {

    private final Context context;
    /**
     * Launcher icon decoded once; BitmapFactory returns null when decoding fails, so every use
     * checks it first.
     */
    private final Bitmap placeholder;
    /**
     * 256 dp converted to pixels and used as the artwork load size, e.g. density 2.0 gives 512.
     */
    private final int iconSize;
    @Nullable
    private volatile Bitmap currentArt;
    /**
     * Token of the track whose artwork is wanted; -1 until the first onTrackChanged.
     */
    private volatile int currentArtTrackId = -1;
    @Nullable
    private Runnable rebuildHook;

    @Nullable
    private NotificationCompat.Builder lastBuilder;

    /**
     * Player state captured by recordCompletedBuild; rebuildCurrentFor compares these fields
     * against the live player.
     */
    @Nullable private MediaItem completedItem;
    @Nullable private MediaMetadata completedMetadata;
    private boolean completedPlayWhenReady;
    private int completedPlaybackState;
    private int buildSeq = 0;
    /**
     * Value of buildSeq when the snapshot was taken; -1 means there is no valid snapshot, and
     * buildSeq starts at 0 and only rises, so -1 matches no build.
     */
    private int completedBuildSeq = -1;
    @Nullable private MediaSession lastBuilderSession;

    /**
     * Bound to the main looper, so debounced rebuilds run on the main thread whichever thread
     * calls invalidate.
     */
    private final Handler debounceHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private Runnable pendingInvalidate;

    public static final String FAVORITE_ACTION_ID = "MYT_NOTIFICATION_FAVORITE";
    public static final String CLOSE_ACTION_ID = "MYT_NOTIFICATION_CLOSE";

    /**
     * Builds the overflow-slot close button whose session command carries CLOSE_ACTION_ID.
     */
    public static CommandButton buildCloseButton() {
        String label = StringResolver.getString(R.string.notification_action_close);
        if (label == null || label.isEmpty()) {
            // Fall back to an English label when the string is missing.
            Diagnostics.i("buildCloseButton: empty displayName, fallback used");
            label = "Close";
        }
        return new CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setSessionCommand(new SessionCommand(CLOSE_ACTION_ID, Bundle.EMPTY))
                .setCustomIconResId(R.drawable.ic_notification_close)
                .setDisplayName(label)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build();
    }

    public static CommandButton buildFavoriteButton(boolean isFavorite) {
        String label = StringResolver.getString(R.string.notification_action_favorite);
        if (label == null || label.isEmpty()) {
            // Fall back to an English label when the string is missing.
            Diagnostics.i("buildFavoriteButton: empty displayName, fallback used");
            label = "Favorite";
        }
        // Only the icon reflects the favorite state; the label and command stay the same in both
        // states.
        int iconRes = isFavorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off;
        return new CommandButton.Builder(CommandButton.ICON_UNDEFINED)
                .setSessionCommand(new SessionCommand(FAVORITE_ACTION_ID, Bundle.EMPTY))
                .setCustomIconResId(iconRes)
                .setDisplayName(label)
                .setSlots(CommandButton.SLOT_OVERFLOW)
                .build();
    }


    public ArtworkNotificationProvider(Context context) {
        super(context.getApplicationContext());
        // The application context is kept rather than the passed one, and it is used for resources
        // and artwork loading.
        this.context = context.getApplicationContext();
        this.placeholder = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher);
        float density = this.context.getResources().getDisplayMetrics().density;
        this.iconSize = (int) (256 * density);
        Diagnostics.d("RegionsGerontologySome: init");
    }

    /**
     * Called during each notification build; records the builder and session for later rebuilds,
     * then sets the large icon and public visibility before the default actions are added.
     */
    @Override
    protected int[] addNotificationActions(
            MediaSession mediaSession,
            ImmutableList<CommandButton> mediaButtons,
            NotificationCompat.Builder builder,
            MediaNotification.ActionFactory actionFactory) {

        // Remember this build so it can be rebuilt later
        this.lastBuilder = builder;
        this.lastBuilderSession = mediaSession;
        // Any snapshot taken before this build stops matching, so rebuildCurrentFor returns null
        // until recordCompletedBuild runs again.
        this.buildSeq++;

        // Video session: use the logo placeholder as large icon.
        if (mediaSession != null && "video".equals(mediaSession.getId())) {
            if (this.placeholder != null) {
                builder.setLargeIcon(this.placeholder);
            }
            try {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            } catch (Exception ignored) {}
            return super.addNotificationActions(mediaSession, mediaButtons, builder, actionFactory);
        }

        // The volatile field is read once so that the null check and setLargeIcon see the same
        // bitmap.
        Bitmap art = this.currentArt;

        if (art != null) {
            builder.setLargeIcon(art);
        } else if (this.placeholder != null) {
            builder.setLargeIcon(this.placeholder);
        }

        try {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } catch (Exception e) {
            /* ignore */
        }

        return super.addNotificationActions(mediaSession, mediaButtons, builder, actionFactory);
    }

    /**
     * Releases all retained session/builder state and clears pending rebuild callbacks.
     */
    public void detach() {
        this.lastBuilder = null;
        this.lastBuilderSession = null;
        this.completedItem = null;
        this.completedMetadata = null;
        this.completedBuildSeq = -1;
        try {
            if (pendingInvalidate != null) {
                debounceHandler.removeCallbacks(pendingInvalidate);
                pendingInvalidate = null;
            }
            // Also drops any other runnable still queued on this handler, including a debounced
            // rebuild.
            debounceHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        // With the hook cleared, a later invalidate still posts, but its runnable does nothing.
        this.rebuildHook = null;
    }

    /**
     * Clears retained state only if it belongs to the given session.
     */
    public void forgetSession(@Nullable MediaSession mediaSession) {
        // Compares by identity, so a call for any other session leaves the retained builder in
        // place.
        if (mediaSession == null || lastBuilderSession != mediaSession) return;
        this.lastBuilder = null;
        this.lastBuilderSession = null;
        this.completedItem = null;
        this.completedMetadata = null;
        this.completedBuildSeq = -1;
    }

    /**
     * Returns a counter that is incremented each time a notification is built
     * via {@link #addNotificationActions}. Callers can use this to detect
     * whether a rebuild happened after a given point.
     */
    public int getBuildSeq() {
        return this.buildSeq;
    }

    /**
     * Debounce rapid invalidations to avoid build loops.
     */
    public void invalidate() {
        // Each call cancels the queued runnable and posts a new one, so the hook runs once, 300 ms
        // after the last call. For example, calls at 0, 100 and 200 ms give one run at 500 ms.
        if (pendingInvalidate != null) {
            debounceHandler.removeCallbacks(pendingInvalidate);
        }
        pendingInvalidate = () -> {
            try {
                // Trigger a rebuild through the hook
                if (rebuildHook != null) rebuildHook.run();
            } catch (Exception e) {
                Logger.printStackTrace(e);
                Diagnostics.e("RegionsGerontologySome: rebuildHook failed");
            }
        };
        debounceHandler.postDelayed(pendingInvalidate, 300);
    }

    /**
     * trackId acts as a token. The artwork is cleared before the load starts, so a build in
     * between uses the placeholder.
     */
    public void onTrackChanged(@Nullable QueueTrack track, int trackId) {
        // Mark the current token and reset art state immediately so the next build/ rebuild
        // uses the placeholder (and does not reuse the previous track's artwork).
        this.currentArtTrackId = trackId;
        this.currentArt = null;
        try {
            Diagnostics.d("RegionsGerontologySome: onTrackChanged trackId=" + trackId);
        } catch (Exception e) {
            Diagnostics.d("RegionsGerontologySome: onTrackChanged");
        }
        if (track != null) {
            // Asynchronously load the real artwork. Only invalidate if the token still matches.
            ArtworkLoader.load(context, track, iconSize, bitmap -> {
                // A late result for an older track is dropped: if track 5 is loading and track 7
                // arrives, the callback for 5 sees token 7 and discards its bitmap. A null bitmap
                // leaves the placeholder in place.
                if (trackId == this.currentArtTrackId && bitmap != null) {
                    this.currentArt = bitmap;
                    invalidate();
                }
            });
        }
    }

    /**
     * Returns a rebuilt copy of the exact current notification only while that
     * notification is known to be the completed state currently represented by
     * the player.
     */
    @Nullable
    Notification rebuildCurrentFor(@Nullable MediaSession mediaSession) {
        try {
            // The session must be the one that built last, and no build may have happened since
            // recordCompletedBuild.
            if (mediaSession == null || mediaSession != lastBuilderSession
                    || completedBuildSeq != buildSeq) {
                return null;
            }
            Player player = mediaSession.getPlayer();
            // A null completedItem means no snapshot was taken, so nothing is rebuilt.
            if (completedItem == null || !completedItem.equals(player.getCurrentMediaItem())
                    || !Objects.equals(completedMetadata, player.getMediaMetadata())
                    || completedPlayWhenReady != player.getPlayWhenReady()
                    || completedPlaybackState != player.getPlaybackState()) {
                return null;
            }
            return rebuildLastFor(mediaSession);
        } catch (Exception e) {
            Diagnostics.w("Current notification unavailable: " + e.getMessage());
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Builds a fresh Notification from the last created NotificationCompat.Builder.
     * Returns null if no builder is available for the given session.
     * @param mediaSession the MediaSession to attach this rebuilt notification to (will be added as an extra)
     */
    @Nullable
    public Notification rebuildLastFor(@Nullable MediaSession mediaSession) {
        try {
            // Only the session that produced lastBuilder can get a rebuild from it.
            if (lastBuilder == null || mediaSession == null || lastBuilderSession != mediaSession) return null;
            Notification n = lastBuilder.build();
            // Stores the platform session token under the key that
            // Notification.EXTRA_MEDIA_SESSION names.
            n.extras.putParcelable("android.mediaSession", mediaSession.getPlatformToken());
            return n;
        } catch (Exception e) {
            Diagnostics.w("RegionsGerontologySome: rebuildLastFor failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            Logger.printStackTrace(e);
            return null;
        }
    }

    /**
     * Call after a build has finished, so that buildSeq identifies that build.
     */
    void recordCompletedBuild(MediaSession mediaSession) {
        // Invalidated first, so a failure while reading the player leaves no snapshot that could
        // match.
        this.completedBuildSeq = -1;
        try {
            Player player = mediaSession.getPlayer();
            this.completedItem = player.getCurrentMediaItem();
            this.completedMetadata = player.getMediaMetadata();
            this.completedPlayWhenReady = player.getPlayWhenReady();
            this.completedPlaybackState = player.getPlaybackState();
            this.completedBuildSeq = this.buildSeq;
        } catch (Exception e) {
            Diagnostics.w("Notification build identity unavailable: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    public void setRebuildHook(@Nullable Runnable rebuildHook) {
        this.rebuildHook = rebuildHook;
    }

    /**
     * Only posts a close-request event on the default EventBus; subscribers decide what closing
     * means.
     */
    public static void onCloseCommandReceived(MediaSession mediaSession) {
        EventBus.getDefault().post(new Events.NotificationCloseRequestedEvent());
        Diagnostics.i("RegionsGerontologySome: NotificationCloseRequestedEvent posted");
    }
}
