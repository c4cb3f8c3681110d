/*
 * Shows the tracks of one source (a user playlist, Favorites at -101 or Most Listened at -100) and
 * keeps the list, the player queue and the database in step with edits. refresh loads the source
 * named by the volatile playlistID on refreshExecutor, sorts it with applyPlaylistSortMode, and
 * applies it on the UI thread only if playlistID still equals the id captured when the load began.
 * EventBus handlers on the main thread react to adds, removals, downloads, sort-mode changes and
 * import progress. Each either patches the adapter in place or schedules a reload; while the
 * fragment is paused, some only set latch flags that onResume turns into one refresh. Reorders are
 * written through a static single-thread executor guarded by per-source tickets. An add to a
 * sorted playlist claims a debounced queue rebuild, which is handed back through
 * SortedQueueRebuildRequestEvent whenever this fragment cannot finish it.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.session.MediaController;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail screen for a user playlist, the Favorites list (id -101) and the
 * Most Listened list (id -100).
 */
public class PlaylistDetailFragment extends TrackListFragment {

    // True while the import progress banner was on screen at the last render;
    // detects the show-transition so the list can be scrolled to its top once.
    private boolean lastImportBannerVisible = false;
    // Set when an import update or a track delete arrives while paused;
    // onResume then runs a single refresh.
    private boolean importUpdateMissedWhilePaused = false;
    /**
     * Latched by onTrackDeletedEvent in place of arming the 250 ms delete debounce when the
     * fragment is not resumed; onResume clears it together with importUpdateMissedWhilePaused just
     * before its single refresh.
     */
    private boolean deleteRefreshMissedWhilePaused = false;
    // Set when the empty state was shown because the audio permission is
    // missing; onResume refreshes once the permission has been granted.
    private boolean pendingPermissionRefresh = false;

    // Debounces the queue rebuild after tracks are added to a playlist that
    // is not in manual sort mode.
    private final Handler sortedAddDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * The method reference is created once so that removeCallbacks is handed the same Runnable
     * instance that postDelayed scheduled; Handler matches callbacks by identity, so a new lambda
     * on each call could not be cancelled.
     */
    private final Runnable sortedAddDebounceRunnable = this::rebuildSortedQueueAfterAdd;
    // Playlist id of a pending queue rebuild, -1 when none is pending.
    private long pendingQueueRebuildPid = -1L;
    // Generation of the latest pending rebuild; only the matching rebuild may clear the claim.
    private long pendingQueueRebuildGen = 0L;
    /**
     * Play request generation read from PlaylistManager when the latest sorted add arrived.
     * rebuildSortedQueueAfterAdd passes this stored value, not the generation current at rebuild
     * time, to commitSortedQueueRebuild.
     */
    private long sortedAddIntentGen = 0L;
    // The live detail fragment, used by isHandlingQueueFor.
    private static WeakReference<PlaylistDetailFragment> sActiveRef = null;
    // Serialises reorder writes; REORDER_SEQ holds a sequence number per source.
    private static final ExecutorService REORDER_PERSIST_EXEC = Executors.newSingleThreadExecutor();
    /**
     * Keys are source ids, with Favorites under -101. Values only ever go up through
     * incrementAndGet, so a queued write can compare its ticket with the latest value to learn
     * whether a newer reorder of the same source was queued after it.
     */
    private static final ConcurrentHashMap<Long, AtomicLong> REORDER_SEQ = new ConcurrentHashMap<>();
    // Debounces the refresh after track deletions.
    private final Handler deleteRefreshDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound once for the same removeCallbacks identity reason as the sorted-add runnable.
     * Exceptions from refresh are logged here, so a failure does not escape from the delayed
     * main-thread callback.
     */
    private final Runnable deleteRefreshDebounceRunnable = () -> {
        try {
            refresh();
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    };

    // Source id this fragment currently displays.
    private volatile long playlistID;
    // Memoised "is synced" verdict for the deferred track-delete strip.
    private long trackDeleteSyncedMemoPid = Long.MIN_VALUE;
    /**
     * Read and written on refreshExecutor by onTrackDeletedEvent. The starting memo id of
     * Long.MIN_VALUE cannot match, because the memo is only consulted for positive playlist ids,
     * so the first delete for each playlist asks the database.
     */
    private boolean trackDeleteSyncedMemoVerdict;

    /**
     * Builds and shows the checkbox dialog opened by addMass. Every candidate track becomes a row,
     * prechecked when its videoId is in idsInPlaylist, and Save hands the difference between
     * current and starting checks to applyMassChanges. Tracks with a null videoId always start
     * unchecked.
     */
    private void addMassDialog(ArrayList<LocalTrack> tracks, HashSet<String> idsInPlaylist) {
        try {
            final int size = tracks.size();

            // An empty track list shows a long toast and opens no dialog at all.
            if (size == 0) {
                Toast.makeText(context(), StringResolver.get(context(), R.string.PrepareLowMatsubayashiSeveralHistory), Toast.LENGTH_LONG).show();
                return;
            }

            // Two parallel arrays indexed like tracks: select is edited by the rows and
            // initiallySelected stays frozen. applyMassChanges acts only where they differ, so a
            // row toggled twice writes nothing.
            final boolean[] select = new boolean[size];
            final boolean[] initiallySelected = new boolean[size];
            for (int i = 0; i < size; i++) {
                boolean inPlaylist = tracks.get(i).videoId != null && idsInPlaylist.contains(tracks.get(i).videoId);
                select[i] = inPlaylist;
                initiallySelected[i] = inPlaylist;
            }

            // Indices into `tracks` currently shown, narrowed by the search box.
            // Checkbox state stays in `select`, so it survives filtering; count
            // labels below keep counting all tracks.
            final ArrayList<Integer> visible = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                visible.add(i);
            }

            View view = LayoutInflater.from(context())
                    .inflate(R.layout.diedlandspossessionstypicallimited, null);

            ThemeEngine.tintViewTree(view);

            ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants)).
                    setText(StringResolver.get(context(), R.string.ProtestantismHyodoInsularUtaraYaba));

            final TextView tvCounter = view.findViewById(R.id.geriatricslivesdominanttemplesbarong);

            // The first counter counts prechecked rows out of all tracks; for example, 3 of 10
            // tracks already in the playlist shows "3 / 10".
            int count = 0;
            for (int i = 0; i < size; i++) if (select[i]) count++;
            tvCounter.setText(count + " / " + size);

            final AlertDialog dialog = new AlertDialog.Builder(context()).setView(view).create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            final RecyclerView recyclerView = view.findViewById(R.id.asianendemicturnatlas);
            recyclerView.setLayoutManager(new LinearLayoutManager(context()));

            // Raw adapter over visible: adapter positions index visible, and each row maps back
            // through it to the track index that select and initiallySelected use.
            final RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
                @Override
                public int getItemCount() { return visible.size(); }

                @Override
                @NonNull
                public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.baluranmarkemigres, parent, false);
                    // An empty anonymous subclass is used because RecyclerView.ViewHolder is
                    // abstract; the row views are looked up with findViewById on every bind.
                    return new RecyclerView.ViewHolder(itemView) { };
                }

                @Override
                public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                    final int orig = visible.get(position); // position in the full list
                    CheckBox checkbox = holder.itemView.findViewById(R.id.doidoctorkscientificfromjune);
                    TextView textView = holder.itemView.findViewById(R.id.agungshortsurvivedcontainsjudging);

                    textView.setText(tracks.get(orig).title);
                    // The check state is reapplied from select on every bind, so a recycled row
                    // shows the state of the track it now displays.
                    checkbox.setChecked(select[orig]);

                    holder.itemView.setOnClickListener(v -> {
                        Diagnostics.tap("PlaylistDetail", "massAdd row");
                        // The position is read at click time instead of using the bound position,
                        // because the filter can shift rows after binding; NO_POSITION means the
                        // row is no longer part of the adapter.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // pos is a position in `visible`; translate to the
                        // track's position in `tracks` for the selection arrays.
                        int track = visible.get(pos);
                        // Flips the model and the checkbox in one statement, then recounts over
                        // all size tracks, not only the visible ones, so the counter ignores the
                        // filter.
                        checkbox.setChecked(select[track] = !select[track]);

                        int cnt = 0;
                        for (int k = 0; k < size; k++) if (select[k]) cnt++;
                        tvCounter.setText(cnt + " / " + size);
                    });
                }
            };

            recyclerView.setAdapter(adapter);

            // Filter the list as you type: lowercase both sides and strip
            // diacritics so plain-ASCII typing still matches accented titles.
            // Empty query shows everything.
            EditText searchBox = view.findViewById(R.id.sultanateseditindoaryanauthorsheight);
            searchBox.setHint(StringResolver.get(context(), R.string.SignedDancersBrown));
            searchBox.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) {
                    // The query is lowercased with Locale.ROOT before folding, which is what
                    // stripTurkish expects. For example, typing "bjork" matches the title "Björk",
                    // because NFD splits ö into o plus a combining mark that is removed.
                    String query = stripTurkish(s.toString().toLowerCase(Locale.ROOT).trim());
                    visible.clear();
                    for (int i = 0; i < size; i++) {
                        // Tracks with a null title are listed only while the query is empty.
                        if (query.isEmpty()
                                || (tracks.get(i).title != null && stripTurkish(tracks.get(i).title.toLowerCase(Locale.ROOT)).contains(query))) {
                            visible.add(i);
                        }
                    }
                    // A full rebind is used because any keystroke can change the filtered set in
                    // any way.
                    adapter.notifyDataSetChanged();
                }
            });

            // 320 dp in pixels; at a display density of 2.0 this is 640 px.
            final int maxHeightPx = (int) (320 * context().getResources().getDisplayMetrics().density);

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first callback, so the height is
                            // measured once, after the initial layout.
                            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // Lists shorter than the cap keep their own height; taller ones are
                            // pinned to maxHeightPx and scroll inside it.
                            if (recyclerView.getHeight() > maxHeightPx) {
                                ViewGroup.LayoutParams lp = recyclerView.getLayoutParams();
                                lp.height = maxHeightPx;
                                recyclerView.setLayoutParams(lp);
                            }
                        }
                    });

            ((Button) view.findViewById(R.id.southwestpenetratingpesantren))
                    .setText(StringResolver.get(context(), R.string.PudjanggaHomeHarbourReligiousAustronesian));
            view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("PlaylistDetail", "massAdd-cancel");
                dialog.dismiss();
            });

            ((Button) view.findViewById(R.id.sugarcanemacmillantruckssurrounding))
                    .setText(StringResolver.get(context(), R.string.ArabianKyaisSlopesFertilityTheory));

            view.findViewById(R.id.sugarcanemacmillantruckssurrounding).setOnClickListener(v -> {
                Diagnostics.tap("PlaylistDetail", "massAdd-save");
                dialog.dismiss();
                // The dialog is dismissed before the background write begins; size - 1 is the last
                // valid index, and applyMassChanges walks from it down to 0.
                applyMassChanges(select, initiallySelected, tracks, size - 1);
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Drag handles follow the stored sort mode. Most Listened never gets them, because its mode is
     * forced to -1 without reading the prefs; any other source, Favorites included, is draggable
     * only while its mode is 0.
     */
    private void applyDragDropForSortMode() {
        boolean isSmartMostListened = (playlistID == -100L);
        // Drag-drop only for regular playlists in manual sort mode (0).
        int sortMode = isSmartMostListened ? -1 : PlaylistSortPrefs.getPlaylistSortMode(context(), playlistID);
        boolean canDrag = !isSmartMostListened && sortMode == 0;
        if (canDrag) enableDragDrop(); else disableDragDrop();
    }

    /**
     * Shows the correct placeholder when the list is empty. Returns false when
     * the audio permission is missing (the placeholder then asks for it and a
     * refresh follows on resume), true when the caller should refresh.
     */
    private boolean applyEmptyStateForPlaylist(@Nullable View rootView) {
        // The permission check comes first, so the permission prompt replaces whichever
        // source-specific placeholder would otherwise be drawn.
        if (!MainActivity.isAudioPermissionGranted(getContext())) {
            EmptyStatePanel.apply(rootView, context(),
                    R.drawable.zoneinfluenceshendry,
                    R.string.ConservationHoweverMahabharataEarly,
                    R.string.NotesLatestMinistryLarge);

            if (rootView != null) {
                // A tap rechecks the permission before asking, so tapping after the permission was
                // granted elsewhere requests nothing.
                rootView.setOnClickListener(v -> {
                    Diagnostics.tap("PlaylistDetail", "permission-empty");
                    if (!MainActivity.isAudioPermissionGranted(getContext())) {
                        getMainActivity().requestAudioPermissions();
                    }
                });
            }
            // onResume reads this flag; once the permission is present, it redraws the placeholder
            // and reloads.
            pendingPermissionRefresh = true;
            return false;
        }
        long src = getPlaylistId();
        int iconRes;
        int titleRes;
        int messageRes;
        // Three placeholder sets: Favorites, Most Listened, and every other id.
        if (src == -101L) {
            iconRes    = R.drawable.foreignvisualisasiacceptance;
            titleRes   = R.string.IdrefMentionedEssaiRises;
            messageRes = R.string.ResultNaimFigures;
        } else if (src == -100L) {
            iconRes    = R.drawable.asianroscoeadministrativematarams;
            titleRes   = R.string.DispersalRainIncorporatingRespondedArthur;
            messageRes = R.string.NameLatestSynonyms;
        } else {
            iconRes    = R.drawable.whooshcartsnotfragile;
            titleRes   = R.string.IndigenousGorontaloExceptionsFollowingShown;
            messageRes = R.string.LargerBantenProgressivelyGrown;
        }
        EmptyStatePanel.apply(rootView, context(), iconRes, titleRes, messageRes);
        // Removes the permission click handler that an earlier call may have installed, so a tap
        // on the empty list no longer requests the permission.
        if (rootView != null) rootView.setOnClickListener(null);
        return true;
    }

    /**
     * Runs on the worker inside refresh. While PlaylistResolveTracker reports an import for
     * playlistId, each track whose videoId is still resolving has its title replaced by one shared
     * placeholder string.
     */
    private void applyImportProgressPlaceholders(Context context, long playlistId, List<LocalTrack> tracks) {
        try {
            // A null or empty list, or a playlist with no active import, returns untouched; an
            // exception is logged, and titles replaced before it stay replaced.
            if (tracks == null || tracks.isEmpty() || !PlaylistResolveTracker.isActive(playlistId)) return;
            String placeholder = StringResolver.get(context, R.string.PoliticallyPressureNiddesaHallWayan);
            for (LocalTrack t : tracks) {
                if (t != null && t.videoId != null && PlaylistResolveTracker.isResolving(playlistId, t.videoId)) {
                    t.title = placeholder;
                }
            }
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    /**
     * Writes the differences from addMassDialog on refreshExecutor in one SQLite transaction.
     * Then, on the UI thread, it reports the counts, posts one event per removal and reloads this
     * list and the playlists sidebar.
     */
    private void applyMassChanges(boolean[] select, boolean[] initiallySelected,
                                  ArrayList<LocalTrack> tracks, int lastIndex) {
        final Context context = (context() != null) ? context().getApplicationContext() : null;
        // Without a context nothing is written and no feedback is shown.
        if (context == null) return;
        final long playlistId = getPlaylistId();

        // The application context and playlist id are captured before queuing, so a later switch
        // to another source still writes to the playlist the dialog was opened for.
        refreshExecutor.execute(() -> {
            try {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                int changedAdd = 0;
                int changedRemove = 0;
                List<String> removedVideoIds = new ArrayList<>();

                // Apply the whole mass edit in a single SQL transaction.
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // Walks indices from lastIndex down to 0 and touches only rows whose check
                    // changed. For example, starting checks [T, F, T] and final checks [T, T, F]
                    // remove index 2 and add index 1.
                    for (int i = lastIndex; i >= 0; i--) {
                        if (select[i] != initiallySelected[i]) {
                            if (select[i]) {
                                // A non-negative id counts as an add and is stored on the track
                                // object; a negative result is skipped without aborting the
                                // transaction.
                                long newId = databaseHelper.addTrackToPlaylist(
                                        tracks.get(i).videoId, tracks.get(i).title, playlistId);
                                if (newId >= 0) {
                                    tracks.get(i).idInPlaylist = newId;
                                    changedAdd++;
                                }
                            } else {
                                int deleted = databaseHelper.removeTrackFromPlaylist(tracks.get(i).videoId, playlistId);
                                // Only rows that actually deleted something are counted and
                                // announced later, so a track already gone produces no
                                // RemoveFromPlaylistEvent.
                                if (deleted > 0) {
                                    changedRemove++;
                                    removedVideoIds.add(tracks.get(i).videoId);
                                }
                            }
                        }
                    }
                    // If any call throws, this line is skipped and endTransaction rolls back every
                    // add and remove. The outer catch then logs the error, and the user gets no
                    // snackbar.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The activity is looked up after the write. If the fragment was detached
                // meanwhile, the database changes remain, but no snackbar, events or reloads
                // follow.
                Activity activity = getActivity();
                if (activity != null) {
                    final int finalAdd = changedAdd;
                    final int finalRemove = changedRemove;
                    activity.runOnUiThread(() -> {
                        // Message choice: both counts positive gives the combined text, for
                        // example 2 added and 1 removed. When nothing changed, no snackbar
                        // appears, but the reloads below still run.
                        if (finalAdd > 0 && finalRemove > 0) {
                            Diagnostics.i("Playlist mass edit: added=" + finalAdd + " removed=" + finalRemove + " playlistId=" + playlistId);
                            showSnackbar(String.format(StringResolver.get(context(), R.string.EpicJauDictionarycomPerubahan), finalAdd, finalRemove));
                        } else if (finalRemove > 0) {
                            Diagnostics.i("Playlist mass remove: removed=" + finalRemove + " playlistId=" + playlistId);
                            showSnackbar(String.format(StringResolver.get(context(), R.string.DifferentLowlandAppearanceSettlers), finalRemove));
                        } else if (finalAdd > 0) {
                            Diagnostics.i("Playlist mass add: added=" + finalAdd + " playlistId=" + playlistId);
                            showSnackbar(String.format(StringResolver.get(context(), R.string.KingdomFabianFell), finalAdd));
                        }
                        try {
                            // Each removed id is posted on its own. This fragment's
                            // onRemoveFromPlaylistEvent prunes matching rows at once, and the
                            // refresh right after reloads from the database.
                            for (String vid : removedVideoIds) {
                                try { EventBus.getDefault().post(new Events.RemoveFromPlaylistEvent(vid, playlistId)); } catch (Exception ignored) {}
                            }
                            // Reload this playlist so added tracks show up.
                            refresh();
                            // And the sidebar totals.
                            MainActivity mainActivity = getMainActivity();
                            if (mainActivity != null && mainActivity.getPlaylistsFragment() != null) {
                                mainActivity.getPlaylistsFragment().refresh();
                            }
                        } catch (Exception ex) { Logger.printStackTrace(ex); }
                    });
                }
            } catch (Exception ex) {
                try {
                    Diagnostics.w("PlaylistDetail: applyMassChanges failed: " + ex.getMessage() + " playlistId=" + playlistId);
                } catch (Exception ignored) {
                    Diagnostics.w("PlaylistDetail: applyMassChanges failed");
                }
                Logger.printStackTrace(ex);
            }
        });
    }

    /**
     * Applies the per-source sort mode onto an in-memory List.
     *
     * <ul>
     *   <li>mode 0 (manual): keeps the order the list was loaded in.</li>
     *   <li>mode 1: by title (collator), video id tie-breaker.</li>
     *   <li>mode 2: newest first by {@code LocalTrack.idInPlaylist}, video id
     *       tie-breaker.</li>
     *   <li>mode 3: descending by
     *       {@link DatabaseHelper#getPlayCountsAll()} count; ties by title,
     *       then video id.</li>
     * </ul>
     */
    static void applyPlaylistSortMode(Context context, long playlistId, List<LocalTrack> tracks) {
        // Sorts tracks in place. It is static so refresh can call it from the worker with only a
        // context. A null context, a null list or fewer than two tracks return at once, and any
        // exception is logged before returning.
        try {
            if (context == null || tracks == null || tracks.size() < 2) return;
            int mode = PlaylistSortPrefs.getPlaylistSortMode(context, playlistId);
            long t0 = SystemClock.elapsedRealtime();
            // Mode 0 and any unknown value reach default and keep the loaded order.
            switch (mode) {
                case 1:
                    Collator l = Collator.getInstance(Locale.getDefault());
                    // At TERTIARY strength case and accent differences count, so only titles the
                    // collator treats as fully equal reach the video-id tie-break.
                    l.setStrength(Collator.TERTIARY);
                    tracks.sort((a, b) -> {
                        // Null titles compare as empty strings, and surrounding whitespace is
                        // trimmed before comparing.
                        String ta = a.title == null ? "" : a.title.trim();
                        String tb = b.title == null ? "" : b.title.trim();
                        int c = l.compare(ta, tb);
                        if (c != 0) return c;
                        String va = a.videoId == null ? "" : a.videoId;
                        String vb = b.videoId == null ? "" : b.videoId;
                        return va.compareTo(vb);
                    });
                    break;
                case 2:
                    tracks.sort((a, b) -> {
                        // b is compared before a, so higher idInPlaylist values come first. For
                        // Favorites, loadFavoritesTracks stores the favorited-at time in this
                        // field, so mode 2 lists the latest favorites first.
                        int c = Long.compare(b.idInPlaylist, a.idInPlaylist);
                        if (c != 0) return c;
                        String va = a.videoId == null ? "" : a.videoId;
                        String vb = b.videoId == null ? "" : b.videoId;
                        return va.compareTo(vb);
                    });
                    break;
                case 3:
                    // One query for all play counts; the comparator looks them up in memory.
                    HashMap<String, Integer> counts =
                            DatabaseHelper.getInstance(context).getPlayCountsAll();
                    Collator mlColl = Collator.getInstance(Locale.getDefault());
                    mlColl.setStrength(Collator.TERTIARY);
                    tracks.sort((a, b) -> {
                        // Tracks with no video id or no recorded count rank as 0 plays. For
                        // example, counts {x: 9, y: 5} with z absent order x, y, z.
                        int ca = (a.videoId != null && counts.containsKey(a.videoId)) ? counts.get(a.videoId) : 0;
                        int cb = (b.videoId != null && counts.containsKey(b.videoId)) ? counts.get(b.videoId) : 0;
                        // cb before ca puts higher counts first; equal counts fall through to the
                        // title and then the video id.
                        int c = Integer.compare(cb, ca);
                        if (c != 0) return c;
                        String ta = a.title == null ? "" : a.title.trim();
                        String tb = b.title == null ? "" : b.title.trim();
                        c = mlColl.compare(ta, tb);
                        if (c != 0) return c;
                        String va = a.videoId == null ? "" : a.videoId;
                        String vb = b.videoId == null ? "" : b.videoId;
                        return va.compareTo(vb);
                    });
                    break;
                default:
                    break;
            }
            // The measured time covers the sort alone, plus the play-count query in mode 3.
            long t1 = SystemClock.elapsedRealtime();
            try {
                Diagnostics.d("Sort: applied mode=" + mode + " count=" + tracks.size() + " took=" + (t1 - t0) + "ms");
            } catch (Exception ignored) { }
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    /**
     * Example: an add bumps the generation to 3 and schedules a rebuild. A second add bumps it to
     * 4 before that rebuild's reload returns, so the callback holding 3 leaves
     * pendingQueueRebuildPid set for the newer rebuild.
     */
    private void clearClaimIfCurrent(long gen) {
        // A stale generation must not clear the claim of a newer pending rebuild.
        if (pendingQueueRebuildGen == gen) pendingQueueRebuildPid = -1L;
    }

    /**
     * Gives up this fragment's claim on a sorted-add rebuild. The field is cleared first. Only a
     * positive playlist id also cancels the debounced runnable and posts
     * SortedQueueRebuildRequestEvent; for the -1 sentinel or a non-positive source the method just
     * clears the field.
     */
    private void handOffPendingQueueRebuild() {
        try {
            long pid = pendingQueueRebuildPid;
            pendingQueueRebuildPid = -1L;
            // Non-positive claims, such as one taken while Favorites was shown, end here and leave
            // any posted debounce runnable in place.
            if (pid <= 0L) return;
            sortedAddDebounceHandler.removeCallbacks(sortedAddDebounceRunnable);
            Diagnostics.d("PlaylistDetail: pending queue rebuild handed back pid=" + pid);
            EventBus.getDefault().post(
                    new Events.SortedQueueRebuildRequestEvent(pid));
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    /**
     * Static check for callers outside the fragment. It is true only while the fragment whose view
     * was created last can still be reached, has an adapter and shows pid; any exception reads as
     * false.
     */
    static boolean isHandlingQueueFor(long pid) {
        try {
            PlaylistDetailFragment f = sActiveRef != null ? sActiveRef.get() : null;
            return f != null && f.getAdapter() != null && f.playlistID == pid;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Short toast with the track count, the first title and the rebuild time; any failure to show
     * it is swallowed.
     */
    private static void showSortSavedToast(Context appCtx, ArrayList<?> trackList, String firstTrackTitle, long rebuildMs) {
        try {
            Toast.makeText(appCtx,
                    "✓ Sort saved (bg): " + trackList.size() + " tracks (top: " + firstTrackTitle + ") in " + rebuildMs + "ms",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the Favorites list (source id -101). Favorites that resolve to a
     * local track use it; the rest get a placeholder track whose title comes
     * from the stored favorite title, then the backup stats, then the video id,
     * marked as not on the device.
     */
    private List<LocalTrack> loadFavoritesTracks(Context context) {
        List<LocalTrack> result = new ArrayList<>();
        // Limited mode yields an empty list without reading the database.
        if (LimitedModeGate.isLimited()) return result;
        long t0 = SystemClock.elapsedRealtime();
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            // Manual sort mode reads the custom order; other modes the default order.
            List<String> ids;
            if (PlaylistSortPrefs.getPlaylistSortMode(context, -101L) == 0) {
                ids = db.getFavoriteVideoIdsCustomOrder();
            } else {
                ids = db.getFavoriteVideoIds();
            }
            // Three lookup maps are read up front so the loop below makes no per-id queries.
            HashMap<String, String> favTitles = db.getFavoriteTitles();
            HashMap<String, Long> favAddedAt = db.getFavoritedAtMap();
            HashMap<String, String> fallbackTitles = new HashMap<>();
            try {
                // Backup rows act as a title source keyed by column 0, with the title in column 3.
                // Rows with fewer than four columns or a null title are skipped, and a failure
                // here loses only this fallback.
                for (String[] row : db.getAllTrackStatsForBackup()) {
                    if (row.length >= 4 && row[3] != null) fallbackTitles.put(row[0], row[3]);
                }
            } catch (Exception ignored) { }
            // One batch resolve for all ids; ids missing from the map become placeholder tracks.
            Map<String, LocalTrack> resolved =
                    MediaLibrary.getInstance().resolveTracksByVideoIds(context, ids, 0);
            for (String id : ids) {
                Long ts = favAddedAt.get(id);
                // A missing favorited-at time becomes 0, which sorts after every real timestamp in
                // mode 2.
                long t = (ts != null) ? ts : 0L;
                LocalTrack hit = resolved.get(id);
                if (hit != null) {
                    // idInPlaylist carries the favorited-at time rather than a playlist row id;
                    // mode 2 sorting relies on this.
                    hit.idInPlaylist = t;
                    result.add(hit);
                } else {
                    String title = favTitles.get(id);
                    // Title fallback order: stored favorite title, then backup title, then the id.
                    // For example, an empty stored title with no backup row leaves the video id
                    // itself as the row title.
                    if (title == null || title.isEmpty()) title = fallbackTitles.get(id);
                    if (title == null || title.isEmpty()) title = id;
                    LocalTrack placeholder = new LocalTrack(title, null, id, 0);
                    placeholder.idInPlaylist = t;
                    placeholder.existsOnDevice = false;
                    result.add(placeholder);
                }
            }
        } catch (Exception e) {
            // A failure part way through keeps the tracks gathered so far, and the method still
            // returns them after logging.
            try { Diagnostics.w("PlaylistDetail: favorites load failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistDetail: favorites load failed"); }
            Logger.printStackTrace(e);
        }
        long elapsed = SystemClock.elapsedRealtime() - t0;
        try { Diagnostics.d("Favorites: load took " + elapsed + "ms count=" + result.size()); }
        catch (Exception ignored) { }
        return result;
    }

    /**
     * Builds the Most Listened list (source id -100): the top 100 tracks played
     * within the configured window, with placeholders for tracks that do not
     * resolve locally.
     */
    private List<LocalTrack> loadSmartPlaylistTracks(Context context) {
        List<LocalTrack> result = new ArrayList<>();
        // As with Favorites, limited mode returns an empty list without reading the database.
        if (LimitedModeGate.isLimited()) return result;
        long t0 = SystemClock.elapsedRealtime();
        try {
            // The cutoff comes from the configured listening window, and at most 100 rows are
            // requested.
            long cutoff = MostListenedSmartPlaylist.sinceMsForWindow(MostListenedSmartPlaylist.getWindow(context));
            ArrayList<String[]> trackPlaytimeList = DatabaseHelper.getInstance(context)
                    .getTopPlayedSince(cutoff, 100);
            // Rows with a null id are left out of the resolve request.
            ArrayList<String> videoIds = new ArrayList<>(trackPlaytimeList.size());
            for (String[] row : trackPlaytimeList) {
                if (row[0] != null) videoIds.add(row[0]);
            }
            Map<String, LocalTrack> resolved =
                    MediaLibrary.getInstance().resolveTracksByVideoIds(context, videoIds, 0);
            // The result keeps the query's row order; refresh may still reorder it if a non-zero
            // sort mode is stored for -100.
            for (String[] row : trackPlaytimeList) {
                String id = row[0];
                // Rows without a title column fall back to the video id.
                String firstPlayedTitle = (row.length > 1) ? row[1] : null;
                LocalTrack hit = resolved.get(id);
                // Resolved tracks are used as returned; unlike Favorites, their idInPlaylist is
                // not overwritten here.
                if (hit != null) {
                    result.add(hit);
                } else {
                    String title = (firstPlayedTitle != null && !firstPlayedTitle.isEmpty())
                            ? firstPlayedTitle : id;
                    LocalTrack placeholder = new LocalTrack(title, null, id, 0);
                    placeholder.existsOnDevice = false;
                    result.add(placeholder);
                }
            }
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistDetail: most-listened load failed: " + e.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistDetail: most-listened load failed"); }
            Logger.printStackTrace(e);
        }
        long elapsed = SystemClock.elapsedRealtime() - t0;
        try { Diagnostics.d("MostListened: load took " + elapsed + "ms count=" + result.size()); }
        catch (Exception ignored) { }
        return result;
    }

    /**
     * For synced playlists: if the last sync is older than 6 h (or never
     * happened), run {@link SyncedPlaylistSync#syncPlaylist} on a background
     * thread and post the results back to the main thread.
     */
    private void maybeKickAutoSync() {
        long pid;
        long ageMs;
        try {
            // Only positive ids can be synced playlists; Favorites, Most Listened and an unset id
            // return here without logging.
            if (playlistID <= 0L) return;
            if (LimitedModeGate.isLimited()) return;
            pid = playlistID;

            // The application context is what the sync thread, its toast and the database calls
            // use.
            Context ctx = context().getApplicationContext();
            DatabaseHelper.SyncedPlaylistInfo info = DatabaseHelper.getInstance(ctx).getSyncedInfo(pid);
            if (info == null) return; // plain playlist, not synced

            long now = System.currentTimeMillis();
            ageMs = now - info.lastSyncedAt;
            // Example: a last sync 7 h ago is older than AUTO_SYNC_MIN_INTERVAL_MS and starts a
            // sync, while 5 h ago falls through to the skip log as "300m ago". A lastSyncedAt of 0
            // or less always syncs.
            if (info.lastSyncedAt <= 0L || ageMs >= AUTO_SYNC_MIN_INTERVAL_MS) {
                final long capturePid = pid;
                // A separate named thread runs the sync, so refreshExecutor stays free for list
                // loads while it runs.
                new Thread(() -> {
                    SyncedPlaylistSync.SyncResult r = SyncedPlaylistSync.syncPlaylist(ctx, capturePid);
                    // A null result posts nothing, not even the sort-mode event below.
                    if (r == null) return;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // The result is dropped if the fragment switched to another source
                            // while the sync ran.
                            if (playlistID != capturePid) return;
                            if (r.hasChanges()) {
                                Toast.makeText(ctx,
                                        String.format(
                                                StringResolver.get(ctx, R.string.SpinePurwoProxyMaking),
                                                r.added, r.removed),
                                        Toast.LENGTH_SHORT).show();
                                // The fresh count travels with PlaylistContentChangedEvent. This
                                // fragment also receives that event and, when resumed, answers it
                                // with a refresh.
                                int trackCount = DatabaseHelper.getInstance(ctx).getPlaylistTrackCount(capturePid);
                                EventBus.getDefault().post(
                                        new Events.PlaylistContentChangedEvent(capturePid, trackCount));
                            }
                            // Posted even when nothing changed. This fragment's
                            // onPlaylistSortModeChangedEvent then reapplies drag gating, reloads
                            // and may rebuild the queue.
                            EventBus.getDefault().post(
                                    new Events.PlaylistSortModeChangedEvent(capturePid,
                                            PlaylistSortPrefs.getPlaylistSortMode(ctx, capturePid)));
                        } catch (Exception ex) {
                            Logger.printStackTrace(ex);
                        }
                    });
                }, "SyncedPlaylist-autosync").start();
                // Returns so that the skip log below is written only when no sync was started.
                return;
            }
        } catch (Exception e) {
            try { Diagnostics.w("maybeKickAutoSync failed: " + e.getMessage()); }
            catch (Exception ignored) { }
            Logger.printStackTrace(e);
            // This return is required: pid and ageMs are assigned inside the try, and Java treats
            // them as definitely assigned below only because every path that reaches the log
            // completed the try normally.
            return;
        }
        try {
            Diagnostics.v("SyncedPlaylist: auto-sync skipped pid=" + pid
                    + " — last synced " + (ageMs / 60000L) + "m ago");
        } catch (Exception ignored) { }
    }

    /** 6 hours. */
    private static final long AUTO_SYNC_MIN_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /**
     * The id travels in the arguments bundle under "id", which Android keeps across fragment
     * recreation; onCreate reads it back.
     */
    static PlaylistDetailFragment newInstance(long id) {
        PlaylistDetailFragment f = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        f.setArguments(args);
        return f;
    }

    /**
     * Writes the adapter's current order to the database.
     *
     * <p>Writes run on a single-threaded executor and carry a per-source
     * sequence number, so a write superseded by a newer reorder is skipped.
     * Each write works on its own snapshot of the adapter data.
     */
    private void persistReorder() {
        // Nothing is written without an adapter or a context.
        if (getAdapter() == null) return;
        final long id = playlistID;
        final long src = getPlaylistId();
        final boolean isFav = (id == -101L);
        Context ctxApp = (context() == null) ? null : context().getApplicationContext();
        if (ctxApp == null) return;
        // Copied on the UI thread, so later edits to the adapter cannot change what this task
        // writes.
        final ArrayList<LocalTrack> snapshot = new ArrayList<>(getAdapter().getFullData());
        final long seqKey = isFav ? -101L : src;
        final AtomicLong seq = REORDER_SEQ.computeIfAbsent(seqKey, k -> new AtomicLong());
        // Example: two quick drags take tickets 1 and 2. When task 1 runs the counter already
        // reads 2, so it returns, and only task 2 writes the final order.
        final long ticket = seq.incrementAndGet();
        REORDER_PERSIST_EXEC.execute(() -> {
            if (ticket != seq.get()) return;
            long started = SystemClock.elapsedRealtime();
            try {
                // Favorites are saved as an ordered list of video ids, skipping null tracks and
                // null ids; other sources hand the whole snapshot to MediaLibrary.
                if (isFav) {
                    // Favorites keep their own custom order.
                    ArrayList<String> ids = new ArrayList<>(snapshot.size());
                    for (LocalTrack t : snapshot) {
                        if (t != null && t.videoId != null) ids.add(t.videoId);
                    }
                    DatabaseHelper.getInstance(ctxApp).setFavoritesCustomOrder(ids);
                } else {
                    MediaLibrary.getInstance().updatePlaylistOrders(ctxApp, src, snapshot);
                }
            } catch (Exception ex) {
                try { Diagnostics.w("PlaylistDetail: persistReorder(bg) failed playlistId=" + id + ": " + ex.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("PlaylistDetail: persistReorder(bg) failed"); }
                Logger.printStackTrace(ex);
            }
            long took = SystemClock.elapsedRealtime() - started;
            try { Diagnostics.d("PlaylistDetail: persistReorder(bg) " + took + "ms tracks=" + snapshot.size() + " playlistId=" + id); }
            catch (Exception ignored) { }
        });
    }

    /**
     * Rebuilds the player queue after tracks were added to a sorted playlist.
     * Hands the rebuild back through a request event when this fragment can
     * no longer do it.
     */
    private void rebuildSortedQueueAfterAdd() {
        // pid and gen are captured when the debounce fires, so the callbacks below can detect
        // later adds and source switches.
        final long pid = playlistID;
        final long gen = pendingQueueRebuildGen;
        try {
            // With no adapter the view is gone: the claim is released, when still current, and the
            // rebuild is requested from elsewhere.
            if (getAdapter() == null) {
                clearClaimIfCurrent(gen);
                EventBus.getDefault().post(
                        new Events.SortedQueueRebuildRequestEvent(pid));
                return;
            }
            // The reload runs first, so the adapter holds the added tracks in sorted position
            // before the queue is built from its data.
            refresh(() -> {
                // Released before any check, so every exit from this callback, including the early
                // returns, frees the claim when gen is still current.
                clearClaimIfCurrent(gen);
                try {
                    if (getAdapter() == null || playlistID != pid) {
                        EventBus.getDefault().post(
                                new Events.SortedQueueRebuildRequestEvent(pid));
                        return;
                    }
                    // Only rebuild while the player holds this playlist.
                    if (PlaylistManager.getInstance().getPlaylistId() != pid) return;
                    List<LocalTrack> full = getAdapter().getFullData();
                    if (full == null || full.isEmpty()) return;
                    MainActivity main = getMainActivity();
                    QueueTrack current = (main != null) ? main.getCurrentTrack() : null;
                    String currentVid = (current != null) ? current.videoID : null;
                    // The queue is built from the full sorted list around the current track;
                    // nothing is committed if that yields no tracks.
                    ArrayList<QueueTrack> windowed = buildWindowedQueueTracks(full, currentVid);
                    if (windowed == null || windowed.isEmpty()) return;
                    QueueController.commitSortedQueueRebuild(pid,
                                    windowed,
                                    currentVid,
                                    sortedAddIntentGen);
                } catch (Exception ex) {
                    try {
                        Diagnostics.w("PlaylistDetail: sorted-add queue rebuild failed: " + ex.getMessage());
                    } catch (Exception ignored) {
                        Diagnostics.w("PlaylistDetail: sorted-add queue rebuild failed");
                    }
                    Logger.printStackTrace(ex);
                }
            }, () -> {
                // The load was discarded; hand the rebuild back.
                clearClaimIfCurrent(gen);
                EventBus.getDefault().post(
                        new Events.SortedQueueRebuildRequestEvent(pid));
            });
        } catch (Exception ex) {
            try {
                Diagnostics.w("PlaylistDetail: rebuildSortedQueueAfterAdd failed: " + ex.getMessage());
            } catch (Exception ignored) {
                Diagnostics.w("PlaylistDetail: rebuildSortedQueueAfterAdd failed");
            }
            Logger.printStackTrace(ex);
            // A failure before the reload was queued hands the claim back so the rebuild is not
            // silently lost.
            handOffPendingQueueRebuild();
        }
    }

    /**
     * Switches this fragment to another source. Hands back any pending queue
     * rebuild, resets the adapter's selection and filter, re-applies the
     * drag-drop gating and empty state, then reloads.
     */
    void refresh(long playlistID) {
        // The same id is a no-op, so reselecting the shown source does not reload.
        if (playlistID != this.playlistID) {
            // The claim belongs to the old source and is handed back before the id changes.
            handOffPendingQueueRebuild();
            // Set before refresh(), which captures playlistID as startedFor. Any load still
            // running for the old id then fails the stale check and is dropped, firing its
            // onDiscarded.
            this.playlistID = playlistID;
            if (getAdapter() != null) {
                getAdapter().setPlaylistId(playlistID);
                try {
                    // Multi-select and any search filter from the old source are cleared so they
                    // cannot apply to the new rows.
                    if (getAdapter().isMultiSelectMode()) getAdapter().exitMultiSelect();
                    getAdapter().cancelPendingFilter();
                    getAdapter().filter("");
                } catch (Exception ex) {
                    Logger.printStackTrace(ex);
                }
            }
            try { applyDragDropForSortMode(); } catch (Exception ignored) { }
            try {
                applyEmptyStateForPlaylist(getView() != null
                        ? getView().findViewById(R.id.awakeningyetcoupleslorecurrent) : null);
            } catch (Exception ex) {
                try { Diagnostics.w("PlaylistDetail: empty-state re-pick failed: " + ex.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("PlaylistDetail: empty-state re-pick failed"); }
                Logger.printStackTrace(ex);
            }
            refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddToPlaylistEvent(Events.AddToPlaylistEvent event) {
        try {
            // Events for other playlists, or arriving before a view exists, are ignored.
            if (getAdapter() == null || event.playlistId != getPlaylistId()) return;
            // Manual order: patch the adapter in place. Other sort modes
            // schedule a debounced reload and queue rebuild.
            if (PlaylistSortPrefs.getPlaylistSortMode(context(), playlistID) == 0) {
                // In manual mode the new row's place is known without a reload: either the top, or
                // appended at the end.
                if (event.movedToTop) getAdapter().moveTrackToTop(event.trackLocal);
                else getAdapter().addTrack(event.trackLocal);
            } else {
                sortedAddDebounceHandler.removeCallbacks(sortedAddDebounceRunnable);
                pendingQueueRebuildPid = playlistID;
                // Each add bumps the generation, so only the most recently scheduled rebuild may
                // release the claim.
                pendingQueueRebuildGen++;
                sortedAddIntentGen = PlaylistManager.currentPlayRequestGen();
                // Example: three adds within 250 ms each cancel and re-post the runnable. That
                // leaves one rebuild, starting 250 ms after the last add, with the generation
                // advanced three times.
                sortedAddDebounceHandler.postDelayed(sortedAddDebounceRunnable,
                        250L);
            }
        } catch (Exception ex) {
            try { Diagnostics.w("PlaylistDetail: onAddToPlaylistEvent failed: " + ex.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistDetail: onAddToPlaylistEvent failed"); }
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public void onAddToPlaylistFromLocalTracks(LocalTrack track) {
        addToPlaylist(track);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments or the "id" key, playlistID keeps its default of 0, which matches
        // neither special source and is not positive.
        if (getArguments() != null) {
            if (getArguments().containsKey("id"))
                playlistID = getArguments().getLong("id", -1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadedEvent(Events.DownloadedEvent event) {
        try {
            // Other download types, and events arriving before a view exists, return at once.
            if (event.type != 0 || getAdapter() == null) return;
            // Look the track up by id, then by videoId.
            LocalTrack track = getAdapter().getTrack(event.id);
            if (track == null && event.trackRemote != null) {
                // The fallback search walks getData, the filtered rows, so a track hidden by the
                // search box is not found this way.
                for (LocalTrack t : getAdapter().getData()) {
                    if (t.videoId != null && t.videoId.equals(event.trackRemote.videoId)) {
                        track = t;
                        break;
                    }
                }
            }
            if (track != null) {
                // State before the download; the title update and queue feed
                // below only run on a real not-on-device → on-device change.
                boolean wasOnDevice = track.existsOnDevice;
                // Marks the row as local: progress cleared, the new uri set, and the cached path,
                // video uri and probe flag reset.
                track.downloadProgress = -1;
                track.uri = event.uri;
                track.setKnownPath(null);
                track.existsOnDevice = true;
                track.videoFileUri = null;
                track.videoProbed = false;
                if (!wasOnDevice && event.trackRemote != null) {
                    String fetchedTitle = event.trackRemote.getTitle();
                    String artistName = event.trackRemote.getArtist();
                    // "artist - title", skipping unknown, blank or title-equal artists.
                    if (artistName != null && !artistName.isEmpty()
                            && !"<unknown>".equals(artistName)
                            && !artistName.equals(fetchedTitle)) {
                        // Example: artist "A" with title "B" gives "A - B"; artist "<unknown>" or
                        // artist "B" leaves "B".
                        fetchedTitle = artistName + " - " + fetchedTitle;
                    }
                    // Strip a "(_videoId_)" wrapper from the title.
                    if (fetchedTitle != null && fetchedTitle.contains(event.trackRemote.videoId)) {
                        // Example: with videoId "xyz", "Song (_xyz_)" becomes "Song " with its
                        // trailing space kept; a bare "xyz" without the wrapper stays.
                        fetchedTitle = fetchedTitle.replace("(_" + event.trackRemote.videoId + "_)", "");
                    }
                    // A null or empty result keeps the existing title.
                    if (fetchedTitle != null && !fetchedTitle.isEmpty()) {
                        track.title = fetchedTitle;
                    }
                }
                getAdapter().notifyTrackChanged(track);
                // Feed the downloaded track into the playing queue when the
                // player holds this playlist; its position is the number of
                // queued tracks that precede it in this list.
                if (!wasOnDevice && PlaylistManager.getInstance().getPlaylistId() == getPlaylistId()) {
                    Set<String> queuedIds = new HashSet<>();
                    for (QueueTrack queued : PlaylistManager.getInstance().getTracks()) {
                        if (queued != null && queued.videoID != null) {
                            queuedIds.add(queued.videoID);
                        }
                    }
                    // Example: full list A, B, C, D with A and C queued. Downloading D counts A
                    // and C before it, so D is inserted at position 2.
                    int position = 0;
                    for (LocalTrack t : getAdapter().getFullData()) {
                        // Identity comparison: the loop stops at the exact object found above.
                        if (t == track) break;
                        if (t.videoId != null && queuedIds.contains(t.videoId)) position++;
                    }
                    EventBus.getDefault().post(
                            new Events.InsertToQueueEvent(track, getPlaylistId(), position));
                }
            }
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoriteToggledEvent(Events.FavoriteToggled event) {
        try {
            if (event == null) return;
            // Any toggle of any track reloads the whole Favorites list, and only while Favorites
            // is the shown source.
            if (playlistID != -101L) return;
            // Reload the Favorites list.
            refresh();
        } catch (Exception ex) {
            try { Diagnostics.w("PlaylistDetail: onFavoriteToggled failed: " + ex.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistDetail: onFavoriteToggled failed"); }
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fishingbanksvolcanoesinfrastructure, container, false);
    }

    @Override
    public void onDelete(LocalTrack track, int pos) {
        super.onDelete(track, pos);
    }

    @Override
    public void onDeleteConfirmation(LocalTrack track, int pos) {
        try {
            Context context = context();
            // No dialog is shown without a context or a track.
            if (context == null || track == null) return;

            String title = StringResolver.get(context, R.string.VolkenkundeStructuringJakartaOfficialYet);

            View view = LayoutInflater.from(context)
                    .inflate(R.layout.zenkovskylocationcubaekspedisi, null);

            ThemeEngine.tintViewTree(view);

            ((TextView) view.findViewById(R.id.remainsmanagementfoundimmigrants))
                    .setText(title);

            TextView message = view.findViewById(R.id.volhistoricalunderstandlargegenomic);
            String trackTitle = track.title != null ? track.title : "";
            message.setText(trackTitle);

            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .create();

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            ((Button) view.findViewById(R.id.southwestpenetratingpesantren))
                    .setText(StringResolver.get(context, R.string.ConduitMelvilleReliableCorrectGeographyname));
            view.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(v -> {
                Diagnostics.tap("PlaylistDetail", "remove-cancel");
                dialog.dismiss();
            });

            ((Button) view.findViewById(R.id.sustaingedejapanoriginallydel))
                    .setText(StringResolver.get(context, R.string.HominidaeWorkingWritersClosely));
            view.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(v -> {
                Diagnostics.tap("PlaylistDetail", "remove-confirm");
                Haptics.heavy(context);
                // getPlaylistId is read when the button is pressed, so removal targets the source
                // shown at that moment.
                MediaLibrary.getInstance().deletePlaylistTracks(
                        context, getPlaylistId(), track);
                dialog.dismiss();
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public void onDestroyView() {
        // Hand back a pending queue rebuild and drop scheduled callbacks.
        handOffPendingQueueRebuild();
        // Also cancels the sorted-add runnable when the hand-off returned early on a non-positive
        // claim, and drops the pending delete refresh, so neither fires after the view is gone.
        try { sortedAddDebounceHandler.removeCallbacks(sortedAddDebounceRunnable); } catch (Exception ignored) { }
        try { deleteRefreshDebounceHandler.removeCallbacks(deleteRefreshDebounceRunnable); } catch (Exception ignored) { }
        super.onDestroyView();
    }

    @Override
    protected void onItemReorder(LocalTrack track, int from, int to) {
        try {
            // In windowed mode the queue is rebuilt instead of moved locally.
            boolean windowed = maybeScheduleWindowedReorderRebuild();
            if (!windowed) {
                // Otherwise the player is told to move the track to the queue index derived from
                // the drop position.
                int index = calculateMediaIndex(to);
                EventBus.getDefault().post(new Events.ReorderEvent(index, playlistID, track.videoId));
            }

            Diagnostics.d("Playlist track reorder: from=" + from + " to=" + to + " playlistId=" + playlistID);
            // Persisted in both branches; persistReorder snapshots the adapter's order as it
            // stands at this call.
            persistReorder();
        } catch (Exception ex) {
            Diagnostics.w(ex);
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public void onMoveToTop(LocalTrack track) {
        Diagnostics.d("PlaylistDetail: moveToTop id=" + track.videoId + " playlistId=" + playlistID);
        try {
            // Same windowed-mode skip as onItemReorder above.
            boolean windowed = maybeScheduleWindowedReorderRebuild();
            if (!windowed) {
                // Index 0 asks the player to move the track to the front of its queue.
                EventBus.getDefault().post(new Events.ReorderEvent(0, playlistID, track.videoId));
            }
            persistReorder();
        } catch (Exception ex) {
            Diagnostics.w(ex);
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public void onPlay(List<LocalTrack> tracks, String startFromID) {
        CrashReporter.add("Fragment Playlist Detail", "Clicked play.");

        Diagnostics.d(
            "EighteenEmergingHeibergGeographyname: play startFromID=" + startFromID +
                " trackCount=" + tracks.size() +
                " playlistId=" + playlistID);
        try {
            // Only seek when this playlist is already playing and holds the track.
            boolean contains = PlaylistManager.getInstance().contains(startFromID);
            // All four conditions must hold: the service is running, the player holds this source,
            // the adapter shows a playing row, and the track is queued. Otherwise sendPlayCommand
            // starts playback from startFromID with the given tracks.
            if (PlaybackService.isRunning()
                    && PlaylistManager.getInstance().getPlaylistId() == getPlaylistId()
                    && getAdapter() != null && getAdapter().findPlayingAdapterPosition() >= 0
                    && contains) {
                // The generation is bumped for a seek as well; onAddToPlaylistEvent and
                // onPlaylistSortModeChangedEvent read this counter.
                PlaylistManager.bumpPlayRequestGen();
                EventBus.getDefault().post(new Events.SeekToTrackEvent(startFromID));
            } else {
                sendPlayCommand(startFromID, tracks);
            }
        } catch (Exception ex) {
            Diagnostics.e(ex);
            Logger.printStackTrace(ex);
            Toast.makeText(context(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayCountChangedEvent(Events.PlayCountChangedEvent event) {
        // Full reset (videoId == null) only. Reload the lists whose content
        // or order depends on play counts.
        try {
            if (event == null || event.videoId != null) return;
            long pid = getPlaylistId();
            // Java binds && tighter than ||, so this reads: Most Listened always, or a user
            // playlist or Favorites whose sort mode is 3. For example, Favorites in mode 1 is not
            // reloaded.
            boolean shouldRefresh = (pid == -100L)
                    || (pid > 0
                    || pid == -101L)
                    && PlaylistSortPrefs.getPlaylistSortMode(context(), pid) == 3;
            if (!shouldRefresh) return;
            refresh();
        } catch (Exception ex) {
            Diagnostics.w("EighteenEmergingHeibergGeographyname: stats reset refresh failed: "
                    + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            Logger.printStackTrace(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayEvent(Events.PlayEvent event) {
        try {
            // Rows are marked only while the player holds this source. PLAYING and BUFFERING both
            // show as playing, PAUSED as paused; any other status, or a missing track, clears the
            // marker.
            if (getAdapter()!= null&&
                PlaylistManager.getInstance().getPlaylistId() == getPlaylistId()) {

                if ((event.status == Events.PlayEvent.PlayStatus.PLAYING || event.status == Events.PlayEvent.PlayStatus.BUFFERING) &&
                    event.track != null) {
                    getAdapter().setPlaying(event.track.id);

                } else if (event.status == Events.PlayEvent.PlayStatus.PAUSED &&
                    event.track != null) {
                    getAdapter().setPaused(event.track.id);

                } else {
                    getAdapter().setStopped();
                }
            } else {
                // Playback of another source clears any marker left on this list.
                if (getAdapter()!= null)
                    getAdapter().setStopped();
            }
        } catch (Exception ex) { Diagnostics.e(ex); Logger.printStackTrace(ex); }
    }

    @Override
    public void onPlayFileNotFoundError(LocalTrack track, int pos) {
        try {
            CrashReporter.add("Fragment Playlist Detail", "File not found.");

            Diagnostics.w("File not found: id=" + track.videoId + " playlistId=" + playlistID);

            Context context = context();
            if (context == null) {
                return;
            }

            // The removal action depends on the source: Favorites unfavorite,
            // user playlists remove the row, Most Listened offers none.
            String custom = null;
            Runnable callback = null;
            long src = getPlaylistId();
            if (src == -101L) {
                custom = StringResolver.get(context, R.string.EcosystemsPrepareNicoleAuthorities);
                // Favorites removal unfavorites the track by video id through the asynchronous
                // database call.
                callback = () -> {
                    try {
                        DatabaseHelper.getInstance(context).removeFavoriteAsync(track.videoId);
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                };
            } else if (src == -100L) {
                // Most Listened passes null for both label and callback, so no removal action is
                // supplied.
                callback = null;
            } else {
                custom = StringResolver.get(context, R.string.VolkenkundeStructuringJakartaOfficialYet);
                callback = () -> {
                    try {
                        // src was captured when the dialog was built, so the row is removed from
                        // that playlist even if the fragment switched since.
                        MediaLibrary.getInstance().deletePlaylistTracks(
                                context, src, track);
                    } catch (Exception ex) {
                        Logger.printStackTrace(ex);
                    }
                };
            }

            // Download and stream actions are passed for every source; only the custom removal
            // label and callback vary.
            MissingFileDialog.show(
                    context,
                    track,
                    "PlaylistDetail",
                    StringResolver.get(context, R.string.FicusSpreadSevernyHdlitem),
                    () -> onDownloadFromMissingLocal(track),
                    () -> doStream(track),
                    custom,
                    callback);
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            Toast.makeText(context(), StringResolver.get(context(), R.string.KitabaTraditionsErlyConcepts), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlayVideo(LocalTrack track) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistContentChangedEvent(Events.PlaylistContentChangedEvent event) {
        // While paused only latch; onResume refreshes once.
        try {
            if (event == null || event.playlistId != getPlaylistId()) return;
            if (!isResumed()) { importUpdateMissedWhilePaused = true; return; }
            // The banner is updated before the reload is queued, so the counter reflects the new
            // state at once.
            updateImportProgressUI();
            refresh();
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistShareItemResolvedEvent(Events.PlaylistShareItemResolvedEvent event) {
        try {
            if (event == null || event.playlistId != getPlaylistId()) return;
            // While paused only latch; onResume refreshes once.
            if (!isResumed()) {
                importUpdateMissedWhilePaused = true;
                return;
            }
            // Counter first, then patch the row title in place.
            updateImportProgressBannerCounter();
            // Only the row title changes in place; no reload is run for each resolved item.
            if (event.newTitle != null && !event.newTitle.isEmpty() && getAdapter() != null) {
                getAdapter().updateTrackTitle(event.videoId, event.newTitle);
            }
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistSortModeChangedEvent(Events.PlaylistSortModeChangedEvent event) {
        try {
            if (event == null || event.playlistId != playlistID) return;
            // Snapshot the play request generation on receipt.
            long snapshotGen = PlaylistManager.currentPlayRequestGen();
            applyDragDropForSortMode();
            // Sets the flag that refresh consumes: that load shows no spinner and goes through
            // applyAnimatedRefresh.
            requestAnimatedNextLoad();

            // Reload so the new sort takes effect, then rebuild the player
            // queue when it holds this playlist.
            refresh(() -> {
                try {
                    // playlistID is read at callback time; if the player holds another source or
                    // the view is gone, no queue work is done.
                    if (PlaylistManager.getInstance().getPlaylistId() != playlistID || getAdapter() == null)
                        return;
                    List<LocalTrack> trackList = getAdapter().getFullData();
                    if (trackList == null || trackList.isEmpty()) return;

                    // Large playlists (except Most Listened) get a windowed queue.
                    if (trackList.size() > 2000 && playlistID != -100L) {
                        MainActivity ma = getMainActivity();
                        QueueTrack currentTrack0 = (ma != null) ? ma.getCurrentTrack() : null;
                        String currentVideoId0 = (currentTrack0 != null) ? currentTrack0.videoID : null;
                        ArrayList<QueueTrack> windowed = buildWindowedQueueTracks(trackList, currentVideoId0);
                        if (windowed != null && !windowed.isEmpty()) {
                            QueueController.commitSortedQueueRebuild(playlistID, windowed, currentVideoId0, snapshotGen);
                        }
                        return;
                    }

                    // Smaller playlists: post the bare video ids.
                    ArrayList<String> videoIds = new ArrayList<>(trackList.size());
                    for (LocalTrack t : trackList) {
                        if (t != null && t.videoId != null) videoIds.add(t.videoId);
                    }
                    if (!videoIds.isEmpty() && playlistID != -100L)
                        EventBus.getDefault().post(new Events.QueueRebuildEvent(playlistID, videoIds));
                }
                catch (Exception exInner) {
                    try { Diagnostics.w("PlaylistDetail: queueRebuild post failed: " + exInner.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("PlaylistDetail: queueRebuild post failed"); }
                    Logger.printStackTrace(exInner);
                }
            });
        } catch (Exception ex) {
            try { Diagnostics.w("PlaylistDetail: sortModeChanged failed: " + ex.getMessage()); }
            catch (Exception ignored) { Diagnostics.w("PlaylistDetail: sortModeChanged failed"); }
            Logger.printStackTrace(ex);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveFromPlaylistEvent(Events.RemoveFromPlaylistEvent event) {
        try {
            if (getAdapter() == null || event.playlistId != getPlaylistId()) return;
            // Removes from both the filtered and full lists, so the row does not come back when
            // the search is cleared. Every row with that video id goes, and a null event id
            // removes nothing.
            getAdapter().getData().removeIf(t -> event.videoId != null && event.videoId.equals(t.videoId));
            getAdapter().getFullData().removeIf(t -> event.videoId != null && event.videoId.equals(t.videoId));
            getAdapter().safeNotifyDataSetChanged();
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The playing marker is synced before any reload is queued.
        updateLocalPlaylistsFromService();
        if (playlistID == -100L) {
            // Most Listened is recomputed on every resume.
            refresh();
        } else if (!PlaylistResolveTracker.isActive(playlistID)
                && !importUpdateMissedWhilePaused && !deleteRefreshMissedWhilePaused) {
            // Nothing was missed; refresh only to recover from a newly
            // granted audio permission.
            if (pendingPermissionRefresh
                    && MainActivity.isAudioPermissionGranted(getContext())) {
                // Cleared first so a later resume does not repeat the recovery. The placeholder is
                // redrawn because the permission prompt and its click handler are still in place.
                pendingPermissionRefresh = false;
                try {
                    applyEmptyStateForPlaylist(getView() != null
                            ? getView().findViewById(R.id.awakeningyetcoupleslorecurrent) : null);
                } catch (Exception ex) {
                    try { Diagnostics.w("PlaylistDetail: permission-recovery empty-state failed: " + ex.getMessage()); }
                    catch (Exception ignored) { Diagnostics.w("PlaylistDetail: permission-recovery empty-state failed"); }
                    Logger.printStackTrace(ex);
                }
                refresh();
            }
        } else {
            // An import is running or an update was missed while paused.
            importUpdateMissedWhilePaused = false;
            deleteRefreshMissedWhilePaused = false;
            refresh();
        }
        // Runs on every resume, to show or hide the banner for an import that started or ended
        // while away.
        updateImportProgressUI();

        // The auto-sync check also runs on every resume, after any reload was queued.
        maybeKickAutoSync();
    }

    @Override
    public void onStop(LocalTrack item) {
        // This overload is the list's per-track stop callback with a LocalTrack argument, not the
        // no-argument fragment lifecycle onStop.
        CrashReporter.add("Fragment Playlist Detail", "onStop.");

        Diagnostics.d("PlaylistDetail: stop id=" + item.videoId);
        sendStopCommand();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackDeletedEvent(Events.TrackDeletedEvent event) {
        // Removes a deleted track from this playlist on the worker thread,
        // unless the playlist is synced.
        try {
            // The strip runs only for positive user playlists, events of this fragment's type, and
            // deletions that ask for playlist removal; Favorites and Most Listened skip it.
            if (getPlaylistId() > 0 && event.type == getType() && event.removeFromPlaylists) {
                final long myPlaylistId = getPlaylistId();
                final LocalTrack track = event.trackLocal;
                final Context appContext = (context() != null) ? context().getApplicationContext() : null;
                if (appContext != null) {
                    refreshExecutor.execute(() -> {
                        // The synced verdict is memoised per playlist id.
                        boolean myPlaylistSynced = false;
                        try {
                            // In limited mode the database is not asked, and the playlist counts
                            // as not synced.
                            if (!LimitedModeGate.isLimited()) {
                                if (trackDeleteSyncedMemoPid == myPlaylistId) {
                                    myPlaylistSynced = trackDeleteSyncedMemoVerdict;
                                } else {
                                    myPlaylistSynced =
                                            DatabaseHelper.getInstance(appContext).isPlaylistSynced(myPlaylistId);
                                    trackDeleteSyncedMemoPid = myPlaylistId;
                                    trackDeleteSyncedMemoVerdict = myPlaylistSynced;
                                }
                            }
                        } catch (Exception ignored) { }
                        // Synced playlists keep the row; any other playlist has the track removed
                        // through MediaLibrary, still on the worker.
                        if (!myPlaylistSynced) {
                            try {
                                MediaLibrary.getInstance().deletePlaylistTracks(appContext, myPlaylistId, track);
                            } catch (Exception ex) {
                                try { Diagnostics.w("PlaylistDetail: deferred playlist strip failed: " + ex.getMessage()); }
                                catch (Exception ignored) { Diagnostics.w("PlaylistDetail: deferred playlist strip failed"); }
                                Logger.printStackTrace(ex);
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }

        try {
            // This part runs for every event of this type, whatever the source, so the list
            // reloads even when the strip above was skipped.
            if (event.type != getType()) return;
            // While paused only latch; otherwise coalesce delete bursts (250 ms).
            boolean latchedWhilePaused = !isResumed();
            if (latchedWhilePaused) { deleteRefreshMissedWhilePaused = true; }
            else {
                deleteRefreshDebounceHandler.removeCallbacks(deleteRefreshDebounceRunnable);
                // Example: five deletes 100 ms apart keep rescheduling the runnable, and one
                // refresh runs 250 ms after the last.
                deleteRefreshDebounceHandler.postDelayed(deleteRefreshDebounceRunnable, 250L);
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.deadaveragingaveraging);
        recyclerView.setLayoutManager(new LinearLayoutManager(context()));
        // Fixed size tells the list that adapter changes do not alter its own size, and the null
        // animator stops rows from animating on notify calls.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);

        // The adapter starts empty with type 0 and this source's id; rows arrive through refresh.
        setAdapter(new TrackListAdapter(this, 0, getPlaylistId()));
        getAdapter().setData(new ArrayList<>());
        recyclerView.setAdapter(getAdapter());

        // Points isHandlingQueueFor at this instance; the weak reference does not keep the
        // fragment reachable after it goes away.
        sActiveRef= new WeakReference<>(this);

        // Forward touches on the import-progress banner to the list so a
        // scroll started on it moves the tracks.
        {
            View banner = view.findViewById(R.id.originwijayaorchidisbnjasa);
            if (banner != null) {
                banner.setOnTouchListener((v, ev) -> {
                    if (recyclerView != null) recyclerView.onTouchEvent(ev);
                    // Returning true consumes every touch on the banner row, so the row itself
                    // handles no clicks.
                    return true;
                });
            }
        }

        // Info dialog for the import banner.
        {
            View banner = view.findViewById(R.id.harringansirbrillremain);
            if (banner != null) {
                banner.setOnClickListener(v -> {
                    Diagnostics.tap("PlaylistDetail", "import-progress/info");
                    showImportProgressInfoDialog();
                });
            }
        }

        // No load while the audio permission is missing.
        if (applyEmptyStateForPlaylist(view.findViewById(R.id.awakeningyetcoupleslorecurrent))) {
            refresh();
        }

        super.onViewCreated(view, savedInstanceState);

        applyDragDropForSortMode();
    }

    @Override
    void refresh() {
        refresh(null, null);
    }

    void refresh(@Nullable Runnable onLoaded) {
        refresh(onLoaded, null);
    }

    /**
     * Loads the current source on the worker and applies it on the UI thread.
     * {@code onLoaded} runs after the data was applied; {@code onDiscarded}
     * runs instead when the fragment switched to another source meanwhile.
     */
    private void refresh(@Nullable Runnable onLoaded, @Nullable Runnable onDiscarded) {
        try {
            // Before a view exists there is nothing to load into.
            if (getAdapter() == null) return;
            // Consumed here, so one requestAnimatedNextLoad affects exactly one load.
            boolean animate = consumeAnimateNextLoad();
            // Animated refreshes show no spinner.
            if (!animate) showLoadingSpinner();
            // Capture once so the worker and UI callbacks know which source
            // this load was for.
            final Context context = context();
            final long startedFor = playlistID;
            Diagnostics.d("EighteenEmergingHeibergGeographyname: refresh playlistId=" + startedFor);
            final long t0 = System.currentTimeMillis();
            refreshExecutor.execute(() -> {
                try {
                    final long tWorkerStart = System.currentTimeMillis();
                    List<LocalTrack> tracks;
                    // Source dispatch: -100 and -101 build lists from play history and favorites,
                    // and any other id reads playlist rows.
                    if (startedFor == -100L)
                        tracks = loadSmartPlaylistTracks(context);
                    else if (startedFor == -101L)
                        tracks = loadFavoritesTracks(context);
                    else
                        tracks = MediaLibrary.getInstance().getPlaylistTracks(context, startedFor);

                    // Tracks without a uri are not on the device.
                    for (LocalTrack track : tracks)
                        if (track.uri == null)
                            track.existsOnDevice = false;

                    // Sorting happens on the worker, so the adapter receives the final order.
                    // Import placeholders are applied after it, so mode 1 orders importing rows by
                    // their stored titles, not the placeholder text.
                    applyPlaylistSortMode(context, startedFor, tracks);

                    // Overlay placeholder titles for tracks still being imported.
                    applyImportProgressPlaceholders(context, startedFor, tracks);

                    // Cache the synced flag on the adapter while on the worker.
                    boolean synced = false;
                    try {
                        if (startedFor > 0 && !LimitedModeGate.isLimited())
                            synced = DatabaseHelper.getInstance(context).isPlaylistSynced(startedFor);
                        final TrackListAdapter a = getAdapter();
                        final boolean finalSynced = synced;
                        // The synced flag is cached only when the source is unchanged; otherwise a
                        // newer load owns the adapter's flag.
                        if (a != null && startedFor == playlistID)
                            a.setPlaylistSyncedCached(finalSynced);
                    } catch (Exception ignored) { Logger.printStackTrace(ignored); }

                    final long tWorkerEnd = System.currentTimeMillis();
                    // If the fragment is detached, the result is dropped and neither onLoaded nor
                    // onDiscarded runs.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Stale-load guard: drop the result if the source changed meanwhile.
                            if (startedFor != playlistID) {
                                Diagnostics.d("EighteenEmergingHeibergGeographyname: stale load dropped plId=" + startedFor + " current=" + playlistID);
                                if (onDiscarded != null) {
                                    try { onDiscarded.run(); }
                                    catch (Exception e) {
                                        try { Diagnostics.w("PlaylistDetail: onDiscarded callback failed: " + e.getMessage()); }
                                        catch (Exception ignored) { Diagnostics.w("PlaylistDetail: onDiscarded callback failed"); }
                                        Logger.printStackTrace(e);
                                    }
                                }
                                return;
                            }
                            // The spinner is hidden only for a load that is applied; a discarded
                            // load leaves it to the newer one.
                            hideLoadingSpinner();
                            if (getAdapter() != null) {
                                // queueMs: request → worker start; sqlMs: worker
                                // start → load done; uiWaitMs: load done → UI
                                // handler; totalMs: request → UI handler.
                                long tUiStart = System.currentTimeMillis();
                                Diagnostics.d("EighteenEmergingHeibergGeographyname: loaded trackCount=" + tracks.size() + " playlistId=" + startedFor + " queueMs=" + (tWorkerStart - t0) + " sqlMs=" + (tWorkerEnd - tWorkerStart) + " uiWaitMs=" + (tUiStart - tWorkerEnd) + " totalMs=" + (tUiStart - t0));
                                // Animated loads go through applyAnimatedRefresh; plain loads
                                // replace the data and rebind the whole list.
                                if (animate) applyAnimatedRefresh(tracks);
                                else {
                                    getAdapter().setData(tracks);
                                    getAdapter().safeNotifyDataSetChanged();
                                }
                                // After the data is set, the playing marker, banner, search and
                                // file-existence checks run against the new rows, then onLoaded.
                                updateLocalPlaylistsFromService();
                                updateImportProgressUI();
                                setupSearch();
                                checkTracksExistence(tracks);
                                if (onLoaded != null) {
                                    try { onLoaded.run(); }
                                    catch (Exception e) {
                                        try { Diagnostics.w("PlaylistDetail: onLoaded callback failed: " + e.getMessage()); }
                                        catch (Exception ignored) { Diagnostics.w("PlaylistDetail: onLoaded callback failed"); }
                                        Logger.printStackTrace(e);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A worker failure hides the spinner but calls neither onLoaded nor
                    // onDiscarded.
                    Diagnostics.w(ex);
                    Logger.printStackTrace(ex);
                    try {
                        if (getActivity() != null)
                            getActivity().runOnUiThread(this::hideLoadingSpinner);
                    } catch (Exception ee) { Logger.printStackTrace(ee); }
                }
            });
        } catch (Exception ex) {
            Diagnostics.e(ex);
            Diagnostics.reportCritical(ex);
            Logger.printStackTrace(ex);
        }
    }

    /** Dialog explaining the import progress banner. */
    private void showImportProgressInfoDialog() {
        try {
            final Context ctx = context();
            if (ctx == null) return;
            View v = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(v);
            ((TextView) v.findViewById(R.id.remainsmanagementfoundimmigrants))
                    .setText(StringResolver.get(ctx, R.string.JiaEvolvedCourseCriticallySheltered));
            ((TextView) v.findViewById(R.id.volhistoricalunderstandlargegenomic))
                    .setText(StringResolver.get(ctx, R.string.WartySparrowContrastDirections));
            final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }
            View cancel = v.findViewById(R.id.southwestpenetratingpesantren);
            // Reuses the two-button layout with cancel hidden, leaving one dismiss action.
            if (cancel != null) cancel.setVisibility(View.GONE);
            Button action = v.findViewById(R.id.sustaingedejapanoriginallydel);
            action.setText(StringResolver.get(ctx, R.string.BeforeIntroducingAceh));
            // The action button wears the theme's primary colour.
            action.setBackgroundTintList(ColorStateList.valueOf(
                    ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                            ContextCompat.getColor(ctx, R.color.myPrimaryColor))));
            action.setOnClickListener(x -> dialog.dismiss());
            WindowGuard.safeShow(dialog);
        } catch (Exception e) {
            try { Diagnostics.w("PlaylistDetail: import-info dialog failed: " + e.getMessage()); }
            catch (Exception ignored) { }
            Logger.printStackTrace(e);
        }
    }

    /** @param text lowercased input (callers lowercase both sides). */
    private static String stripTurkish(String text) {
        // Strip every combining mark so plain ASCII still matches accented
        // text, then fold the two Turkish letters NFD cannot decompose:
        // dotless ı → i, soft ğ → g.
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replace('ı', 'i')
                .replace('ğ', 'g');
    }

    /** Updates only the counter text of the import progress banner. */
    private void updateImportProgressBannerCounter() {
        try {
            View v = getView();
            // Unlike updateImportProgressUI, it changes no visibility and does not scroll. It does
            // nothing when there is no view, counter or tracker entry, and exceptions are
            // swallowed.
            if (v == null) return;
            TextView count = v.findViewById(R.id.fishingsuggestedpanaitanimmigrated);
            if (count == null) return;
            PlaylistResolveTracker.Progress p = PlaylistResolveTracker.get(getPlaylistId());
            if (p == null) return;
            // Example: 12 of 40 items resolved passes 12 and 40 into the localized counter format.
            count.setText(String.format(
                    StringResolver.get(context(), R.string.PapuaDemonsDoipnas),
                    p.resolved.get(), p.total));
        } catch (Exception ignored) { }
    }

    /** Shows / updates the import-progress banner. */
    private void updateImportProgressUI() {
        try {
            View v = getView();
            if (v == null) return;
            View container = v.findViewById(R.id.geriatrictradersrankfactbook);
            View row       = v.findViewById(R.id.originwijayaorchidisbnjasa);
            TextView count = v.findViewById(R.id.fishingsuggestedpanaitanimmigrated);
            ProgressBar bar = v.findViewById(R.id.partsmerapibothsanskritproficiency);
            // Without the container or row the banner cannot be shown, so nothing changes,
            // lastImportBannerVisible included.
            if (container == null || row == null) return;

            long pid = getPlaylistId();
            PlaylistResolveTracker.Progress p = PlaylistResolveTracker.get(pid);
            // No tracker entry means no running import: both views are hidden and the flag is
            // reset, so the next import scrolls to the top again.
            if (p == null) {
                container.setVisibility(View.GONE);
                row.setVisibility(View.GONE);
                lastImportBannerVisible = false;
                return;
            }
            // The resolved counter is atomic and advanced elsewhere; it is read once so the text
            // uses a single value.
            int resolved = p.resolved.get();

            if (count != null) {
                count.setText(String.format(
                        StringResolver.get(context(), R.string.PapuaDemonsDoipnas),
                        resolved, p.total));
            }
            // Tint the indeterminate progress bar with the theme's primary colour.
            if (bar != null) {
                bar.setIndeterminateTintList(ColorStateList.valueOf(
                        ThemeEngine.colorOrFallback(ColorSlot.PRIMARY,
                                ContextCompat.getColor(context(), R.color.myPrimaryColor))));
            }
            container.setVisibility(View.VISIBLE);
            row.setVisibility(View.VISIBLE);
            // Scroll the list to its top once when the banner appears.
            if (!lastImportBannerVisible && recyclerView != null) {
                recyclerView.scrollToPosition(0);
            }
            lastImportBannerVisible = true;
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
    }

    /**
     * Opens the mass add/remove dialog for this playlist. Uses the local
     * tracks fragment's data when available, otherwise loads all tracks on a
     * background thread.
     */
    void addMass() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Prefers a copy of the local tracks fragment's full list, taken on the UI thread. A
        // missing or empty list makes the background thread load every track instead.
        ArrayList<LocalTrack> preTracks = null;
        try {
            MainActivity mainActivity = getMainActivity();
            TrackListFragment localTracksFragment = (mainActivity != null) ? mainActivity.getLocalTracksFragment() : null;
            TrackListAdapter localAdapter = (localTracksFragment != null) ? localTracksFragment.getAdapter() : null;
            if (localAdapter != null) {
                List<LocalTrack> fullData = localAdapter.getFullData();
                if (fullData != null && !fullData.isEmpty()) {
                    preTracks = new ArrayList<>(fullData);
                }
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        }
        final ArrayList<LocalTrack> localTracks = preTracks;
        new Thread(() -> {
            try {
                ArrayList<LocalTrack> tracks = (localTracks != null)
                        ? localTracks : MediaLibrary.getInstance().getTracks(context());
                HashSet<String> ids = new HashSet<>();
                // The playlist's current video ids decide which rows of the dialog start checked.
                for (LocalTrack t : MediaLibrary.getInstance().getPlaylistTracks(context(), getPlaylistId())) {
                    if (t.videoId != null) ids.add(t.videoId);
                }
                activity.runOnUiThread(() -> {
                    // isAdded stops the dialog from opening if the fragment was removed while the
                    // data loaded.
                    if (isAdded()) addMassDialog(tracks, ids);
                });
            } catch (Exception ex) {
                try { Diagnostics.w("PlaylistDetail: addMass fetch failed: " + ex.getMessage()); }
                catch (Exception ignored) { Diagnostics.w("PlaylistDetail: addMass fetch failed"); }
                Logger.printStackTrace(ex);
            }
        }, "addMass-fetch").start();
    }

    /** Bulk-remove for multi-select. Confirms with the user, refuses on a
     * synced playlist, then removes the selected tracks in one transaction
     * and posts one <code>RemoveFromPlaylistEvent</code> per track. */
    @Override
    void deleteSelectedTracks() {
        try {
            if (getAdapter() == null || !getAdapter().isMultiSelectMode()) return;
            List<LocalTrack> selected = getAdapter().getSelectedTracks();
            if (selected.isEmpty()) return;
            final int n = selected.size();

            final Context ctx = context();
            if (ctx == null) return;
            String title = StringResolver.get(ctx, R.string.VolkenkundeStructuringJakartaOfficialYet);
            // The message is picked by count, singular for 1 and plural otherwise, then formatted
            // with n.
            String message = String.format(
                    StringResolver.get(ctx, n == 1 ? R.string.PramoedyaGuineaTerritory : R.string.ReferGrowingClear), n);

            View v = LayoutInflater.from(ctx).inflate(R.layout.zenkovskylocationcubaekspedisi, null);
            ThemeEngine.tintViewTree(v);
            ((TextView) v.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(title);
            ((TextView) v.findViewById(R.id.volhistoricalunderstandlargegenomic)).setText(message);
            final AlertDialog dialog = new AlertDialog.Builder(ctx).setView(v).create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            }

            ((Button) v.findViewById(R.id.southwestpenetratingpesantren))
                    .setText(StringResolver.get(ctx, R.string.ConduitMelvilleReliableCorrectGeographyname));
            v.findViewById(R.id.southwestpenetratingpesantren).setOnClickListener(x -> {
                Diagnostics.tap("PlaylistDetail", "bulk-remove-cancel");
                dialog.dismiss();
            });

            ((Button) v.findViewById(R.id.sustaingedejapanoriginallydel))
                    .setText(StringResolver.get(ctx, R.string.HominidaeWorkingWritersClosely));
            v.findViewById(R.id.sustaingedejapanoriginallydel).setOnClickListener(x -> {
                Diagnostics.tap("PlaylistDetail", "bulk-remove-confirm");
                Haptics.heavy(ctx);
                final Context app = ctx.getApplicationContext();
                final long pid = getPlaylistId();
                // The synced check runs on the UI thread at confirm time. A synced user playlist
                // gets a toast and loses nothing, and multi-select stays on.
                if (pid > 0 && !LimitedModeGate.isLimited()
                        && DatabaseHelper.getInstance(app).isPlaylistSynced(pid)) {
                    Toast.makeText(app,
                            StringResolver.get(app, R.string.CommencedNativeShownProvinsiArrival),
                            Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    return;
                }
                // The selection is copied before exitMultiSelect, so the worker iterates a list
                // this method owns.
                final List<LocalTrack> snapshot = new ArrayList<>(selected);
                exitMultiSelect();
                dialog.dismiss();
                refreshExecutor.execute(() -> {
                    try {
                    DatabaseHelper db = DatabaseHelper.getInstance(app);
                    SQLiteDatabase sqlDb = db.getWritableDatabase();
                    sqlDb.beginTransaction();
                    try {
                        for (LocalTrack track : snapshot) {
                            // Results are not counted; every selected track gets an event
                            // afterwards, whether or not a row was deleted.
                            db.removeTrackFromPlaylist(track.videoId, pid);
                        }
                        sqlDb.setTransactionSuccessful();
                    } finally {
                        sqlDb.endTransaction();
                    }
                    // Posted from the worker after commit; EventBus delivers them to MAIN
                    // subscribers such as onRemoveFromPlaylistEvent on the main thread. If the
                    // transaction throws, no events are posted.
                    for (LocalTrack track : snapshot) {
                        EventBus.getDefault().post(new Events.RemoveFromPlaylistEvent(track.videoId, pid));
                    }
                    } catch (Exception ex) {
                        try { Diagnostics.w("PlaylistDetail: bulk-remove failed: " + ex.getMessage() + " pid=" + pid); }
                        catch (Exception ignored) { Diagnostics.w("PlaylistDetail: bulk-remove failed"); }
                        Logger.printStackTrace(ex);
                    }
                });
            });

            WindowGuard.safeShow(dialog);
        } catch (Exception ex) { Logger.printStackTrace(ex); }
    }

    /** Source id: a playlist id, or -100 (Most Listened) / -101 (Favorites). */
    @Override
    long getPlaylistId() {
        return playlistID;
    }

    @Override
    int getType() {
        // Type 0 matches the TrackListAdapter created in onViewCreated and filters the download and
        // delete events handled here.
        return 0;
    }

    /**
     * Any failure answers false after logging.
     */
    boolean isTrackInPlaylist(LocalTrack track) {
        try {
            return MediaLibrary.getInstance().isTrackInPlaylist(context(), track, getPlaylistId());
        } catch (Exception e) {
            Diagnostics.w(e);
            Logger.printStackTrace(e);
            return false;
        }
    }

    /** Syncs the adapter's playing / paused / stopped marker with the player. */
    void updateLocalPlaylistsFromService() {
        // Needs the activity, its MediaController, a current track and an adapter; if any is
        // missing, the marker is left as it is.
        try {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                MediaController controller = mainActivity.mController;
                QueueTrack currentTrack = mainActivity.getCurrentTrack();
                if (getAdapter() != null && controller != null && currentTrack != null) {
                    // Ready with playWhenReady shows playing, ready without it shows paused, and
                    // any other state shows stopped.
                    if (PlaylistManager.getInstance().getPlaylistId() == getPlaylistId()) {
                        int playbackState = controller.getPlaybackState();
                        // 3 = Player.STATE_READY
                        if (playbackState == 3 && controller.getPlayWhenReady()) {
                            getAdapter().setPlaying(currentTrack.id);
                        } else if (playbackState == 3) {
                            getAdapter().setPaused(currentTrack.id);
                        } else {
                            getAdapter().setStopped();
                        }
                    } else {
                        getAdapter().setStopped();
                    }
                }
            }
        } catch (Exception ex) {
            Diagnostics.e(ex);
            Diagnostics.reportCritical(ex);
            Logger.printStackTrace(ex);
        }
    }
}
