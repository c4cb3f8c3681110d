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

public class RemoteTracksFragment extends BaseFragment
        implements NewpipeSearch.NewpipeSearchResultsListener,
        RemoteTracksAdapter.AdapterListener {

    private static final int REMOTE_DELETE_REQUEST = 787;

    private RemoteTracksAdapter mAdapter;
    private RecyclerView.Adapter bannerAdapter;

    // Keys under which the pending remote-delete state is kept in savedInstanceState.
    private static final String STATE_REMOTE_DELETE_VID = "remote_delete_vid";
    private static final String STATE_REMOTE_DELETE_TYPE = "remote_delete_type";
    private static final String STATE_REMOTE_DELETE_RETRY = "remote_delete_retry";
    private static final long FLASH_AFTER_SCROLL_DELAY_MS = 350L;
    private static final long FLASH_PULSE_DURATION_MS = 700L;
    /**
     * Being static and atomic, the counter is shared by every instance of this fragment and can be
     * used from any thread; it starts at 1.
     */
    private static final AtomicLong NEXT_FREE_SESSION = new AtomicLong(1L);
    boolean classicMode;
    private boolean loadingMore;
    private boolean endOfPages;
    private String reconnectRetryPendingQuery;
    private ProgressBar loadingMoreProgress;
    private boolean currentRequestIsSimilar;
    private boolean searchViewReady;
    private RemoteTrack similarRequestTrack;
    private ObjectAnimator shimmerAnimator;
    private LinearLayout shimmerContainer;
    private LinearLayout shimmerContainerClassic;
    private String mSearchSessionToken;
    private String terminalErrorDetail;
    private String terminalErrorMessage;
    private boolean terminalSearchError;
    private boolean terminalSearchNetworkError;

    // Polls the player position and updates the adapter's progress for the
    // current track; keeps rescheduling itself only while resumed.
    private final android.os.Handler playProgressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final long PLAY_PROGRESS_POLL_MS = 750L;
    private volatile boolean pollerRunning = false;
    private final Runnable playProgressPoller = new Runnable() {
        @Override
        public void run() {
            try {
                if (mAdapter != null && isQueueOurDisplayedList()) {
                    MainActivity a = getMainActivity();
                    if (a != null && a.mController != null) {
                        long dur = a.mController.getDuration();
                        long pos = a.mController.getCurrentPosition();
                        // A zero or negative duration means there is nothing to divide by, so no
                        // progress is set. For example, pos 30000 and dur 120000 give a progress
                        // of 0.25.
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
                // The poller posts itself again only while pollerRunning is set and the fragment
                // is resumed. Otherwise it clears the flag, so a later start can post it again
                // instead of finding it marked as running.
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
    private View errorEmptyState;
    private ImageView errorIcon;
    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorDetailText;
    private TextView errorDetailToggle;
    private Button errorRetryBtn;
    private RecyclerView list;
    private boolean youtubeErrorShown = false;
    private RemoteTracksViewModel viewModel;
    private String query = "";
    private Handler silentRetryHandler;
    private int silentRetryCount = 0;
    private boolean searchStartedByThisInstance = false;
    private final HashMap<String, Long> lastDownloadTapMs = new HashMap<>();
    private static final long DOWNLOAD_TAP_DEBOUNCE_MS = 700L;
    private String pendingRemoteDeleteVid = null;
    private int pendingRemoteDeleteType = 0;
    private boolean pendingRemoteDeleteRetry = false;
    private RemoteTrack pendingRemoteDeleteTrack = null;
    private LocalTrack pendingRemoteDeleteLocal = null;
    // Keyed by videoId, value = {resolution, videoOnly(0|1)}; keeps the most recently used entries.
    private static final int PENDING_QUALITY_MAX = 64;
    /**
     * Access order is on, so reads as well as puts refresh an entry. Storing the 65th videoId
     * evicts the entry touched least recently, not the one stored first.
     */
    private final LinkedHashMap<String, int[]> pendingQuality = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, int[]> eldest) {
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
            LocalTrack local, RemoteTrack track, float density) {
        try {
            dialog.dismiss();
            MainActivity mainActivity = fragment.getMainActivity();
            if (mainActivity == null) {
                return;
            }
            // Type 1 plays the video directly. Every other type switches to the local tracks page.
            if (type == 1) {
                // With no local copy, a temporary LocalTrack is built from the remote title and
                // video URI, with -1 as its last argument.
                mainActivity.playVideo(local == null
                        ? new LocalTrack(track.title, track.getVideoUri(), track.videoId, -1) : local);
                return;
            }
            mainActivity.viewPager.setCurrentItem(TabPositions.getLocalTracksPosition(), true);
            // The local fragment and its adapter are looked up only after this delay. If either is
            // missing, nothing is played.
            mainActivity.viewPager.postDelayed(() -> {
                try {
                    LocalTracksFragment localTracksFragment = mainActivity.getLocalTracksFragment();
                    if (localTracksFragment != null && localTracksFragment.getAdapter() != null) {
                        localTracksFragment.onPlay(localTracksFragment.getAdapter().getFullData(), track.videoId);
                        View recyclerView = localTracksFragment.recyclerView;
                        if (recyclerView != null) {
                            // Scrolling waits a further 300 ms after onPlay, so the playing
                            // position is read from the adapter after playback was requested.
                            recyclerView.postDelayed(() -> {
                                try {
                                    int playingPosition = localTracksFragment.getAdapter().findPlayingAdapterPosition();
                                    if (playingPosition >= 0) {
                                        LinearLayoutManager layoutManager = (LinearLayoutManager) localTracksFragment.recyclerView.getLayoutManager();
                                        if (layoutManager != null) {
                                            // The offset puts the playing row roughly mid-screen.
                                            // For example, a height of 1600 px and a density of
                                            // 2.75 give 800 - 88 = 712 px from the top.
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
    public static void onQualityOptionPicked(RemoteTracksFragment fragment, VideoQuality.QualityOption option,
            CheckBox alwaysBox, RemoteTrack track, AlertDialog dialog, Context context, View view) {
        Diagnostics.tap("RemoteTracks", "quality-pick",
                option.res + "p merge=" + option.videoOnly + " always=" + alwaysBox.isChecked());
        int status = track.videoDownloadStatus;
        // Statuses 4-7 mean a download is already in progress.
        if (status == 7 || status == 5 || status == 4 || status == 6) {
            Diagnostics.d("RemoteList: quality pick ignored, download already active id=" + track.videoId);
            dialog.dismiss();
            return;
        }
        if (alwaysBox.isChecked()) {
            // A 360p pick that is not videoOnly is stored as the "low" mode. Every other pick is
            // stored as a custom resolution and videoOnly pair.
            if (!option.videoOnly && option.res == 360) {
                DownloadQualityPrefs.setMode(context, "low");
            } else {
                DownloadQualityPrefs.setCustom(context, option.res, option.videoOnly);
            }
            try {
                Toast.makeText(context, StringResolver.getString(R.string.quality_default_set, option.res + "p"),
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        // The entry has the form {resolution, 1 if videoOnly else 0}, and its timestamp is kept in
        // pendingQualityAt under the same videoId.
        fragment.pendingQuality.put(track.videoId, new int[]{option.res, option.videoOnly ? 1 : 0});
        fragment.pendingQualityAt.put(track.videoId, System.currentTimeMillis());
        fragment.savePendingQuality();
        fragment.pickInitiatedTap.add(track.videoId);
        dialog.dismiss();
        // The pick is stored and the tap is marked before downloadVideo runs.
        fragment.downloadVideo(track);
    }

    private LinearLayout activeShimmer() {
        // The regular shimmer is used only when the app is neither limited nor in classic mode.
        if (!isLimited() && !classicMode) {
            return shimmerContainer;
        }
        return shimmerContainerClassic;
    }

    private void addDownloadedTrack(int id, Uri uri, int downloadType) {
        if (mAdapter != null) {
            RemoteTrack track = mAdapter.getItemById(id);
            if (track != null) {
                track.setUri(uri, downloadType);
                mAdapter.setDownloadStatus(id, 3, downloadType);
                // Type 0 stores the URI as audio; any other type stores it as video.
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
    private void appendToQueueAsync(java.util.ArrayList<RemoteTrack> tracks) {
        // The list is copied so the background loop does not iterate the caller's list while it
        // may still change.
        final java.util.List<RemoteTrack> snapshot = new java.util.ArrayList<>(tracks);
        final Context ctx = context();
        // The token is captured now and compared on the main thread later. If a different search
        // session has taken over by then, the built tracks are dropped instead of being appended.
        final String expectedToken = mSearchSessionToken;
        // Once the executor has been shut down, no work is queued at all.
        if (refreshExecutor.isShutdown()) return;
        refreshExecutor.execute(() -> {
            try {
                long start = SystemClock.elapsedRealtime();
                java.util.List<QueueTrack> built = new java.util.ArrayList<>(snapshot.size());
                for (RemoteTrack t : snapshot) {
                    // A track that fails to convert is logged and skipped, so the rest of the
                    // batch is still appended.
                    try {
                        built.add(new QueueTrack(t, ctx));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                }
                long elapsed = SystemClock.elapsedRealtime() - start;
                // Only builds that take longer than 1.5 s are logged.
                if (elapsed > 1500) {
                    try {
                        Diagnostics.d("RemoteList: appendToQueueAsync RealmHendryHundreds-build slow: " + elapsed + "ms items=" + snapshot.size());
                    } catch (Exception ignored) {
                        Diagnostics.d("RemoteList: appendToQueueAsync RealmHendryHundreds-build slow");
                    }
                }
                Activity a = getActivity();
                if (a == null) return;
                a.runOnUiThread(() -> {
                    try {
                        // The checks run on the main thread, right before posting, so they use the
                        // current session and queue state, not the state when the build started.
                        if (mSearchSessionToken == null || !mSearchSessionToken.equals(expectedToken)) return;
                        if (!isQueueOurDisplayedList()) return;
                        EventBus.getDefault().post(new QueueEvents.AppendTracksToQueueEvent(built, (long) PLAYLIST_ID));
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                });
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        });
    }

    private void applyAdapterToList() {
        if (list != null && mAdapter != null) {
            bannerAdapter = createBannerAdapter();
            if (bannerAdapter != null) {
                // The banner comes first, so it takes adapter position 0 and every track row is
                // shifted by one; bannerOffset reports this shift.
                RecyclerView.Adapter[] adapters = {bannerAdapter, mAdapter};
                list.setAdapter(new ConcatAdapter(adapters));
            } else {
                list.setAdapter(mAdapter);
            }
        }
    }

    private void armPendingDelete(RemoteTrack track, LocalTrack local, int type, boolean retry) {
        // The pending vid is taken from the local track, not from the remote one.
        pendingRemoteDeleteVid = local.videoId;
        pendingRemoteDeleteType = type;
        pendingRemoteDeleteRetry = retry;
        pendingRemoteDeleteTrack = track;
        pendingRemoteDeleteLocal = local;
    }

    /**
     * This returns 1 only while the banner exists and the list really holds the ConcatAdapter. It
     * falls back to 0 on any error.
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
    private void buildTrackThenPost(RemoteTrack item, boolean playNext) {
        try {
            if (item == null) return;
            final Context ctx = context();
            if (ctx == null) return;
            refreshExecutor.execute(() -> {
                try {
                    QueueTrack t = new QueueTrack(item, ctx);
                    // The activity may have gone away while the track was built off the main
                    // thread. In that case the result is dropped.
                    Activity a = getActivity();
                    if (a == null) return;
                    a.runOnUiThread(() -> {
                        try {
                            EventBus bus = EventBus.getDefault();
                            // The event is posted only if a subscriber is registered for it.
                            // Otherwise the user gets a toast and nothing is posted.
                            boolean listener = playNext
                                    ? bus.hasSubscriberForEvent(QueueEvents.PlayNextEvent.class)
                                    : bus.hasSubscriberForEvent(QueueEvents.AddToQueueEvent.class);
                            if (!listener) {
                                Toast.makeText(ctx, StringResolver.get(ctx, R.string.queue_unavailable), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (playNext) bus.post(new QueueEvents.PlayNextEvent(t));
                            else bus.post(new QueueEvents.AddToQueueEvent(t));
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                        }
                    });
                } catch (Exception e) {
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
     * pendingRemoteDeleteType is not reset here.
     */
    private void clearPendingDelete() {
        pendingRemoteDeleteVid = null;
        pendingRemoteDeleteTrack = null;
        pendingRemoteDeleteLocal = null;
        pendingRemoteDeleteRetry = false;
    }

    private void closeKeyboard() {
        if (context() != null) {
            InputMethodManager imm = (InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Only the context is checked, so list must already be set when this is called.
                imm.hideSoftInputFromWindow(list.getWindowToken(), 0);
            }
        }
    }

    private void confirmRemoteDelete(RemoteTrack track, LocalTrack local, int type, AlertDialog parentDialog) {
        try {
            Context ctx = context();
            if (ctx == null) return;
            View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_remote_delete, null);
            ThemeTint.tintViewTree(view);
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
                // The confirm dialog is closed before the delete runs. The parent dialog is passed
                // on unchanged to performRemoteDelete.
                confirmDialog.dismiss();
                performRemoteDelete(track, local, type, parentDialog);
            });
            WindowGuard.safeShow(confirmDialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    private RecyclerView.Adapter createBannerAdapter() {
        // Limited mode never shows a banner. If the preference cannot be read, the banner is also
        // left out.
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

}
