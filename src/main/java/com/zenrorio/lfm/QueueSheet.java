/*
 * Shows the queue of a connected media3 MediaController in a bottom sheet and edits it only
 * through custom session commands. Each user action becomes a Bundle with an "op" key and the last
 * known token, sent by sendInternal. The reply's status drives toasts, and when the reply carries
 * a token, its id, title and artist arrays replace rows and upcoming and trigger render. One
 * command runs at a time: busy blocks sends and drags until the reply arrives on the main
 * executor, and controllerGeneration makes replies from a detached controller be ignored. Player
 * and lifecycle events schedule reads or detach the controller, while release tears everything
 * down. A nested SongPicker sheet loads the local library on one background thread, filters it,
 * and sends the chosen ids as an "add" command.
 */
package com.zenrorio.lfm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Instances are made only through the static show methods. The private constructor builds every
 * view, and the instance show then attaches the lifecycle and player listeners, displays the
 * dialog and sends the first read.
 */
public final class QueueSheet {
    /**
     * Caps both the rows kept from a reply and the queue size that the add button and picker
     * allow. For example, a reply with 2500 ids keeps only the first 2000 rows, and a queue of
     * 1990 rows leaves the picker room for 10 more.
     */
    private static final int MAXIMUM_ITEMS = 2000;
    /**
     * Picker filtering stops collecting matches at this count, and the hint then shows a different
     * string than the usual match-count text.
     */
    private static final int SEARCH_RESULTS = 500;
    /**
     * Points at the sheet currently shown, so a second show call is refused and
     * onControllerConnected can find the sheet. release clears it only while it still points to
     * that same instance.
     */
    private static WeakReference<QueueSheet> open = new WeakReference<>(null);

    final MainActivity activity;
    private MediaController controller;
    private final MorphSheet dialog;
    private final View root;
    private final View queueHeader;
    private final HeaderAdapter headerAdapter;
    private final QueueAdapter adapter;
    private final ItemTouchHelper touchHelper;
    /**
     * Main-thread handler that runs the debounced queue refresh and the debounced search, and
     * receives results posted from the library worker.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so the library load and each later filter pass run one after another in
     * order. release shuts it down.
     */
    private final ExecutorService libraryWorker = Executors.newSingleThreadExecutor();
    /**
     * The whole queue as given by the last snapshot reply, in session order; current indexes into
     * it.
     */
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Rows after current, in display order. QueueAdapter shows exactly this list. A drag reorders
     * it locally until the next reply replaces it.
     */
    private final ArrayList<Row> upcoming = new ArrayList<>();

    /**
     * Set once by release. Nearly every callback checks it first, so nothing acts on a torn-down
     * sheet.
     */
    boolean closed;
    /**
     * True while a command is in flight, and also while no controller is attached after
     * detachController. Sends, drags, accessibility moves and the header buttons are all refused
     * while it is set.
     */
    private boolean busy;
    private boolean canUndo;
    /**
     * Value returned with each queue snapshot and sent back with every command. Until one is
     * known, only read may be sent. Drags and the picker compare their saved copy with it to
     * notice a queue that was replaced under them.
     */
    private String token;
    /**
     * Index in rows of the playing item, or -1 when there is none; every row after it is upcoming.
     */
    private int current = -1;
    /**
     * Id of the row being dragged, or -1. It is set on touch-down on the handle and reset when the
     * drag ends.
     */
    private long dragId = -1;
    /**
     * Only used as a marker: it becomes non-negative once onMove really moved the row. clearView
     * works out the real target from rows.
     */
    private long dragTarget = -1;
    /**
     * Token at drag start. A non-null value also means a drag is under way, which postpones queue
     * refreshes.
     */
    private String dragToken;
    /**
     * Package-visible network state: set from NetworkStatus.isWifi when the watch starts, and back
     * to null on release.
     */
    Boolean observedWifi;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Bumped by every search keystroke, each filter call, picker dismissal and release. Filter
     * loops running on the worker compare against it to stop early, which is why it is volatile.
     */
    private volatile int searchGeneration;
    /**
     * The open save-as-playlist prompt, if any, so release can dismiss it.
     */
    private AlertDialog saveDialog;
    /**
     * Sheet of the open song picker, or null. Its presence also blocks opening a second picker.
     */
    private MorphSheet picker;
    private SongPicker pickerContent;
    /**
     * Set when a refresh was requested during a drag; clearView then schedules it once the drag is
     * over.
     */
    private boolean queueRefreshDeferred;
    /**
     * Incremented on each detach. A reply is handled only if this value still equals the one
     * captured when its command was sent.
     */
    private long controllerGeneration;
    /**
     * Completion of the command in flight. It is kept so that detachController can answer it with
     * "disconnected" when the controller goes away before the reply.
     */
    private BiConsumer<String, Bundle> pendingCompletion;
    private View queueViewport;
    private View.OnLayoutChangeListener queueViewportListener;
    /**
     * False until the first render, so the first snapshot always renders, even when it matches the
     * still-empty lists.
     */
    boolean queueRendered;
    /**
     * State is checked again when the posted task runs, because the sheet may have closed, a
     * command may have started, or a drag may have begun since it was posted. A drag turns the
     * refresh into a deferred one.
     */
    final Runnable pendingQueueRefresh = () -> {
        if (!closed && !busy && controller != null && controller.isConnected()) {
            if (dragToken != null) queueRefreshDeferred = true;
            else refresh();
        }
    };
    /**
     * ON_STOP finishes running motions and detaches the controller, leaving busy set until
     * rebindController. ON_DESTROY dismisses the sheet, and the dismiss listener then runs
     * release.
     */
    private final LifecycleEventObserver lifecycle = (source, event) -> {
        if (event == Lifecycle.Event.ON_STOP) {
            QueueSheet.this.dialog.finishMotion();
            if (picker != null) picker.finishMotion();
            detachController();
        } else if (event == Lifecycle.Event.ON_DESTROY) QueueSheet.this.dialog.dismiss();
    };

    /**
     * Timeline, shuffle and item-transition events can all change the queue, so each one schedules
     * a single coalesced read instead of sending a read per event.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onTimelineChanged(Timeline timeline, int reason) { scheduleQueueRefresh(); }
        @Override public void onShuffleModeEnabledChanged(boolean enabled) { scheduleQueueRefresh(); }
        @Override public void onMediaItemTransition(MediaItem item, int reason) { scheduleQueueRefresh(); }
    };

    /**
     * All views are built here, before the dialog is shown. text and control look in root first
     * and then in queueHeader, because the header only joins root once HeaderAdapter binds it into
     * the list.
     */
    private QueueSheet(MainActivity activity, MediaController controller, View source) {
        this.activity = activity;
        this.controller = controller;
        adapter = new QueueAdapter();
        dialog = new MorphSheet();
        root = LayoutInflater.from(activity).inflate(R.layout.napoleoniccorrectlyutcbetiri, null);
        RecyclerView list = root.findViewById(R.id.densearabicapaleogeographichurgronjeaustronesian);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Inflated with the list as parent only to get layout params, without attaching.
        // HeaderAdapter later moves this single view into its row container.
        queueHeader = LayoutInflater.from(activity).inflate(R.layout.desfreevariousmasafumi, list, false);
        headerAdapter = new HeaderAdapter();
        ThemeEngine.tintViewTree(root);
        ThemeEngine.tintViewTree(queueHeader);
        root.setBackground(surface());
        text(R.id.realmyawatheory, R.string.ProseEnvironmenteditFace);
        ImageView savemode = root.findViewById(R.id.morepopsukabumi);
        savemode.setImageTintList(ColorStateList.valueOf(accent()));
        ThemeEngine.markSkip(savemode);
        // The accent tint is applied directly now. The theme binding is added only when
        // ThemeEngine reports it is ready.
        if (ThemeEngine.isReady()) ThemeEngine.get().bind(savemode, ColorSlot.PRIMARY_ON_SURFACE, TintTarget.TINT);
        text(R.id.braginskyadministrationpercenthavingtrain, R.string.AgoNaimDutchAttitudes);
        text(R.id.daendelsgeographyeditland, R.string.VellaPartsSettlementAtkins);
        text(R.id.areajosephproducedbaronggeok, R.string.IndonesianJaringanPermanentLongBibcodepnasp);
        text(R.id.rhinoceroschildrenformforeignfabian, R.string.TangerangArsaText);
        // When LimitedModeGate.isLimited returns true, the save-as-playlist action is removed from
        // the layout entirely.
        control(R.id.rhinoceroschildrenformforeignfabian).setVisibility(LimitedModeGate.isLimited() ? View.GONE : View.VISIBLE);
        TextViewCompat.setCompoundDrawableTintList((TextView) control(R.id.rhinoceroschildrenformforeignfabian), ColorStateList.valueOf(accent()));
        text(R.id.groeneveldtforegoingkuntayuni, R.string.PramoedyaProvinceDisruptDancer);
        // Each of the five header actions gets the accent text colour now, is marked with the
        // PRIMARY_ON_SURFACE role, and is bound to that slot when the theme engine is ready.
        for (int id : new int[]{R.id.braginskyadministrationpercenthavingtrain, R.id.daendelsgeographyeditland, R.id.areajosephproducedbaronggeok, R.id.rhinoceroschildrenformforeignfabian, R.id.groeneveldtforegoingkuntayuni}) {
            TextView label = control(id);
            label.setTextColor(accent());
            ThemeEngine.markRole(label, ColorSlot.PRIMARY_ON_SURFACE);
            if (ThemeEngine.isReady()) ThemeEngine.get().bind(label, ColorSlot.PRIMARY_ON_SURFACE, TintTarget.TEXT);
        }
        text(R.id.centuryseeparisreignscholar, R.string.InitiallyMahaDasarInteriorRegents);
        text(R.id.aprilcashconquered, R.string.ListDasarDevonAlasKhusus);
        text(R.id.presentrailwayskangeanese, R.string.IslandthePercentExtinct);
        ImageButton close = root.findViewById(R.id.needdistincttropicaldescendants);
        close.setImageTintList(ColorStateList.valueOf(ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE, ContextCompat.getColor(activity, R.color.myTextPrimaryColor))));
        ThemeEngine.markSkip(close);
        if (ThemeEngine.isReady()) ThemeEngine.get().bind(close, ColorSlot.ON_SURFACE, TintTarget.TINT);
        close.setContentDescription(str(R.string.PoemKependudukanBawean));
        close.setOnClickListener(v -> { Diagnostics.tap("Queue", "close"); dialog.dismiss(); });

        control(R.id.areajosephproducedbaronggeok).setOnClickListener(v -> { Diagnostics.tap("Queue", "add songs"); showPicker(); });
        // Saving needs two round trips. prepare-save returns a draft and its count, and the dialog
        // later sends save with that draft. Any other status, including "busy", only shows a
        // toast.
        control(R.id.rhinoceroschildrenformforeignfabian).setOnClickListener(v -> {
            Diagnostics.tap("Queue", "save as playlist");
            sendWithResult("prepare-save", new Bundle(), (status, result) -> {
                if ("ok".equals(status)) showSaveDialog(result.getString("draft"), result.getInt("draftCount"));
                else toast(R.string.PositionArrivedIwanConsequently);
            });
        });
        control(R.id.daendelsgeographyeditland).setOnClickListener(v -> { Diagnostics.tap("Queue", "sort menu"); showSort(v); });
        control(R.id.braginskyadministrationpercenthavingtrain).setOnClickListener(v -> { Diagnostics.tap("Queue", "shuffle once"); send("shuffle", new Bundle()); });
        root.findViewById(R.id.groeneveldtforegoingkuntayuni).setOnClickListener(v -> { Diagnostics.tap("Queue", "undo"); send("undo", new Bundle()); });
        // Isolated stable ids map each sub-adapter's ids separately. This keeps the header's
        // Long.MIN_VALUE id from ever clashing with a queue row id.
        ConcatAdapter.Config queueConfig = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .build();
        list.setAdapter(new ConcatAdapter(queueConfig, headerAdapter, adapter));
        // Only vertical moves are allowed and swiping is off. Long press is disabled too, so a
        // drag starts only from the handle's touch listener in QueueAdapter.
        ItemTouchHelper.SimpleCallback queueDrag = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override public boolean isLongPressDragEnabled() { return false; }
            @Override public boolean isItemViewSwipeEnabled() { return false; }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 freezes the row. Nothing can be dragged while a command is in
                // flight, and the header row can never be dragged.
                if (busy) return 0;
                if (viewHolder.getBindingAdapter() != adapter) return 0;
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
                // Rows may only be dropped over other queue rows, never over the header.
                return current.getBindingAdapter() == adapter && target.getBindingAdapter() == adapter;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                if (viewHolder.getBindingAdapter() != adapter || target.getBindingAdapter() != adapter) return false;
                int from = viewHolder.getBindingAdapterPosition();
                int to = target.getBindingAdapterPosition();
                // A drag whose saved token no longer matches began on an older snapshot, so each
                // step is refused. Out-of-range positions, for example during a rebind, are
                // refused as well.
                if (busy
                        || !Objects.equals(dragToken, token)
                        || from < 0
                        || to < 0
                        || from >= upcoming.size()
                        || to >= upcoming.size()) return false;
                // The id stored here is not the target that gets sent. It only flags that a real
                // move took place during this drag.
                dragTarget = upcoming.get(to).id;
                Row row = upcoming.remove(from);
                upcoming.add(to, row);
                // Only upcoming and the adapter change here; rows keeps its pre-drag order, which
                // clearView depends on.
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Runs when the drag ends, whether or not the row moved. A completed move is sent
                // as a single move command, and the next reply replaces the local order.
                super.clearView(recyclerView, viewHolder);
                if (dragId >= 0 && dragTarget >= 0
                        && Objects.equals(dragToken, token)
                        && !busy) {
                    // Finds where the dragged row now sits in the locally reordered upcoming list.
                    int original = -1;
                    for (int index = 0; index < upcoming.size(); index++) {
                        if (upcoming.get(index).id == dragId) {
                            original = index;
                            break;
                        }
                    }
                    if (original >= 0) {
                        // The row that held the dropped slot before the drag is the move target.
                        int absoluteStart = Math.max(0, current + 1);
                        long targetId = rows.get(absoluteStart + original).id;
                        // Equal ids mean the row was dropped back on its own slot, so no command
                        // goes out.
                        if (targetId != dragId) {
                            Diagnostics.tap("Queue", "drag reorder");
                            move(dragId, targetId);
                        }
                    }
                }
                // Drag state is cleared even when nothing was sent, so later touches start fresh
                // and refreshes are no longer deferred.
                dragId = -1;
                dragTarget = -1;
                dragToken = null;
                // A refresh that arrived mid-drag runs now. scheduleQueueRefresh still checks
                // busy, so it yields to the move just sent.
                if (queueRefreshDeferred) {
                    queueRefreshDeferred = false;
                    scheduleQueueRefresh();
                }
            }
        };
        touchHelper = new ItemTouchHelper(queueDrag);
        touchHelper.attachToRecyclerView(list);
        dialog.morph = new DialogMorphTransition(dialog, root, source);
        // An ImageView source gets a rounded origin for the morph.
        if (source instanceof ImageView) dialog.morph.roundOrigin();
        dialog.setMorphContent(root, root.findViewById(R.id.blusttakeshitaken));
        // The count view inside the source pairs with the save icon. An ImageView source with no
        // such child pairs with the icon itself.
        View countSource = source == null ? null : source.findViewById(R.id.communicationratarataboth);
        if (countSource == null && source instanceof ImageView) countSource = source;
        dialog.morph.addPair(countSource, savemode);
        View titleSource = source == null ? null : source.findViewById(R.id.takesorchidrefugestexts);
        // The title pair is resolved later, because the first queue row only exists once a reply
        // has rendered. Position headerAdapter.getItemCount(), which is 1, is the first queue row,
        // and it pairs only when its title text equals the source's.
        dialog.morph.addDeferredPair(titleSource,
                () -> {
                    int index = headerAdapter.getItemCount();
                    RecyclerView.ViewHolder holder =
                            list.findViewHolderForAdapterPosition(index);
                    if (holder != null && titleSource instanceof TextView) {
                        TextView title = holder.itemView.findViewById(
                                R.id.cirebonesediversejanuarysynthesisdedes);
                        if (TextUtils.equals(((TextView) titleSource).getText(), title.getText())) {
                            return title;
                        }
                    }
                    return null;
                });
        View badgeSource = source == null ? null : source.findViewById(R.id.keptprincipalitieswide);
        dialog.morph.addPair(badgeSource, control(R.id.bananalsakhalingededancepusat));
        dialog.setOnCancelListener(cancelled -> Diagnostics.tap("Queue", "dismiss"));
        // Every way the sheet closes runs release through this listener.
        dialog.setOnDismissListener(cancelled -> release());
    }

    public static void show(MainActivity activity, MediaController controller) {
        show(activity, controller, null);
    }

    public static void show(MainActivity activity, MediaController controller, View source) {
        Diagnostics.tap("Player", "queue");
        // A finishing or destroyed activity gets nothing, not even a toast.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // A missing or disconnected controller shows a toast and opens no sheet.
        if (controller == null || !controller.isConnected()) {
            Toast.makeText(activity, StringResolver.get(activity,
                    R.string.PuraEurasiaAgesMorwoodOngoing), Toast.LENGTH_SHORT).show();
            return;
        }
        // A sheet that is still open blocks a new one. A closed or collected sheet is simply
        // replaced.
        QueueSheet existing = open.get();
        if (existing != null && !existing.closed) return;
        // The reference is stored before the instance show, so a sheet whose show fails still
        // clears it through release.
        try {
            QueueSheet sheet = new QueueSheet(activity, controller, source);
            open = new WeakReference<>(sheet);
            sheet.show();
        } catch (Exception error) { log("show", error); }
    }

    /**
     * Lets the open sheet adopt a newly connected controller, for example after ON_STOP detached
     * the old one. Only a sheet of the same activity that is still open takes it.
     */
    public static void onControllerConnected(MainActivity activity, MediaController connected) {
        QueueSheet sheet = open.get();
        if (sheet == null || sheet.closed || sheet.activity != activity
                || connected == null || !connected.isConnected()) return;
        try { sheet.rebindController(connected); } catch (Exception error) {
            log("rebind controller", error);
        }
    }

    /**
     * The order matters: listeners are attached and the sheet is sized before showing. The network
     * watch, the first read and the morph start only once the window is up.
     */
    private void show() {
        activity.getLifecycle().addObserver(lifecycle);
        controller.addListener(listener);
        // The bottom-sheet view is made transparent so that root's own rounded surface shows.
        View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (sheet != null) {
            sheet.setBackgroundColor(Color.TRANSPARENT);
            if (sheet.getParent() instanceof View) {
                queueViewport = (View) sheet.getParent();
                // The sheet is resized each time the viewport's layout changes, for example on
                // rotation or insets.
                queueViewportListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        sizeQueueSheet(sheet, v);
                queueViewport.addOnLayoutChangeListener(queueViewportListener);
            }
            sizeQueueSheet(sheet, queueViewport);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(sheet);
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // When the WindowGuard show call fails, release undoes the observer and listener just
        // added.
        if (!WindowGuard.safeShow(dialog)) {
            release(); return;
        }
        startNetworkWatch();
        refresh();
        dialog.morph.start();
    }

    private void showPicker() {
        // Refused while busy, after close, or when a picker is already up.
        if (closed || busy || picker != null) return;
        try {
            new SongPicker().show();
        } catch (Exception error) {
            log("open picker", error);
            MorphSheet failed = picker;
            picker = null;
            pickerContent = null;
            if (failed != null) {
                try { failed.dismiss(); } catch (Exception dismissError) {
                    log("dismiss picker", dismissError);
                }
            }
            toast(R.string.PresidentRulePeninsulas);
        }
    }

    private void showSaveDialog(String draft, int draftCount) {
        // A missing or empty draft, or a count of zero or less, only shows the failure toast.
        if (closed || draft == null || draft.isEmpty() || draftCount <= 0) {
            toast(R.string.PositionArrivedIwanConsequently);
            return;
        }
        try {
            View form = LayoutInflater.from(activity).inflate(R.layout.whittenregardedspiceproducing, null);
            ThemeEngine.tintViewTree(form);
            ((TextView) form.findViewById(R.id.remainsmanagementfoundimmigrants)).setText(str(R.string.TollRegionalAtlasGohReview));
            ((TextView) form.findViewById(R.id.mountainindicativeexemplaryglobemembers)).setText(str(R.string.PovertyStuckelbergerRupiahAkhsanSparrow));
            ((TextView) form.findViewById(R.id.hargakudussunnidoijscitotenvreligion)).setText(str(R.string.KingRicklefsAllAcademy));
            // These four parts of the shared form layout are hidden, since this prompt only asks
            // for a name and a colour.
            form.findViewById(R.id.biroclasszamannoneadding).setVisibility(View.GONE);
            form.findViewById(R.id.schwabecoastlineback).setVisibility(View.GONE);
            form.findViewById(R.id.christmasdaendelsakhsangeriatrics).setVisibility(View.GONE);
            form.findViewById(R.id.hinduhighlandgeography).setVisibility(View.GONE);
            EditText name = form.findViewById(R.id.chavezlongmanserly);
            name.setHint(str(R.string.DelAnsiklopedisiOfficiallyAffairs));
            // Slot 0 of this array is updated by swatch taps and read when confirm is pressed.
            int[] color = bindPlaylistColors((LinearLayout) form.findViewById(R.id.protoaustronesianujungjanuariusgreek));
            AlertDialog prompt = new AlertDialog.Builder(activity).setView(form).create();
            saveDialog = prompt;
            if (prompt.getWindow() != null) prompt.getWindow().setBackgroundDrawableResource(R.drawable.washingtonpresenceremovedshowed);
            // saveDialog is cleared only if it still refers to this prompt, so a newer prompt's
            // reference survives.
            prompt.setOnDismissListener(dismissed -> {
                if (saveDialog == prompt) saveDialog = null;
            });
            Button cancel = form.findViewById(R.id.southwestpenetratingpesantren);
            cancel.setText(str(R.string.PudjanggaHomeHarbourReligiousAustronesian));
            cancel.setOnClickListener(v -> { Diagnostics.tap("Queue", "save playlist cancel"); prompt.dismiss(); });
            Button confirm = form.findViewById(R.id.royalspiceproducinglowlandopportunitiesrises);
            confirm.setText(str(R.string.FendallPeriodseditPmid));
            confirm.setOnClickListener(v -> {
                Diagnostics.tap("Queue", "save playlist confirm");
                // Blank names are rejected at the field. A name entered while another command is
                // in flight only gets a toast, and the form stays editable.
                String playlistName = name.getText() == null ? "" : name.getText().toString().trim();
                if (playlistName.isEmpty()) { name.setError(str(R.string.LastPanarukanBioOccurred)); return; }
                if (busy) { toast(R.string.CoolerJanuariusSedjarahTaylorKawin); return; }
                // Inputs lock during the save and unlock on any status other than "ok", so the
                // user can retry or rename.
                confirm.setEnabled(false);
                name.setEnabled(false);
                Bundle arguments = new Bundle();
                arguments.putString("draft", draft);
                arguments.putString("name", playlistName);
                arguments.putInt("color", color[0]);
                // Only "ok" closes the prompt. "duplicate" marks the name field. Any other status,
                // including "busy" or "disconnected", shows the generic failure toast.
                sendWithResult("save", arguments, (status, result) -> {
                    if ("ok".equals(status)) {
                        prompt.dismiss();
                        Haptics.medium(activity);
                        Toast.makeText(activity, String.format(Locale.getDefault(),
                                str(R.string.ScholarsExportMysticSpecies), playlistName), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    confirm.setEnabled(true);
                    name.setEnabled(true);
                    if ("duplicate".equals(status)) { name.setError(str(R.string.MasalembuSerayuWayTownsMegumi)); return; }
                    toast(R.string.PositionArrivedIwanConsequently);
                });
            });
            // Focus goes to the name field only if the prompt really appeared; otherwise the
            // reference is dropped.
            if (WindowGuard.safeShow(prompt)) name.requestFocus();
            else saveDialog = null;
        } catch (Exception error) {
            log("show save dialog", error);
            toast(R.string.PositionArrivedIwanConsequently);
        }
    }

    /** Adds one tappable swatch per playlist color; slot 0 of the result holds the chosen color, 0 for none. */
    private int[] bindPlaylistColors(LinearLayout swatches) {
        // A one-element array lets the click lambdas change the choice, which the confirm handler
        // reads later.
        int[] chosen = {0};
        if (swatches == null) return chosen;
        // Dots are 28 dp wide with 4 dp margins. The selection ring is 3 dp thick.
        int size = dp(28);
        int margin = dp(4);
        int stroke = dp(3);
        View[] dots = new View[ColorSwatches.SWATCHES.length];
        for (int index = 0; index < ColorSwatches.SWATCHES.length; index++) {
            int color = ColorSwatches.SWATCHES[index];
            View dot = new View(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            dot.setLayoutParams(params);
            dots[index] = dot;
            dot.setBackground(colorDot(color, false, stroke));
            dot.setOnClickListener(v -> {
                Diagnostics.tap("Queue", "save playlist color");
                // Tapping the chosen swatch again clears the choice back to 0; tapping another
                // swatch selects it. Every dot is then redrawn, so only the chosen one carries the
                // black ring.
                chosen[0] = chosen[0] == color ? 0 : color;
                for (int other = 0; other < dots.length; other++) {
                    int swatch = ColorSwatches.SWATCHES[other];
                    dots[other].setBackground(colorDot(swatch, swatch == chosen[0], stroke));
                }
            });
            swatches.addView(dot);
        }
        return chosen;
    }

    /**
     * Any failure while building the popup is logged and not thrown into the click handler.
     */
    private void showSort(View anchor) {
        try {
            showSortUnguarded(anchor);
        } catch (Exception error) { log("sort menu", error); }
    }

    private void showSortUnguarded(View anchor) {
        ListPopupWindow menu = new ListPopupWindow(activity, null, androidx.appcompat.R.attr.popupMenuStyle);
        String[] labels = {str(R.string.DemonsPromotedReviewBrill), str(R.string.AboveAsideSystem),
                str(R.string.HongAfternoonsPrimarilyVolcanoEarly)};
        menu.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        menu.setAnchorView(anchor);
        menu.setWidth(dp(200));
        menu.setModal(true);
        // Labels map to sort keys by position. For example, tapping position 1 logs and sends
        // sort=title.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            Diagnostics.tap("Queue", "sort", new String[]{"added", "title", "artist"}[position]);
            menu.dismiss();
            Bundle command = new Bundle();
            command.putString("sort", new String[]{"added", "title", "artist"}[position]);
            send("sort", command);
        });
        menu.show();
    }

    private void text(int id, int string) {
        ((TextView) control(id)).setText(str(string));
    }

    /**
     * An oval filled with the swatch colour, with a black stroke only when selected.
     */
    private static GradientDrawable colorDot(int color, boolean selected, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (selected) drawable.setStroke(stroke, Color.BLACK);
        return drawable;
    }

    /**
     * Looks in root first and falls back to queueHeader, which is detached from root until the
     * header row is bound. The unchecked cast trusts the caller to ask for the right view type.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T control(int id) {
        View found = root.findViewById(id);
        if (found != null) return (T) found;
        return (T) queueHeader.findViewById(id);
    }

    /**
     * Leaves busy true so that nothing can be sent until rebindController clears it. Incrementing
     * controllerGeneration makes any in-flight reply be ignored, and that command's completion
     * gets "disconnected" here instead.
     */
    private void detachController() {
        main.removeCallbacks(pendingQueueRefresh);
        controllerGeneration++;
        MediaController previous = controller;
        controller = null;
        busy = true;
        dragTarget = -1;
        dragId = -1;
        dragToken = null;
        if (previous != null) {
            try { previous.removeListener(listener); } catch (Exception error) {
                log("remove listener", error);
            }
        }
        BiConsumer<String, Bundle> completion = pendingCompletion;
        pendingCompletion = null;
        if (completion != null) completion.accept("disconnected", Bundle.EMPTY);
        // After release has set closed, the buttons are left as they are.
        if (!closed) updateEnabled();
    }

    /**
     * Rounds to the nearest pixel. For example, 28 dp at density 2.75 gives 77 px.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private String format(int id, String value) {
        return String.format(Locale.getDefault(), str(id), value);
    }

    private static void log(String operation, Exception error) {
        Diagnostics.w("Queue UI " + operation + ": " + error.getClass().getSimpleName() + ": " + error.getMessage());
        Logger.printStackTrace(error);
    }

    /**
     * Both values are row ids, not positions; the session works out the positions.
     */
    private void move(long id, long target) {
        Bundle command = new Bundle();
        command.putLong("id", id);
        command.putLong("target", target);
        send("move", command);
    }

    /**
     * Moves a row one slot by naming its neighbour's id as the target. At either end, or for an id
     * not in upcoming, nothing is sent. For example, index 0 with direction -1 gives target -1, so
     * nothing is sent.
     */
    private void moveBy(long id, int direction) {
        for (int index = 0; index < upcoming.size(); index++) {
            if (upcoming.get(index).id == id) {
                int target = index + direction;
                if (target >= 0 && target < upcoming.size()) move(id, upcoming.get(target).id);
                return;
            }
        }
    }

    /**
     * Passing the same controller does nothing. Otherwise the old controller is detached,
     * answering any pending completion, the new one is listened to, busy is cleared, and a read
     * fetches a fresh token.
     */
    private void rebindController(MediaController connected) {
        if (controller == connected) return;
        detachController();
        controller = connected;
        connected.addListener(listener);
        busy = false;
        refresh();
    }

    /**
     * A read carries no arguments beyond op and any token; its reply supplies a full snapshot.
     */
    private void refresh() { send("read", new Bundle()); }

    /**
     * The count text picks a singular or plural string from rows.size() and is formatted with the
     * total and the upcoming count. The now-playing row sits outside the list and is bound
     * directly.
     */
    private void render() {
        TextView count = control(R.id.bananalsakhalingededancepusat);
        count.setText(String.format(Locale.getDefault(),
                str(rows.size() == 1 ? R.string.SondaicusPertamaPopulation
                : R.string.IslandtheSouthamptonSpiceproducingBritain),
                rows.size(), upcoming.size()));
        // A current index outside rows, including -1, hides the now-playing label and row.
        boolean hasCurrent = current >= 0 && current < rows.size();
        control(R.id.centuryseeparisreignscholar).setVisibility(hasCurrent ? View.VISIBLE : View.GONE);
        View playing = control(R.id.unlikebruiningschwabetravel);
        playing.setVisibility(hasCurrent ? View.VISIBLE : View.GONE);
        // Position -1 tells bindRow this is the now-playing row.
        if (hasCurrent) bindRow(playing, rows.get(current), -1);
        root.findViewById(R.id.presentrailwayskangeanese).setVisibility(
                upcoming.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = root.findViewById(R.id.densearabicapaleogeographichurgronjeaustronesian);
        RecyclerView.ItemAnimator animator = list == null ? null : list.getItemAnimator();
        // Running item animations are ended first, so the full rebind starts from settled views.
        if (animator != null) animator.endAnimations();
        adapter.notifyDataSetChanged();
        queueRendered = true;
        updateEnabled();
    }

    /**
     * Scrolls to the first newly added row and fades each visible new row in. The header's one
     * item is added to turn an upcoming index into a list position.
     */
    private void revealArrivals(ArrayList<Long> arrivals) {
        if (closed || arrivals.isEmpty() || !dialog.isShowing()) return;
        RecyclerView list = root.findViewById(R.id.densearabicapaleogeographichurgronjeaustronesian);
        int position = upcomingIndex(arrivals.get(0));
        if (position < 0) return;
        list.scrollToPosition(headerAdapter.getItemCount() + position);
        // Runs once, just before the next draw, when the scroll has laid out the children.
        OneShotPreDrawListener.add(list, () -> {
            if (closed || !dialog.isShowing() || !DialogMorphTransition.motionEnabled()) return;
            for (int childIndex = 0; childIndex < list.getChildCount(); childIndex++) {
                View child = list.getChildAt(childIndex);
                RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
                if (holder.getBindingAdapter() != adapter) continue;
                int adapterPosition = holder.getBindingAdapterPosition();
                // Only children bound to the queue adapter whose row id is in arrivals are
                // animated; the header and older rows are skipped.
                if (adapterPosition < 0 || adapterPosition >= upcoming.size()
                        || !arrivals.contains(upcoming.get(adapterPosition).id)) continue;
                child.animate().cancel();
                child.setAlpha(0f);
                // Each arrival starts transparent and 18 dp lower, then rises and fades in over
                // 260 ms.
                child.setTranslationY(dp(18));
                child.animate()
                        .alpha(1f)
                        .translationY(0f)
                        .setDuration(260)
                        .setStartDelay(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
            }
        });
    }

    private int accent() {
        return ThemeEngine.colorOrFallback(ColorSlot.PRIMARY_ON_SURFACE, ContextCompat.getColor(activity, R.color.myPrimaryColor));
    }

    /**
     * Position -1 binds the now-playing row. It shows a different glyph, its handle takes no focus
     * or accessibility moves, taps on it are ignored, and it gets the playing-row background.
     * Upcoming rows have a focusable handle with move actions.
     */
    private void bindRow(View item, Row row, int position) {
        ThemeEngine.tintViewTree(item);
        TextView title = item.findViewById(R.id.cirebonesediversejanuarysynthesisdedes);
        TextView artist = item.findViewById(R.id.liangmembershipsastrawan);
        title.setText(row.title);
        artist.setText(row.artist);
        TextView handle = item.findViewById(R.id.trainestimatedpenetratingtraditionalhominid);
        handle.setText(position < 0 ? "\u266b" : "\u283f");
        handle.setContentDescription(position < 0 ? str(R.string.InitiallyMahaDasarInteriorRegents) : format(R.string.RecentDancerBetawisPronunciationMale, row.title));
        handle.setTextColor(accent());
        // Rows blocked by the network state are dimmed to 42 percent opacity and show the blocked
        // icon.
        float alpha = row.wifiBlocked ? 0.42f : 1f;
        title.setAlpha(alpha);
        artist.setAlpha(alpha);
        handle.setAlpha(alpha);
        ImageView blocked = item.findViewById(R.id.arthurmassifusuallyprincipalities);
        blocked.setVisibility(row.wifiBlocked ? View.VISIBLE : View.GONE);
        // The blocked icon uses the on-surface colour with alpha 105 out of 255.
        blocked.setImageTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE, ContextCompat.getColor(activity, R.color.myTextPrimaryColor)), 105)));
        blocked.setContentDescription(str(R.string.GadjahHalfSoundImmanuel));

        handle.setFocusable(position >= 0);
        // Upcoming rows expose scroll backward/forward actions to move them one slot up or down.
        ViewCompat.setAccessibilityDelegate(handle, position < 0 ? null
                : new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host,
                                                                  AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        // The position is looked up again each time the info is built, because the
                        // row may have moved since binding. The first row offers no backward
                        // action and the last offers no forward one.
                        int current = upcomingIndex(row.id);
                        if (!busy && current > 0) info.addAction(
                                new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                        AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD,
                                        format(R.string.JiaHighCalled, row.title)));
                        if (!busy && current >= 0 && current < upcoming.size() - 1) {
                            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                    AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD,
                                    format(R.string.PlateauShaivismCitarumNameIsolated, row.title)));
                        }
                    }

                    @Override
                    public boolean performAccessibilityAction(View host, int action, Bundle args) {
                        // Both actions are refused while busy and fall through to the default
                        // handling.
                        if (!busy && (action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD
                                || action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD)) {
                            Diagnostics.tap("Queue", "accessible reorder");
                            moveBy(row.id, action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD
                                    ? -1 : 1);
                            return true;
                        }
                        return super.performAccessibilityAction(host, action, args);
                    }
                });
        View surface = item.findViewById(R.id.estatesachievemojokerto);
        surface.setContentDescription(format(R.string.ExpandedPasisirYieldsStebbingIndustrialised,
                row.title));
        // The tap is logged even for the now-playing row or a blocked row, before those cases
        // return without sending.
        surface.setOnClickListener(v -> {
            Diagnostics.tap("Queue", "play song",
                    row.wifiBlocked ? "wifi-blocked" : "allowed");
            if (position < 0) return;
            if (row.wifiBlocked) { toast(R.string.GadjahHalfSoundImmanuel); return; }
            Bundle command = new Bundle();
            command.putLong("id", row.id);
            send("play", command);
        });
        ImageButton remove = item.findViewById(R.id.abilityparadiserepresent);
        remove.setImageTintList(ColorStateList.valueOf(accent()));
        remove.setContentDescription(format(R.string.LowlyingWaybackGeographyeditComparatively, row.title));
        // Remove sends only the row id. The list changes only when the reply's snapshot arrives.
        remove.setOnClickListener(v -> {
            Diagnostics.tap("Queue", "remove song");
            Bundle command = new Bundle();
            command.putLong("id", row.id);
            send("remove", command);
        });
        // Only the now-playing row gets a filled rounded background; queue rows keep their
        // layout's background.
        if (position < 0) {
            GradientDrawable current = surface();
            current.setColor(ThemeEngine.colorOrFallback(ColorSlot.PLAYING_ROW_BG, 0xFFCCCCCC));
            item.setBackground(current);
        }
    }

    /**
     * Compares element by element on id, blocked flag, title and artist, so a reply that changes
     * nothing visible does not trigger a full rerender.
     */
    private static boolean sameRows(List<Row> left, List<Row> right) {
        if (left.size() != right.size()) return false;
        for (int index = 0; index < left.size(); index++) {
            Row a = left.get(index);
            Row b = right.get(index);
            if (a.id != b.id || a.wifiBlocked != b.wifiBlocked
                    || !Objects.equals(a.title, b.title)
                    || !Objects.equals(a.artist, b.artist)) return false;
        }
        return true;
    }

    /**
     * Linear search, with -1 when the id is not in upcoming.
     */
    private int upcomingIndex(long id) {
        for (int index = 0; index < upcoming.size(); index++) {
            if (upcoming.get(index).id == id) return index;
        }
        return -1;
    }

    /**
     * Shuffle and sort need at least two upcoming rows, add needs the queue below MAXIMUM_ITEMS,
     * save needs a valid current row, and undo needs the reply's undo flag. All of them are
     * disabled while busy.
     */
    private void updateEnabled() {
        control(R.id.braginskyadministrationpercenthavingtrain).setEnabled(!busy && upcoming.size() > 1);
        control(R.id.daendelsgeographyeditland).setEnabled(!busy && upcoming.size() > 1);
        control(R.id.areajosephproducedbaronggeok).setEnabled(!busy && rows.size() < MAXIMUM_ITEMS);
        control(R.id.rhinoceroschildrenformforeignfabian).setEnabled(!busy && current >= 0 && current < rows.size());
        root.findViewById(R.id.groeneveldtforegoingkuntayuni).setEnabled(!busy && canUndo);
        for (int id : new int[]{R.id.braginskyadministrationpercenthavingtrain, R.id.daendelsgeographyeditland, R.id.areajosephproducedbaronggeok, R.id.rhinoceroschildrenformforeignfabian, R.id.groeneveldtforegoingkuntayuni}) {
            // Disabled actions are dimmed to 38 percent opacity.
            View view = control(id); view.setAlpha(view.isEnabled() ? 1f : 0.38f);
        }
        // The picker's add button depends on busy and the controller too, so it is refreshed along
        // with the header actions.
        if (pickerContent != null) pickerContent.updateSelection();
    }

    private void send(String op, Bundle arguments) { send(op, arguments, null); }

    /**
     * Adapts a callback that wants only the status to the two-argument form.
     */
    private void send(String op, Bundle arguments, Consumer<String> completion) {
        sendInternal(op, arguments, completion == null ? null
                : (status, unused) -> completion.accept(status));
    }

    private void sendWithResult(String op, Bundle arguments,
                                BiConsumer<String, Bundle> completion) {
        sendInternal(op, arguments, completion);
    }

    /**
     * Checks run in a fixed order: closed sends nothing, busy answers "busy", and a missing
     * controller shows a toast and dismisses the sheet without calling the completion. A missing
     * token lets only read through.
     */
    private void sendInternal(String op, Bundle arguments,
                              BiConsumer<String, Bundle> completion) {
        if (closed) return;
        if (busy) {
            if (completion != null) completion.accept("busy", Bundle.EMPTY);
            return;
        }
        if (controller == null || !controller.isConnected()) {
            toast(R.string.PuraEurasiaAgesMorwoodOngoing);
            dialog.dismiss();
            return;
        }
        // Any op other than read, sent without a token, triggers a read and reports "unavailable",
        // so the caller can reset its own UI state.
        if (!"read".equals(op) && token == null) {
            refresh();
            if (completion != null) completion.accept("unavailable", Bundle.EMPTY);
            return;
        }
        // From here until the reply, or a send failure, every other send answers "busy".
        busy = true;
        updateEnabled();
        // The controller and generation are captured, so the reply can tell whether it still
        // belongs to the attached controller.
        MediaController send = controller;
        long generation = controllerGeneration;
        pendingCompletion = completion;
        // The caller's bundle is changed in place, gaining op and, when known, token.
        arguments.putString("op", op);
        if (token != null) arguments.putString("token", token);
        try {
            // Every operation goes through the one custom command MYT_QUEUE_EDITOR, with the op
            // named inside the arguments.
            ListenableFuture<SessionResult> result = send.sendCustomCommand(
                    new SessionCommand("MYT_QUEUE_EDITOR", Bundle.EMPTY), arguments);
            result.addListener(() -> {
                // Drop replies that arrive after the sheet closed or the controller was replaced.
                if (closed || controller != send || controllerGeneration != generation) return;
                pendingCompletion = null;
                busy = false;
                String status = "failed";
                Bundle resultExtras = Bundle.EMPTY;
                // save and prepare-save report their outcome through the completion, so the
                // generic error toasts are skipped for them.
                boolean saveOperation = "prepare-save".equals(op) || "save".equals(op);
                boolean trimmed = false;
                try {
                    resultExtras = result.get().extras;
                    status = resultExtras.getString("status", "failed");
                    // A token in the reply marks a full snapshot. Without one, the local lists and
                    // token stay as they were.
                    if (resultExtras.containsKey("token")) {
                        int previousCurrent = current;
                        token = resultExtras.getString("token");
                        current = resultExtras.getInt("current", -1);
                        canUndo = resultExtras.getBoolean("undo");
                        long[] ids = resultExtras.getLongArray("ids");
                        String[] titles = resultExtras.getStringArray("titles");
                        String[] artists = resultExtras.getStringArray("artists");
                        boolean[] blocked = resultExtras.getBooleanArray("wifiBlocked");
                        ArrayList<Row> nextRows = new ArrayList<>();
                        ArrayList<Row> nextUpcoming = new ArrayList<>();
                        if (ids != null && titles != null && artists != null) {
                            // Arrays are read in parallel, up to the smaller of the id count and
                            // MAXIMUM_ITEMS. The title and artist arrays must be at least that
                            // long.
                            int limit = Math.min(ids.length, MAXIMUM_ITEMS);
                            for (int index = 0; index < limit; index++) {
                                Row row = new Row(ids[index], titles[index], artists[index],
                                        blocked != null && index < blocked.length && blocked[index]);
                                nextRows.add(row);
                                // Rows after current become upcoming. With current -1, every row
                                // is upcoming.
                                if (index > current) nextUpcoming.add(row);
                            }
                        }
                        // A render happens only when the current index or either list differs.
                        // Otherwise only the button states are updated.
                        boolean orderChanged = previousCurrent != current
                                || !sameRows(rows, nextRows)
                                || !sameRows(upcoming, nextUpcoming);
                        // Clearing dragToken makes the next onMove or clearView of any drag begun
                        // before this snapshot refuse to act.
                        dragToken = null;
                        if (!queueRendered || orderChanged) {
                            rows.clear(); rows.addAll(nextRows); upcoming.clear(); upcoming.addAll(nextUpcoming);
                            render();
                        } else updateEnabled();
                    }
                    trimmed = resultExtras.getBoolean("windowTrimmed");
                    if (trimmed) toast(R.string.UnlikeAtasSondaarEmbassies);
                    if (!"ok".equals(status) && !saveOperation) {
                        // When a trimmed toast has already been shown, the "changed" toast is
                        // skipped so two toasts do not stack.
                        if ("changed".equals(status)) {
                            if (!trimmed) toast(R.string.GriffithsThousandCommon);
                        }
                        else if ("full".equals(status)) toast(R.string.PenetratingClaimedSidoarjoMasalembuHarringan);
                        else if ("missing".equals(status)) toast(R.string.IncomesTerracesSicilyPursuedMakassar);
                        else if ("unavailable".equals(status)) toast(R.string.PuraEurasiaAgesMorwoodOngoing);
                        else toast(R.string.PresidentRulePeninsulas);
                        // A failure without a snapshot may leave the lists stale, so a read
                        // follows. It is never sent after a failed read, which would loop.
                        if (!resultExtras.containsKey("token") && !"read".equals(op)) refresh();
                    } else if (resultExtras.getBoolean("shuffleOff")) toast(R.string.PalaeographySondaicusHidekiAziz);
                } catch (Exception error) {
                    log("response", error);
                    if (!saveOperation) toast(R.string.PresidentRulePeninsulas);
                }
                updateEnabled();
                if (completion != null) {
                    Bundle safeResult = resultExtras;
                    completion.accept(status, safeResult);
                }
            }, ContextCompat.getMainExecutor(activity));
        } catch (Exception error) {
            // A synchronous failure from sendCustomCommand undoes the busy state at once and
            // reports "failed".
            pendingCompletion = null;
            busy = false; updateEnabled(); log("send", error); toast(R.string.PresidentRulePeninsulas);
            if (completion != null) completion.accept("failed", Bundle.EMPTY);
        }
    }

    /**
     * One instance per picker opening. openedToken and capacity are fixed when it is created, so
     * an add is refused if the queue changed in the meantime.
     */
    private final class SongPicker {
        private final MorphSheet shown = new MorphSheet();
        private final View content = LayoutInflater.from(activity).inflate(R.layout.wordcowingdesakspurred, null);
        private final EditText search = content.findViewById(R.id.altersasideprambanan);
        private final ImageButton clear = content.findViewById(R.id.jaunguyenurbanizationmanpolanski);
        private final TextView hint = content.findViewById(R.id.haveperpetuatedcatholicismparks);
        private final TextView empty = content.findViewById(R.id.cornelisjaufrankseverny);
        private final ProgressBar loading = content.findViewById(R.id.asianmangrovestrongly);
        private final TextView selectionCount = content.findViewById(R.id.ministermakingcash);
        private final TextView selectionHint = content.findViewById(R.id.citarumallianceskulonunderstand);
        private final Button add = content.findViewById(R.id.highercassavapravitasari);
        private final RecyclerView list = content.findViewById(R.id.coastalofficialsrecognisablelower);
        private final SongAdapter songs = new SongAdapter();
        private final ArrayList<LocalTrack> visible = new ArrayList<>();
        private final LinkedHashMap<String, LocalTrack> selected =
                new LinkedHashMap<>();
        /**
         * Replaced once by the background load. filter reads whichever list is current when it
         * starts.
         */
        private ArrayList<LocalTrack> library = new ArrayList<>();
        private final String openedToken = token;
        /**
         * Room left in the queue when the picker opened. For example, 1990 rows give 10; rows can
         * never exceed MAXIMUM_ITEMS, so this is never negative.
         */
        private final int capacity = Math.max(0, MAXIMUM_ITEMS - rows.size());
        private final int foreground = ThemeEngine.colorOrFallback(ColorSlot.ON_SURFACE, ContextCompat.getColor(activity, R.color.myTextPrimaryColor));
        private final int background = ThemeEngine.colorOrFallback(ColorSlot.SURFACE, ContextCompat.getColor(activity, R.color.mySurfaceColor));
        /**
         * Secondary text uses the foreground colour with alpha 175.
         */
        private final int secondary = ColorUtils.setAlphaComponent(foreground, 175);
        private final int primary = ThemeEngine.colorOrFallback(ColorSlot.PRIMARY, ContextCompat.getColor(activity, R.color.myPrimaryColor));
        private final int onPrimary = ThemeEngine.colorOrFallback(ColorSlot.ON_PRIMARY, Color.WHITE);
        private final Runnable pendingFilter = this::filter;
        /**
         * Ids of rows that first appeared after a successful add, faded in once the picker closes.
         */
        private final ArrayList<Long> arriving = new ArrayList<>();
        /**
         * False until the library load finishes; searches before then are not filtered.
         */
        private boolean loaded;
        /**
         * True while the add command is in flight; it locks toggling and changes the button label.
         */
        private boolean adding;

        private void show() {
            // Registered first, so isOpen is true for later callbacks and QueueSheet.updateEnabled
            // forwards to updateSelection.
            picker = shown;
            pickerContent = this;

            ThemeEngine.tintViewTree(content);
            content.setBackground(rounded(background, 24, 0));
            setText(R.id.volumeannuallyperiodeditspurts, str(R.string.IndonesianJaringanPermanentLongBibcodepnasp), foreground);
            setText(R.id.unliketeamvisualisasihousesekspedisi, str(R.string.CrossroadsFlowsLaffanMap), secondary);
            hint.setTextColor(secondary);
            hint.setText(str(R.string.FendallAmongAccording));
            empty.setTextColor(secondary);
            empty.setText(str(R.string.CapitalBatsRegularlyHinduismLess));
            selectionCount.setTextColor(foreground);
            selectionHint.setTextColor(secondary);
            content.findViewById(R.id.massesprofileeditlegitimised).setBackground(rounded(ColorUtils.setAlphaComponent(foreground, 45), 2, 0));
            content.findViewById(R.id.honouralwayshumans).setBackground(rounded(ColorUtils.blendARGB(background, foreground, 0.055f), 16, 0));
            content.findViewById(R.id.shapedhighestelevationthedtowardsorganization).setBackgroundColor(ColorUtils.setAlphaComponent(foreground, 22));
            ImageButton close = content.findViewById(R.id.schwabeharbourbelieve);
            close.setImageTintList(ColorStateList.valueOf(foreground));
            close.setContentDescription(str(R.string.CilegonDecemberCenteredDesakDoijournalpone));
            close.setOnClickListener(v -> { Diagnostics.tap("Queue", "close song picker"); shown.dismiss(); });
            ((ImageView) content.findViewById(R.id.kuntayuniranshowsagricultural)).setImageTintList(ColorStateList.valueOf(secondary));
            clear.setImageTintList(ColorStateList.valueOf(secondary));
            clear.setContentDescription(str(R.string.PostLocalRama));
            clear.setOnClickListener(v -> { Diagnostics.tap("Queue", "clear song search"); search.setText(""); });
            search.setTextColor(foreground);
            search.setHintTextColor(secondary);
            search.setHint(str(R.string.GanjuranStraitFree));
            search.setOnFocusChangeListener((v, focused) -> { if (focused) Diagnostics.tap("Queue", "focus song search"); });
            // Each keystroke increments the generation, which stops any filter pass still running,
            // and restarts a 140 ms delay. Before the library loads nothing is scheduled, because
            // the load calls filter itself.
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    clear.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    searchGeneration++;
                    main.removeCallbacks(pendingFilter);
                    if (loaded) main.postDelayed(pendingFilter, 140);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // The editor action filters at once, cancelling the delay. Returning false keeps the
            // default handling of the action.
            search.setOnEditorActionListener((textView, action, event) -> { Diagnostics.tap("Queue", "search songs"); main.removeCallbacks(pendingFilter); if (loaded) filter(); return false; });
            loading.setIndeterminateTintList(ColorStateList.valueOf(accent()));
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(songs);
            add.setBackgroundTintList(null); add.setTextColor(onPrimary); add.setBackground(rounded(primary, 16, 0));
            add.setOnClickListener(v -> {
                Diagnostics.tap("Queue", "add selected songs", Integer.toString(selected.size()));
                if (closed || busy || selected.isEmpty()) return;
                // A queue replaced since the picker opened makes the selection stale, so the
                // picker closes and a read is sent instead.
                if (!Objects.equals(openedToken, token)) {
                    shown.dismiss();
                    toast(R.string.GriffithsThousandCommon); refresh();
                    return;
                }
                ArrayList<String> ids = new ArrayList<>(selected.keySet());
                // Ids already upcoming are remembered, so rows that appear in the reply can be
                // told apart as arrivals.
                HashSet<Long> previous = new HashSet<>();
                for (Row row : upcoming) previous.add(row.id);
                // LinkedHashMap keys are sent in the order the songs were selected.
                adding = true; updateSelection(); Bundle arguments = new Bundle(); arguments.putStringArrayList("videoIds", ids);
                send("add", arguments, status -> {
                    // A closed picker ignores the reply. "changed" and "unavailable" close it
                    // without arrivals, and any other status re-enables the selection.
                    if (!isOpen()) return; adding = false;
                    if ("ok".equals(status)) {
                        for (Row row : upcoming) if (!previous.contains(row.id)) arriving.add(row.id);
                        shown.dismiss();
                    } else if ("changed".equals(status) || "unavailable".equals(status)) shown.dismiss();
                    else updateSelection();
                });
            });
            updateSelection();
            // The picker morphs out of the header's add action, whose view pairs with the picker
            // title.
            shown.morph = new DialogMorphTransition(shown, content, control(R.id.areajosephproducedbaronggeok))
                    .addPair(control(R.id.areajosephproducedbaronggeok),
                            content.findViewById(R.id.volumeannuallyperiodeditspurts));
            shown.setMorphContent(content,
                    content.findViewById(R.id.kuwadopracticesshortlived));
            // The resize input mode keeps the search field and list visible above the keyboard.
            if (shown.getWindow() != null) shown.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            shown.setOnCancelListener(dialog -> Diagnostics.tap("Queue", "cancel add songs"));
            // Dismissal stops any filter pass, clears the picker fields only if they still refer
            // to this sheet, and then reveals any arrivals.
            shown.setOnDismissListener(dialog -> {
                if (shown.morph != null) shown.morph.release();
                searchGeneration++;
                main.removeCallbacks(pendingFilter);
                if (picker == shown) {
                    picker = null;
                    pickerContent = null;
                }
                revealArrivals(arriving);
            });
            // The sheet fills the parent but is capped at 88 percent of the display height, and it
            // opens fully expanded.
            View dialogSheet = shown.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (dialogSheet != null) {
                dialogSheet.setBackgroundColor(Color.TRANSPARENT);
                ViewGroup.LayoutParams sheetParams = dialogSheet.getLayoutParams();
                sheetParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialogSheet.setLayoutParams(sheetParams);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(dialogSheet);
                behavior.setMaxHeight(Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.88f));
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            // When the WindowGuard show call fails, the picker fields are cleared so a later tap
            // can try again.
            if (!WindowGuard.safeShow(shown)) {
                shown.morph.release();
                picker = null;
                pickerContent = null;
                return;
            }
            shown.morph.start();
            // The library is loaded off the main thread, and the result is posted back. A picker
            // closed meanwhile drops it. A null result becomes an empty list.
            libraryWorker.execute(() -> {
                try {
                    ArrayList<LocalTrack> tracks = MediaLibrary.getInstance()
                            .getTracks(activity.getApplicationContext());
                    main.post(() -> {
                        if (!isOpen()) return;
                        library = tracks == null ? new ArrayList<>() : tracks;
                        loaded = true; filter();
                    });
                } catch (Exception error) {
                    log("library", error);
                    // A failed load hides the spinner and shows the failure text and hint in place
                    // of results.
                    main.post(() -> {
                        if (!isOpen()) return;
                        loading.setVisibility(View.GONE); empty.setText(str(R.string.PresidentRulePeninsulas));
                        empty.setVisibility(View.VISIBLE); hint.setText(str(R.string.PortalDeclineBanyuwangi));
                    });
                }
            });
        }

        /**
         * Closing the queue sheet, or opening a different picker, makes every pending callback of
         * this one stale.
         */
        private boolean isOpen() { return !closed && picker == shown; }

        private void setText(int id, String value, int color) {
            TextView view = content.findViewById(id); view.setText(value); view.setTextColor(color);
        }

        /**
         * The query is lowercased with Locale.ROOT and stripped of diacritics, so it matches the
         * normalised title keys. The pass runs on the worker over the library snapshot taken here.
         */
        private void filter() {
            if (!isOpen() || !loaded) return;
            String query = TrackListAdapter.stripDiacritics(
                    search.getText().toString().trim().toLowerCase(Locale.ROOT));
            int generation = ++searchGeneration;
            ArrayList<LocalTrack> snapshot = library;
            libraryWorker.execute(() -> {
                ArrayList<LocalTrack> nextVisible = new ArrayList<>();
                for (LocalTrack track : snapshot) {
                    // A newer search supersedes this one.
                    if (generation != searchGeneration) return;
                    // Tracks without a uri, not present on the device, or without a videoId cannot
                    // be queued and are never listed.
                    if (track == null || track.uri == null) continue;
                    if (!track.existsOnDevice || track.videoId == null) continue;
                    // An empty query lists every eligible track, up to SEARCH_RESULTS.
                    if (!query.isEmpty() && !pickerTitleKey(track).contains(query)) continue;
                    nextVisible.add(track);
                    if (nextVisible.size() == SEARCH_RESULTS) break;
                }
                main.post(() -> {
                    // Results from a superseded pass, or for a closed picker, are thrown away.
                    if (!isOpen() || generation != searchGeneration) return;
                    visible.clear(); visible.addAll(nextVisible); loading.setVisibility(View.GONE);
                    empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
                    hint.setText(nextVisible.size() == SEARCH_RESULTS
                            ? str(R.string.ThomasBromoSeatConstantRural)
                            : String.format(Locale.getDefault(),
                            str(nextVisible.size() == 1 ? R.string.AdoptPeafowlDoiggiMakassar : R.string.InternationalBrownInternationalPutri),
                            nextVisible.size()));
                    songs.notifyDataSetChanged();
                });
            });
        }

        /**
         * A precomputed normalised title is used when present. Otherwise the title is normalised
         * the same way as the query, with a null title becoming "null".
         */
        private String pickerTitleKey(LocalTrack track) {
            if (track.normalizedTitle != null) return track.normalizedTitle;
            return TrackListAdapter.stripDiacritics(
                    String.valueOf(track.title).toLowerCase(Locale.ROOT));
        }

        /**
         * Selection is keyed by videoId, so one video listed twice toggles as one. A new pick
         * beyond capacity is refused with a toast.
         */
        private void toggle(LocalTrack track) {
            if (!isOpen() || adding) return;
            Diagnostics.tap("Queue", "select song",
                    selected.containsKey(track.videoId) ? "remove" : "select");
            if (selected.remove(track.videoId) == null) {
                if (selected.size() >= capacity) { toast(R.string.MayRizalUniversally); return; }
                selected.put(track.videoId, track);
            }
            updateSelection(); songs.notifyDataSetChanged();
        }

        private void updateSelection() {
            int count = selected.size();
            selectionCount.setText(String.format(Locale.getDefault(),
                    str(R.string.MaleSpicePopularity), count));
            // The limit hint shows only when the selection fills a non-zero capacity.
            selectionHint.setText(str(count == capacity && capacity > 0
                    ? R.string.MayRizalUniversally : R.string.SqmiSangguranSeries));
            add.setText(adding ? str(R.string.ProtestantPermanentWereSource)
                    : count == 0 ? str(R.string.IndonesianJaringanPermanentLongBibcodepnasp)
                    : String.format(Locale.getDefault(), str(count == 1
                    ? R.string.BlambanganAttitudesStructureNorResidents
                    : R.string.DkiGrpSynonymsOwnZone), count));
            // Adding needs a selection, no add in flight, no other command, and a connected
            // controller.
            add.setEnabled(count > 0 && !adding && !busy && controller != null
                    && controller.isConnected());
            add.setAlpha(add.isEnabled() ? 1f : 0.42f);
        }

        private final class SongAdapter extends RecyclerView.Adapter<Holder> {
            @Override public int getItemCount() { return visible.size(); }
            @Override @NonNull public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                return new Holder(LayoutInflater.from(activity).inflate(R.layout.positionclaimedeastern, parent, false));
            }
            @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
                LocalTrack track = visible.get(position); View item = holder.itemView;
                boolean checked = selected.containsKey(track.videoId);
                TextView title = item.findViewById(R.id.figurepieterearliest);
                TextView artist = item.findViewById(R.id.lowlyinginundatedkahlertempleslightly);
                TextView duration = item.findViewById(R.id.smithcassavapapua);
                // When splitArtistSong returns null, the full title is shown, with a fallback
                // string as the artist.
                String[] split = QueueTrack.splitArtistSong(track.title, str(R.string.CitySakhalinAcross));
                String titleText = split == null ? track.title : split[1];
                String artistText = split == null ? str(R.string.PortalDeclineBanyuwangi) : split[0];
                title.setText(titleText); title.setTextColor(foreground);
                artist.setText(artistText); artist.setTextColor(secondary);
                // Durations are shown as minutes and seconds. For example, 185000 ms is 185 s and
                // shows "3:05"; anything under one second shows a dash.
                long seconds = track.durationMs / 1000;
                duration.setText(seconds > 0 ? String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60) : "\u2014");
                duration.setTextColor(secondary);
                ImageView plus = item.findViewById(R.id.aimedsophisticatedwaleseast);
                plus.setBackground(rounded(ColorUtils.blendARGB(background, accent(), 0.12f), 12, 0)); plus.setImageTintList(ColorStateList.valueOf(accent()));
                ImageView check = item.findViewById(R.id.devonetymologyeditvolcano);
                // Checked rows get a filled primary box with an on-primary tick. Unchecked rows
                // get a transparent box with a faint outline and an invisible tick.
                check.setBackground(rounded(checked ? primary : Color.TRANSPARENT, 12, checked ? 0 : ColorUtils.setAlphaComponent(foreground, 80))); check.setImageTintList(ColorStateList.valueOf(checked ? onPrimary : Color.TRANSPARENT));
                item.setBackground(rounded(checked ? ColorUtils.blendARGB(background, accent(), 0.075f) : Color.TRANSPARENT, 16, checked ? ColorUtils.setAlphaComponent(accent(), 90) : 0)); item.setSelected(checked);
                item.setOnClickListener(v -> toggle(track));
                item.setContentDescription(titleText + ", " + artistText + ", " + duration.getText());
                // Rows are announced as checkable boxes, with their state read from the selection
                // when the info is built.
                ViewCompat.setAccessibilityDelegate(item, new AccessibilityDelegateCompat() {
                    @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                        super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName("android.widget.CheckBox");
                        info.setCheckable(true); info.setChecked(selected.containsKey(track.videoId));
                    }
                });
            }
        }
    }

    private final class QueueAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Stable ids come from row ids, so the ConcatAdapter can track rows across
         * notifyDataSetChanged.
         */
        QueueAdapter() { setHasStableIds(true); }
        @Override public int getItemCount() { return upcoming.size(); }
        @Override public long getItemId(int position) { return upcoming.get(position).id; }
        @Override @NonNull public Holder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(activity).inflate(R.layout.subiantosustainharmonised, parent, false));
        }
        @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Alpha and offset left by an arrival animation are reset before the view is reused
            // for another row.
            holder.itemView.animate().cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            bindRow(holder.itemView, upcoming.get(position), position);
            // A touch-down on the handle records the dragged id and token and starts the drag. It
            // returns false so the handle still gets the event. The position is read at touch
            // time, because binding-time positions go stale.
            holder.itemView.findViewById(R.id.trainestimatedpenetratingtraditionalhominid).setOnTouchListener((v, event) -> {
                if (event.getActionMasked() != MotionEvent.ACTION_DOWN || busy) return false;
                int adapterPosition = holder.getBindingAdapterPosition();
                if (adapterPosition < 0 || adapterPosition >= upcoming.size()) return false;
                dragId = upcoming.get(adapterPosition).id; dragTarget = -1;
                dragToken = token;
                touchHelper.startDrag(holder); return false;
            });
        }

        /**
         * Cancels any running arrival animation, so a recycled view does not finish fading in
         * under a different row.
         */
        @Override
        public void onViewRecycled(@NonNull Holder holder) {
            holder.itemView.animate().cancel();
            holder.itemView.setAlpha(1f);
            holder.itemView.setTranslationY(0f);
            super.onViewRecycled(holder);
        }
    }

    /**
     * A single row that hosts the shared queueHeader view, so the header scrolls with the queue.
     */
    private final class HeaderAdapter
            extends RecyclerView.Adapter<HeaderHolder> {
        HeaderAdapter() { setHasStableIds(true); }

        @Override public int getItemCount() { return 1; }

        /**
         * A fixed id for the one header row. The isolated id mode keeps it apart from row ids.
         */
        @Override public long getItemId(int position) {
            return Long.MIN_VALUE;
        }

        @Override @NonNull public HeaderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            return new HeaderHolder(container);
        }

        /**
         * A view can have only one parent, so the header is taken out of any earlier container
         * before being added. If it is already inside this container, nothing is done.
         */
        @Override public void onBindViewHolder(@NonNull HeaderHolder holder, int position) {
            ViewGroup container = (ViewGroup) holder.itemView;
            if (queueHeader.getParent() == container) return;
            if (queueHeader.getParent() instanceof ViewGroup) {
                ((ViewGroup) queueHeader.getParent()).removeView(queueHeader);
            }
            container.addView(queueHeader, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        Holder(View view) { super(view); }
    }

    private static final class HeaderHolder
            extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) { super(itemView); }
    }

    /**
     * An immutable snapshot of one queue entry. id is the session's identifier, used for moves,
     * removals and stable ids.
     */
    private static final class Row {
        final long id;
        final String title;
        final String artist;
        final boolean wifiBlocked;
        Row(long id, String title, String artist, boolean wifiBlocked) {
            this.id = id; this.title = title; this.artist = artist;
            this.wifiBlocked = wifiBlocked;
        }
    }

    private final class MorphSheet extends BottomSheetDialog {
        /**
         * Back presses go through a morph-aware callback that ends up in cancel.
         */
        private final MorphBackCallback closeOnBack = new MorphBackCallback(
                "Queue", false, () -> MorphSheet.this.morph, this::cancel);
        DialogMorphTransition morph;
        private DragDismissLayout dragScene;
        private boolean finishingDismiss;
        /**
         * Built-in dismiss animation is off and the sheet always opens expanded, skipping the
         * collapsed state, since the morph handles the motion.
         */
        MorphSheet() {
            super(activity);
            setOwnerActivity(activity);
            setDismissWithAnimation(false);
            getBehavior().setSkipCollapsed(true);
            getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        @Override public void onAttachedToWindow() {
            super.onAttachedToWindow();
            getOnBackPressedDispatcher().addCallback(this, closeOnBack);
        }

        @Override public void onDetachedFromWindow() {
            closeOnBack.remove();
            if (dragScene != null) dragScene.release();
            super.onDetachedFromWindow();
        }

        /**
         * morph must be assigned before this call, because dragScene.bind receives its current
         * value. The window animation and bottom-sheet dragging are turned off so the drag layout
         * handles both.
         */
        void setMorphContent(View content, View target) {
            dragScene = new DragDismissLayout(activity);
            dragScene.setDiagnosticScreen("Queue");
            dragScene.addView(content, new FrameLayout.LayoutParams(-1, -1));
            dragScene.bind(target, morph, this::cancel);
            setContentView(dragScene);
            if (getWindow() != null) getWindow().setWindowAnimations(0);
            getBehavior().setDraggable(false);
        }

        /**
         * Jumps any running drag or morph animation to its end, for example when the activity
         * stops.
         */
        void finishMotion() {
            if (dragScene != null) dragScene.finish();
            if (morph != null) morph.finish();
        }

        /**
         * Normally plays the morph's exit and dismisses once it ends, with finishingDismiss making
         * that second pass go straight to the superclass. A closed sheet, a finishing or destroyed
         * activity, or a missing morph dismisses at once.
         */
        @Override public void dismiss() {
            if (finishingDismiss || closed || activity.isFinishing()
                    || activity.isDestroyed()
                    || morph == null) {
                if (morph != null) morph.release();
                super.dismiss();
                return;
            }
            morph.dismiss(() -> { finishingDismiss = true; super.dismiss(); });
        }

        /**
         * Like dismiss, but a sheet that is not fully expanded also cancels at once without the
         * morph.
         */
        @Override public void cancel() {
            if (finishingDismiss || closed || morph == null
                    || getBehavior().getState() != BottomSheetBehavior.STATE_EXPANDED) {
                finishingDismiss = true;
                if (morph != null) morph.release();
                super.cancel();
                return;
            }
            morph.dismiss(() -> { finishingDismiss = true; super.cancel(); });
        }
    }

    /**
     * Runs once. It unregisters the network callback and layout listener, stops the morph and
     * worker, detaches the controller, and closes any picker or save prompt. closed is set first,
     * so their callbacks and toasts do nothing.
     */
    private void release() {
        if (closed) return;
        closed = true;
        if (connectivityManager != null && networkCallback != null) {
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (Exception error) { log("network unwatch", error); }
        }
        networkCallback = null; connectivityManager = null; observedWifi = null;
        if (queueViewport != null && queueViewportListener != null) {
            queueViewport.removeOnLayoutChangeListener(queueViewportListener);
        }
        queueViewport = null; queueViewportListener = null;
        if (dialog.morph != null) dialog.morph.release();
        // Incrementing the generation stops any filter pass on the worker before shutdown
        // interrupts it.
        searchGeneration++;
        libraryWorker.shutdownNow();
        activity.getLifecycle().removeObserver(lifecycle);
        // Any command still in flight gets "disconnected" through its completion.
        detachController();
        if (picker != null) picker.dismiss();
        if (saveDialog != null) saveDialog.dismiss();
        if (open.get() == this) open.clear();
    }

    /**
     * Uses 88 percent of the viewport's inner height, or of the display height when the viewport
     * is missing or not laid out yet. For example, a 2000 px viewport with 100 px of total padding
     * gives 1672 px.
     */
    private void sizeQueueSheet(View sheet, View viewport) {
        int available = viewport == null
                ? 0
                : viewport.getHeight() - viewport.getPaddingTop() - viewport.getPaddingBottom();
        int screen = available > 0
                ? available
                : activity.getResources().getDisplayMetrics().heightPixels;
        // Never below 1 px.
        int height = Math.max(1, Math.round(screen * 0.88f));
        ViewGroup.LayoutParams params = sheet.getLayoutParams();
        // Params are applied only on a change, so the viewport's layout listener does not keep
        // requesting new layouts.
        if (params.height != height) {
            params.height = height;
            sheet.setLayoutParams(params);
        }
    }

    /**
     * Coalesces bursts of player events into one posted read. During a drag it only marks the
     * refresh as deferred.
     */
    private void scheduleQueueRefresh() {
        if (closed || busy || controller == null || !controller.isConnected()) return;
        if (dragToken != null) {
            queueRefreshDeferred = true;
            return;
        }
        main.removeCallbacks(pendingQueueRefresh);
        main.post(pendingQueueRefresh);
    }

    /**
     * Registers for default-network changes and records the current Wi-Fi state. Any failure is
     * logged, and the sheet works without the watch.
     */
    private void startNetworkWatch() {
        try {
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            observedWifi = NetworkStatus.isWifi(activity);
            networkCallback = new NetworkChangeCallback(this);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception error) { log("network watch", error); }
    }

    private String str(int id) { return StringResolver.get(activity, id); }

    /**
     * Toasts after close are dropped.
     */
    private void toast(int id) { if (!closed) Toast.makeText(activity, str(id), Toast.LENGTH_SHORT).show(); }

    private GradientDrawable surface() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(14));
        drawable.setColor(ThemeEngine.colorOrFallback(ColorSlot.SURFACE, 0xFFFFFFFF));
        return drawable;
    }

    private GradientDrawable rounded(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        // Color.TRANSPARENT is 0, so a zero stroke colour means no border. Otherwise the border is
        // 1 dp.
        if (stroke != Color.TRANSPARENT && stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Root layout of the picker. It switches to a compact arrangement in short windows, judged by
     * the measured height.
     */
    public static final class SongPickerLayout extends LinearLayout {
        /**
         * -1 means not yet decided, so the first measure always applies one arrangement.
         */
        private int compactMode = -1;
        public SongPickerLayout(Context context, AttributeSet attributes) {
            super(context, attributes);
        }
        private int pixels(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // A font scale below 1 counts as 1, so small fonts never lower the threshold.
            float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
            // Short windows (or large fonts) hide secondary chrome and tighten spacing.
            boolean compact = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && height < pixels(360) * fontScale;
            // Views and spacing change only when the arrangement flips, which avoids repeated
            // layout work on every measure.
            if (compactMode != (compact ? 1 : 0)) {
                compactMode = compact ? 1 : 0;
                for (int id : new int[]{R.id.massesprofileeditlegitimised,
                        R.id.unliketeamvisualisasihousesekspedisi,
                        R.id.haveperpetuatedcatholicismparks,
                        R.id.encompassedketuteconomydominant}) {
                    findViewById(id).setVisibility(compact ? GONE : VISIBLE);
                }
                setPadding(pixels(20), pixels(compact ? 6 : 10), pixels(20),
                        pixels(compact ? 8 : 16));
                ((TextView) findViewById(R.id.volumeannuallyperiodeditspurts)).setTextSize(compact ? 18 : 24);
                View searchContainer = findViewById(R.id.honouralwayshumans);
                LinearLayout.LayoutParams searchParams =
                        (LinearLayout.LayoutParams) searchContainer.getLayoutParams();
                searchParams.topMargin = pixels(compact ? 4 : 20);
                searchParams.bottomMargin = pixels(compact ? 6 : 0);
                searchContainer.setLayoutParams(searchParams);
                Button add = (Button) findViewById(R.id.highercassavapravitasari);
                LinearLayout.LayoutParams addParams = (LinearLayout.LayoutParams) add.getLayoutParams();
                // Compact mode fixes the add button at 48 dp with tighter padding; otherwise it
                // wraps its content with a 52 dp minimum.
                addParams.height = compact ? pixels(48) : ViewGroup.LayoutParams.WRAP_CONTENT;
                addParams.topMargin = compact ? pixels(6) : 0;
                add.setLayoutParams(addParams);
                add.setMinHeight(pixels(compact ? 48 : 52));
                add.setMinimumHeight(pixels(compact ? 48 : 52));
                add.setPadding(add.getPaddingLeft(), pixels(compact ? 3 : 12),
                        add.getPaddingRight(), pixels(compact ? 3 : 12));
            }
            // Measures after any change, so the new visibility and margins take effect in this
            // same pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
