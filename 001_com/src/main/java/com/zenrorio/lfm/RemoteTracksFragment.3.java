package com.zenrorio.lfm;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteTracksFragment extends BaseFragment implements
        NewpipeSearch.NewpipeSearchResultsListener,
        RemoteTrackAdapter.AdapterListener {

    private RecyclerView.Adapter bannerAdapter;
    private boolean currentRequestIsSimilar;
    private RecyclerView list;
    private RemoteTrackAdapter mAdapter;
    private String mSearchSessionToken;
    private LinearLayout shimmerContainer;
    private LinearLayout shimmerContainerClassic;
    private RemoteTrack similarRequestTrack;

    // Pending quality picks by video id, access-ordered and capped at 64 entries,
    // plus the time each pick was made for the 24 h expiry.
    private final LinkedHashMap<String, int[]> pendingQuality =
            new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        // The map is in access order, so the eldest entry is the least recently read or written
        // pick. Put and get both count as access, so peeking a pick also shields it from eviction.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            return size() > 64;
        }
    };
    /**
     * This map is not trimmed when the other map evicts an entry. It may hold ids with no pick
     * until savePendingQuality prunes it.
     */
    private final HashMap<String, Long> pendingQualityAt = new HashMap<>();

    private void hideShimmer() {
        try {
            // The animator is cancelled before alpha is reset. Otherwise a running animation could
            // overwrite the reset value.
            if (shimmerAnimator != null) {
                shimmerAnimator.cancel();
                shimmerAnimator = null;
            }
            if (shimmerContainer != null) {
                // Alpha is restored to 1 because the shimmer animation may have left it part
                // faded.
                shimmerContainer.setAlpha(1f);
                shimmerContainer.setVisibility(View.GONE);
            }
            if (shimmerContainerClassic != null) {
                shimmerContainerClassic.setAlpha(1f);
                shimmerContainerClassic.setVisibility(View.GONE);
            }
            if (list != null) list.setVisibility(View.VISIBLE);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private ObjectAnimator shimmerAnimator;
    private boolean isCurrentSearchInFlight() {
        // The search backend is chosen the same way as in loadNextPage and retryCurrentRequest, so
        // the in-flight check looks at the right one.
        return isLimited()
                ? LimitedSearch.isSearchInFlight()
                : NewpipeSearch.isSearchInFlight();
    }

    /** True when the global queue is the exact list shown by this RemoteList. */
    private boolean isQueueOurDisplayedList() {
        PlayQueue q = PlayQueue.getInstance();
        // The queue matches only when it carries playlist id -2 and the same session token as this
        // list. A null token here never matches.
        return q.getPlaylistId() == -2L
                && mSearchSessionToken != null
                && mSearchSessionToken.equals(q.getSessionToken());
    }

    private boolean searchStartedByThisInstance = false;

    private void loadNextPage() {
        if (isLimited()) {
            LimitedSearch.getInstance(this).nextPage();
        } else {
            NewpipeSearch.getInstance(this).nextPage();
        }
    }

    private void loadPendingQuality() {
        try {
            Context context = context();
            if (context == null) return;
            // This one-element array is an out parameter. It receives the count of picks the store
            // discarded while loading.
            int[] discarded = new int[1];
            java.util.List<PendingPickStore.PendingPick> loaded =
                    PendingPickStore.loadPendingPicks(context, discarded);
            for (PendingPickStore.PendingPick p : loaded) {
                pendingQuality.put(p.videoId, new int[]{p.res, p.videoOnly ? 1 : 0});
                pendingQualityAt.put(p.videoId, p.madeAtMs);
            }
            // Nothing is logged when nothing was restored or expired.
            if (!loaded.isEmpty() || discarded[0] > 0) {
                try {
                    Diagnostics.d(
                            "RemoteList: restored " + loaded.size()
                                    + " pending quality picks, expired " + discarded[0]);
                } catch (Exception ignored) { }
            }
            // Repersist evictions so stale entries don't re-appear.
            if (discarded[0] > 0) savePendingQuality();
            // This runs only when at least one pick was restored.
            if (!loaded.isEmpty()) {
                dropCompletedPendingQuality();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private void maybeRestartPlayProgressPoller() {
        try {
            if (!isQueueOurDisplayedList()) return;
            MainActivity activity = getMainActivity();
            // The poller restarts only while this list is the queue and the player is set to play.
            if (activity == null
                    || activity.mController == null
                    || !activity.mController.getPlayWhenReady()) {
                return;
            }
            startPlayProgressPoller();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private void notifyRemoteDeleteUnavailable(AlertDialog dialog, String reason) {
        try {
            // A failed dismiss is ignored so that the toast and log still happen.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) { }
        try {
            Context context = context();
            if (context != null) {
                Toast.makeText(context, StringResolver.get(context, R.string.remote_delete_unavailable), Toast.LENGTH_SHORT).show();
            }
            Diagnostics.i("RemoteList: delete unavailable (" + reason + ")");
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /** Peek a pending pick, evicting it past the 24 h expiry. */
    private int[] peekPendingQuality(String videoId) {
        if (videoId == null) return null;
        try {
            // This get refreshes the entry's access order even if the pick then turns out to be
            // expired.
            int[] r = pendingQuality.get(videoId);
            if (r == null) return null;
            Long ts = pendingQualityAt.get(videoId);
            if (ts == null) {
                // No timestamp yet: treat the pick as fresh.
                pendingQualityAt.put(videoId, System.currentTimeMillis());
                return r;
            }
            long ageMs = System.currentTimeMillis() - ts;
            // 24 h × 60 min × 60 s × 1000 ms = 86,400,000. An age of exactly this value still
            // counts as fresh.
            long expiryMs = 86_400_000L;
            if (ageMs <= expiryMs) return r;
            pendingQuality.remove(videoId);
            pendingQualityAt.remove(videoId);
            // The removal is persisted at once, so the expired pick is not restored on the next
            // load.
            savePendingQuality();
            try {
                Diagnostics.d(
                        "RemoteList: pending quality pick expired id=" + videoId);
            } catch (Exception ignored) { }
            return null;
        } catch (Exception e) { Logger.printStackTrace(e); return null; }
    }

    /** Deletes the file, escalating to a system consent prompt when permission is denied. */
    private void performRemoteDelete(RemoteTrack song,
                                    ResolvedMediaFile resolved,
                                    int position,
                                    AlertDialog dialog) {
        try {
            // On success, playlists are purged before the delete is finished.
            if (resolved.delete(context(), position, true)) {
                purgeFromAllPlaylists(resolved.videoId, position);
                finishRemoteDelete(song, resolved.videoId, position, dialog);
                return;
            }

            Diagnostics.w("RemoteList: delete verified failure id=" + song.videoId);
            notifyRemoteDeleteUnavailable(dialog, "verified-failure");
        } catch (SecurityException se) {
            Diagnostics.d("RemoteList: delete SecurityException, escalating id=" + song.videoId);
            // The API level check must come before the instanceof test, because
            // RecoverableSecurityException exists only from Q on. On R and later a
            // RecoverableSecurityException still takes this branch, so createDeleteRequest is
            // tried only for a plain SecurityException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && se instanceof RecoverableSecurityException) {
                try {
                    RecoverableSecurityException rse =
                            (RecoverableSecurityException) se;
                    // Arm the pending delete before launching the consent prompt.
                    armPendingDelete(song, resolved, position, true);
                    if (dialog != null) {
                        try {
                            if (dialog.isShowing()) dialog.dismiss();
                        } catch (Exception ignored) { }
                    }
                    PendingIntent pi = rse.getUserAction().getActionIntent();
                    startIntentSenderForResult(pi.getIntentSender(), 787, null, 0, 0, 0, null);
                } catch (Exception ex) {
                    clearPendingDelete();
                    try {
                        Diagnostics.w("RemoteList: Q delete escalation failed: " + ex.getMessage());
                    } catch (Exception ignored) { }
                    Logger.printStackTrace(ex);
                    notifyRemoteDeleteUnavailable(dialog, "q-escalation-failed");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && resolved.uri != null) {
                // R+ with a known URI: ask the user through createDeleteRequest.
                try {
                    armPendingDelete(song, resolved, position, false);
                    PendingIntent pi =
                            MediaStore.createDeleteRequest(
                                    context().getContentResolver(),
                                    Collections.singletonList(resolved.uri));
                    if (dialog != null) {
                        try {
                            if (dialog.isShowing()) dialog.dismiss();
                        } catch (Exception ignored) { }
                    }
                    startIntentSenderForResult(pi.getIntentSender(), 787, null, 0, 0, 0, null);
                } catch (Exception ex) {
                    clearPendingDelete();
                    try {
                        Diagnostics.w("RemoteList: createDeleteRequest failed: " + ex.getMessage());
                    } catch (Exception ignored) { }
                    Logger.printStackTrace(ex);
                    notifyRemoteDeleteUnavailable(dialog, "create-delete-request-failed");
                }
            } else {
                // No escalation route: notify the user.
                try {
                    Diagnostics.w(
                            "RemoteList: delete not permitted, no escalation route sdk="
                                    + Build.VERSION.SDK_INT + " uri="
                                    + (resolved.uri != null) + " id=" + song.videoId);
                } catch (Exception ignored) { }
                notifyRemoteDeleteUnavailable(dialog, "no-escalation-route");
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            notifyRemoteDeleteUnavailable(dialog, "exception");
        }
    }

    private void populateQualityDialog(AlertDialog dialog,
                                       View view,
                                       RemoteTrack song,
                                       List<VideoQualityProbe.QualityOption> options) {
        try {
            Context context = context();
            // The quality probe can finish after the dialog is gone, so views are only filled
            // while it is still showing.
            if (context == null || !dialog.isShowing()) return;

            View progress = view.findViewById(R.id.quality_progress);
            progress.setVisibility(View.GONE);

            LinearLayout list = view.findViewById(R.id.quality_options);
            CheckBox always = view.findViewById(R.id.quality_always);

            float d = getResources().getDisplayMetrics().density;
            // On this path the "always" checkbox stays hidden, because it is only made visible
            // below.
            if (options == null || options.isEmpty()) {
                // No options: show a short message.
                TextView empty = new TextView(context);
                empty.setText(StringResolver.get(context, R.string.quality_no_options));
                empty.setTextSize(14);
                empty.setTextColor(ContextCompat.getColor(context, R.color.myTextSecondaryColor));
                empty.setPadding(0, (int) (8 * d), 0, (int) (16 * d));
                list.addView(empty);
                return;
            }
            always.setVisibility(View.VISIBLE);
            always.setOnCheckedChangeListener((b, c) -> {
                Diagnostics.tap("RemoteTracks", "quality-always", String.valueOf(c));
            });

            int primaryColor = ThemeColors.colorOrFallback(
                    ThemeColorKeys.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));
            int grey = ContextCompat.getColor(context, R.color.grey_600);
            int dim = ContextCompat.getColor(context, R.color.myTextSecondaryColor);
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);

            boolean hasVideoOnly = false;
            for (VideoQualityProbe.QualityOption opt : options) {
                // This final copy is what the click lambda captures.
                final VideoQualityProbe.QualityOption selected = opt;
                if (selected.videoOnly) hasVideoOnly = true;

                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding((int) (4 * d), (int) (13 * d), (int) (8 * d), (int) (13 * d));
                row.setBackgroundResource(tv.resourceId);
                row.setClickable(true);

                // Heights of 720 and above get the HD badge, so 720p is HD and 480p is SD.
                boolean isHd = selected.res >= 720;
                TextView badge = new TextView(context);
                badge.setText(isHd ? "HD" : "SD");
                badge.setTextSize(10);
                badge.setTypeface(badge.getTypeface(), Typeface.BOLD);
                badge.setTextColor(Color.WHITE);
                badge.setPadding((int) (6 * d), (int) (2 * d), (int) (6 * d), (int) (2 * d));
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(4 * d);
                bg.setColor(isHd ? primaryColor : grey);
                badge.setBackground(bg);
                row.addView(badge);

                TextView res = new TextView(context);
                String label = selected.res + "p";
                // The size is shown only when positive, for example "1080p · ~24 MB". Otherwise
                // the label is just "1080p".
                if (selected.sizeBytes > 0L) {
                    label += " \u00b7 ~" + Formatter.formatShortFileSize(
                            context, selected.sizeBytes);
                }
                res.setText(label);
                res.setTextSize(16);
                res.setTextColor(ContextCompat.getColor(context, R.color.myTextPrimaryColor));
                LinearLayout.LayoutParams textLp =
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                textLp.setMarginStart((int) (12 * d));
                row.addView(res, textLp);

                // Icon marking the row as video-only or with audio.
                ImageView icon = new ImageView(context);
                icon.setImageResource(selected.videoOnly
                        ? R.drawable.ic_quality_video_only
                        : R.drawable.ic_quality_with_audio);
                icon.setColorFilter(dim);
                // The icon is hidden from accessibility because the row's content description
                // already states video-only or with audio.
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                int iconSz = (int) (18 * d);
                row.addView(icon, new LinearLayout.LayoutParams(iconSz, iconSz));
                row.setContentDescription(label + ", " + StringResolver.get(
                        context, selected.videoOnly
                                ? R.string.quality_video_only
                                : R.string.quality_with_audio));

                row.setOnClickListener(v -> handleQualityClick(
                        this, selected, always, song, dialog, context, v));
                list.addView(row);
            }

            // Show the hint when any option is video-only.
            if (hasVideoOnly) {
                TextView hint = view
                        .findViewById(R.id.quality_hint);
                if (hint != null) {
                    hint.setText(StringResolver.get(context,
                            R.string.quality_video_only_hint));
                    hint.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Diagnostics.w("VideoQuality: populate picker failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    private void postSearchLatestQuery(@NonNull View view) {
        try {
            showShimmer();
            // The search runs on a later loop pass. The fragment may have been detached by then,
            // so attachment is checked again inside the post.
            view.post(() -> {
                try {
                    if (isAdded() && getView() != null && getMainActivity() != null) {
                        // This skips a second search while the one this instance started is still
                        // running.
                        if (searchStartedByThisInstance && isCurrentSearchInFlight()) return;
                        searchLatestQuery();
                    }
                } catch (Exception ex) {
                    Diagnostics.w(
                            "RemoteTracks: deferred cold search failed "
                                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                    Logger.printStackTrace(ex);
                }
            });
        } catch (Exception e) {
            Diagnostics.w("RemoteTracks: cold search post failed "
                    + e.getClass().getSimpleName());
            Logger.printStackTrace(e);
        }
    }

    /** Removes the track from every playlist when position is 0. */
    private void purgeFromAllPlaylists(String videoId, int position) {
        try {
            // Only position 0 removes the track from every playlist. Any other position leaves the
            // playlists untouched.
            if (videoId == null || position != 0) return;
            PlaylistStore.getInstance(context())
                    .removeTrackFromAllPlaylists(videoId);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private boolean queueIsPrefixOfAdapter() {
        if (mAdapter == null) return false;
        List<RemoteTrack> adapterItems = mAdapter.getData();
        if (adapterItems == null) return false;
        PlayQueue q = PlayQueue.getInstance();
        List<QueueTrack> actualQueue = q.getTracks();
        // An empty queue, or one longer than the list, is never a prefix. The list may be longer
        // than the queue, for example after more pages load.
        if (actualQueue == null || actualQueue.isEmpty() || actualQueue.size() > adapterItems.size()) {
            return false;
        }
        for (int i = 0; i < actualQueue.size(); i++) {
            QueueTrack queued = actualQueue.get(i);
            RemoteTrack shown = adapterItems.get(i);
            // Tracks are compared by video id at the same index. A null track or id on either side
            // ends the match.
            if (queued == null || shown == null || queued.videoID == null
                    || !queued.videoID.equals(shown.videoId)) {
                return false;
            }
        }
        return true;
    }

    final void removeBanner() {
        try {
            if (bannerAdapter != null && list != null
                    && list.getAdapter() instanceof ConcatAdapter) {
                ((ConcatAdapter) list.getAdapter()).removeAdapter(bannerAdapter);
                bannerAdapter = null;
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private void retryCurrentRequest(String query) throws Exception {
        // In Limited mode a similar-track request is not retried at all, and no plain search is
        // run in its place.
        if (currentRequestIsSimilar && similarRequestTrack != null) {
            if (!isLimited()) {
                // Similar-track requests are only retried outside Limited mode.
                NewpipeSearch
                        .getInstance(this)
                        .similarTracks(similarRequestTrack.youtubeURL,
                                similarRequestTrack.isSoundcloud);
            }
        } else {
            if (isLimited()) {
                LimitedSearch.getInstance(this)
                        .search(query);
            } else {
                NewpipeSearch.getInstance(this)
                        .search(query);
            }
        }
    }

    private void savePendingQuality() {
        try {
            Context context = context();
            if (context == null) return;
            // Drop timestamps for IDs that rolled out of the bounded cache.
            pendingQualityAt.keySet().retainAll(pendingQuality.keySet());
            List<PendingPickStore.PendingPick> toSave =
                    new ArrayList<>(pendingQuality.size());
            long now = System.currentTimeMillis();
            for (Map.Entry<String, int[]> e : pendingQuality.entrySet()) {
                // A pick is stored as {res, videoOnly as 1 or 0}. Null or short entries are
                // skipped, not saved.
                if (e.getKey() == null || e.getValue() == null || e.getValue().length < 2) continue;
                Long storedAt = pendingQualityAt.get(e.getKey());
                toSave.add(new PendingPickStore.PendingPick(
                        e.getKey(), e.getValue()[0], e.getValue()[1] == 1,
                        storedAt != null ? storedAt : now));
            }
            PendingPickStore.savePendingPicks(context, toSave);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }
}
