/*
 * Keeps a capped in-memory log of timestamped diagnostic lines, mirrors it to a cache file, and
 * sends automatic crash reports. Every public logging call goes through put, which queues work on
 * the single-threaded writer so entries are added and appended to disk in call order. The writer
 * also restores the file at init and trims it when it grows past the size limit. Crash reports run
 * on the separate sender executor: live ones are posted at once, while forced ones are saved as
 * JSON and posted on the next start after the stored log is reloaded. A 24-hour cooldown and a set
 * of sent hashes in SharedPreferences limit how often reports go out.
 */
package com.zenrorio.lfm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Lightweight diagnostics logger with thread-safe buffer and encryption.
 * Entries are buffered in memory (ring buffer) and flushed to a file.
 */
public class Diagnostics {

    private static final String FILENAME = "diag.log";
    private static final int MAX_ENTRIES = 2000;
    /**
     * Counted in characters plus one newline per entry, so 256 * 1024 = 262144 is the threshold
     * that triggers rewriteFile.
     */
    private static final long MAX_FILE_SIZE = 256 * 1024; // ~256KB
    /**
     * After a rewrite the file holds at most the newest 1000 in-memory entries, which leaves room
     * before the next rewrite.
     */
    private static final int TRUNCATE_KEEP = 1000; // keep last 1000 on truncate

    /**
     * Eagerly created singleton; every static method works on this one object's buffer, file and
     * executors.
     */
    private static final Diagnostics instance = new Diagnostics();

    /**
     * Guarded by this object's monitor; holds at most MAX_ENTRIES formatted lines, oldest first.
     */
    private final ArrayDeque<String> entries = new ArrayDeque<>();
    /**
     * Only used inside the synchronized block in put, which keeps the non-thread-safe formatter to
     * one user at a time.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private volatile Context appContext;
    private volatile File file;

    /**
     * Single thread, so appends, file loads, rewrites and deletes run strictly in submission order
     * and never overlap.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for network sends so a slow POST never holds up log writes queued on writer.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Running estimate of the file length, updated only after appends and reset from the real
     * length after a rewrite or delete.
     */
    private volatile long fileSize;

    private static final String PREF_AUTO_LAST = "diag_last_auto";
    private static final String PREF_AUTO_HASHES = "diag_sent_hashes";
    private static final long AUTO_REPORT_COOLDOWN = 24 * 60 * 60 * 1000L; // 24 hours
    /**
     * When the stored hash set holds more than this many, it is emptied before the new hash is
     * added.
     */
    private static final int MAX_HASHES = 500;
    private static final String PENDING_CRASH_FILE = "pending_crash_report.json";

    private static final int THROWABLE_MAX_FRAMES = 50;

    /** Rate limit for tap events: max 10 taps per second */
    private static final int MAX_TAPS_PER_SECOND = 10;
    /**
     * Fixed one-second window state for allowTap, shared by all callers and read or written only
     * while holding Diagnostics.class.
     */
    private static long lastTapWindowStart = 0;
    private static int tapsInCurrentWindow = 0;

    private Diagnostics() { }

    /**
     * Init from app/activity context; loads previously stored entries from the log file.
     */
    public static void init(Context context) {
        try {
            // The application context is kept rather than the caller's, so holding it does not pin
            // an Activity.
            instance.appContext = context.getApplicationContext();
            instance.file = new File(context.getCacheDir(), FILENAME);
            instance.fileSize = instance.file.exists() ? instance.file.length() : 0;
            // Loading is queued on writer, so it finishes before any put queued after init touches
            // the buffer or file.
            instance.writer.execute(() -> {
                Diagnostics obj = instance;
                obj.loadFromFile();
                // Send pending crash report after loading the stored entries
                try {
                    // Queued only after the stored lines are back in memory, so a pending report
                    // can attach the previous session's log.
                    obj.sender.execute(Diagnostics::sendPendingCrashReport);
                } catch (Exception ignored) {}
            });
        } catch (Exception t) {
            Logger.printStackTrace(t);
        }
    }

    public static void e(String msg) { try { instance.put("E", msg); } catch (Exception ignored) {} }
    /**
     * The supplier runs on the calling thread; if it throws, the fallback text is logged instead,
     * so building the message can never break the caller.
     */
    public static void e(String fallback, Supplier<String> lazy) { try { e(lazy.get()); } catch (Exception ex) { e(fallback); } }
    public static void i(String msg) { try { instance.put("I", msg); } catch (Exception ignored) {} }
    public static void i(String fallback, Supplier<String> lazy) { try { i(lazy.get()); } catch (Exception ex) { i(fallback); } }
    public static void d(String msg) { try { instance.put("D", msg); } catch (Exception ignored) {} }
    public static void d(String fallback, Supplier<String> lazy) { try { d(lazy.get()); } catch (Exception ex) { d(fallback); } }
    public static void v(String msg) { try { instance.put("V", msg); } catch (Exception ignored) {} }
    public static void v(String fallback, Supplier<String> lazy) { try { v(lazy.get()); } catch (Exception ex) { v(fallback); } }
    public static void w(String msg) { try { instance.put("W", msg); } catch (Exception ignored) {} }
    public static void w(String fallback, Supplier<String> lazy) { try { w(lazy.get()); } catch (Exception ex) { w(fallback); } }

    // --- Throwable logging ---

    public static void e(Throwable t) {
        if (t != null) try { logThrowable("E", t); } catch (Exception ignored) {}
    }
    public static void w(Throwable t) {
        if (t != null) try { logThrowable("W", t); } catch (Exception ignored) {}
    }
    public static void d(Throwable t) {
        if (t != null) try { logThrowable("D", t); } catch (Exception ignored) {}
    }
    public static void v(Throwable t) {
        if (t != null) try { logThrowable("V", t); } catch (Exception ignored) {}
    }

    /**
     * Logs throwable with type, message, stack trace (including causes), limited to
     * THROWABLE_MAX_FRAMES total frames.
     */
    private static void logThrowable(String level, Throwable t) {
        // First line: timestamp (auto) + type + message
        instance.put(level, t.getClass().getSimpleName() + ": " + t.getMessage());
        try {
            int framesLeft = THROWABLE_MAX_FRAMES;
            framesLeft = writeFrames(level, t.getStackTrace(), framesLeft);
            Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
            visited.add(t);
            Throwable cause = t.getCause();
            // The identity set stops loops in cause chains that point back to an earlier
            // throwable, and the shared budget stops the walk once 50 frames have been written in
            // total.
            while (cause != null && visited.add(cause) && framesLeft > 0) {
                instance.put(level, "Caused by: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                framesLeft = writeFrames(level, cause.getStackTrace(), framesLeft);
                cause = cause.getCause();
            }
        } catch (Exception ignored) {}
    }

    /** Writes stack frames up to budget, returns remaining budget. */
    private static int writeFrames(String level, StackTraceElement[] frames, int budget) {
        if (frames == null || frames.length == 0 || budget <= 0) return budget;
        // Example: 60 frames with a budget of 50 writes 50 "at" lines plus "... 10 more" and
        // returns 0, so no causes are printed after that.
        int count = Math.min(frames.length, budget);
        for (int i = 0; i < count; i++) {
            instance.put(level, "  at " + frames[i].toString());
        }
        if (frames.length > count) {
            instance.put(level, "  ... " + (frames.length - count) + " more");
        }
        return budget - count;
    }

    // --- Tap logging ---

    /** Logs a user action/tap event with category and action names. Rate limited to MAX_TAPS_PER_SECOND. */
    public static void tap(String category, String action) {
        try {
            if (allowTap()) d("TAP/" + category + "/" + action);
        } catch (Exception ignored) {}
    }

    /** Logs a user action/tap event with category, action, and optional detail. Rate limited to MAX_TAPS_PER_SECOND. */
    public static void tap(String category, String action, String detail) {
        try {
            // If building or logging the line throws, the catch logs the same tap without its
            // detail.
            if (allowTap()) d("TAP/" + category + "/" + action + " " + detail);
        } catch (Exception e) {
            try { d("TAP/" + category + "/" + action); } catch (Exception ignored) {}
        }
    }

    // --- Breadcrumbs, error sends and failure notes ---

    /** Adds a breadcrumb line to the log (see CrashReporter.add). */
    public static void add(String message) { CrashReporter.add(message); }
    public static void add(String tag, String message) { CrashReporter.add(tag, message); }

    /** Logs an error unless in limited mode (see CrashReporter.send). */
    public static void send(Context context, Throwable error) { CrashReporter.send(context, error); }

    /** Notes a caught failure under a short key, such as "stutter-seek". Never throws. */
    public static void failure(String key, Throwable t) {
        try {
            // A null throwable is logged as the word null rather than being dereferenced.
            w(key + " failed: " + (t != null ? t.getClass().getSimpleName() + ": " + t.getMessage() : "null"));
            Logger.printStackTrace(t);
        } catch (Throwable ignored) {}
    }

    /** Logs the process's memory use, tagged with the reason it was asked for. */
    public static void requestMemory(String reason) {
        try {
            Runtime rt = Runtime.getRuntime();
            // Used heap is total minus free, divided down to KB; e.g. a total of 65536 KB with
            // 16384 KB free gives heapUsedKb=49152.
            d("MEM/" + reason + " heapUsedKb=" + ((rt.totalMemory() - rt.freeMemory()) / 1024)
                    + " heapMaxKb=" + (rt.maxMemory() / 1024)
                    + " nativeKb=" + (android.os.Debug.getNativeHeapAllocatedSize() / 1024));
        } catch (Exception ignored) {}
    }

    private static boolean allowTap() {
        long now = System.currentTimeMillis();
        synchronized (Diagnostics.class) {
            // The window opens at the first tap after a one-second gap. Example: first tap at 5000
            // ms, then ten taps are allowed up to 5999 ms, an eleventh at 5500 ms is refused, and
            // a tap at 6000 ms opens a new window.
            if (now - lastTapWindowStart >= 1000) {
                lastTapWindowStart = now;
                tapsInCurrentWindow = 0;
            }
            if (tapsInCurrentWindow < MAX_TAPS_PER_SECOND) {
                tapsInCurrentWindow++;
                return true;
            }
            return false;
        }
    }

    private void put(String lvl, String msg) {
        // The time is taken on the caller's thread, so the stamp shows when the event happened
        // rather than when the writer got to it.
        long ts = System.currentTimeMillis();
        try {
            // If the executor refuses the task, the entry is dropped silently; logging never
            // throws to the caller.
            writer.execute(() -> {
                try {
                    String e;
                    synchronized (Diagnostics.this) {
                        e = sdf.format(new Date(ts)) + "|" + lvl + "|" + msg;
                        entries.add(e);
                        // Adding entry number 2001 drops the oldest one, so the deque never
                        // exceeds MAX_ENTRIES.
                        if (entries.size() > MAX_ENTRIES) entries.pollFirst();
                    }
                    appendToFile(e);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) { }
    }

    private void appendToFile(String entry) {
        try {
            if (file == null) return;
            // The file is reopened in append mode for each entry, so every line is on disk once
            // its task finishes.
            try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
                w.write(entry);
                w.write('\n');
            }
            fileSize += entry.length() + 1;
            // The rewrite rebuilds the file from the in-memory deque, which already holds this
            // entry because put adds it before appending.
            if (fileSize > MAX_FILE_SIZE) rewriteFile();
        } catch (Exception ignored) { }
    }

    private void loadFromFile() {
        try {
            if (file == null || !file.exists()) return;
            synchronized (this) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines are skipped. Restored lines go after anything already in the
                        // deque, and the oldest are trimmed back to MAX_ENTRIES.
                        if (!line.isEmpty()) entries.add(line);
                    }
                }
                while (entries.size() > MAX_ENTRIES) entries.pollFirst();
            }
        } catch (Exception t) {
            Logger.printStackTrace(t);
        }
    }

    private void rewriteFile() {
        try {
            if (file == null) return;
            ArrayList<String> snapshot;
            synchronized (this) {
                // Example: with 2000 entries the start index is 1000, so entries 1000 to 1999 are
                // kept; with 300 entries it is 0 and all are kept.
                int startIndex = Math.max(0, entries.size() - TRUNCATE_KEEP);
                snapshot = new ArrayList<>(TRUNCATE_KEEP);
                int idx = 0;
                for (String s : entries) {
                    if (idx++ >= startIndex) snapshot.add(s);
                }
            }
            // Opened without append, so the old contents are replaced by the snapshot taken under
            // the lock.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"))) {
                for (String line : snapshot) {
                    writer.write(line);
                    writer.newLine();
                }
            }
            // The real length replaces the estimate so later size checks start from what is
            // actually on disk.
            fileSize = file.length();
        } catch (Exception ignored) { }
    }

    // --------------------------------------------------------------------
    // Encrypted export
    // --------------------------------------------------------------------

    /**
     * Returns a hex-encoded encrypted blob of buffered entries without emptying the buffer.
     */
    public String getEncrypted() {
        ArrayList<String> snapshot;
        synchronized (this) {
            // Returns null when there is nothing to send; callers treat that as no diag field.
            if (entries.isEmpty()) return null;
            // The copy is taken under the lock, and joining and encryption run outside it so
            // logging is not blocked meanwhile.
            snapshot = new ArrayList<>(entries);
        }
        try {
            StringBuilder sb = new StringBuilder(snapshot.size() * 80);
            for (String line : snapshot) {
                sb.append(line).append('\n');
            }
            String plain = sb.toString();
            byte[] cipher = new CryptoHelper().encrypt(plain);
            return CryptoHelper.bytesToHex(cipher);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            return null;
        }
    }

    /** Clears in-memory and on-disk entries (call after successful send). */
    public void clearAfterSend() {
        // Memory is cleared at once, while the file delete is queued behind writer tasks already
        // submitted so it does not overlap an append in progress.
        synchronized (this) { entries.clear(); }
        writer.execute(() -> {
            try {
                if (file != null && file.exists()) file.delete();
                // Resetting the estimate makes size counting restart from zero for the new file.
                fileSize = 0;
            } catch (Exception ignored) { }
        });
    }

    // --------------------------------------------------------------------
    // Automatic error reporting
    // --------------------------------------------------------------------

    /** When true, a crash report has already been sent or created this session. */
    private volatile boolean sentThisSession;

    public static void reportCritical(String text) {
        e(text);
        // The wrapper's top frame lies in this method, and the text becomes its message, so both
        // feed the dedup hash.
        reportCritical(new RuntimeException(text));
    }

    /**
     * Sends a crash report in the background if the cooldown/dedup checks pass.
     */
    public static void reportCritical(Throwable t) {
        reportCritical(t, false);
    }

    /**
     * Creates a crash report, optionally bypassing cooldown/dedup; in that case the
     * report is saved to a file and sent on the next startup.
     */
    public static void reportCritical(Throwable t, boolean ignoreChecks) {
        try {
            Diagnostics d = instance;
            if (t == null || d.appContext == null) return;
            // Once any report has been started this session, later unforced calls return here.
            if (!ignoreChecks && d.sentThisSession) return;
            if (LimitedModeGate.isLimited()) return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(d.appContext);
            if (!ignoreChecks) {
                long lastTime = prefs.getLong(PREF_AUTO_LAST, 0);
                // AUTO_REPORT_COOLDOWN is 86,400,000 ms. A report sent 23 hours ago blocks this
                // one, while a timestamp of 0 (nothing sent yet) always passes.
                if (System.currentTimeMillis() - lastTime < AUTO_REPORT_COOLDOWN) return;
                if (!RestArchaeologyCornelis.getBoolean(d.appContext, StringResolver.get(d.appContext, R.string.pref_auto_report), true))
                    return;
            }

            String msg = t.getMessage() != null ? t.getMessage() : "";
            StackTraceElement[] frames = t.getStackTrace();
            String topFrame = (frames != null && frames.length > 0) ? frames[0].toString() : "";
            // The key is class name, message and top frame joined by bars, then String.hashCode as
            // decimal text, so the same error thrown from the same spot gives the same key.
            String hash = String.valueOf((t.getClass().getName() + "|" + msg + "|" + topFrame).hashCode());

            if (!ignoreChecks) {
                // The default empty set covers a first run with no stored hashes.
                Set<String> sentHashes = prefs.getStringSet(PREF_AUTO_HASHES, new HashSet<>());
                if (sentHashes.contains(hash)) return;
            }

            // Set before the report is queued or saved, so a second critical error that comes
            // while the first is being sent is skipped.
            d.sentThisSession = true;

            if (ignoreChecks) {
                // Write synchronously to the pending report file
                saveCrashReportToFile(t, hash);
            } else {
                String viewHierarchy = null;
                try {
                    Activity activity = getTopActivity();
                    // Captured on the calling thread before any hand-off; a failure just leaves
                    // the hierarchy out.
                    if (activity != null) viewHierarchy = ScreenshotCapture.dumpViewHierarchy(activity);
                } catch (Exception ignored) {}
                String vh = viewHierarchy;
                // Going through writer first means the sender task is queued only after earlier
                // put tasks ran, so getEncrypted sees entries logged just before the report.
                d.writer.execute(() -> {
                    try {
                        d.sender.execute(() -> sendAutoReport(t, hash, vh));
                    } catch (Exception ignored) {}
                });
            }
        } catch (Exception th) {
            Logger.printStackTrace(th);
        }
    }

    /**
     * Saves crash data to a cache file WITHOUT sending anything over the network.
     * The next app startup picks it up and sends it.
     */
    private static void saveCrashReportToFile(Throwable t, String hash) {
        Diagnostics d = instance;
        try {
            Context ctx = d.appContext;
            if (ctx == null) return;

            String gitCommit = "";
            // For a value such as "commit: abc123" the regex removes everything through the colon
            // and spaces, leaving "abc123".
            try { gitCommit = StringResolver.get(ctx, R.string.git_info).trim().replaceAll(".*:\\s*", ""); } catch (Exception ignored) {}

            String msg = "[AUTO] " + t.getClass().getSimpleName() + ": " + t.getMessage();
            String text = msg + "\n" + "os: " + Build.VERSION.RELEASE
                    + " - app: " + 684 + " (" + ctx.getPackageName() + ")"
                    + " - phone: " + Build.MANUFACTURER + " " + Build.MODEL;
            if (!gitCommit.isEmpty())
                text += " - git: " + gitCommit;

            JSONObject json = new JSONObject();
            json.put("text", text);
            json.put("package", ctx.getPackageName());
            json.put("version", String.valueOf(684));
            json.put("hash", hash);
            if (!gitCommit.isEmpty()) json.put("git_commit", gitCommit);
            // Marks that the encrypted log is to be added at send time from the buffer, which by
            // then has been reloaded from the log file.
            json.put("pending_diag", true);

            try {
                json.put("chip_android", String.valueOf(Build.VERSION.SDK_INT));
                json.put("chip_device", Build.MODEL);
            } catch (Exception ignored) {}

            // Written without append, so a newer pending report replaces any older one that was
            // not yet sent.
            File crashFile = new File(ctx.getCacheDir(), PENDING_CRASH_FILE);
            try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(crashFile), "UTF-8")) {
                w.write(json.toString());
            }
        } catch (Throwable th) {
            Logger.printStackTrace(th);
        }
    }

    /** Sends the auto crash report to the backend server (runs on background thread). */
    private static void sendAutoReport(Throwable t, String hash, String viewHierarchy) {
        Diagnostics d = instance;
        try {
            Context ctx = d.appContext;
            if (ctx == null) return;

            // Runs on the sender thread, so the snapshot includes every entry the writer processed
            // before this task was queued.
            String diagData = d.getEncrypted(); // may be null when buffer is empty; included as optional field

            String gitCommit = "";
            try { gitCommit = StringResolver.get(ctx, R.string.git_info).trim().replaceAll(".*:\\s*", ""); } catch (Exception ignored) {}

            // Build unified text with error info + device info
            String msg = "[AUTO] " + t.getClass().getSimpleName() + ": " + t.getMessage();
            String text = msg + "\n" + "os: " + Build.VERSION.RELEASE
                    + " - app: " + 684 + " (" + ctx.getPackageName() + ")"
                    + " - phone: " + Build.MANUFACTURER + " " + Build.MODEL;
            if (!gitCommit.isEmpty())
                text += " - git: " + gitCommit;

            Map<String, String> params = new HashMap<>();
            // Parameter names come from string resources; only git_commit, diag and view_hierarchy
            // use fixed keys.
            params.put(StringResolver.get(ctx, R.string.param_text), text);
            params.put(StringResolver.get(ctx, R.string.param_package), ctx.getPackageName());
            params.put(StringResolver.get(ctx, R.string.param_version), String.valueOf(684));
            if (!gitCommit.isEmpty())
                params.put("git_commit", gitCommit);
            if (diagData != null)
                params.put("diag", diagData);
            if (viewHierarchy != null)
                params.put("view_hierarchy", viewHierarchy);
            try { ChipParams.putChipParams(params, ctx); } catch (Exception ignored) {}

            // The hash and time below are stored only if this call returns without throwing; on an
            // exception the catch re-enables reporting for the session.
            HttpHelper.Post(StringResolver.get(ctx, R.string.report_url), params);

            // Remember the sent hash and the time of this report
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            Set<String> sentHashes = prefs.getStringSet(PREF_AUTO_HASHES, new HashSet<>());
            // The edit is done on a copy because the set returned by getStringSet must not be
            // changed in place.
            Set<String> updated = new HashSet<>(sentHashes);
            // With more than MAX_HASHES stored the whole history is dropped, so old errors may be
            // reported again later.
            if (updated.size() > MAX_HASHES) updated.clear();
            updated.add(hash);
            prefs.edit()
                    .putLong(PREF_AUTO_LAST, System.currentTimeMillis())
                    .putStringSet(PREF_AUTO_HASHES, updated)
                    .apply();
        } catch (Exception e) {
            // Allow another report attempt this session
            try { d.sentThisSession = false; } catch (Exception ignored) {}
            Logger.printStackTrace(e);
        }
    }

    /** Best-effort retrieval of the currently visible Activity. */
    private static Activity getTopActivity() {
        try {
            return MainApplication.getCurrentActivity();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks for a pending crash report saved from a previous session and sends it.
     * The file is deleted afterwards, whether sending succeeded or failed.
     */
    private static void sendPendingCrashReport() {
        File crashFile = null;
        try {
            Diagnostics d = instance;
            Context ctx = d.appContext;
            if (ctx == null) return;

            crashFile = new File(ctx.getCacheDir(), PENDING_CRASH_FILE);
            // No file means there is nothing to send; this is the usual case on start.
            if (!crashFile.exists()) return;

            // Read JSON from file
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new java.io.FileInputStream(crashFile), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            // toString wrote the JSON on a single line, so joining lines without separators
            // rebuilds it exactly.
            JSONObject json = new JSONObject(sb.toString());

            // Check dedup + cooldown against the obtained hash
            String hash = json.optString("hash", "");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            Set<String> sentHashes = prefs.getStringSet(PREF_AUTO_HASHES, new HashSet<>());
            // An empty or missing hash never counts as a duplicate and is not recorded after
            // sending.
            boolean duplicate = !hash.isEmpty() && sentHashes.contains(hash);
            // Same 24-hour window as live reports, checked against the time saved by the last
            // successful send.
            boolean cooldownActive = System.currentTimeMillis() - prefs.getLong(PREF_AUTO_LAST, 0) < AUTO_REPORT_COOLDOWN;
            if (duplicate || cooldownActive) {
                // Same report already sent or cooldown active - discard stale file
                crashFile.delete();
                // Logged through put so the suppression itself lands in the restored log.
                d.put("I", "Pending crash report suppressed (" + (duplicate ? "dup" : "cooldown") + ")");
                return;
            }

            Map<String, String> params = new HashMap<>();
            params.put(StringResolver.get(ctx, R.string.param_text), json.getString("text"));
            params.put(StringResolver.get(ctx, R.string.param_package), json.getString("package"));
            params.put(StringResolver.get(ctx, R.string.param_version), json.getString("version"));
            if (json.has("git_commit")) params.put("git_commit", json.getString("git_commit"));

            // If saved as pending reference, add encrypted diagnostics now
            if (json.optBoolean("pending_diag", false)) {
                try {
                    // Taken now from the buffer that init reloaded from disk before queuing this
                    // task.
                    String diagData = d.getEncrypted();
                    if (diagData != null) params.put("diag", diagData);
                } catch (Exception ignored) {}
            } else if (json.has("diag")) {
                params.put("diag", json.getString("diag"));
            }

            // Chip params from the saved fields
            if (json.has("chip_android")) params.put("chip_android", json.getString("chip_android"));
            if (json.has("chip_device"))  params.put("chip_device", json.getString("chip_device"));
            // After this call returns, the hash and time are saved and the file is deleted; if
            // anything throws, the catch deletes the file too, so a saved report is tried at most
            // once.
            HttpHelper.Post(StringResolver.get(ctx, R.string.report_url), params);

            // Mark as sent
            if (!hash.isEmpty()) {
                Set<String> updated = new HashSet<>(sentHashes);
                if (updated.size() > MAX_HASHES) updated.clear();
                updated.add(hash);
                prefs.edit()
                        .putLong(PREF_AUTO_LAST, System.currentTimeMillis())
                        .putStringSet(PREF_AUTO_HASHES, updated)
                        .apply();
            }

            // Success - delete pending file
            crashFile.delete();
            d.put("I", "Pending crash report sent successfully");
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Delete the pending file on any failure
            if (crashFile != null) {
                try { crashFile.delete(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Flushes pending writer tasks and waits for completion.
     */
    public static void flushAndWait(long timeoutMs) {
        try {
            // The empty task finishes only after every writer task queued before it, so waiting on
            // it flushes all pending appends; timeouts and interrupts are ignored, and sender
            // tasks are not waited for.
            instance.writer.submit(() -> {
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /** Returns the singleton instance of the logger. */
    public static Diagnostics getInstance() {
        return instance;
    }

    /** Returns connectivity info string for session logs, empty if context not ready. */
    public static String netInfo() {
        try {
            Context ctx = instance.appContext;
            // Returns an empty string until init has stored a context.
            if (ctx == null) return "";
            return NetworkStatus.netInfoTag(ctx);
        } catch (Exception e) {
            return "";
        }
    }
}
