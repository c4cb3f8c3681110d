package com.zenrorio.lfm;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.greenrobot.eventbus.EventBus;
import android.content.Intent;
import java.util.Set;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import java.util.Collections;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;
import com.squareup.picasso.Picasso;
import java.util.Locale;
import android.view.animation.LinearInterpolator;
import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import java.util.concurrent.atomic.AtomicBoolean;
import com.google.android.material.snackbar.Snackbar;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.content.res.ColorStateList;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;
import java.util.Iterator;
import androidx.recyclerview.widget.LinearSmoothScroller;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.Window;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import org.apache.commons.lang3.ArrayUtils;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the search-results listener, so the search services call back into onSearchStarted,
 * onSearchCompleted and onSearchError. Also implements the adapter listener, so each row action
 * (play, download, hide, share and so on) lands in a method of this class.
 */
public class RemoteTracksFragment extends BaseFragment
        implements NewPipeSearchService.NewpipeSearchResultsListener,
        RemoteAdapter.AdapterListener {

    /**
     * Request code for both system delete-consent prompts started from performRemoteDelete;
     * onActivityResult uses it to tell those results apart from others.
     */
    private static final int REMOTE_DELETE_REQUEST = 787;

    /**
     * Outlives the view: onDestroyView only detaches it from the RecyclerView, and onViewCreated
     * builds a new one only while this field is null. A recreated view therefore reuses the rows
     * already loaded.
     */
    private RemoteAdapter mAdapter;
    /**
     * Rebuilt by applyAdapterToList. When it is non-null and the list holds a ConcatAdapter, it
     * sits ahead of the track adapter, and bannerOffset counts it as one row.
     */
    private RecyclerView.Adapter bannerAdapter;
    // Library lookups and queue building run here, off the main thread; shut down with the fragment.
    private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

    // Keys under which the pending remote-delete state is kept in savedInstanceState.
    private static final String STATE_REMOTE_DELETE_VID = "remote_delete_vid";
    private static final String STATE_REMOTE_DELETE_TYPE = "remote_delete_type";
    private static final String STATE_REMOTE_DELETE_RETRY = "remote_delete_retry";
    /**
     * Wait after a smooth scroll starts before pulsing the row, so the target row's view holder is
     * laid out and findViewHolderForAdapterPosition can find it.
     */
    private static final long FLASH_AFTER_SCROLL_DELAY_MS = 350L;
    /**
     * Length of the highlight pulse that flashPlayingRow passes to PlayingRowPulse.
     */
    private static final long FLASH_PULSE_DURATION_MS = 700L;
    /**
     * Static and shared by every instance, so tokens stay unique across recreated fragments.
     * tokenFor, similarTracks and the restored-queue path prefix its values with "f:", "s:" or
     * "r:".
     */
    private static final AtomicLong NEXT_FREE_SESSION = new AtomicLong(1L);
    /**
     * When true, the classic row layout and classic shimmer are used and the play progress poller
     * never starts. It is read from a preference when the adapter is first created and flipped by
     * NewLookChangedEvent.
     */
    boolean classicMode;
    /**
     * True from the moment the scroll listener asks for the next page until onSearchCompleted,
     * onSearchError or a new search clears it. While set, the scroll listener asks for no further
     * pages and onOnlineEvent does not re-issue the query.
     */
    private boolean loadingMore;
    /**
     * Mirrors !hasNextPage from the last result; while true the scroll listener stops asking for
     * more pages.
     */
    private boolean endOfPages;
    /**
     * Query remembered by onOnlineEvent when the connection returns while a search is still
     * running. If that search then fails with a network error for the same query, onSearchError
     * re-sends it once.
     */
    private String reconnectRetryPendingQuery;
    private ProgressBar loadingMoreProgress;
    /**
     * Set by similarTracks outside limited mode. Retry, refresh and the online retry read it to
     * repeat the similar-tracks request rather than a keyword search.
     */
    private boolean currentRequestIsSimilar;
    /**
     * True only between the end of onViewCreated and onDestroyView. While it is false, search()
     * parks its query in MainActivity.pendingSearch for drainPendingSearchIfAny to run later.
     */
    private boolean searchViewReady;
    /**
     * Track whose similar list is shown; it is also saved into the view model so a new view can
     * re-request it.
     */
    private VideoTrack similarRequestTrack;
    /**
     * Alpha-pulse animator of the loading skeleton; showShimmer replaces it and hideShimmer
     * cancels it.
     */
    private ObjectAnimator shimmerAnimator;
    private LinearLayout shimmerContainer;
    private LinearLayout shimmerContainerClassic;
    /**
     * Identifies the content now on screen. sendPlayCommand copies it into PlaylistManager, and
     * isQueueOurDisplayedList and the async callbacks compare against it to drop work that belongs
     * to an older search.
     */
    private String mSearchSessionToken;
    /**
     * Together with the next three fields, this records the last terminal error. When connectivity
     * changes while the list is empty, showNoNetworkText can then redraw the same network or
     * no-results state.
     */
    private String terminalErrorDetail;
    private String terminalErrorMessage;
    private boolean terminalSearchError;
    private boolean terminalSearchNetworkError;

    // Polls the player position and updates the adapter's progress for the
    // current track; keeps rescheduling itself only while resumed.
    private final android.os.Handler playProgressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Poll interval in ms; each run of the poller reschedules itself with this delay.
     */
    private static final long PLAY_PROGRESS_POLL_MS = 750L;
    /**
     * Written on the main thread by start and stop and checked in the poller's finally block.
     * Clearing it ends the loop at the next run even if a callback is already queued.
     */
    private volatile boolean pollerRunning = false;
    /**
     * Reports position divided by duration as a fraction for the current queue track. The adapter
     * row with that id can then draw how far playback has gone.
     */
    private final Runnable playProgressPoller = new Runnable() {
        @Override
        public void run() {
            try {
                // The queue track id only matches a row of this adapter when the queue was built
                // from this list.
                if (mAdapter != null && isQueueOurDisplayedList()) {
                    MainActivity a = getMainActivity();
                    if (a != null && a.mController != null) {
                        long dur = a.mController.getDuration();
                        long pos = a.mController.getCurrentPosition();
                        // Skips the update while the duration is unknown or zero, which avoids a
                        // division by zero. For example, a position of 30,000 ms in a 120,000 ms
                        // track gives 0.25.
                        if (dur > 0) {
                            QueueTrack t = a.getCurrentTrack();
                            if (t != null) {
                                mAdapter.setPlayProgress(t.id, (float) pos / (float) dur);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            } finally {
                // Reschedules only while still flagged and resumed. Otherwise it marks itself
                // stopped, so a later start posts a fresh loop.
                if (pollerRunning && isResumed()) {
                    playProgressHandler.postDelayed(this, PLAY_PROGRESS_POLL_MS);
                } else {
                    pollerRunning = false;
                }
            }
        }
    };

    // Playlist id under which this list's tracks are appended to the queue.
    private static final int PLAYLIST_ID = -2;
    /**
     * Error and empty-state views are bound in onViewCreated; showErrorEmptyState does nothing
     * while the container is null.
     */
    private View errorEmptyState;
    private ImageView errorIcon;
    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorDetailText;
    private TextView errorDetailToggle;
    private Button errorRetryBtn;
    private RecyclerView list;
    /**
     * Keeps the primary-source warning dialog in onSearchCompleted to at most one showing per
     * fragment instance.
     */
    private boolean youtubeErrorShown = false;
    /**
     * Obtained from the activity with the key "remote-search:" plus the limited flag, so limited
     * and normal mode keep separate saved lists.
     */
    private TrackListViewModel viewModel;
    /**
     * Last keyword query sent by search(). It stays empty until the first search, and the retry
     * paths compare incoming error queries against it.
     */
    private String query = "";
    /**
     * Created lazily by onSearchError. Its queued retries are removed whenever a new search, a
     * similar request or a successful result arrives.
     */
    private Handler silentRetryHandler;
    /**
     * Silent retries spent on the current query, from 0 to 2; it is reset on success and on every
     * new request.
     */
    private int silentRetryCount = 0;
    /**
     * Lets postSearchLatestQuery skip its deferred cold-start search when this instance has
     * already started a search that is still running.
     */
    private boolean searchStartedByThisInstance = false;
    /**
     * Last accepted tap time per "videoId:type" key, used by downloadTapDebounced.
     */
    private final HashMap<String, Long> lastDownloadTapMs = new HashMap<>();
    /**
     * Taps on the same download button within this window of the last accepted tap are ignored.
     */
    private static final long DOWNLOAD_TAP_DEBOUNCE_MS = 700L;
    /**
     * This field and the next four hold a delete that waits on a system consent prompt;
     * onActivityResult reads and clears them. Only the id, type and retry flag go into the saved
     * instance state, so after recreation the two object fields are null and onActivityResult
     * falls back to lookups by id.
     */
    private String pendingRemoteDeleteVid = null;
    private int pendingRemoteDeleteType = 0;
    private boolean pendingRemoteDeleteRetry = false;
    private VideoTrack pendingRemoteDeleteTrack = null;
    private LocalTrack pendingRemoteDeleteLocal = null;
    // Keyed by videoId, value = {resolution, videoOnly(0|1)}; keeps the most recently used entries.
    private static final int PENDING_QUALITY_MAX = 64;
    /**
     * Access-ordered (third constructor argument true), so both get and put move an entry to the
     * newest end. Eviction therefore drops the pick that was least recently used.
     */
    private final LinkedHashMap<String, int[]> pendingQuality = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
            // Checked after each insert: once a 65th entry is added, the eldest entry is removed,
            // so the map never holds more than 64 picks.
            return size() > PENDING_QUALITY_MAX;
        }
    };
    // Time at which the pending quality pick was stored, keyed by videoId.
    private final HashMap<String, Long> pendingQualityAt = new HashMap<>();
    // videoIds whose current download was started from the quality-pick dialog.
    private final HashSet<String> pickInitiatedTap = new HashSet<>();

    /**
     * Opens a downloaded track: type 1 plays the video, otherwise switches to the
     * local tracks page, plays the track there and scrolls it into view.
     */
    public static void openDownloadedTrack(RemoteTracksFragment fragment, AlertDialog dialog, int type,
            LocalTrack local, VideoTrack track, float density) {
        // Dismissing first means the dialog closes even when the activity is gone and the method
        // returns early.
        try {
            dialog.dismiss();
            MainActivity mainActivity = fragment.getMainActivity();
            if (mainActivity == null) {
                return;
            }
            if (type == 1) {
                // With no stored entry, a LocalTrack is built from the track's own video uri, with
                // -1 as its last argument, so the player still has something to open.
                mainActivity.playVideo(local == null
                        ? new LocalTrack(track.title, track.getVideoUri(), track.videoId, -1) : local);
                return;
            }
            // Switches the pager to the local tracks page, index taken from
            // OlderNaturalWideUsbillion, with a smooth scroll. The actual play waits below so the
            // page has time to come up.
            mainActivity.viewPager.setCurrentItem(OlderNaturalWideUsbillion.getLocalTracksPosition(), true);
            // The 400 ms delay lets the page switch settle before the local fragment and its
            // adapter are used; if either is still null, nothing plays.
            mainActivity.viewPager.postDelayed(() -> {
                try {
                    LocalTracksFragment localTracksFragment = mainActivity.getLocalTracksFragment();
                    if (localTracksFragment != null && localTracksFragment.getAdapter() != null) {
                        // Plays the downloaded copy by video id from the local fragment's full
                        // data list, not from this fragment's remote list.
                        localTracksFragment.onPlay(localTracksFragment.getAdapter().getFullData(), track.videoId);
                        View recyclerView = localTracksFragment.recyclerView;
                        if (recyclerView != null) {
                            // A further 300 ms wait lets the local adapter mark the now-playing
                            // row before its position is looked up.
                            recyclerView.postDelayed(() -> {
                                try {
                                    int playingPosition = localTracksFragment.getAdapter().findPlayingAdapterPosition();
                                    if (playingPosition >= 0) {
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) localTracksFragment.recyclerView.getLayoutManager();
                                        if (layoutManager != null) {
                                            // The offset places the playing row a little above the
                                            // vertical middle. For example, a height of 1600 px at
                                            // density 2 gives 800 − 64 = 736 px from the top.
                                            layoutManager.scrollToPositionWithOffset(playingPosition,
                                                    localTracksFragment.recyclerView.getHeight() / 2 - (int) (density * 32.0F));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.printStackTrace(e);
                                }
                            }, 300L);
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace(e);
                }
            }, 400L);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Stores the picked quality for the track (and as the default if requested)
     * and starts the download, unless a download is already active.
     */
    public static void onQualityOptionPicked(RemoteTracksFragment fragment, EdgeProvider.QualityOption option,
            CheckBox alwaysBox, VideoTrack track, AlertDialog dialog, Context context, View view) {
        // Logs the chosen resolution, whether it is video-only and the checkbox state before
        // anything is applied.
        Diagnostics.tap("RemoteTracks", "quality-pick",
                option.res + "p merge=" + option.videoOnly + " always=" + alwaysBox.isChecked());
        // Status 7 is what startAudioDownload and startVideoDownload set before the service
        // starts, and 4 is what DownloadStartedEvent sets.
        int status = track.videoDownloadStatus;
        // Statuses 4-7 mean a download is already in progress.
        if (status == 7 || status == 5 || status == 4 || status == 6) {
            // A second pick for a running download only closes the dialog; the running download
            // keeps its quality.
            Diagnostics.d("RemoteList: quality pick ignored, download already active id=" + track.videoId);
            dialog.dismiss();
            return;
        }
        // With the checkbox ticked the pick also becomes the global default. 360p with audio maps
        // to the "low" mode, and any other option is stored as a custom resolution with its
        // video-only flag.
        if (alwaysBox.isChecked()) {
            if (!option.videoOnly && option.res == 360) {
                VideoQualityPrefs.setMode(context, "low");
            } else {
                VideoQualityPrefs.setCustom(context, option.res, option.videoOnly);
            }
            try {
                Toast.makeText(context, StringResolver.getString(R.string.quality_default_set, option.res + "p"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        // Stored as {resolution, 1 for video-only else 0}; for example, 720p video-only becomes
        // {720, 1}. startVideoDownload reads it back through peekPendingQuality.
        fragment.pendingQuality.put(track.videoId, new int[]{option.res, option.videoOnly ? 1 : 0});
        // Timestamp for the 24-hour expiry in peekPendingQuality.
        fragment.pendingQualityAt.put(track.videoId, System.currentTimeMillis());
        // Persisted at once, so the pick survives process death until its download completes or it
        // expires.
        fragment.savePendingQuality();
        // Marks this video's next downloadVideo call as picker-initiated. downloadVideo consumes
        // the mark and passes it as the quality flag, so downloadVideoApply leaves an active
        // download running instead of re-sending it to the service.
        fragment.pickInitiatedTap.add(track.videoId);
        dialog.dismiss();
        // Goes through the normal download path, so permission checks, the debounce and the
        // existing-file checks still apply.
        fragment.downloadVideo(track);
    }

    /**
     * The new-look skeleton is used only outside limited mode and outside classic mode; otherwise
     * the classic skeleton is used.
     */
    private LinearLayout activeShimmer() {
        if (!isLimited() && !classicMode) {
            return shimmerContainer;
        }
        return shimmerContainerClassic;
    }

    /**
     * Called for DownloadedEvent. downloadType 0 is audio and anything else is video. Status 3 is
     * the completed state that downloadAudioApply and downloadVideoApply test together with the
     * stored uri.
     */
    private void addDownloadedTrack(int id, Uri uri, int downloadType) {
        if (mAdapter != null) {
            VideoTrack track = mAdapter.getItemById(id);
            if (track != null) {
                track.setUri(uri, downloadType);
                mAdapter.setDownloadStatus(id, 3, downloadType);
                if (downloadType == 0) {
                    mAdapter.setAudioUri(id, uri);
                } else {
                    mAdapter.setVideoUri(id, uri);
                }
            }
        }
    }

    /**
     * Builds the queue tracks off the main thread and appends them to the queue
     * if the same search session is still shown and its list is the one queued.
     */
    private void appendToQueueAsync(java.util.ArrayList<VideoTrack> tracks) {
        // Copies the list so later adapter changes do not alter the list being built on the
        // worker.
        final java.util.List<VideoTrack> snapshot = new java.util.ArrayList<>(tracks);
        final Context ctx = context();
        // Captured on the main thread; the result is posted only if the same session is still
        // shown when the build finishes.
        final String expectedToken = mSearchSessionToken;
        // onDestroy shuts the executor down, and execute on a shut-down executor throws
        // RejectedExecutionException, so the append is dropped instead.
        if (refreshExecutor.isShutdown()) return;
        refreshExecutor.execute(() -> {
            try {
                long start = SystemClock.elapsedRealtime();
                java.util.List<QueueTrack> built = new java.util.ArrayList<>(snapshot.size());
                for (VideoTrack t : snapshot) {
                    try {
                        // A track whose QueueTrack constructor throws is skipped, so the appended
                        // list can be shorter than the page.
                        built.add(new QueueTrack(t, ctx));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
                long elapsed = SystemClock.elapsedRealtime() - start;
                // Builds slower than 1.5 s are logged with their item count.
                if (elapsed > 1500) {
                    try {
                        Diagnostics.d("RemoteList: appendToQueueAsync RealmHendryHundreds-build slow: " + elapsed + "ms items=" + snapshot.size());
                    } catch (Exception ignored) {
                        Diagnostics.d("RemoteList: appendToQueueAsync RealmHendryHundreds-build slow");
                    }
                }
                // getActivity is null once the fragment has detached, and then the built tracks
                // are discarded.
                Activity a = getActivity();
                if (a == null) return;
                a.runOnUiThread(() -> {
                    try {
                        // A newer search or similar request has replaced the token, so this page
                        // no longer belongs to what is shown.
                        if (mSearchSessionToken == null || !mSearchSessionToken.equals(expectedToken)) return;
                        // Also drops the append when the queue was replaced by another list while
                        // the build ran.
                        if (!isQueueOurDisplayedList()) return;
                        // Appends under PLAYLIST_ID so the queue keeps matching
                        // isQueueOurDisplayedList.
                        EventBus.getDefault().post(new Events.AppendTracksToQueueEvent(built, PLAYLIST_ID));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                });
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        });
    }

    /**
     * Builds a new banner adapter on every call, so a changed hide-banner preference takes effect
     * when the adapter is swapped. With a banner, the ConcatAdapter shows it above the tracks.
     */
    private void applyAdapterToList() {
        if (list != null && mAdapter != null) {
            bannerAdapter = createBannerAdapter();
            if (bannerAdapter != null) {
                RecyclerView.Adapter[] adapters = {bannerAdapter, mAdapter};
                list.setAdapter(new ConcatAdapter(adapters));
            } else {
                list.setAdapter(mAdapter);
            }
        }
    }

    /**
     * The video id is taken from the local entry, not from the remote track. retry is true for the
     * recoverable-exception path, where onActivityResult must repeat the delete. It is false for
     * createDeleteRequest, where the system deletes on consent and only the bookkeeping remains.
     */
    private void armPendingDelete(VideoTrack track, LocalTrack local, int type, boolean retry) {
        pendingRemoteDeleteVid = local.videoId;
        pendingRemoteDeleteType = type;
        pendingRemoteDeleteRetry = retry;
        pendingRemoteDeleteTrack = track;
        pendingRemoteDeleteLocal = local;
    }

    /**
     * Converts track positions into RecyclerView positions; for example, track 5 becomes adapter
     * position 6 while a banner is shown. Any exception counts as no banner.
     */
    private int bannerOffset() {
        try {
            return (bannerAdapter != null && list != null
                    && list.getAdapter() instanceof ConcatAdapter) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds the queue track off the main thread, then posts a play-next or
     * add-to-queue event on the main thread.
     */
    private void buildTrackThenPost(VideoTrack item, boolean playNext) {
        // Returns before any work when the track or context is null. Otherwise the QueueTrack
        // constructor runs on the worker thread.
        try {
            if (item == null) return;
            final Context ctx = context();
            if (ctx == null) return;
            refreshExecutor.execute(() -> {
                try {
                    QueueTrack t = new QueueTrack(item, ctx);
                    Activity a = getActivity();
                    if (a == null) return;
                    a.runOnUiThread(() -> {
                        try {
                            EventBus bus = EventBus.getDefault();
                            // Checks that some subscriber is registered for the event type; when
                            // none is, the action would be silently lost, so a toast tells the
                            // user the queue is unavailable.
                            boolean listener = playNext
                                    ? bus.hasSubscriberForEvent(Events.PlayNextEvent.class)
                                    : bus.hasSubscriberForEvent(Events.AddToQueueEvent.class);
                            if (!listener) {
                                Toast.makeText(ctx, StringResolver.get(ctx, R.string.queue_unavailable), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (playNext) bus.post(new Events.PlayNextEvent(t));
                            else bus.post(new Events.AddToQueueEvent(t));
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    });
                } catch (Exception e) {
                    // A failed build is logged and no event is posted.
                    try {
                        Diagnostics.w("RemoteTracks: queue-action track build failed: " + e.getMessage());
                    } catch (Exception ignored) {
                        Diagnostics.w("RemoteTracks: queue-action track build failed");
                    }
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Leaves pendingRemoteDeleteType as it is; every reader checks the video id first, and a null
     * id means nothing is pending.
     */
    private void clearPendingDelete() {
        pendingRemoteDeleteVid = null;
        pendingRemoteDeleteTrack = null;
        pendingRemoteDeleteLocal = null;
        pendingRemoteDeleteRetry = false;
    }

    /**
     * Uses the list's window token, so it needs list to be bound; it does nothing when detached
     * from a context.
     */
    private void closeKeyboard() {
        if (context() != null) {
            InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
            }
        }
    }

    /**
     * Type 1 selects the video wording and anything else the audio wording. The parent dialog is
     * passed through so performRemoteDelete can close the already-downloaded dialog however the
     * delete ends.
     */
    private void confirmRemoteDelete(VideoTrack track, LocalTrack local, int type, AlertDialog parentDialog) {
        try {
            Context ctx = context();
            if (ctx == null) return;
            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_remote_delete, null);
            ThemeEngine.tintViewTree(view);
            ((TextView) view.findViewById(R.id.remote_delete_title)).setText(StringResolver.get(ctx,
                    type == 1 ? R.string.remote_delete_video_title : R.string.remote_delete_audio_title));
            ((TextView) view.findViewById(R.id.remote_delete_message)).setText(StringResolver.get(ctx,
                    type == 1 ? R.string.remote_delete_video_message : R.string.remote_delete_audio_message));
            ((Button) view.findViewById(R.id.remote_delete_cancel)).setText(StringResolver.get(ctx, R.string.cancel));
            ((Button) view.findViewById(R.id.remote_delete_confirm)).setText(StringResolver.get(ctx, R.string.delete));
            AlertDialog confirmDialog = new AlertDialog.Builder(ctx).setView(view).create();
            if (confirmDialog.getWindow() != null) {
                confirmDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
            }
            view.findViewById(R.id.remote_delete_cancel).setOnClickListener(v -> {
                Diagnostics.tap("RemoteTracks", "remote-delete-cancel");
                confirmDialog.dismiss();
            });
            view.findViewById(R.id.remote_delete_confirm).setOnClickListener(v -> {
                Diagnostics.tap("RemoteTracks", "remote-delete-confirm", "type=" + type);
                confirmDialog.dismiss();
                // The confirmation closes before the delete runs, so a system consent prompt
                // opened by performRemoteDelete does not stack on it.
                performRemoteDelete(track, local, type, parentDialog);
            });
            WindowGuard.safeShow(confirmDialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Returns null, meaning no banner, in limited mode, when the hide-banner preference is set, or
     * when reading the preference throws.
     */
    private RecyclerView.Adapter createBannerAdapter() {
        if (isLimited()) return null;
        boolean hideBanner;
        try {
            hideBanner = PreferenceManager.getDefaultSharedPreferences(context())
                    .getBoolean(StringResolver.get(context(), R.string.pref_key_hide_banner), false);
        } catch (Exception e) {
            return null;
        }
        if (hideBanner) return null;
        return new BannerAdapter(this);
    }

    private static final int MAX_PENDING_PICKS = 64;

    /**
     * Returns true only when a parked query was taken and searched. It needs the same readiness as
     * search(), so an early call leaves the query parked. Clearing pendingSearch before searching
     * makes each parked query run once.
     */
    private boolean drainPendingSearchIfAny() {
        try {
            if (!searchViewReady || viewModel == null || mAdapter == null) return false;
            MainActivity main = getMainActivity();
            if (main == null) return false;
            String q = main.pendingSearch;
            if (q == null) return false;
            main.pendingSearch = null;
            try {
                Diagnostics.d("RemoteTracks: drained pendingSearch q=" + q);
            } catch (Exception ignored) { Diagnostics.d("RemoteTracks: drained pendingSearch"); }
            search(q);
            return true;
        } catch (Exception e) {
            try { Diagnostics.w("drainPendingSearchIfAny: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("drainPendingSearchIfAny failed"); }
            Logger.printStackTrace(e);
            return false;
        }
    }

    /**
     * Keyed by id and type, so an audio tap does not block the video button of the same row. The
     * stored time changes only on accepted taps. With taps at 1000 ms and 1500 ms, the second is
     * ignored (500 < 700); a tap at 1800 ms is accepted.
     */
    private boolean downloadTapDebounced(String videoId, int type) {
        if (videoId == null) return false;
        String key = videoId + ":" + type;
        long now = SystemClock.elapsedRealtime();
        Long last = lastDownloadTapMs.get(key);
        if (last != null && now - last < DOWNLOAD_TAP_DEBOUNCE_MS) {
            try { Diagnostics.d("RemoteList: download tap debounced id=" + videoId + " type=" + type); } catch (Exception ignored) {}
            return true;
        }
        lastDownloadTapMs.put(key, now);
        return false;
    }

    /**
     * Runs on the main thread with the lookups made by downloadAudio. msEntry is the library row
     * found when the track is flagged downloaded, listHit says that row's file exists, and
     * throughDialog says the item's own audio uri file exists. msEntry3 and fileExists3 are the
     * row found for an unflagged track and whether its file exists.
     */
    private void downloadAudioApply(VideoTrack item, LocalTrack msEntry,
                                    boolean listHit, boolean throughDialog,
                                    LocalTrack msEntry3, boolean fileExists3) {
        try {
            // Taken when the track is flagged downloaded, or when it has status 3 with a uri whose
            // file was found.
            if (item.isAudioDownloadedBefore() || (item.audioDownloadStatus == 3 && item.getAudioUri() != null && throughDialog)) {
                if (!isLimited() && item.isAudioDownloadedBefore()) {
                    // The download counts as present if either the library row's file or the
                    // item's own uri file exists.
                    boolean hasEntry = listHit || throughDialog;
                    // Neither file exists: the row is reset to status 0 and the flag cleared, and
                    // the dialog opens in missing-file mode with stream and re-download actions.
                    if (!hasEntry) {
                        Diagnostics.d("File missing detected: id=" + item.videoId);
                        if (mAdapter != null) {
                            mAdapter.setDownloadStatus(item.id, 0, 0);
                        }
                        item.isAudioDownloadedBefore = false;
                    }
                    showAlreadyDownloadedDialog(item, hasEntry ? msEntry : null, !hasEntry, 0);
                } else if (!isLimited()) {
                    showAlreadyDownloadedDialog(item, null, false, 0);
                }
                return;
            }

            // A fresh download path: the track is not flagged and its status is outside 3 to 7.
            if (!item.isAudioDownloadedBefore() &&
                    item.audioDownloadStatus != 3 &&
                    item.audioDownloadStatus != 4 &&
                    item.audioDownloadStatus != 5 &&
                    item.audioDownloadStatus != 6 &&
                    item.audioDownloadStatus != 7) {

                // A MediaStore entry already exists for this id. It is reused only if its file
                // exists, limited mode is off and the track is not marked hidden in
                // DatabaseHelper. Otherwise the stale row is deleted before a new download
                // starts.
                if (msEntry3 != null) {
                    try {
                        Diagnostics.d("PreDownloadCheck: id=" + item.videoId + " msEntry=true fileExists=" + fileExists3);
                        boolean hidden = false;
                        try { hidden = DatabaseHelper.getInstance(context()).isHidden(item.videoId, 0); } catch (Exception e) { Logger.printStackTrace(e); }
                        if (hidden) {
                            Diagnostics.i("PreDownloadCheck: hidden tombstone, re-downloading id=" + item.videoId);
                        }
                        if (fileExists3 && !isLimited() && !hidden) {
                            item.isAudioDownloadedBefore = true;
                            showAlreadyDownloadedDialog(item, msEntry3, false, 0);
                            return;
                        }
                        // Removes the leftover MediaStore row before downloading again. A
                        // SecurityException means the app may not remove that row; it is only
                        // logged, and the download still starts below.
                        if (msEntry3.uri != null) {
                            try {
                                Context ctx = context();
                                if (ctx != null) {
                                    int del = ctx.getContentResolver().delete(msEntry3.uri, null, null);
                                    try { Diagnostics.i("PreDownloadCheck: orphan cleared id=" + item.videoId + " result=" + del); }
                                    catch (Exception e) { Diagnostics.i("PreDownloadCheck: orphan cleared"); }
                                }
                            } catch (SecurityException se) {
                                try { Diagnostics.w("PreDownloadCheck: orphan not owned id=" + item.videoId + " " + se.getMessage()); }
                                catch (Exception e) { Diagnostics.w("PreDownloadCheck: orphan not owned"); }
                            } catch (Exception de) {
                                try { Diagnostics.w("PreDownloadCheck: orphan delete failed id=" + item.videoId + " " + de.getMessage()); }
                                catch (Exception e) { Diagnostics.w("PreDownloadCheck: orphan delete failed"); }
                            }
                        }
                    } catch (Exception e) {
                        Diagnostics.w("PreDownloadCheck failed: " + e.getMessage());
                    }
                }

                // Starts the new download even when the leftover check above failed or threw.
                startAudioDownload(item);
                return;
            }

            // Reached for statuses 4 to 7, or status 3 without a file on disk. The service gets
            // the video id, item id, type 0 and the limited flag under the resource keys instead
            // of a full track.
            Intent intent = new Intent(context(), DownloaderService.class);
            intent.putExtra(StringResolver.get(context(), R.string.NijhoffCourtCoastGenetic), item.videoId);
            intent.putExtra(StringResolver.get(context(), R.string.PdrbPrincipalCorresponding), item.id);
            intent.putExtra(StringResolver.get(context(), R.string.AcrossServedAmerican), 0);
            intent.putExtra(StringResolver.get(context(), R.string.IsraelSinghasariOsingNotesRizal), isLimited());
            startServiceF(intent);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try { Diagnostics.e("RemoteList: downloadAudio exception id=" + item.videoId + " " + e.getMessage()); }
            catch (Exception e2) { Diagnostics.e("RemoteList: downloadAudio exception"); }
        }
    }

    /**
     * Video counterpart of downloadAudioApply with the same parameter meanings. quality is true
     * when the tap came from the quality picker.
     */
    private void downloadVideoApply(VideoTrack item, LocalTrack msEntry,
                                    boolean listHit, boolean throughDialog,
                                    LocalTrack msEntry3, boolean fileExists3,
                                    boolean quality) {
        try {
            // Outer branch: not flagged downloaded and not (status 3 with the item's uri file
            // present).
            if (!item.isVideoDownloadedBefore() && !(item.videoDownloadStatus == 3 && item.getVideoUri() != null && throughDialog)) {
                // Fresh download path for statuses outside 3 to 7, with the same leftover-row
                // check as the audio path.
                if (!item.isVideoDownloadedBefore() &&
                        item.videoDownloadStatus != 3 &&
                        item.videoDownloadStatus != 4 &&
                        item.videoDownloadStatus != 5 &&
                        item.videoDownloadStatus != 6 &&
                        item.videoDownloadStatus != 7) {

                    if (msEntry3 != null) {
                        try {
                            Diagnostics.d("PreDownloadCheck video: id=" + item.videoId + " msEntry=true fileExists=" + fileExists3);
                            boolean hidden = false;
                            // Checks the hidden flag for the video type (1), separately from the
                            // audio one.
                            try { hidden = DatabaseHelper.getInstance(context()).isHidden(item.videoId, 1); } catch (Exception e) { Logger.printStackTrace(e); }
                            if (hidden) {
                                Diagnostics.i("PreDownloadCheck video: hidden tombstone, re-downloading id=" + item.videoId);
                            }
                            // An existing, visible file outside limited mode is reused instead of
                            // downloading again.
                            if (fileExists3 && !isLimited() && !hidden) {
                                item.isVideoDownloadedBefore = true;
                                try { showAlreadyDownloadedDialog(item, msEntry3, false, 1); } catch (Exception ignored) {}
                                return;
                            }
                            if (msEntry3.uri != null) {
                                try {
                                    Context ctx = context();
                                    if (ctx != null) {
                                        int del = ctx.getContentResolver().delete(msEntry3.uri, null, null);
                                        try { Diagnostics.i("PreDownloadCheck video: orphan cleared id=" + item.videoId + " result=" + del); }
                                        catch (Exception e) { Diagnostics.i("PreDownloadCheck video: orphan cleared"); }
                                    }
                                } catch (SecurityException se) {
                                    try { Diagnostics.w("PreDownloadCheck video: orphan not owned id=" + item.videoId + " " + se.getMessage()); }
                                    catch (Exception e) { Diagnostics.w("PreDownloadCheck video: orphan not owned"); }
                                } catch (Exception de) {
                                    try { Diagnostics.w("PreDownloadCheck video: orphan delete failed id=" + item.videoId + " " + de.getMessage()); }
                                    catch (Exception e) { Diagnostics.w("PreDownloadCheck video: orphan delete failed"); }
                                }
                            }
                        } catch (Exception e) {
                            Diagnostics.w("PreDownloadCheck video failed: " + e.getMessage());
                        }
                    }

                    // Uses any pending quality pick, or the global defaults, inside
                    // startVideoDownload.
                    startVideoDownload(item);
                    return;
                }

                // A picker tap for statuses 3 to 7 returns here, so the running download is not
                // re-sent to the service; the stored pick stays in place.
                if (quality) {
                    Diagnostics.d("RemoteList: quality pick hit active download, leaving it running id=" + item.videoId);
                    return;
                }
                // A plain tap on an active or unfinished download re-sends the service an intent
                // with type 1, keyed by ids rather than a full track.
                Intent intent = new Intent(context(), DownloaderService.class);
                intent.putExtra(StringResolver.get(context(), R.string.NijhoffCourtCoastGenetic), item.videoId);
                intent.putExtra(StringResolver.get(context(), R.string.PdrbPrincipalCorresponding), item.id);
                intent.putExtra(StringResolver.get(context(), R.string.AcrossServedAmerican), 1);
                intent.putExtra(StringResolver.get(context(), R.string.IsraelSinghasariOsingNotesRizal), isLimited());
                startServiceF(intent);
                return;
            }
            // A file is known to exist here, so any pending pick for this video is dropped and the
            // change persisted.
            if (pendingQuality.remove(item.videoId) != null) { pendingQualityAt.remove(item.videoId); savePendingQuality(); }
            if (item.isVideoDownloadedBefore()) {
                // The item's own uri file exists: the dialog opens with the library row, or with
                // an entry built from that uri.
                if (throughDialog) {
                    LocalTrack jp = msEntry != null ? msEntry : new LocalTrack(item.title, item.getVideoUri(), item.videoId, -1);
                    showAlreadyDownloadedDialog(item, jp, false, 1);
                } else if (msEntry != null && listHit) {
                    showAlreadyDownloadedDialog(item, msEntry, false, 1);
                } else {
                    // Flagged downloaded but no file found: the row is reset, a RemoveEvent is
                    // posted for type 1, and a non-cancelable dialog offers a fresh download.
                    if (mAdapter != null) {
                        mAdapter.setDownloadStatus(item.id, 0, 1);
                    }
                    item.isVideoDownloadedBefore = false;
                    EventBus.getDefault().post(new Events.RemoveEvent(item.videoId, 1));

                    if (context() != null) {
                        View view = LayoutInflater.from(context()).inflate(R.layout.quininemastershainanprincetonnation, null);
                        ThemeEngine.tintViewTree(view);
                        ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(
                                StringResolver.get(context(), R.string.HandbuchYuzhnyAroundWar)
                        );
                        ((TextView) view.findViewById(R.id.volhistoricalunderstandlargegenomic)).setText(
                                StringResolver.get(context(), R.string.EspeciallyDutchRecognisableTaxationSeveral)
                        );

                        AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).setCancelable(false).create();
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
                        }
                        Button cancel = view.findViewById(R.id.kudusjapanjawemountainousgerontology);
                        cancel.setText(StringResolver.get(context(), R.string.StockdaleCasparisJoeSqmi));
                        cancel.setOnClickListener(x -> {
                            Diagnostics.tap("RemoteTracks", "video-redl-cancel");
                            dialog.dismiss();
                        });
                        Button confirm = view.findViewById(R.id.afterdespitecan);
                        confirm.setText(StringResolver.get(context(), R.string.HominidaeWorkingWritersClosely));
                        confirm.setOnClickListener(x -> {
                            Diagnostics.tap("RemoteTracks", "video-redl-confirm");
                            // The pick was removed above, so this re-download uses the global
                            // quality defaults from VideoQualityPrefs.
                            item.isVideoDownloadedBefore = false;
                            startVideoDownload(item);
                            dialog.dismiss();
                        });

                        WindowGuard.safeShow(dialog);
                    }
                }
            } else {
                LocalTrack vp = msEntry != null ? msEntry : new LocalTrack(item.title, item.getVideoUri(), item.videoId, -1);
                showAlreadyDownloadedDialog(item, vp, false, 1);
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            try { Diagnostics.e("RemoteList: downloadVideo exception id=" + item.videoId + " " + e.getMessage()); }
            catch (Exception e2) { Diagnostics.e("RemoteList: downloadVideo exception"); }
        }
    }

    /**
     * Snapshots the keys on the main thread, checks them against the library on the worker, and
     * removes matches back on the main thread, since the maps are plain unsynchronized
     * collections.
     */
    private void dropCompletedPendingQuality() {
        try {
            Context ctx = context();
            if (ctx == null || refreshExecutor.isShutdown()) return;
            final List<String> ids = new ArrayList<>(pendingQuality.keySet());
            refreshExecutor.execute(() -> {
                try {
                    // Type 1: only completed video downloads are looked up, since picks apply to
                    // video only.
                    Set<String> done = MediaLibrary.getInstance().filterDownloaded(ctx, ids, 1);
                    if (done == null || done.isEmpty()) return;
                    Activity act = getActivity();
                    if (act == null) return;
                    act.runOnUiThread(() -> {
                        try {
                            boolean changed = false;
                            for (String id : done) {
                                if (pendingQuality.remove(id) != null) { pendingQualityAt.remove(id); changed = true; }
                            }
                            if (changed) {
                                try { Diagnostics.d("RemoteList: dropped " + done.size() + " pending quality picks already downloaded"); }
                                catch (Exception ignored) {}
                                savePendingQuality();
                            }
                        } catch (Exception e) { Logger.printStackTrace(e); }
                    });
                } catch (Exception e) {
                    try { Diagnostics.w("RemoteList: pending-pick sweep failed: " + e.getClass().getSimpleName() + " " + e.getMessage()); }
                    catch (Exception ignored) {}
                    Logger.printStackTrace(e);
                }
            });
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * After recreation item is null, so the row is found again by video id. The downloaded flag
     * and row status are reset only for the deleted type, leaving the other type's download
     * intact.
     */
    private void finishRemoteDelete(VideoTrack item, String id, int type, AlertDialog progress) {
        try {
            if (item == null && mAdapter != null && id != null) {
                item = mAdapter.getItemByVideoId(id);
            }
            if (item != null) {
                if (type == 1) item.isVideoDownloadedBefore = false;
                else item.isAudioDownloadedBefore = false;
            }
            if (mAdapter != null && id != null) {
                mAdapter.setDownloadStatus(id, 0, type);
            }
            try {
                // progress is the already-downloaded dialog passed down the delete chain; the
                // consent-result paths pass null.
                if (progress != null && progress.isShowing()) progress.dismiss();
            } catch (Exception ignored) {}
            Context ctx = context();
            if (ctx != null) {
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.MojokertoCharterCymbidiumKotelnyImmanuel), Toast.LENGTH_SHORT).show();
            }
            Diagnostics.i("RemoteList: deleted id=" + id + " type=" + type);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    private void hideErrorEmptyState() {
        if (errorEmptyState != null) errorEmptyState.setVisibility(View.GONE);
    }

    /**
     * Prefers the controller's current media id and falls back to whichever row the adapter flags
     * as playing. When the row is not laid out, the view holder is null and nothing pulses.
     */
    private void flashPlayingRow() {
        try {
            if (list == null || mAdapter == null) return;
            String currentId = null;
            if (getMainActivity() != null) currentId = getMainActivity().getCurrentMediaId();
            int idx = mAdapter.findPositionByMediaId(currentId);
            if (idx < 0) idx = mAdapter.findPlayingAdapterPosition();
            if (idx < 0) return;
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(idx + bannerOffset());
            if (h != null) PlayingRowPulse.pulse(h.itemView, FLASH_PULSE_DURATION_MS);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Alpha goes back to 1 because a cancelled pulse can leave a skeleton half-faded for its next
     * showing. The list is made visible again because showShimmer hid it.
     */
    private void hideShimmer() {
        try {
            if (shimmerAnimator != null) {
                shimmerAnimator.cancel();
                shimmerAnimator = null;
            }
            if (shimmerContainer != null) {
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
    /**
     * Asks whichever service the current mode searches with.
     */
    private boolean isCurrentSearchInFlight() {
        return isLimited()
                ? SearchPager.isSearchInFlight()
                : NewPipeSearchService.isSearchInFlight();
    }

    /** True when the global queue is the exact list shown by this RemoteList. */
    private boolean isQueueOurDisplayedList() {
        // The playlist id alone would also match a queue built from an earlier search of this
        // list; the token pins it to the current content.
        PlaylistManager q = PlaylistManager.getInstance();
        return q.getPlaylistId() == PLAYLIST_ID
                && mSearchSessionToken != null
                && mSearchSessionToken.equals(q.getSessionToken());
    }

    /**
     * The next page comes back through onSearchCompleted, which appends it to the adapter.
     */
    private void loadNextPage() {
        if (isLimited()) {
            SearchPager.getInstance(this).nextPage();
        } else {
            NewPipeSearchService.getInstance(this).nextPage();
        }
    }

    /**
     * discarded is a one-element out-parameter that receives how many stored picks had expired.
     */
    private void loadPendingQuality() {
        try {
            Context context = context();
            if (context == null) return;
            int[] discarded = new int[1];
            java.util.List<VideoQualityPrefs.PendingPick> loaded =
                    VideoQualityPrefs.loadPendingPicks(context, discarded);
            for (VideoQualityPrefs.PendingPick p : loaded) {
                pendingQuality.put(p.videoId, new int[]{p.res, p.videoOnly ? 1 : 0});
                pendingQualityAt.put(p.videoId, p.madeAtMs);
            }
            // Logs only when something was restored or expired.
            if (!loaded.isEmpty() || discarded[0] > 0) {
                try {
                    Diagnostics.d(
                            "RemoteList: restored " + loaded.size()
                                    + " pending quality picks, expired " + discarded[0]);
                } catch (Exception ignored) { }
            }
            // Repersist evictions so stale entries don't re-appear.
            if (discarded[0] > 0) savePendingQuality();
            // Restored picks may belong to downloads that finished while the fragment was gone, so
            // they are checked against the library.
            if (!loaded.isEmpty()) {
                dropCompletedPendingQuality();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Starts the poller only when the queue is this list and the player is set to play, as after
     * resume or a controller reconnect.
     */
    private void maybeRestartPlayProgressPoller() {
        try {
            if (!isQueueOurDisplayedList()) return;
            MainActivity activity = getMainActivity();
            if (activity == null
                    || activity.mController == null
                    || !activity.mController.getPlayWhenReady()) {
                return;
            }
            startPlayProgressPoller();
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * The reason string goes only to the log; the user sees one generic toast.
     */
    private void notifyRemoteDeleteUnavailable(AlertDialog dialog, String reason) {
        try {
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
        // Returns {resolution, videoOnly} or null. A pick older than 86,400,000 ms (24 h) is
        // removed and the change persisted: stored at T, a read at T+23h returns it and a read at
        // T+25h removes it. The get also refreshes its LRU position.
        if (videoId == null) return null;
        try {
            int[] r = pendingQuality.get(videoId);
            if (r == null) return null;
            Long ts = pendingQualityAt.get(videoId);
            if (ts == null) {
                // No timestamp yet: treat the pick as fresh.
                pendingQualityAt.put(videoId, System.currentTimeMillis());
                return r;
            }
            long ageMs = System.currentTimeMillis() - ts;
            long expiryMs = 86_400_000L;
            if (ageMs <= expiryMs) return r;
            pendingQuality.remove(videoId);
            pendingQualityAt.remove(videoId);
            savePendingQuality();
            try {
                Diagnostics.d(
                        "RemoteList: pending quality pick expired id=" + videoId);
            } catch (Exception ignored) { }
            return null;
        } catch (Exception e) { Logger.printStackTrace(e); return null; }
    }

    /** Deletes the file, escalating to a system consent prompt when permission is denied. */
    private void performRemoteDelete(VideoTrack song,
                                    LocalTrack resolved,
                                    int position,
                                    AlertDialog dialog) {
        try {
            // The third argument is passed as true. Success removes audio from playlists and
            // updates the row and flag.
            if (resolved.delete(context(), position, true)) {
                purgeFromAllPlaylists(resolved.videoId, position);
                finishRemoteDelete(song, resolved.videoId, position, dialog);
                return;
            }

            // The delete returned false without throwing, which has no escalation route.
            Diagnostics.w("RemoteList: delete verified failure id=" + song.videoId);
            notifyRemoteDeleteUnavailable(dialog, "verified-failure");
        } catch (SecurityException se) {
            Diagnostics.d("RemoteList: delete SecurityException, escalating id=" + song.videoId);
            // On Android 10+ a RecoverableSecurityException carries a user action. The pending
            // delete is armed with retry=true so onActivityResult repeats the delete after
            // consent.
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
                    startIntentSenderForResult(pi.getIntentSender(), REMOTE_DELETE_REQUEST, null, 0, 0, 0, null);
                } catch (Exception ex) {
                    // Clears the armed state so a stray result with the same request code finds no
                    // id and returns.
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
                    // retry=false: after consent the system removes the item itself, so
                    // onActivityResult only updates the database, playlists and rows.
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
                    startIntentSenderForResult(pi.getIntentSender(), REMOTE_DELETE_REQUEST, null, 0, 0, 0, null);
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

    /**
     * The options arrive from the worker thread; if the dialog was dismissed meanwhile the method
     * returns without touching it.
     */
    private void populateQualityDialog(AlertDialog dialog,
                                       View view,
                                       VideoTrack song,
                                       List<EdgeProvider.QualityOption> options) {
        try {
            Context context = context();
            if (context == null || !dialog.isShowing()) return;

            View progress = view.findViewById(R.id.quality_progress);
            progress.setVisibility(View.GONE);

            LinearLayout list = view.findViewById(R.id.quality_options);
            CheckBox always = view.findViewById(R.id.quality_always);

            float d = getResources().getDisplayMetrics().density;
            // With no options only a message is added, and the always-use checkbox stays hidden.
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

            int primaryColor = ThemeEngine.colorOrFallback(
                    ColorSlot.PRIMARY,
                    ContextCompat.getColor(context, R.color.myPrimaryColor));
            int grey = ContextCompat.getColor(context, R.color.grey_600);
            int dim = ContextCompat.getColor(context, R.color.myTextSecondaryColor);
            TypedValue tv = new TypedValue();
            // Resolves the platform ripple background so each built row reacts to touch like a
            // normal list item.
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);

            boolean hasVideoOnly = false;
            for (EdgeProvider.QualityOption opt : options) {
                final EdgeProvider.QualityOption selected = opt;
                if (selected.videoOnly) hasVideoOnly = true;

                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding((int) (4 * d), (int) (13 * d), (int) (8 * d), (int) (13 * d));
                row.setBackgroundResource(tv.resourceId);
                row.setClickable(true);

                // 720p and above get an "HD" badge in the primary colour; anything lower gets a
                // grey "SD" badge.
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
                // Adds an approximate size only when it is known, giving labels such as "720p · ~"
                // followed by the formatted size.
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
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                int iconSz = (int) (18 * d);
                row.addView(icon, new LinearLayout.LayoutParams(iconSz, iconSz));
                // The content description combines the label with the with-audio or video-only
                // wording, since the icon itself is hidden from accessibility.
                row.setContentDescription(label + ", " + StringResolver.get(
                        context, selected.videoOnly
                                ? R.string.quality_video_only
                                : R.string.quality_with_audio));

                // Each row captures its own option, so a tap stores exactly that resolution and
                // video-only flag.
                row.setOnClickListener(v -> onQualityOptionPicked(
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

    /**
     * The skeleton appears at once, while the search waits for a view post so the view is attached
     * when it runs.
     */
    private void postSearchLatestQuery(@NonNull View view) {
        try {
            showShimmer();
            view.post(() -> {
                try {
                    if (isAdded() && getView() != null && getMainActivity() != null) {
                        // Skips the cold-start search when this instance already has its own
                        // search running, which avoids replacing it.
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
            // Video deletes (position other than 0) leave playlists alone.
            if (videoId == null || position != 0) return;
            DatabaseHelper.getInstance(context())
                    .removeTrackFromAllPlaylists(videoId);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * True when the queue's video ids equal the first rows of the adapter in order. For example, a
     * queue [a, b] against rows [a, b, c] gives true, while [a, c] gives false. An empty queue, or
     * one longer than the list, gives false.
     */
    private boolean queueIsPrefixOfAdapter() {
        if (mAdapter == null) return false;
        List<VideoTrack> adapterItems = mAdapter.getData();
        if (adapterItems == null) return false;
        PlaylistManager q = PlaylistManager.getInstance();
        List<QueueTrack> actualQueue = q.getTracks();
        if (actualQueue == null || actualQueue.isEmpty() || actualQueue.size() > adapterItems.size()) {
            return false;
        }
        for (int i = 0; i < actualQueue.size(); i++) {
            QueueTrack queued = actualQueue.get(i);
            VideoTrack shown = adapterItems.get(i);
            if (queued == null || shown == null || queued.videoID == null
                    || !queued.videoID.equals(shown.videoId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the banner from the ConcatAdapter in place and forgets it, so bannerOffset drops to
     * 0 for later scroll and flash positions.
     */
    final void removeBanner() {
        try {
            if (bannerAdapter != null && list != null
                    && list.getAdapter() instanceof ConcatAdapter) {
                ((ConcatAdapter) list.getAdapter()).removeAdapter(bannerAdapter);
                bannerAdapter = null;
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    /**
     * Re-sends the current request without touching session tokens or clearing the list.
     * Exceptions go to the caller, which logs them.
     */
    private void retryCurrentRequest(String query) throws Exception {
        if (currentRequestIsSimilar && similarRequestTrack != null) {
            if (!isLimited()) {
                // Similar-track requests are only retried outside Limited mode.
                NewPipeSearchService
                        .getInstance(this)
                        .similarTracks(similarRequestTrack.youtubeURL,
                                similarRequestTrack.isSoundcloud);
            }
        } else {
            // A keyword retry uses SearchPager in limited mode and NewPipeSearchService otherwise.
            if (isLimited()) {
                SearchPager.getInstance(this)
                        .search(query);
            } else {
                NewPipeSearchService.getInstance(this)
                        .search(query);
            }
        }
    }

    /**
     * Rewrites the whole persisted list from the map on every change.
     */
    private void savePendingQuality() {
        try {
            Context context = context();
            if (context == null) return;
            // Drop timestamps for IDs that rolled out of the bounded cache.
            pendingQualityAt.keySet().retainAll(pendingQuality.keySet());
            List<VideoQualityPrefs.PendingPick> toSave =
                    new ArrayList<>(pendingQuality.size());
            long now = System.currentTimeMillis();
            for (Map.Entry<String, int[]> e : pendingQuality.entrySet()) {
                // Malformed entries are skipped instead of failing the whole save.
                if (e.getKey() == null || e.getValue() == null || e.getValue().length < 2) continue;
                Long storedAt = pendingQualityAt.get(e.getKey());
                toSave.add(new VideoQualityPrefs.PendingPick(
                        e.getKey(), e.getValue()[0], e.getValue()[1] == 1,
                        storedAt != null ? storedAt : now));
            }
            VideoQualityPrefs.savePendingPicks(context, toSave);
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

	/**
	 * Window during which the download-failed dialog stays silent after "don't show again".
	 */
	private static final long DOWNLOAD_FAILED_SUPPRESS_MS = 24L * 60 * 60 * 1000; // 24 hours

	/* -------------------------------------------------------------------------- */
	/* Handle RemoteList Single Click */
	/* -------------------------------------------------------------------------- */


	private void sendPlayCommand(final String startIndex){
		// startIndex is the tapped video's id, not an index; play passes video.videoId.
		if(null == mAdapter) return;

		try {
			Diagnostics.d("RemoteList: sendPlayCommand startId=" + startIndex + " tracks=" + getAdapter().getData().size());
		} catch (Exception e) { Diagnostics.d("RemoteList: sendPlayCommand"); }
		// Snapshot taken on the main thread, so the worker never reads the adapter list while it
		// changes.
		final List<VideoTrack> playTracks = new ArrayList<>(getAdapter().getData());
		// Bump play request first — stale builds check this after async work finishes
		final long playGen = PlaylistManager.bumpPlayRequestGen();
		// Resolve the context before going off-thread.
		final Context appCtx = context();
		// The start id goes into the bundle under a resource key, for initPlayerAndPlay to pick
		// up.
		final Bundle playerBundle = new Bundle();
		playerBundle.putString(StringResolver.get(appCtx, R.string.TownsNeededEditions), startIndex);
		// QueueTrack construction runs on refreshExecutor; only the queue update and player start
		// go back to the UI thread.
		refreshExecutor.execute(() -> {
			try {
				long t0 = SystemClock.elapsedRealtime();
				// Entries whose QueueTrack constructor throws are skipped, so preBuilt can be
				// shorter than the adapter list and positions can differ.
				final ArrayList<QueueTrack> preBuilt = new ArrayList<>(playTracks.size());
				for (VideoTrack t : playTracks) {
					try { preBuilt.add(new QueueTrack(t, appCtx)); }
					catch (Exception ex) { Logger.printStackTrace(ex); }
				}
				long dt = SystemClock.elapsedRealtime() - t0;
				if (dt > 1500) try {
					Diagnostics.w("RemoteList: sendPlayCommand RealmHendryHundreds-build slow: " + dt + "ms tracks=" + playTracks.size());
				} catch (Exception ex) { Diagnostics.w("RemoteList: sendPlayCommand RealmHendryHundreds-build slow"); }
				Activity a = getActivity();
				if (a != null) a.runOnUiThread(() -> {
					try {
						// Another play request started while this one was building, so this result
						// is dropped.
						if (PlaylistManager.currentPlayRequestGen() != playGen) return;
						// Playlist id, tracks and session token are set together before playback
						// starts, so the new queue matches isQueueOurDisplayedList from its first
						// event.
						PlaylistManager.getInstance().setPlaylistId(PLAYLIST_ID);
						PlaylistManager.getInstance().setTracks(preBuilt);
						PlaylistManager.getInstance().setSessionToken(mSearchSessionToken);
						// Playback starts only after the queue holds the tracks built from the
						// snapshot.
						initPlayerAndPlay(playerBundle);
					} catch (Exception e) { Logger.printStackTrace(e); }
				});
			} catch (Exception e) { Logger.printStackTrace(e); }
		});
	}

	/* -------------------------------------------------------------------------- */
	/* Handle Existing File */
	/* -------------------------------------------------------------------------- */

	/**
	 * Show a dialog when the file already exists instead of a plain Toast.
	 * Lets the user delete and re-download or just play the existing file.
	 *
	 * @param trackEntry  entry to play or download
	 * @param storedMedia Existing LocalTrack entry (or null)
	 * @param fileMissing true when the stored file is gone (stream or re-download instead)
	 * @param fileType    1 for video, otherwise audio
	 */
	private void showAlreadyDownloadedDialog(final VideoTrack trackEntry, final LocalTrack storedMedia,
											 final boolean fileMissing, final int fileType) {
		try {
			final Context ctx = context();
			if (ctx == null) return;

			final float density = ctx.getResources().getDisplayMetrics().density;
			// Sizes are given in dp and converted with the screen density; for example, 20 dp at
			// density 2 is 40 px.
			final int padding = (int) (20 * density);
			final int marginSmall = (int) (6 * density);

			// Root layout
			final LinearLayout rootLayout = new LinearLayout(ctx);
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setPadding(padding, padding, padding, (int) (12 * density));

			// Thumbnail with play button overlay — clicking the thumbnail plays
			FrameLayout thumbContainer = null;
			// Each visual section has its own try block, so a failing thumbnail, title or badge
			// leaves that piece out and the dialog still opens.
			try {
				thumbContainer = new FrameLayout(ctx);
				LinearLayout.LayoutParams tcParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						(int) (160 * density));
				thumbContainer.setLayoutParams(tcParams);

				ImageView imgThumb = new ImageView(ctx);
				FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				imgThumb.setLayoutParams(imgParams);
				imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgThumb.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_900));
				thumbContainer.addView(imgThumb);
			try {
				final String thumbUrl = trackEntry.getThumbnailURLHighQuality(ctx);
				// Picasso loads the thumbnail only when a URL exists; otherwise the dark
				// background stays.
				if (thumbUrl != null && !thumbUrl.isEmpty()) {
					Picasso.get().load(thumbUrl).fit().centerCrop().into(imgThumb);
				}
			} catch (Exception e) { Logger.printStackTrace(e); }

				// Play icon overlay
				GradientDrawable circle = new GradientDrawable();
				circle.setShape(GradientDrawable.OVAL);
				circle.setColor(0xCC000000);
				int iconSize = (int) (56 * density);
				ImageView ivPlay = new ImageView(ctx);
				FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(iconSize, iconSize);
				ivParams.gravity = android.view.Gravity.CENTER;
				ivPlay.setLayoutParams(ivParams);
				ivPlay.setBackground(circle);
				ivPlay.setImageResource(android.R.drawable.ic_media_play);
				ivPlay.setColorFilter(0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
				ivPlay.setScaleType(ImageView.ScaleType.CENTER);
				ivPlay.setPadding(marginSmall, 0, 0, 0);
				thumbContainer.addView(ivPlay);

				rootLayout.addView(thumbContainer);
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Title
			try {
				TextView tvTitle = new TextView(ctx);
				tvTitle.setText(trackEntry.title);
				tvTitle.setTextSize(16);
				tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
				tvTitle.setTextColor(ContextCompat.getColor(ctx, R.color.myTextPrimaryColor));
				tvTitle.setPadding(0, (int) (14 * density), 0, 0);
				tvTitle.setMaxLines(2);
				tvTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
				rootLayout.addView(tvTitle);
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Channel
			try {
				if (trackEntry.channelTitle != null && !trackEntry.channelTitle.isEmpty()) {
					TextView tvChannel = new TextView(ctx);
					tvChannel.setText(trackEntry.channelTitle);
					tvChannel.setTextSize(13);
					tvChannel.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
					tvChannel.setPadding(0, marginSmall, 0, 0);
					rootLayout.addView(tvChannel);
				}
			}
			catch (Exception e){ Logger.printStackTrace(e); }

			// Info row: type badge + duration + file size + date
			LinearLayout infoRow = new LinearLayout(ctx);
			infoRow.setOrientation(LinearLayout.HORIZONTAL);
			infoRow.setPadding(0, (int) (10 * density), 0, 0);
			infoRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

			// Type badge
			try {
				TextView tvType = new TextView(ctx);
				// The badge wording depends on whether the stored file is missing.
				tvType.setText(StringResolver.get(ctx,
						fileMissing
								? R.string.SubductionMissingKingSumarah
								: R.string.DemonsRegimeRepublicSlowWuruk));
				tvType.setTextSize(12);
				tvType.setTypeface(null, android.graphics.Typeface.BOLD);
				tvType.setTextColor(ContextCompat.getColor(ctx, R.color.white));
				// Red for a missing file; otherwise the theme's primary colour, or blue while the
				// theme engine is not ready.
				tvType.setBackgroundColor(fileMissing
						? 0xFFD32F2F // red
						: ThemeEngine.isReady()
								? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY)
								: ContextCompat.getColor(ctx, R.color.blue_500));
				int badgePadH = (int) (8 * density);
				int badgePadV = (int) (3 * density);
				tvType.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
				infoRow.addView(tvType);
			} catch (Exception e){ Logger.printStackTrace(e); }

			// Duration
			try {
				// The duration badge is added only for a non-empty duration string.
				final String duration = trackEntry.getDuration(ctx);
				if (duration != null && !duration.isEmpty()) {
					TextView tvDuration = new TextView(ctx);
					tvDuration.setText(duration);
					tvDuration.setTextSize(12);
					tvDuration.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
					tvDuration.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
					int badgePadH = (int) (8 * density);
					int badgePadV = (int) (3 * density);
					tvDuration.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
					LinearLayout.LayoutParams durationLp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					durationLp.setMarginStart(badgePadH);
					tvDuration.setLayoutParams(durationLp);
					infoRow.addView(tvDuration);
				}
			} catch (Exception e){ Logger.printStackTrace(e); }

			// File size + date
			try {
				// Size and date appear only with a stored entry whose path resolves to a file with
				// bytes.
				final String storedPath = storedMedia != null ? storedMedia.getPath(ctx) : null;
				if (storedPath != null) {
					final java.io.File file = new java.io.File(storedPath);
					final long fileSize = file.length();
					if (fileSize > 0) {
						TextView tvSize = new TextView(ctx);
						String sizeText;
						// Above 1 MiB the size is shown in MB with one decimal, otherwise in whole
						// KB. For example, 5,242,880 bytes shows as "5.0 MB" and 512,000 bytes as
						// "500 KB".
						if (fileSize > 1024 * 1024) {
							sizeText = String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024.0));
						} else {
							sizeText = String.format(Locale.US, "%.0f KB", fileSize / 1024.0);
						}
						tvSize.setText(sizeText);
						tvSize.setTextSize(12);
						tvSize.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
						tvSize.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
						int badgePadH = (int) (8 * density);
						int badgePadV = (int) (3 * density);
						tvSize.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
						LinearLayout.LayoutParams sizeLp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						sizeLp.setMarginStart(badgePadH);
						tvSize.setLayoutParams(sizeLp);
						infoRow.addView(tvSize);

						final long modDate = file.lastModified();
						// File.lastModified returns 0 when the time is unavailable, and then the
						// date badge is left out.
						if (modDate > 0) {
							TextView tvDate = new TextView(ctx);
							String dateStr = android.text.format.DateFormat
									.getMediumDateFormat(ctx).format(new java.util.Date(modDate));
							tvDate.setText(dateStr);
							tvDate.setTextSize(12);
							tvDate.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
							tvDate.setBackgroundColor(ContextCompat.getColor(ctx, R.color.grey_200));
							tvDate.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
							LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							dateLp.setMarginStart(badgePadH);
							tvDate.setLayoutParams(dateLp);
							infoRow.addView(tvDate);
						}
					}
				}
			} catch (Exception e){ Logger.printStackTrace(e); }
			rootLayout.addView(infoRow);

			// Button row: [Delete] [Close] [Play]
			LinearLayout buttonRow = new LinearLayout(ctx);
			buttonRow.setOrientation(LinearLayout.HORIZONTAL);
			// Gravity END keeps the Close and Play buttons at the trailing edge in both text
			// directions.
			buttonRow.setGravity(android.view.Gravity.END);  // RTL-aware: buttons to the end
			buttonRow.setPadding(0, (int) (14 * density), 0, 0);

			// Build dialog
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
			alertBuilder.setView(rootLayout);
			// Cancelable, so back or an outside tap closes the dialog without any action.
			alertBuilder.setCancelable(true);
			final AlertDialog alertDialog = alertBuilder.create();
			if (alertDialog.getWindow() != null) {
				alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
			}

			// Play action shared by the thumbnail and the Play button: the file on the device opens
			// (a video in the video player, a track on the local tracks page).
			final VideoTrack finalTrackEntry = trackEntry;
			// A missing file switches both the thumbnail and the Play button to their missing-file
			// behaviour.
			final boolean finalForceStream = fileMissing;
			// Shared by the thumbnail and the Play button; it opens the stored file through
			// openDownloadedTrack for the given type.
			final Runnable playAction = () -> openDownloadedTrack(this, alertDialog, fileType, storedMedia, finalTrackEntry, density);

			// Click the thumbnail/play-icon to play directly — same as clicking the Play button
			if (thumbContainer != null) {
				// Both branches dismiss the dialog: a missing file streams, a stored one opens. Unlike
				// the Play button, the thumbnail never starts a download, even when the file is missing.
				final View.OnClickListener thumbListener = v -> {
					Diagnostics.tap("RemoteTracks", "already-dl thumb");
					try {
						// A missing file streams the remote track through play().
						if (finalForceStream) {
							alertDialog.dismiss();
							Diagnostics.d("File missing: stream play id=" + finalTrackEntry.videoId);
							play(finalTrackEntry);
						} else {
							playAction.run();
						}
					} catch (Exception e) { Logger.printStackTrace(e); }
				};
				thumbContainer.setOnClickListener(thumbListener);
			}

			// Delete (left) — only when the stored file exists; its weight pushes
			// Close and Play to the end.
			if (!finalForceStream && storedMedia != null && storedMedia.uri != null) {
				TextView tvDelete = new TextView(ctx);
				tvDelete.setText(StringResolver.get(ctx,
						fileType == 1
								? R.string.BothResultsSyaputra
								: R.string.SyncreticClassicalCultivationZaman));
				tvDelete.setTextSize(14);
				tvDelete.setTypeface(null, android.graphics.Typeface.BOLD);
				tvDelete.setTextColor(0xFFD32F2F); // red
				{
					int btnPadH = (int) (12 * density);
					int btnPadV = (int) (10 * density);
					tvDelete.setPadding(btnPadH, btnPadV, btnPadH, btnPadV);
				}
				tvDelete.setSingleLine(true);
				tvDelete.setEllipsize(android.text.TextUtils.TruncateAt.END);
				// Copies into final locals for the click lambda.
				final int delType = fileType;
				final VideoTrack delEntry = trackEntry;
				final LocalTrack delStored = storedMedia;
				final AlertDialog delDialog = alertDialog;
				tvDelete.setOnClickListener(v -> {
					Diagnostics.tap("RemoteTracks", "already-dl delete", "type=" + delType);
					confirmRemoteDelete(delEntry, delStored, delType, delDialog);
				});
				// Width 0 with weight 1 lets the delete label take the free space, which pushes
				// the other two buttons to the end.
				LinearLayout.LayoutParams delParams =
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
				buttonRow.addView(tvDelete, delParams);
			}

			// Close (right)
			TextView tvClose = new TextView(ctx);
			tvClose.setText(StringResolver.get(ctx, R.string.PanarukanMeetTek));
			tvClose.setTextSize(14);
			tvClose.setTextColor(ContextCompat.getColor(ctx, R.color.myTextSecondaryColor));
			int btnPad = (int) (16 * density);
			int btnPadV = (int) (10 * density);
			tvClose.setPadding(btnPad, btnPadV, btnPad, btnPadV);
			tvClose.setOnClickListener(v -> {
				Diagnostics.tap("RemoteTracks", "already-dl close");
				alertDialog.dismiss();
			});
			buttonRow.addView(tvClose);

			// Play button (right) — label depends on whether the local file is still on disk
			TextView tvPlay = new TextView(ctx);
			// The Play label changes when the file is missing, because that button then starts a
			// new download.
			tvPlay.setText(StringResolver.get(ctx,
					finalForceStream
							? R.string.NgandongOngoingDaendelsVolcanic
							: R.string.VocInhabitShujiRiau));
			tvPlay.setTextSize(14);
			tvPlay.setTypeface(null, android.graphics.Typeface.BOLD);
			tvPlay.setTextColor(ThemeEngine.colorOrFallback(
					ColorSlot.PRIMARY_ON_SURFACE,
					ContextCompat.getColor(ctx, R.color.myPrimaryColor)));
			int btnPadH2 = (int) (16 * density);
			int btnPadV2 = (int) (10 * density);
			tvPlay.setPadding(btnPadH2, btnPadV2, btnPadH2, btnPadV2);
			tvPlay.setOnClickListener(v -> {
				Diagnostics.tap("RemoteTracks", "already-dl play");
				try {
					// A missing file starts a fresh download of the same type; otherwise the
					// stored file opens.
					if (finalForceStream) {
						alertDialog.dismiss();
						Diagnostics.d("File missing: re-download id=" + finalTrackEntry.videoId);
						if (fileType == 1) {
							startVideoDownload(finalTrackEntry);
						} else {
							startAudioDownload(finalTrackEntry);
						}
					} else {
						playAction.run();
					}
				} catch (Exception e) { Logger.printStackTrace(e); }
			});
			buttonRow.addView(tvPlay);

			rootLayout.addView(buttonRow);
			WindowGuard.safeShow(alertDialog);
		} catch (Exception e) { Logger.printStackTrace(e); }
	}

	/* -------------------------------------------------------------------------- */
	/* Handle Download Failure */
	/* -------------------------------------------------------------------------- */

	private void showDownloadFailedDialog(final VideoTrack track, final String reason) {
		// Shows nothing unless the fragment is attached and resumed and its activity is not
		// finishing, so events that arrive in the background do not open dialogs.
		if (!isAdded() || !isResumed() || getActivity() == null || getActivity().isFinishing()) return;
		final Context ctx = context();
		if (ctx == null) return;

		// Map reason to localized message
		int reasonResId;
		// Only these four reason strings produce a dialog; any other reason returns without
		// showing anything.
		if ("copyright".equals(reason)) {
			reasonResId = R.string.WijayaReferPeasants;
		} else if ("private".equals(reason)) {
			reasonResId = R.string.PrabowoStevenssBastinFreshwaterByrne;
		} else if ("country".equals(reason)) {
			reasonResId = R.string.HoutmanWhatLutung;
		} else if ("unavailable".equals(reason)) {
			reasonResId = R.string.CorporationAjiAndPali;
		} else {
			return; // Not a blocking reason — ignore
		}

		// Check "don't show again" suppression
		SharedPreferences safetyPrefs = ctx.getSharedPreferences(
				StringResolver.get(ctx, R.string.NeedIntroducingDailyGenetic), Context.MODE_PRIVATE);
		// The stored value is the time "don't show again" was last tapped; an unset value of 0
		// never suppresses. For example, suppressed at T, every failure before T+24h returns here.
		long suppressUntil = safetyPrefs.getLong("ts", 0);
		if (System.currentTimeMillis() - suppressUntil < DOWNLOAD_FAILED_SUPPRESS_MS) return;

		try {
			Diagnostics.i("Download failed dialog: reason=" + reason + " id=" + track.videoId);
		} catch (Exception e) { Diagnostics.i("Download failed dialog shown"); }

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View dialogView = inflater.inflate(R.layout.issuesmaintenancefertilitybeatty, null);
		ThemeEngine.tintViewTree(dialogView);

		ImageView imgThumb = dialogView.findViewById(R.id.outlyingpaleogeographiccenturymonumental);
		TextView tvTitle = dialogView.findViewById(R.id.remainsmanagementfoundimmigrants);
		TextView tvTrack = dialogView.findViewById(R.id.valmikiskejawenstraitmatsubayashi);
		TextView tvReason = dialogView.findViewById(R.id.volhistoricalunderstandlargegenomic);
		Button btnDontShow = dialogView.findViewById(R.id.supernaturalbrahmintrillionbanyumas);
		Button btnClose = dialogView.findViewById(R.id.warmouthoriginconfirming);

		// Set text
		tvTitle.setText(StringResolver.get(ctx, R.string.SoeriaatmadjaRecognisablePlainsLinkedInternational));
		tvTrack.setText(track.title != null ? track.title : "");
		tvReason.setText(StringResolver.get(ctx, reasonResId));
		btnDontShow.setText(StringResolver.get(ctx, R.string.RealmSocialesIntervened));
		btnClose.setText(StringResolver.get(ctx, R.string.FrogsDominatesConflictDemons));

		// Load thumbnail
		try {
			String thumbUrl = track.getThumbnailURLHighQuality(ctx);
			if (thumbUrl != null && !thumbUrl.isEmpty()) {
				Picasso.get().load(thumbUrl).fit().centerCrop().into(imgThumb);
			}
		} catch (Exception e) { Logger.printStackTrace(e); }

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(dialogView);
		final AlertDialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
		}

		btnClose.setOnClickListener(v -> {
			Diagnostics.tap("RemoteTracks", "download-failed-dismiss");
			try { dialog.dismiss(); } catch (Exception ignored) {}
		});
		btnDontShow.setOnClickListener(v -> {
			Diagnostics.tap("RemoteTracks", "download-failed-suppress");
			try {
				// Stores the tap time; the check above then skips the dialog for the next 24
				// hours.
				safetyPrefs.edit().putLong("ts", System.currentTimeMillis()).apply();
				Diagnostics.i("Download failed dialog suppressed for 24h");
				dialog.dismiss();
			} catch (Exception ignored) {}
		});

		try {
			WindowGuard.safeShow(dialog);
		} catch (Exception e) { Logger.printStackTrace(e); }
	}

    /**
     * Show error/empty UI with optional retry.
     */
    private void showErrorEmptyState(int iconResId, String title,
                                     @Nullable String message,
                                     boolean showRetry,
                                     @Nullable String errorDetail,
                                     @Nullable String errorMessageText) {
        try {
            // Nothing is shown before onViewCreated has bound the views.
            if (errorEmptyState == null) return;
            errorIcon.setImageResource(iconResId);
            errorTitle.setText(title);

            // A null message hides the message line rather than leaving old text.
            if (message != null) {
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                errorMessage.setVisibility(View.GONE);
            }

            if (showRetry) {
                errorRetryBtn.setText(StringResolver.get(context(), R.string.error_retry));
                // Retry repeats a similar request first, then the fragment's query, then the
                // activity's latest query; with none of them it only hides the error.
                errorRetryBtn.setOnClickListener(v -> {
                    Diagnostics.tap("RemoteTracks", "error-retry");
                    hideErrorEmptyState();
                    // Preserve similar-vs-search request kind across Retry.
                    try {
                        if (currentRequestIsSimilar && similarRequestTrack != null) {
                            similarTracks(similarRequestTrack);
                        } else if (query != null && !query.isEmpty()) {
                            search(query);
                        } else if (MainActivity.latestQuery != null) {
                            search(MainActivity.latestQuery);
                        }
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                });
                errorRetryBtn.setVisibility(View.VISIBLE);
            } else {
                errorRetryBtn.setVisibility(View.GONE);
            }

            // Optional expand/collapse diagnostic block for network errors.
            if (errorDetail != null && !isLimited()) {
                final String toggleLabel = StringResolver.get(context(), R.string.error_details);
                // The arrow flips between ▶ (collapsed) and ▼ (expanded) each time the toggle is
                // tapped.
                errorDetailToggle.setText("▶  " + toggleLabel);
                errorDetailText.setText(errorMessageText != null ? errorMessageText : errorDetail);
                errorDetailToggle.setVisibility(View.VISIBLE);
                errorDetailText.setVisibility(View.GONE);
                errorDetailToggle.setOnClickListener(v -> {
                    Diagnostics.tap("RemoteTracks", "error-details-toggle");
                    if (errorDetailText.getVisibility() == View.GONE) {
                        errorDetailText.setVisibility(View.VISIBLE);
                        errorDetailToggle.setText("▼  " + toggleLabel);
                    } else {
                        errorDetailText.setVisibility(View.GONE);
                        errorDetailToggle.setText("▶  " + toggleLabel);
                    }
                });
            } else {
                errorDetailToggle.setVisibility(View.GONE);
                errorDetailText.setVisibility(View.GONE);
            }

            errorEmptyState.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Records the terminal state first, so showNoNetworkText can redraw this error later from the
     * stored detail and message.
     */
    private void showNetworkError(String detail, String message) {
        terminalSearchError = true;
        terminalSearchNetworkError = true;
        terminalErrorDetail = detail;
        terminalErrorMessage = message;
        try {
            int iconRes = R.drawable.ic_network_error;
            int titleRes = R.string.error_network_title;
            int messageRes = R.string.error_network_message;
            // The detail codes "timeout", "connect", "ssl_handshake" and "ssl" pick specific
            // messages, and only timeout changes the icon. Any other code keeps the generic
            // network message.
            if ("timeout".equals(detail)) {
                iconRes = R.drawable.ic_timeout;
                messageRes = R.string.error_timeout_message;
            } else if ("connect".equals(detail)) {
                messageRes = R.string.error_connect_message;
            } else if ("ssl_handshake".equals(detail)) {
                messageRes = R.string.error_ssl_handshake_message;
            } else if ("ssl".equals(detail)) {
                messageRes = R.string.error_ssl_message;
            }
            showErrorEmptyState(iconRes,
                    StringResolver.get(context(), titleRes),
                    StringResolver.get(context(), messageRes),
                    true,
                    detail,
                    message);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Empty-state dispatcher.
     *
     * <p>Precedence (highest first):
     * <ol>
     *   <li>No network — render the no-network state without retry.</li>
     *   <li>Terminal search error with an empty result list — driven by
     *       {@link #terminalSearchNetworkError} via
     *       {@link #showNetworkError(String, String)} and
     *       {@link #showNoResultsEmptyState()}.</li>
     *   <li>Everything else — {@link #hideErrorEmptyState()}.</li>
     * </ol>
     */
    private void showNoNetworkText(boolean noNetwork) {
        // Offline shows the no-network state with no message and no retry button.
        if (noNetwork) {
            showErrorEmptyState(R.drawable.ic_network_error,
                    StringResolver.get(context(), R.string.no_network_title), null, false, null, null);
        } else {
            // Back online with an empty list after a terminal error redraws that error; otherwise
            // any error panel is hidden.
            if (terminalSearchError && mAdapter != null && mAdapter.getItemCount() == 0) {
                if (terminalSearchNetworkError) {
                    showNetworkError(terminalErrorDetail, terminalErrorMessage);
                } else {
                    showNoResultsEmptyState();
                }
            } else {
                hideErrorEmptyState();
            }
        }
    }

    /**
     * Marks a non-network terminal error and clears the stored network detail, so
     * showNoNetworkText redraws the no-results state.
     */
    private void showNoResultsEmptyState() {
        terminalSearchError = true;
        terminalSearchNetworkError = false;
        terminalErrorDetail = null;
        terminalErrorMessage = null;
        try {
            Diagnostics.i("RemoteList: noResults query=" + query);
            showErrorEmptyState(R.drawable.ic_no_results,
                    StringResolver.get(context(), R.string.no_results_title),
                    StringResolver.get(context(), R.string.no_results_message),
                    true,
                    null,
                    null);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Show the shimmer loading skeleton using alpha pulse.
     */
    private void showShimmer() {
        // Returns when the skeleton view for the current mode is not bound.
        try {
            final View shimmer = activeShimmer();
            if (shimmer == null) return;

            // INVISIBLE rather than GONE keeps the list's size while the skeleton covers it.
            if (list != null) list.setVisibility(View.INVISIBLE);
            shimmer.setVisibility(View.VISIBLE);

            // Cancels the previous animator, so only one pulse runs on the skeleton.
            if (shimmerAnimator != null) {
                shimmerAnimator.cancel();
            }
            // Pulses alpha from 1.0 to 0.3 over 800 ms, reversing without end until hideShimmer
            // cancels it.
            shimmerAnimator = ObjectAnimator.ofFloat(shimmer, "alpha", 1.0f, 0.3f);
            shimmerAnimator.setDuration(800);
            shimmerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            shimmerAnimator.setRepeatMode(ObjectAnimator.REVERSE);
            shimmerAnimator.setInterpolator(new LinearInterpolator());
            shimmerAnimator.start();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Show the video quality / merge picker for a remote list entry.
     *
     * <p>The available qualities are fetched off the main thread and filled
     * into the dialog unless it was dismissed in the meantime.
     */
    private void showVideoQualityDialog(VideoTrack track) {
        // Returns without a dialog when the fragment has no context.
        Context ctx = context();
        if (ctx == null) return;

        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_video_quality, null);
        ThemeEngine.tintViewTree(dialogView);

        ((TextView) dialogView.findViewById(R.id.quality_title))
                .setText(StringResolver.get(ctx, R.string.quality_dialog_title));
        ((TextView) dialogView.findViewById(R.id.quality_label))
                .setText(StringResolver.get(ctx, R.string.quality_dialog_label));
        ((CheckBox) dialogView.findViewById(R.id.quality_merge))
                .setText(StringResolver.get(ctx, R.string.quality_merge_label));
        ((Button) dialogView.findViewById(R.id.quality_cancel_button))
                .setText(StringResolver.get(ctx, R.string.quality_cancel));

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog);
        }

        // Set by the dismiss listener and checked on the worker and again on the main thread,
        // because the dialog can be dismissed between those two points.
        final AtomicBoolean dismissed = new AtomicBoolean(false);
        dialog.setOnDismissListener(d -> dismissed.set(true));

        dialogView.findViewById(R.id.quality_cancel_button).setOnClickListener(v -> {
            Diagnostics.tap("RemoteTracks", "quality-cancel");
            dialog.dismiss();
        });

        WindowGuard.safeShow(dialog);

        final String youtubeURL = track.youtubeURL;
        // The quality fetch runs on its own thread, not on refreshExecutor, so it does not wait
        // behind queued library work.
        new Thread(() -> {
            List<EdgeProvider.QualityOption> qualities =
                    EdgeProvider.fetchQualities(youtubeURL);
            if (dismissed.get()) return;
            Activity act = getActivity();
            if (act == null) return;
            act.runOnUiThread(() -> {
                if (dismissed.get()) return;
                populateQualityDialog(dialog, dialogView, track, qualities);
            });
        }, "merge-quality-fetch").start();
    }

    /**
     * Start audio-only download for a remote list entry.
     */
    private void startAudioDownload(VideoTrack track) {
        // Marks the row as started (status 7) before the service call, so the rows and later taps
        // see a download in progress.
        if (mAdapter != null) {
            mAdapter.setDownloadStatus(track.id, 7, 0);
        }

        if (context() != null) {
            // Limited mode uses a different download setting.
            int downloadSetting = isLimited() ? 31 : 3;
            Intent intent = new Intent(context(), DownloaderService.class);
            intent.putExtra(StringResolver.get(context(), R.string.key_track), track);
            intent.putExtra(StringResolver.get(context(), R.string.key_type), 0);
            // The download setting value differs between limited mode and normal mode.
            intent.putExtra(StringResolver.get(context(), R.string.key_engine), downloadSetting);
            intent.putExtra(StringResolver.get(context(), R.string.key_is_limited), isLimited());
            // If neither start call succeeds, the row is set to the failed status -1.
            if (!startServiceF(intent) && mAdapter != null) {
                mAdapter.setDownloadStatus(track.id, -1, 0);
            }
        }

        // Both download starters ask the activity whether to show an interstitial afterwards.
        if (getMainActivity() != null) {
            getMainActivity().showInterstitialIfNecessary(false, true);
        }
    }

    /**
     * Does nothing in classic mode or when not resumed. removeCallbacks before post keeps a single
     * loop running even if start is called repeatedly.
     */
    private void startPlayProgressPoller() {
        if (classicMode || !isResumed()) return;
        pollerRunning = true;
        playProgressHandler.removeCallbacks(playProgressPoller);
        playProgressHandler.post(playProgressPoller);
        try {
            Diagnostics.d("RemoteTracks: play progress poller start");
        } catch (Exception e) {
            Diagnostics.d("RemoteTracks: play progress poller start");
        }
    }

    /**
     * Start video download for a remote list entry.
     */
    private void startVideoDownload(VideoTrack track) {
        // Use the pending per-video quality pick if there is one,
        // else the global defaults.
        try {
            // A pending per-video pick overrides the global defaults for this one download.
            int[] pending = peekPendingQuality(track.videoId);
            if (pending != null) {
                track.videoQualityMax = pending[0];
                track.videoQualityMerge = pending[1] == 1;
            } else {
                track.videoQualityMax = VideoQualityPrefs.resolveCap(context());
                track.videoQualityMerge = VideoQualityPrefs.resolveMerge(context());
            }
            // Clears the resolved video-only flag before the new download.
            track.resolvedIsVideoOnly = false;
            // Drops any cached video stream URL for this id before the download starts with the
            // chosen cap.
            StreamUrlCache.invalidate(track.videoId, 1);
            Diagnostics.d("RemoteList: video quality cap=" + track.videoQualityMax
                    + " merge=" + track.videoQualityMerge + " id=" + track.videoId);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        if (mAdapter != null) {
            mAdapter.setDownloadStatus(track.id, 7, 1);
        }

        if (context() != null) {
            Intent intent = new Intent(context(), DownloaderService.class);
            intent.putExtra(StringResolver.get(context(), R.string.key_track), track);
            intent.putExtra(StringResolver.get(context(), R.string.key_type), 1);
            // Unlike audio, video uses a fixed engine value, whatever the mode.
            intent.putExtra(StringResolver.get(context(), R.string.key_engine), 100);
            intent.putExtra(StringResolver.get(context(), R.string.key_is_limited), isLimited());
            if (!startServiceF(intent) && mAdapter != null) {
                mAdapter.setDownloadStatus(track.id, -1, 1);
            }
        }

        if (getMainActivity() != null) {
            getMainActivity().showInterstitialIfNecessary(false, true);
        }
    }

    /**
     * Returns false only when there is no context or both start attempts throw.
     */
    private boolean startServiceF(@NonNull Intent intent) {
        if (context() == null) return false;
        try {
            // Starts as a foreground service while MainActivity is not running, and with a plain
            // startService while it is.
            if (!MainActivity.isRunning()) {
                ContextCompat.startForegroundService(context(), intent);
            } else {
                context().startService(intent);
            }
            return true;
        } catch (Exception first) {
            Logger.printStackTrace(first);
            try {
                // If the first attempt throws, a plain startService is tried once more before
                // giving up.
                context().startService(intent);
                return true;
            } catch (Exception e) {
                Logger.printStackTrace(e);
                try {
                    Diagnostics.e("RemoteList: startServiceF failed: " + e.getMessage());
                } catch (Exception ex) {
                    Diagnostics.e("RemoteList: startServiceF failed");
                }
                return false;
            }
        }
    }

    /**
     * Clearing the flag as well as the callbacks stops a run already in progress from rescheduling
     * itself in its finally block.
     */
    private void stopPlayProgressPoller() {
        pollerRunning = false;
        playProgressHandler.removeCallbacks(playProgressPoller);
    }

    /** Mirrors the controller's playback state onto the adapter's current row. */
    private void updateLocalPlaylistsFromService() {
        // Only update the adapter when the queue is the list being shown.
        if (!isQueueOurDisplayedList()) {
            return;
        }
        MainActivity act = getMainActivity();
        if (act == null) return;
        MediaController controller = act.mController;
        QueueTrack current = act.getCurrentTrack();
        if (mAdapter == null || controller == null || current == null) return;

        // READY with play-when-ready marks the current row playing, READY alone marks it paused,
        // and every other state clears the highlight.
        int playbackState = controller.getPlaybackState();
        if (playbackState == Player.STATE_READY
                && controller.getPlayWhenReady()) {
            getAdapter().setPlaying(current.id);
        } else if (playbackState == Player.STATE_READY) {
            getAdapter().setPaused(current.id);
        } else {
            getAdapter().setStopped();
        }
    }

    @Override
    public void addToPlaylist(VideoTrack track) {
        // Looks up the audio entry (type 0) in the media library.
        if (context() == null) return;
        try {
            LocalTrack localTrack = MediaLibrary.getInstance().getTrack(context(), 0, track.videoId);
            if (localTrack == null) {
                // Not on the device: add a placeholder track.
                localTrack = new LocalTrack(track.title, null, track.videoId, 0);
                localTrack.existsOnDevice = false;
                try { Diagnostics.d("RemoteTracks: addToPlaylist ghost videoId=" + track.videoId); }
                catch (Exception ignore) { Diagnostics.d("RemoteTracks: addToPlaylist ghost"); }
            }
            addToPlaylist(localTrack);
        } catch (SecurityException e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void addToQueue(VideoTrack track) {
        // Builds the queue track off the main thread, then posts AddToQueueEvent.
        buildTrackThenPost(track, false);
    }

    @NonNull
    private static String tokenFor(@Nullable String videoId) {
        if (videoId == null) {
            return "f:" + NEXT_FREE_SESSION.getAndIncrement();
        }
        if (videoId.startsWith("MYT:") || videoId.startsWith("http://") || videoId.startsWith("https://")) {
            return "p:" + videoId;
        }
        return "f:" + NEXT_FREE_SESSION.getAndIncrement();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadStarted(Events.DownloadStartedEvent event) {
        // Status 4 marks the row as downloading once the service reports the start.
        if (mAdapter != null) mAdapter.setDownloadStatus(event.id, 4, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFailed(Events.DownloadFailedEvent event) {
        // Marks the row failed (-1) and resets its progress bar.
        if (mAdapter != null) { mAdapter.setDownloadStatus(event.id, -1, event.type); mAdapter.setDownloadProgress(event.id, 0, event.type); }
        // With no space left on the device, a snackbar offers to open the storage settings screen
        // named by a resource string.
        if (event.noSpace && isAdded() && isResumed() && getView() != null) {
            try {
                MainActivity activity = getMainActivity();
                if (activity != null && MainActivity.isRunning() && activity.mCoordinator != null) {

                    Snackbar.make(activity.mCoordinator, StringResolver.get(context(), R.string.download_no_space), 0).setAction(StringResolver.get(context(), R.string.free_up_space), onClick -> {
                        Intent intent = new Intent();
                        intent.setAction(StringResolver.get(context(), R.string.storage_settings_action));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }).show();
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        VideoTrack failedTrack = event.track;
        String failReason = event.failureReason;
        // A failure with a known reason can open the blocking-reason dialog, which applies its own
        // filters and 24-hour suppression.
        if (failedTrack != null && failReason != null) {
            try {
                showDownloadFailedDialog(failedTrack, failReason);
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }

        // Failures without a reason or a space problem get a VPN hint, but only while a VPN is
        // active and the fragment is resumed.
        if (!event.noSpace && isAdded() && isResumed() && event.failureReason == null && MainActivity.isVpnActive(context())) {
            showSnackbar(StringResolver.get(context(), R.string.download_failed_vpn));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadProgress(Events.DownloadProgressEvent event) {
        if (mAdapter != null) mAdapter.setDownloadProgress(event.id, event.progress, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadCompleted(Events.DownloadCompletedEvent event) {
        // Progress shows 100 for both types; the status changes later through DownloadedEvent.
        if (mAdapter != null) mAdapter.setDownloadProgress(event.id, 100, event.type);
        try {
            // Only video completions affect quality picks.
            if (event.type != 1 || event.track == null || event.track.videoId == null) return;
            int[] wanted = peekPendingQuality(event.track.videoId);
            // When the finished download used a different cap or merge setting than the stored
            // pick, the pick is kept. For example, a pick of 1080p with merge against a result of
            // 720p keeps it. A cap of 0 or less skips this check.
            if (wanted != null && event.track.videoQualityMax > 0
                    && (event.track.videoQualityMax != wanted[0]
                    || event.track.videoQualityMerge != (wanted[1] == 1))) {
                try {
                    Diagnostics.d("RemoteList: pick kept, completion ignored it want=" + wanted[0]
                            + "p merge=" + (wanted[1] == 1) + " got=" + event.track.videoQualityMax
                            + "p merge=" + event.track.videoQualityMerge + " id=" + event.track.videoId);
                } catch (Exception ignore) {}
                return;
            }
            // Otherwise the pick has been fulfilled and is removed and persisted.
            if (pendingQuality.remove(event.track.videoId) != null) {
                pendingQualityAt.remove(event.track.videoId);
                savePendingQuality();
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadCancelled(Events.DownloadCancelledEvent event) {
        try { Diagnostics.d("RemoteList: downloadCancelled id=" + event.id + " type=" + event.type); } catch (Exception ignore) { Diagnostics.d("RemoteList: downloadCancelled"); }
        if (mAdapter != null) {
            // A cancelled download returns the row to status 0 with no progress.
            mAdapter.setDownloadStatus(event.id, 0, event.type);
            mAdapter.setDownloadProgress(event.id, 0, event.type);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadWillRetry(Events.DownloadWillRetryEvent event) {
        try { Diagnostics.d("RemoteList: downloadWillRetry id=" + event.id + " type=" + event.type); } catch (Exception ignore) { Diagnostics.d("RemoteList: downloadWillRetry"); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event) {
        // The downloaded uri is stored on the track and row with status 3.
        addDownloadedTrack(event.id, event.uri, event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteEvent(Events.TrackDeletedEvent event) {
        // Looks up the row by video id, since a delete event carries a local track, not a row id.
        if (getAdapter() != null) getAdapter().setDownloadStatus(event.trackLocal.videoId, 0, event.type);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poller would otherwise keep posting while the fragment is off-screen.
        stopPlayProgressPoller();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the network or error panel first, then restarts polling if needed, then runs
        // any search parked while the view was not ready.
        showNoNetworkText(!MainActivity.isOnline(context()));
        maybeRestartPlayProgressPoller();
        drainPendingSearchIfAny();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onControllerConnected(Events.ControllerConnected event) {
        maybeRestartPlayProgressPoller();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event) {
        // Events change the rows only while the queue is this list; otherwise every highlight is
        // cleared and polling stops.
        if (mAdapter != null && isQueueOurDisplayedList()) {
            if (event.status == Events.PlayEvent.PlayStatus.PLAYING && event.track != null) {
                mAdapter.setPlaying(event.track.id);
                startPlayProgressPoller();
            } else if (event.status == Events.PlayEvent.PlayStatus.BUFFERING && event.track != null) {
                // Buffering shows the waiting state (stream status 1) and pauses progress polling
                // until playback resumes.
                mAdapter.setStreamStatus(event.track.id, 1);
                stopPlayProgressPoller();
            } else if (event.status == Events.PlayEvent.PlayStatus.PAUSED && event.track != null) {
                mAdapter.setPaused(event.track.id);
                stopPlayProgressPoller();
            } else {
                mAdapter.setStopped();
                stopPlayProgressPoller();
            }

        } else if (getAdapter() != null) {
            getAdapter().setStopped();
            stopPlayProgressPoller();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewLookChanged(Events.NewLookChangedEvent event) {
        try {
            // Stops the poller first; classic mode never polls, and the adapter is about to be
            // replaced.
            stopPlayProgressPoller();
            classicMode = !event.newLookEnabled;
            Diagnostics.d("RemoteTracks: newLook changed, classicMode=" + classicMode);
            // The new adapter receives the old adapter's data list, so no rows are lost in the
            // swap.
            ArrayList<VideoTrack> data = mAdapter != null ? mAdapter.getData() : new ArrayList<>();
            mAdapter = new RemoteAdapter(data, context(), this, isLimited(), classicMode);
            if (list != null) {
                // Fade the list out, swap in the rebuilt adapter, then fade it back in.
                list.animate().alpha(0.0f).setDuration(150L).withEndAction(() -> {
                    applyAdapterToList();
                    // The new adapter has no playback state, so the current row is marked again
                    // from the controller.
                    updateLocalPlaylistsFromService();
                    list.animate().alpha(1.0f).setDuration(200L).start();
                    try {
                        // The poller restarts only in new-look mode, while the queue is this list
                        // and the player is set to play.
                        if (!classicMode && isQueueOurDisplayedList()) {
                            MainActivity mainActivity = getMainActivity();
                            if (mainActivity != null) {
                                MediaController controller = mainActivity.mController;
                                if (controller != null && controller.getPlayWhenReady()) startPlayProgressPoller();
                            }
                        }
                    } catch (Exception e) { Logger.printStackTrace(e); }
                }).start();
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOnlineEvent(Events.OnlineEvent event) {
        // The panel updates first; searches are only started once the view is ready.
        showNoNetworkText(!event.isOnline);
        if (!searchViewReady) return;
        // A query parked while offline takes priority over re-issuing the old one.
        if (event.isOnline && drainPendingSearchIfAny()) return;
        // No results yet and back online: re-issue the last query, but never
        // restart a search already in flight.
        if (event.isOnline && mAdapter != null && mAdapter.getItemCount() == 0 && !loadingMore) {
            try {
                // Falls back to MainActivity.latestQuery before any keyword search has set query.
                String retryQ = (query == null || query.isEmpty()) ? MainActivity.latestQuery : query;
                if (currentRequestIsSimilar && similarRequestTrack != null)
                    retryQ = similarRequestTrack.youtubeURL;
                // A search still running is not restarted. Its query is remembered instead, and
                // onSearchError retries it if that search fails with a network error.
                if (retryQ != null && isCurrentSearchInFlight()) {
                    reconnectRetryPendingQuery = retryQ;
                    Diagnostics.d("RemoteTracks: online retry deferred — search in flight q=" + retryQ);
                    return;
                }
                if (retryQ != null && !retryQ.isEmpty()) {
                    try { Diagnostics.d("RemoteTracks: online retry q=" + retryQ); } catch (Exception ignore) { Diagnostics.d("RemoteTracks: online retry"); }
                    // A similar request is repeated as a similar request, so the retry does not
                    // fall back to a keyword search.
                    if (currentRequestIsSimilar && similarRequestTrack != null) similarTracks(similarRequestTrack);
                    else search(retryQ);
                }
            } catch (Exception e) { Diagnostics.w("RemoteList: online retry failed " + e.getClass().getSimpleName() + ": " + e.getMessage()); Logger.printStackTrace(e); }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only a delete waiting on a consent prompt is saved, and only as id, type and retry
            // flag; the track objects cannot be restored.
            if (pendingRemoteDeleteVid != null) {
                outState.putString("remote_delete_vid", pendingRemoteDeleteVid);
                outState.putInt("remote_delete_type", pendingRemoteDeleteType);
                outState.putBoolean("remote_delete_retry", pendingRemoteDeleteRetry);
            }
        } catch (Exception e) { Logger.printStackTrace(e); }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Draws the network state as soon as the activity is known.
        if (getMainActivity() != null)
            showNoNetworkText(!MainActivity.isOnline(context()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets queued tasks finish; callers check isShutdown before submitting new work, since
        // execute would throw afterwards.
        refreshExecutor.shutdown();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.remote_tracks_fragment, container, false);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the system delete-consent request.
        if (requestCode == REMOTE_DELETE_REQUEST) {
            try {
                // Copies and clears the pending state before branching, so a repeated result with
                // the same request code finds nothing to act on.
                final String id = pendingRemoteDeleteVid;
                final VideoTrack trackUiTarget = pendingRemoteDeleteTrack;
                final LocalTrack trackLocal = pendingRemoteDeleteLocal;
                final int holderRetried = pendingRemoteDeleteType;
                final boolean remoteDeleteRetried = pendingRemoteDeleteRetry;
                clearPendingDelete();
                // No delete was armed, for example when the state was lost.
                if (id == null) return;
                if (resultCode != Activity.RESULT_OK) {
                    Diagnostics.d("RemoteList: delete consent denied id=" + id);
                    return;
                }
                // Recoverable-exception path: consent only grants access, so the delete is
                // repeated off the main thread. It looks the track up by id when the local entry
                // was lost to recreation.
                if (remoteDeleteRetried) {
                    final Context ctx = context();
                    if (ctx == null || refreshExecutor.isShutdown()) return;
                    final RemoteTracksFragment self = this;
                    final LocalTrack resolved = trackLocal;
                    refreshExecutor.execute(() -> {
                        try {
                            LocalTrack tl = resolved;
                            if (tl == null) tl = MediaLibrary.getInstance().getTrackByVideoId(ctx, id, holderRetried);
                            if (tl == null) { Diagnostics.w("RemoteList: Q delete retry, track gone id=" + id); return; }
                            // The third argument is passed as true, as in the first attempt.
                            boolean ok = tl.delete(ctx, holderRetried, true);
                            if (!ok) { Diagnostics.w("RemoteList: Q delete retry verified failure id=" + id); return; }
                            // Uses self so these calls target the fragment that received the
                            // result.
                            self.purgeFromAllPlaylists(id, holderRetried);
                            Activity a = self.getActivity();
                            if (a != null) a.runOnUiThread(() -> {
                                try { self.finishRemoteDelete(trackUiTarget, id, holderRetried, null); }
                                catch (Exception e) { Logger.printStackTrace(e); }
                            });
                        } catch (SecurityException se) { Diagnostics.w("RemoteList: Q delete retry still denied id=" + id); Logger.printStackTrace(se); }
                        catch (Exception e) { Logger.printStackTrace(e); }
                    });
                } else {
                    // createDeleteRequest path: the system has already removed the item, so only
                    // the database record, library index and playlists are updated.
                    try {
                        DatabaseHelper.getInstance(context()).delete(id, holderRetried);
                    } catch (Exception e) { Logger.printStackTrace(e); }
                    try {
                        MediaLibrary.getInstance().invalidateLibraryIndex();
                    } catch (Exception ignored) {}
                    purgeFromAllPlaylists(id, holderRetried);
                    try {
                        LocalTrack del = trackLocal != null ? trackLocal
                                : new LocalTrack(id, null, id, -1);
                        EventBus.getDefault().post(new Events.TrackDeletedEvent(del, holderRetried, true));
                    } catch (Exception e) { Logger.printStackTrace(e); }
                    finishRemoteDelete(trackUiTarget, id, holderRetried, null);
                }
            } catch (Exception e) { Logger.printStackTrace(e); }
        }
    }

    @Override
    public void onDestroyView() {
        // Further search() calls now park their query until a new view is ready.
        searchViewReady = false;
        // Cancels the skeleton animation so it does not keep running against the destroyed view.
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator = null;
        }
        try {
            // Detach the adapter from the list before the view goes away.
            if (list != null) list.setAdapter(null);
        } catch (Exception e) { try { Diagnostics.w("RemoteTracks: adapter detach failed: " + e.getMessage()); } catch (Exception ignored) { Diagnostics.w("RemoteTracks: adapter detach failed"); } Logger.printStackTrace(e); }
        super.onDestroyView();
    }

    @Override
    public void onSearchCompleted(ArrayList<VideoTrack> results, boolean hasNextPage, boolean youtubeOk, String title) {
        if (isAdded()) {
            Diagnostics.d("RemoteList: queryCompleted results=" + (results == null ? 0 : results.size()) + " hasNextPage=" + hasNextPage);
            // Success resets the retry state and cancels any silent retry still queued.
            this.silentRetryCount = 0;
            VideoTrack clearedTrack = null;
            this.reconnectRetryPendingQuery = null;
            boolean reachedEnd = false;
            this.terminalSearchError = false;
            Handler handler = this.silentRetryHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages((Object) null);
            }
            // The page title is set for every query except those starting with "MYT:".
            if (title != null && !title.isEmpty() && getMainActivity() != null) {
                String latestQuery = MainActivity.latestQuery;
                if (latestQuery == null || !latestQuery.startsWith("MYT:")) {
                    getMainActivity().setTitle(title);
                }
                // For link queries the returned title is stored as a playlist label keyed by the
                // query URL.
                if (latestQuery != null && (latestQuery.startsWith("http://") || latestQuery.startsWith("https://"))) {
                    TangerangComparativeRefersGeographicalMountains.putPlaylistLabel(context(), latestQuery, "Playlist: " + title);
                }
            }
            // Results arrived without the primary source: tell the user once
            if (!youtubeOk && results != null && !results.isEmpty() && isAdded() && !this.youtubeErrorShown) {
                AlertDialog dialog = new AlertDialog.Builder(context()).create();
                dialog.setTitle(StringResolver.get(context(), R.string.ImmigratingAsideHeibergWarsBibcodeplosoi));
                dialog.setCancelable(true);
                dialog.setMessage(StringResolver.get(context(), R.string.ReleasedHallMarajoWisseman));
                dialog.setButton(-3, getString(android.R.string.ok), (di, which) -> di.dismiss());
                WindowGuard.safeShow(dialog);
                this.youtubeErrorShown = true;
            }
            if (this.mAdapter != null) {
                ArrayList visible = new ArrayList();
                if (results != null) {
                    Iterator<VideoTrack> it = results.iterator();
                    while (it.hasNext()) {
                        VideoTrack track = it.next();
                        // Results are filtered through ContentFilterStore before display, so
                        // hidden videos and blocked channels never reach the adapter.
                        if (ContentFilterStore.shouldShow(context(), track)) {
                            visible.add(track);
                        }
                    }
                }
                // Rows already present mean this is a later page.
                boolean hadItems = this.mAdapter.getItemCount() > 0;
                this.mAdapter.addItems(visible);
                if (results != null && visible.size() != results.size()) {
                    Diagnostics.d("RemoteList: display filter received=" + results.size() + " kept=" + visible.size() + " hidden=" + (results.size() - visible.size()) + " displayed=" + this.mAdapter.getItemCount() + " hasNext=" + hasNextPage);
                }
                if (results != null && !results.isEmpty()) {
                    // Marks the now-playing row among the new rows.
                    updateLocalPlaylistsFromService();
                }
                // A later page is appended to the queue only when the queue is this list and still
                // matches its leading rows, so playback continues into the new page.
                if (hadItems && !visible.isEmpty() && isQueueOurDisplayedList() && queueIsPrefixOfAdapter()) {
                    appendToQueueAsync(visible);
                }
            }
            if (isAdded()) {
                if (!MainActivity.isOnline(context())) {
                    showNoNetworkText(true);
                } else {
                    hideErrorEmptyState();
                }
                // Shows no-results only when this page was empty and the list is empty too.
                if (results != null && results.isEmpty()) {
                    RemoteAdapter adapter = this.mAdapter;
                    if (adapter != null && adapter.getItemCount() == 0) {
                        showNoResultsEmptyState();
                    }
                }
            }
            // The item-count check runs for first pages only, not while paging.
            if (!this.loadingMore) {
                try {
                    getMainActivity().checkItemCountADS();
                } catch (Exception e) {
                    CrashReporter.printStackTrace(e);
                }
            }
            hideShimmer();
            this.loadingMore = false;
            ProgressBar progressBar = this.loadingMoreProgress;
            if (progressBar != null) {
                progressBar.setVisibility(8);
            }
            // No next page ends paging; the scroll listener stops asking for more.
            if (!hasNextPage) {
                reachedEnd = true;
            }
            this.endOfPages = reachedEnd;
            TrackListViewModel model = this.viewModel;
            // Mirrors rows and request state into the view model for the next view. A similar
            // request stores a null query, and a keyword search clears the similar track.
            if (model != null && this.mAdapter != null) {
                model.tracks = new ArrayList<>(this.mAdapter.getData());
                TrackListViewModel state = this.viewModel;
                boolean similar = this.currentRequestIsSimilar;
                state.query = similar ? null : this.query;
                state.similarTrack = similar ? this.similarRequestTrack : clearedTrack;
                state.endOfPages = this.endOfPages;
                state.sessionToken = this.mSearchSessionToken;
            }
        }
    }

    @Override
    public void onSearchError(int provider, String query, boolean networkError, String errorDetails, String errorMessage) {
        try {
            Diagnostics.w("RemoteList: queryError provider=" + provider + " networkError=" + networkError + " detail=" + errorDetails + " displayed=" + (this.mAdapter != null ? this.mAdapter.getItemCount() : -1) + " attached=" + isAdded() + " resumed=" + isResumed() + " sameQuery=" + (query != null && query.equals(this.query)) + " retry=" + this.silentRetryCount + " paging=" + this.loadingMore + " vpn=" + MainActivity.isVpnActive(context()) + Diagnostics.netInfo());
        } catch (Exception e) {
            Diagnostics.w("RemoteList: queryError diagnostic failed " + e.getClass().getSimpleName() + ": " + e.getMessage());
            CrashReporter.printStackTrace(e);
        }
        // A network failure of the query deferred by onOnlineEvent is re-sent once when still
        // online with an empty list; on success the method returns.
        if (networkError && this.reconnectRetryPendingQuery != null && this.reconnectRetryPendingQuery.equals(query) && isAdded() && this.mAdapter != null && this.mAdapter.getItemCount() == 0 && MainActivity.isOnline(context())) {
            String pendingQuery = this.reconnectRetryPendingQuery;
            this.reconnectRetryPendingQuery = null;
            try {
                Diagnostics.i("RemoteList: deferred reconnect retry q=" + pendingQuery);
            } catch (Exception e2) {
            }
            try {
                retryCurrentRequest(pendingQuery);
                return;
            } catch (Exception e3) {
                Diagnostics.w("RemoteList: reconnect retry failed " + e3.getClass().getSimpleName() + ": " + e3.getMessage());
                CrashReporter.printStackTrace(e3);
            }
        }
        // The deferred query is used at most once.
        this.reconnectRetryPendingQuery = null;
        // Empty list after a non-network failure: retry quietly up to twice before showing an error
        if (!networkError && !this.currentRequestIsSimilar && isAdded() && query != null && query.equals(this.query) && this.mAdapter != null && this.mAdapter.getItemCount() == 0) {
            int retries = this.silentRetryCount;
            // At most two silent retries per query, counting from the last reset.
            if (retries < 2) {
                this.silentRetryCount = retries + 1;
                // The first retry runs at once and the second after 2000 ms; a third failure falls
                // through to the error state.
                long delayMs = this.silentRetryCount == 1 ? 0 : 2000;
                try {
                    Diagnostics.i("RemoteList: silent retry " + this.silentRetryCount + "/2 delayMs=" + delayMs + " q=" + query);
                } catch (Exception e4) {
                }
                if (this.silentRetryHandler == null) {
                    this.silentRetryHandler = new Handler(Looper.getMainLooper());
                }
                this.silentRetryHandler.postDelayed(() -> {
                    // Re-checked when the retry runs, since a new search may have replaced the
                    // query during the delay.
                    if (isAdded() && !this.currentRequestIsSimilar && query.equals(this.query)) {
                        try {
                            retryCurrentRequest(query);
                        } catch (Exception e5) {
                            Diagnostics.w("RemoteList: silent retry failed " + e5.getClass().getSimpleName() + ": " + e5.getMessage());
                            CrashReporter.printStackTrace(e5);
                        }
                    }
                }, delayMs);
                return;
            }
        }
        // Any error that gets this far ends the loading state.
        hideShimmer();
        if (isAdded() && getView() != null) {
            if (this.mAdapter != null && this.mAdapter.getItemCount() == 0) {
                // An empty list shows the network error or the no-results state.
                if (networkError) {
                    showNetworkError(errorDetails, errorMessage);
                } else {
                    showNoResultsEmptyState();
                }
            } else if (isResumed() && MainActivity.isVpnActive(context())) {
                showSnackbar(StringResolver.get(context(), R.string.AsideWestawayYanFigureOctober));
            }
        }
        this.loadingMore = false;
        ProgressBar progressBar = this.loadingMoreProgress;
        if (progressBar != null) {
            progressBar.setVisibility(8);
        }
    }

    @Override
    public void onSearchStarted() {
        this.terminalSearchError = false;
        hideErrorEmptyState();
        RemoteAdapter adapter = this.mAdapter;
        // The skeleton covers only an empty list; a later page leaves the rows in place.
        if (adapter != null && adapter.getItemCount() == 0) {
            showShimmer();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        loadPendingQuality();
        this.list = (RecyclerView) view.findViewById(R.id.pustakaagamahomogeneouslate);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context());
        this.list.setLayoutManager(linearLayoutManager);
        // Item size does not depend on adapter content, which lets RecyclerView skip relayout of
        // the list itself.
        this.list.setHasFixedSize(true);
        // No item animator, so whole-list changes and removals apply without animations.
        this.list.setItemAnimator((RecyclerView.ItemAnimator) null);
        this.errorEmptyState = view.findViewById(R.id.afterdownmappingfamiliesindonesia);
        this.errorIcon = (ImageView) view.findViewById(R.id.httpsenwikipediaorgwindexphptitlejavaoldidpoussinshownmorwood);
        this.errorTitle = (TextView) view.findViewById(R.id.agamakenmanimekhalai);
        this.errorMessage = (TextView) view.findViewById(R.id.forcesempiretowns);
        this.errorDetailToggle = (TextView) view.findViewById(R.id.treatycrucialbettisprovinsi);
        this.errorDetailText = (TextView) view.findViewById(R.id.padmotamilsauthoreastjoe);
        this.errorRetryBtn = (Button) view.findViewById(R.id.wurukregardedreleased);
        this.shimmerContainer = (LinearLayout) view.findViewById(R.id.severaleconomyatlassapudiurban);
        this.shimmerContainerClassic = (LinearLayout) view.findViewById(R.id.griffithspopulationzabagreligioneditrama);
        this.loadingMoreProgress = (ProgressBar) view.findViewById(R.id.sailendratiesrelativelymigrantscourt);
        try {
            this.loadingMoreProgress.setIndeterminateTintList(ColorStateList.valueOf(ThemeEngine.isReady() ? ThemeEngine.get().getPalette().getColor(ColorSlot.PRIMARY) : ContextCompat.getColor(context(), R.color.blue_500)));
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
        updateLocalPlaylistsFromService();
        this.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                try {
                    // Called on every scroll-state change, not on each scrolled pixel.
                    int childCount = linearLayoutManager.getChildCount();
                    int itemCount = linearLayoutManager.getItemCount();
                    int findFirstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // Load the next page once the user is within 5 items of the end
                    if (!RemoteTracksFragment.this.loadingMore && !RemoteTracksFragment.this.endOfPages && itemCount > 0 && findFirstVisibleItemPosition >= 0 && childCount + findFirstVisibleItemPosition >= itemCount - 5) {
                        RemoteTracksFragment.this.loadingMore = true;
                        if (RemoteTracksFragment.this.loadingMoreProgress != null) {
                            RemoteTracksFragment.this.loadingMoreProgress.setVisibility(0);
                        }
                        RemoteTracksFragment.this.loadNextPage();
                    }
                    try {
                        // RecyclerView reports state 0 for idle and 1 for dragging. Image loads
                        // for the tagged requests resume then and pause while the list settles
                        // after a fling.
                        if (newState == 0 || newState == 1) {
                            Picasso.get().resumeTag(StringResolver.get(RemoteTracksFragment.this.context(), R.string.IndianizedMajorWritingAnthropologicalGrowthedit));
                        } else {
                            Picasso.get().pauseTag(StringResolver.get(RemoteTracksFragment.this.context(), R.string.IndianizedMajorWritingAnthropologicalGrowthedit));
                        }
                    } catch (Exception e) {
                    }
                    // When the user starts dragging, an expanded search field is collapsed and the
                    // keyboard closed.
                    if (newState == 1) {
                        SearchView searchView = RemoteTracksFragment.this.getMainActivity().mSearchView;
                        if (searchView != null && !searchView.isIconified()) {
                            RemoteTracksFragment.this.closeKeyboard();
                            searchView.onActionViewCollapsed();
                        }
                    }
                } catch (Exception e2) {
                    CrashReporter.printStackTrace(e2);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        this.viewModel = new ViewModelProvider(requireActivity()).get("remote-search:" + isLimited(), TrackListViewModel.class);
        // A retained adapter means rows are still loaded, so neither restore nor a new search is
        // needed.
        boolean freshAdapter = this.mAdapter == null;
        if (freshAdapter) {
            Context context = context();
            // Classic mode is the inverse of the stored preference, which defaults to false and so
            // gives classic mode.
            this.classicMode = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(StringResolver.get(context, R.string.LandDistantThemselvesJarrah), false);
            Diagnostics.d("RemoteTracks: classicMode=" + this.classicMode);
            this.mAdapter = new RemoteAdapter(new ArrayList(), context(), this, isLimited(), this.classicMode);
        }
        applyAdapterToList();
        this.searchViewReady = true;
        // Restores only when no parked query ran and the adapter is new.
        if (!drainPendingSearchIfAny() && freshAdapter) {
            TrackListViewModel model = this.viewModel;
            // Saved rows are reloaded through the content filter, so channels blocked meanwhile
            // stay hidden.
            if (model.tracks != null) {
                ArrayList visible = new ArrayList();
                Iterator<VideoTrack> it = this.viewModel.tracks.iterator();
                while (it.hasNext()) {
                    VideoTrack track = it.next();
                    if (ContentFilterStore.shouldShow(context(), track)) {
                        visible.add(track);
                    }
                }
                this.mAdapter.addItems(visible);
                TrackListViewModel restored = this.viewModel;
                this.endOfPages = restored.endOfPages;
                this.query = restored.query;
                this.similarRequestTrack = restored.similarTrack;
                this.currentRequestIsSimilar = this.similarRequestTrack != null;
                if (this.query != null && getMainActivity() != null) {
                    getMainActivity().setTitle(this.viewModel.query);
                }
                TrackListViewModel state = this.viewModel;
                // Reuses the saved token so a queue started before recreation still matches;
                // without one, it derives a token from the saved query.
                this.mSearchSessionToken = state.sessionToken != null ? state.sessionToken : tokenFor(state.query);
                if (visible.isEmpty()) {
                    showNoResultsEmptyState();
                }
                // Asks the active search service to deliver any page it is holding for this
                // fragment.
                if (isLimited()) {
                    SearchPager.getInstance(this).deliverPendingPage();
                } else {
                    NewPipeSearchService.getInstance(this).deliverPendingPage();
                }
            } else {
                // No rows were saved but a request was: it is re-issued, similar request first.
                VideoTrack similarTrack = model.similarTrack;
                if (similarTrack != null) {
                    similarTracks(similarTrack);
                } else {
                    String savedQuery = model.query;
                    if (savedQuery != null) {
                        search(savedQuery);
                        if (getMainActivity() != null) {
                            getMainActivity().setTitle(savedQuery);
                        }
                    } else {
                        boolean reachedEnd = true;
                        // Nothing saved: show the restored playback queue if it belongs to this list
                        if (PlaylistManager.getInstance().getPlaylistId() == PLAYLIST_ID && !PlaylistManager.getInstance().getTracks().isEmpty()) {
                            try {
                                ArrayList<VideoTrack> queued = new ArrayList<>();
                                Iterator<QueueTrack> queueIterator = PlaylistManager.getInstance().getTracks().iterator();
                                while (queueIterator.hasNext()) {
                                    QueueTrack item = queueIterator.next();
                                    if (!(item == null || item.trackRemote == null || !ContentFilterStore.shouldShow(context(), item.trackRemote))) {
                                        queued.add(item.trackRemote);
                                    }
                                }
                                if (!queued.isEmpty()) {
                                    this.mAdapter.addItems(queued);
                                    this.endOfPages = reachedEnd;
                                    // An "r:" token is written into PlaylistManager, so the
                                    // restored queue and this list match again.
                                    String token = "r:" + NEXT_FREE_SESSION.getAndIncrement();
                                    this.mSearchSessionToken = token;
                                    PlaylistManager.getInstance().setSessionToken(token);
                                    this.viewModel.tracks = new ArrayList<>(queued);
                                    this.viewModel.query = null;
                                    this.viewModel.similarTrack = null;
                                    this.viewModel.endOfPages = reachedEnd;
                                    this.viewModel.sessionToken = this.mSearchSessionToken;
                                    updateLocalPlaylistsFromService();
                                    try {
                                        Diagnostics.i("RemoteTracks: populated from restored queue size=" + queued.size());
                                    } catch (Exception e2) {
                                    }
                                } else {
                                    if (!MainActivity.isOnline(context())) {
                                        showNoNetworkText(true);
                                    }
                                    // The restored queue was empty after filtering, so the usual
                                    // cold-start search runs instead.
                                    postSearchLatestQuery(view);
                                }
                            } catch (Exception e3) {
                                try {
                                    Diagnostics.w("RemoteTracks: restored-queue populate failed: " + e3.getMessage());
                                } catch (Exception e4) {
                                    Diagnostics.w("RemoteTracks: restored-queue populate failed");
                                }
                                CrashReporter.printStackTrace(e3);
                                if (!MainActivity.isOnline(context())) {
                                    showNoNetworkText(true);
                                }
                                postSearchLatestQuery(view);
                            }
                        } else if (!MainActivity.isOnline(context())) {
                            showNoNetworkText(true);
                            postSearchLatestQuery(view);
                        } else {
                            postSearchLatestQuery(view);
                        }
                    }
                }
            }
        }
        try {
            // Rows of downloads that started before the view was created get status 4 and their
            // last progress back.
            Map<?, DownloadTracker.DownloadProgressSnapshot> activeDownloads = DownloadTracker.getActiveDownloads();
            if (!(this.mAdapter == null || activeDownloads.isEmpty())) {
                for (DownloadTracker.DownloadProgressSnapshot snapshot : activeDownloads.values()) {
                    this.mAdapter.setDownloadStatus(snapshot.id, 4, snapshot.type);
                    this.mAdapter.setDownloadProgress(snapshot.id, snapshot.progress, snapshot.type);
                }
                try {
                    Diagnostics.d("RemoteList: restored " + activeDownloads.size() + " active download(s) on resume");
                } catch (Exception e5) {
                    Diagnostics.d("RemoteList: restored active downloads on resume");
                }
            }
        } catch (Exception e6) {
            CrashReporter.printStackTrace(e6);
        }
        super.onViewCreated(view, bundle);
        // Restores the pending delete id, type and retry flag, so a consent result delivered after
        // recreation still completes.
        if (bundle != null) {
            try {
                if (bundle.containsKey("remote_delete_vid")) {
                    this.pendingRemoteDeleteVid = bundle.getString("remote_delete_vid");
                    this.pendingRemoteDeleteType = bundle.getInt("remote_delete_type", 0);
                    this.pendingRemoteDeleteRetry = bundle.getBoolean("remote_delete_retry", false);
                    Diagnostics.d("RemoteList: restored pending delete id=" + this.pendingRemoteDeleteVid);
                }
            } catch (Exception e7) {
                CrashReporter.printStackTrace(e7);
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void openInYouTube(VideoTrack video) {
        try {
            if (context() != null && video != null) {
                // Passes both the video id and the resolved URL to ExternalLinkOpener.
                ExternalLinkOpener.open(context(), video.videoId, video.getYoutubeURL(context()));
                try {
                    Diagnostics.d("RemoteTracks: openInYouTube id=" + video.videoId);
                } catch (Exception e) {
                    Diagnostics.d("RemoteTracks: openInYouTube");
                }

            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(
                    e);
        }
    }

    @Override
    public void play(VideoTrack video) {
        CrashReporter.add("Fragment Remote Tracks", "Clicked play.");
        Diagnostics.d("RemoteList: play id=" + video.videoId + " state=" + video.streamStatus);
        try {
            // Stream status 0 starts playback, 2 pauses and 4 resumes; any other status, such as
            // the waiting state 1, ignores the tap.
            switch (video.streamStatus) {
                case 0:
                    // Optimistically show the waiting state immediately, then command the service.
                    if (mAdapter != null) {
                        // The row shows the waiting state at once, because building the queue is
                        // asynchronous.
                        mAdapter.setStreamStatus(video.id, 1);
                    }
                    sendPlayCommand(video.videoId);
                    break;
                case 2:
                    if (mAdapter != null) {
                        mAdapter.setPaused(video.id);
                    }
                    // Pausing goes straight to the controller, because the row is already in the
                    // current queue.
                    sendPauseCommand();
                    break;
                case 4:
                    if (mAdapter != null) {
                        mAdapter.setPlaying(video.id);
                    }
                    sendResumeCommand();
                    break;
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    @Override
    public void playNext(VideoTrack video) {

        buildTrackThenPost(video, true);
    }

    /**
     * Used to reload the screen.
     */
    void refresh() {
        // Repeat exactly what was last requested in this fragment.
        if (currentRequestIsSimilar && similarRequestTrack != null) {
            similarTracks(similarRequestTrack);
            return;
        }

        if (query != null && !query.isEmpty()) {
            search(query);
            return;
        }

        // With no request yet, the default query for the current mode is searched.
        if (isLimited())
            search(StringResolver.get(context(), R.string.default_query_limited));
        else

            // if we haven't searched for anything yet then search for this by default
            search(StringResolver.get(context(), R.string.default_query));
    }


    /**
     * Returns when the adapter, list or context is not available yet.
     */
    void scrollToPlaying() {
        try {
            if (mAdapter == null || list == null || getContext() == null) {
                return;
            }

            int targetPosition = -1;

            MainActivity mainActivity = getMainActivity();
            // The controller's media id is tried first; the adapter's playing flag is the
            // fallback.
            String currentMediaId = mainActivity != null ? mainActivity.getCurrentMediaId() : null;
            targetPosition = mAdapter.findPositionByMediaId(currentMediaId);

            if (targetPosition < 0) {
                // Fallback to find whatever is flagged as playing in the adapter list
                targetPosition = mAdapter.findPlayingAdapterPosition();
            }

            if (targetPosition < 0) {
                return; // Nothing is playing, nothing to scroll to
            }


            // Account for any banner rows placed ahead of the tracks.
            int bannerOffset = bannerOffset();
            int adapterPosition = targetPosition + bannerOffset;
            if (list.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
                int firstVisibleItem = lm.findFirstVisibleItemPosition();
                int lastVisibleItem = lm.findLastVisibleItemPosition();

                // A row already on screen is only flashed, with no scroll.
                if (firstVisibleItem != RecyclerView.NO_POSITION && adapterPosition >= firstVisibleItem && adapterPosition <= lastVisibleItem) {
                    flashPlayingRow();
                    return;
                }
            }

            int count = mAdapter.getItemCount() + bannerOffset;
            // Near the end a row cannot be centred, so the list scrolls to its last item. For
            // example, with a count of 20 and target 18, 20 − 18 = 2 ≤ 3.
            if (count - adapterPosition <= 3) {
                list.smoothScrollToPosition(count - 1);
                list.postDelayed(this::flashPlayingRow, FLASH_AFTER_SCROLL_DELAY_MS);
                return;
            }

            RecyclerView.LayoutManager lm = (LinearLayoutManager) list.getLayoutManager();

            if (lm != null) {
                // Scrolls so that the target row ends up centred in the list.
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Moves the view's centre onto the box's centre. For a box of 0–1000 and a
                        // view at 100–200, this gives 500 − 150 = 350.
                        return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
                    }
                };
                smoothScroller.setTargetPosition(adapterPosition);
                lm.startSmoothScroll(smoothScroller);
                list.postDelayed(this::flashPlayingRow, FLASH_AFTER_SCROLL_DELAY_MS);
            }
        } catch (Exception e) {
            CrashReporter.printStackTrace(e);
        }
    }


    void search(String query) {
        // Set before the readiness check, so a parked query still counts as started by this
        // instance.
        searchStartedByThisInstance = true;
        try {
            MainActivity a = getMainActivity();

            // Without a ready view, view model and adapter, the query is parked for
            // drainPendingSearchIfAny instead of being lost.
            if (!searchViewReady || viewModel == null || mAdapter == null) {
                if (a != null)
                    a.pendingSearch = query;
                return;
            }

            if (a != null)
                a.pendingSearch = null;

            // The query is stored before the request goes out, so error callbacks can compare
            // against it.
            this.query = query;
            // Invalidate any response to a previous query.
            mSearchSessionToken = tokenFor(query);
            // A new search resets the retry and terminal-error state.
            silentRetryCount = 0;
            reconnectRetryPendingQuery = null;
            terminalSearchError = false;
            if (silentRetryHandler != null) silentRetryHandler.removeCallbacksAndMessages(null);

            currentRequestIsSimilar = false;
            similarRequestTrack = null;
            Diagnostics.d("RemoteList: query performed q=" + query);
            try {
                CrashReporter.add("FragmentRemote", "Query performed");
            } catch (Exception e) {
                CrashReporter.printStackTrace(e);
            }
            if (context() != null) {
                // Stored in the activity as well, so retry and the online retry can fall back to
                // it.
                MainActivity.latestQuery = query;

                if (viewModel != null) {
                    viewModel.tracks = null; // to prevent restoring past tracks
                    viewModel.query = query;
                    viewModel.similarTrack = null;
                    viewModel.endOfPages = false;
                    viewModel.sessionToken = mSearchSessionToken;
                }

                // Resets paging, so the scroll listener can ask for pages of the new result.
                loadingMore = false;
                endOfPages = false;
                if (loadingMoreProgress != null)
                    loadingMoreProgress.setVisibility(View.GONE);

                // Old rows are cleared before the skeleton is shown for the new query.
                if (mAdapter != null) mAdapter.clear();

                // Clear old rows and any prior error state, then show the loading skeleton.
                hideErrorEmptyState();
                showShimmer();

                // Limited mode routes the query through SearchPager instead of
                // NewPipeSearchService.
                if (isLimited()) {
                    SearchPager.getInstance(this).search(query);
                } else {
                    try {
                        NewPipeSearchService.getInstance(this).search(query);
                    } catch (Exception e) {
                        Diagnostics.w(e);
                        CrashReporter.printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    void searchLatestQuery() {
        // With the search-latest preference on (the default), the stored latest query is searched;
        // without one, the mode's default query is used.
        if (prefs.getBoolean(StringResolver.get(context(), R.string.pref_key_search_latest), true)) {
            String latest = prefs.getString(StringResolver.get(context(), R.string.PutImproveText), null);

            if (latest == null) {
                if (isLimited())
                    search(StringResolver.get(context(), R.string.default_query_limited));
                else
                    search(StringResolver.get(context(), R.string.default_query));
            } else {
                search(latest);
                if (getMainActivity() != null) getMainActivity().setTitle(latest);
            }
        } else {
            // In limited mode the default query runs without setting the page title.
            if (isLimited()) {
                search(StringResolver.get(context(), R.string.default_query_limited));
                return;
            }
            search(StringResolver.get(context(), R.string.default_query));
            if (getMainActivity() != null)
                getMainActivity().setTitle(StringResolver.get(context(), R.string.default_query));
        }
    }


    @Override
    public void share(VideoTrack video) {
        // Sharing is unavailable in limited mode
        if (isLimited() || LimitedModeGate.isLimited()) return;
        try {
            if (context() != null && video != null) {
                String url = video.getYoutubeURL(context());

                // Fire intent for sharing
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                // The subject line is built from a format string with the track title.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(StringResolver.get(context(), R.string.share_subject_format), video.title));
                context().startActivity(Intent.createChooser(sendIntent, null));

                try {
                    Diagnostics.d("RemoteTracks: share id=" + video.videoId);
                } catch (Exception e) {
                    Diagnostics.d("RemoteTracks: share");
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }

    /**
     * Does nothing in limited mode or when the track has no URL.
     */
    @Override
    public void similarTracks(VideoTrack video) {

        // Similar tracks are unavailable in limited mode
        if (isLimited() || LimitedModeGate.isLimited()) return;
        try {
            if (context() != null && video != null && video.youtubeURL != null && !video.youtubeURL.isEmpty()) {
                similarRequestTrack = video;

                // A "similar" request is a non-keyword search; give it its own session token.
                mSearchSessionToken = "s:" + NEXT_FREE_SESSION.getAndIncrement();

                if (viewModel != null) {
                    viewModel.tracks = null; // to prevent restoring past tracks
                    viewModel.query = null;
                    viewModel.similarTrack = video;
                    viewModel.endOfPages = false;
                    viewModel.sessionToken = mSearchSessionToken;
                }

                silentRetryCount = 0;
                reconnectRetryPendingQuery = null;
                terminalSearchError = false;
                if (silentRetryHandler != null) silentRetryHandler.removeCallbacksAndMessages(null);

                if (mAdapter != null) mAdapter.clear();

                // Clear prior rows and error state, then show the loading skeleton.
                hideErrorEmptyState();
                showShimmer();

                if (isLimited()) {
                    search(video.channelTitle != null && !video.channelTitle.isEmpty() ?
                            video.channelTitle : "music");

                    try {
                        Diagnostics.d("RemoteTracks: similarTracks limited channel=" + video.channelTitle);
                    } catch (Exception e) {
                        Diagnostics.d("RemoteTracks: similarTracks limited");
                    }
                } else {
                    // Set right before the request, so retry and refresh repeat a similar request.
                    currentRequestIsSimilar = true;
                    try {
                        NewPipeSearchService.getInstance(this).similarTracks(video.youtubeURL, video.isSoundcloud);
                    } catch (Exception e) {
                        Diagnostics.w(e);
                        CrashReporter.printStackTrace(e);
                    }

                    try {
                        Diagnostics.d("RemoteTracks: similarTracks url=" + video.youtubeURL);
                    } catch (Exception e) {
                        Diagnostics.d("RemoteTracks: similarTracks");
                    }
                }
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            CrashReporter.printStackTrace(e);
        }
    }


    @Override
    public boolean canReceiveSearchResults() {
        return isAdded() && getView() != null && mAdapter != null;
    }

    public boolean contains(int[] array, int v) {
        // Delegates to ArrayUtils.contains.
        return ArrayUtils.contains(array, v);
    }

    @Override
    public void blockChannel(VideoTrack item) {
        try {
            Context ctx = context();
            if (ctx == null || item == null) return;
            String channelName = item.channelTitle;
            if (channelName == null || channelName.isEmpty()) return;
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View popupView = inflater.inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(popupView);
            TextView title = popupView.findViewById(R.id.remainsmanagementfoundimmigrants);
            title.setText(StringResolver.get(ctx, R.string.RemainsDiedAustralian));
            TextView message = popupView.findViewById(R.id.volhistoricalunderstandlargegenomic);
            String channelPlaceholder = StringResolver.get(ctx, R.string.PresenceeditDaendelsStockdaleFertility);
            // The confirmation text puts the channel name into a format string.
            message.setText(String.format(channelPlaceholder, item.channelTitle));
            AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                    .setView(popupView)
                    .create();
            Window window = alertDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            Button cancelButton = popupView.findViewById(R.id.southwestpenetratingpesantren);
            cancelButton.setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            cancelButton.setOnClickListener(v -> {
                Diagnostics.tap("RemoteTracks", "block-channel/cancel");
                alertDialog.dismiss();
            });
            Button okButton = popupView.findViewById(R.id.sustaingedejapanoriginallydel);
            okButton.setText(StringResolver.get(ctx, R.string.PossessingPanarukanShavakamRimoin));
            okButton.setOnClickListener(v -> {
                Diagnostics.tap("RemoteTracks", "block-channel/confirm");
                Haptics.heavy(ctx);
                // Saves the block first, so later results are filtered too.
                ContentFilterStore.blockChannelName(ctx, item.channelTitle);

                if (mAdapter != null) {
                    ArrayList<VideoTrack> data = mAdapter.getData();
                    // Walks backwards, so removing a row does not shift the indices still to be
                    // checked. Each removal is announced on its own so the other rows stay in
                    // place.
                    for (int i = data.size() - 1; i >= 0; i--) {
                        VideoTrack it = data.get(i);
                        if (it != null && it.channelTitle != null && ContentFilterStore.sameChannelName(it.channelTitle, item.channelTitle)) {
                            data.remove(i);
                            mAdapter.notifyItemRemoved(i);
                        }
                    }
                }
                Toast.makeText(ctx, StringResolver.get(ctx, R.string.ArokTimesFolkloreMayPalaeography), Toast.LENGTH_SHORT).show();
                try {
                    Diagnostics.i("RemoteTracks: blockChannel channel=" + item.channelTitle);
                } catch (Exception e1) {
                    Diagnostics.i("RemoteTracks: blockChannel");
                }

                alertDialog.dismiss();
            });
            WindowGuard.safeShow(alertDialog);
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void copyLink(VideoTrack item) {
        // Also disabled in limited mode.
        if (isLimited() || LimitedModeGate.isLimited()) return;
        try {
            Context ctx = context();
            if (ctx == null || item == null) return;
            String url = item.getYoutubeURL(ctx);
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The clip gets a fixed label, and its text is the track's YouTube URL.
                ClipData clip = ClipData.newPlainText("MYT link", url);
                cm.setPrimaryClip(clip);
                Toast.makeText(context(), StringResolver.get(context(), R.string.RoscoeIslandsRanBased), Toast.LENGTH_SHORT).show();
            }
            try {
                Diagnostics.d("RemoteTracks: copyLink id=" + item.videoId);
            } catch (Exception e) {
                Diagnostics.d("RemoteTracks: copyLink");
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void downloadAudio(VideoTrack item) {
        CrashReporter.add("FragmentRemote", "Clicked save audio.");
        Diagnostics.d("RemoteList: saveAudio id=" + item.videoId);
        // Without permission it only requests it; the user has to tap again afterwards.
        if (!MainActivity.isAudioPermissionGranted(context())) {
            MainActivity a = getMainActivity();
            if (a != null) {
                a.requestAudioPermissions();
            }
            return;
        }
        // A repeated tap inside the window is dropped before any lookup starts.
        if (downloadTapDebounced(item.videoId, 0)) return;
        Context ctx = context();
        // The uri is read on the main thread and then checked on the worker.
        Uri uri = item.getAudioUri();
        refreshExecutor.execute(() -> {
            try {
                boolean audioDownloaded = item.isAudioDownloadedBefore();
                // The library is queried only for tracks flagged downloaded.
                LocalTrack row = audioDownloaded
                        ? MediaLibrary.getInstance().getTrackByVideoId(ctx, item.videoId, /* AUDIO */ 0)
                        : null;
                boolean rowExists = row != null && MediaFileUtils.isExists(ctx, row.uri);
                // Whether the track's own audio uri still has a file.
                boolean audioExist = uri != null && MediaFileUtils.isExists(ctx, uri);
                LocalTrack pendingRow = null;
                boolean pendingRowExists = false;
                if (!item.isAudioDownloadedBefore()) {
                    int status = item.audioDownloadStatus;
                    // Statuses 3 to 7 skip the lookup of an existing row
                    if (status != 3 && status != 4 && status != 5 && status != 6 && status != 7) {
                        // For unflagged tracks, a row left from an earlier download is looked up,
                        // to be reused or removed by downloadAudioApply.
                        pendingRow = MediaLibrary.getInstance().getTrackByVideoId(ctx, item.videoId, /* AUDIO */ 0);
                        if (pendingRow != null && MediaFileUtils.isExists(ctx, pendingRow.uri)) {
                            pendingRowExists = true;
                        }
                    }
                }
                LocalTrack dbRow = pendingRow;
                boolean inProgressLocalOnly = pendingRowExists;
                Activity act = getActivity();
                if (act != null) {
                    // The results map to downloadAudioApply's parameters: row as msEntry,
                    // rowExists as listHit, audioExist as throughDialog, then the leftover row and
                    // whether its file exists.
                    act.runOnUiThread(() -> downloadAudioApply(item, row, rowExists, audioExist, dbRow, inProgressLocalOnly));
                }
            } catch (Exception ex) {
                Logger.printStackTrace(ex);
                try {
                    Diagnostics.e("RemoteList: downloadAudio prep exception id=" + item.videoId + " " + ex.getMessage());
                } catch (Exception e2) {
                    Diagnostics.e("RemoteList: downloadAudio prep exception");
                }
            }
        });
    }

    @Override
    public void downloadVideo(VideoTrack item) {
        try {
            Diagnostics.d("RemoteList: saveVideo id=" + item.videoId);
        } catch (Exception e) {
            Diagnostics.d("RemoteList: saveVideo");
        }
        CrashReporter.add("FragmentRemote", "Clicked save video.");
        if (!MainActivity.isVideoPermissionGranted(context())) {
            // Early exits also drop the picker mark, so a later plain tap is not treated as a
            // picker tap.
            pickInitiatedTap.remove(item.videoId);
            MainActivity a = getMainActivity();
            if (a != null) a.requestVideoPermissions();
            return;
        }
        if (downloadTapDebounced(item.videoId, 1)) {
            pickInitiatedTap.remove(item.videoId);
            return;
        }
        Context ctx = context();
        Uri uri = item.getVideoUri();
        // Consumes the mark; remove returns true only when the quality picker set it for this
        // video.
        boolean picker = pickInitiatedTap.remove(item.videoId);
        refreshExecutor.execute(() -> {
            try {
                boolean videoDownloaded = item.isVideoDownloadedBefore();
                LocalTrack row = videoDownloaded
                        ? MediaLibrary.getInstance().getTrackByVideoId(ctx, item.videoId, /* VIDEO */ 1)
                        : null;
                boolean rowExists = row != null && MediaFileUtils.isExists(ctx, row.uri);
                boolean videoExist = uri != null && MediaFileUtils.isExists(ctx, uri);
                LocalTrack pendingRow = null;
                boolean pendingRowExists = false;
                if (!item.isVideoDownloadedBefore()) {
                    int status = item.videoDownloadStatus;
                    // Statuses 3 to 7 skip the lookup of an existing row
                    if (status != 3 && status != 4 && status != 5 && status != 6 && status != 7) {
                        pendingRow = MediaLibrary.getInstance().getTrackByVideoId(ctx, item.videoId, /* VIDEO */ 1);
                        if (pendingRow != null && MediaFileUtils.isExists(ctx, pendingRow.uri)) {
                            pendingRowExists = true;
                        }
                    }
                }
                LocalTrack dbRow = pendingRow;
                boolean inProgressLocalOnly = pendingRowExists;
                Activity act = getActivity();
                if (act != null) {
                    // Same parameter mapping as the audio path, with the picker flag passed as
                    // quality.
                    act.runOnUiThread(() -> downloadVideoApply(item, row, rowExists, videoExist, dbRow, inProgressLocalOnly, picker));
                }
            }
            catch (Exception ex) {
                Logger.printStackTrace(ex);
                try {
                    Diagnostics.e("RemoteList: downloadVideo prep exception id=" + item.videoId + " " + ex.getMessage());
                } catch (Exception e3) {
                    Diagnostics.e("RemoteList: downloadVideo prep exception");
                }
            }
        });
    }

    @Override
    public void downloadVideoLongPress(VideoTrack item) {
        try {
            // The picker opens only with video permission, outside limited mode and for tracks not
            // yet downloaded; otherwise this behaves like a plain tap.
            if (!MainActivity.isVideoPermissionGranted(context())) {
                getMainActivity().requestVideoPermissions();
            } else if (isLimited()) {
                downloadVideo(item);
            } else if (item.isVideoDownloadedBefore()) {
                downloadVideo(item);
            } else {
                showVideoQualityDialog(item);
            }
        } catch (Exception e) {
            Diagnostics.w("RemoteList: longpress picker failed: " + e.getMessage());
            Logger.printStackTrace(e);
        }
    }

    /** Pauses the player through the activity's media controller. */
    void sendPauseCommand() {
        MainActivity a = getMainActivity();
        if (a != null && a.mController != null) a.mController.pause();
    }

    /** Resumes the player through the activity's media controller. */
    void sendResumeCommand() {
        MainActivity a = getMainActivity();
        if (a != null && a.mController != null) a.mController.play();
    }

    /**
     * Package-level access to the list adapter.
     */
    RemoteAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void hideResult(VideoTrack until) {
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            // Saves the hide first, so later results are filtered too.
            ContentFilterStore.hideVideoId(ctx, until.videoId, until.title);

            int index = -1;
            if (mAdapter != null) {
                ArrayList<VideoTrack> data = mAdapter.getData();
                for (int i = 0; i < data.size(); i++) {
                    // Finds the row by its numeric id.
                    if (data.get(i).id == until.id) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    data.remove(index);
                    mAdapter.notifyItemRemoved(index);
                }
            }

            // Remembers the row above the hidden one, so undo can put the track back in the same
            // place.
            VideoTrack previous = index > 0 ? mAdapter.getData().get(index - 1) : null;

            MainActivity a = (MainActivity) getActivity();
            CoordinatorLayout mCoordinator = null;
            if (a != null && MainActivity.isRunning()) {
                mCoordinator = a.mCoordinator;
            }
            if (mCoordinator != null) {
                Snackbar.make(mCoordinator,
                        StringResolver.get(ctx, R.string.StrivesAdministrationMountainousCiochonGresik), Snackbar.LENGTH_LONG)
                        .setAction(StringResolver.get(ctx, R.string.ValleeAtlasUsuallyWordHideki), v -> {
                            try {
                                ContentFilterStore.unhideVideoId(context(), until.videoId);
                                if (mAdapter != null) {
                                    int toIndex = 0;
                                    ArrayList<VideoTrack> data2 = mAdapter.getData();
                                    // Undo inserts after the remembered neighbour if it is still
                                    // in the list; otherwise at the top. The position is clamped
                                    // to the list size.
                                    if (previous != null) {
                                        int prevIdx = data2.indexOf(previous);
                                        if (prevIdx >= 0) toIndex = prevIdx + 1;
                                    }
                                    int insertAt = Math.min(toIndex, data2.size());
                                    data2.add(insertAt, until);
                                    mAdapter.notifyItemInserted(insertAt);
                                }
                                try {
                                    Diagnostics.d("RemoteTracks: hideResult undone id=" + until.videoId);
                                } catch (Exception e1) {
                                    Diagnostics.d("RemoteTracks: hideResult undone");
                                }
                            } catch (Exception e1) {
                                Logger.printStackTrace(e1);
                            }
                        })
                        .show();
            } else {
                Toast.makeText(context(), StringResolver.get(ctx, R.string.StrivesAdministrationMountainousCiochonGresik), Toast.LENGTH_SHORT).show();
            }
            try {
                Diagnostics.d("RemoteTracks: hideResult id=" + until.videoId);
            } catch (Exception e) {
                Diagnostics.d("RemoteTracks: hideResult");
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void lyrics(VideoTrack until) {
        try {
            Context ctx = context();
            if (ctx == null || until == null) return;
            Activity a = getActivity();
            // Lyrics are shown through MainActivity, so other hosts are skipped.
            if (!(a instanceof MainActivity)) return;
            MainActivity main = (MainActivity) a;
            main.showLyricsDialogFor(
                    until.videoId,
                    until.title,
                    until.channelTitle,
                    until.duration > 0 ? until.duration : LyricsMatching.parseDurationMs(until.getDuration(getContext()))
            );
            try {
                Diagnostics.d("RemoteTracks: lyrics id=" + until.videoId);
            } catch (Exception e) {
                Diagnostics.d("RemoteTracks: lyrics");
            }
        } catch (Exception e) {
            Diagnostics.e(e);
            Logger.printStackTrace(e);
        }
    }
}
