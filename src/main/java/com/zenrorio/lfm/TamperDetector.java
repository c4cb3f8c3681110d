package com.zenrorio.lfm;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.Nullable;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build-integrity signals: S (app signature does not validate), N (one of our own
 * classes declares a native method) and L (a foreign native library is packaged or
 * extracted). All three checks always run; the result is cached.
 */
final class TamperDetector {

    /**
     * Static holder only; all state lives in the static fields below.
     */
    private TamperDetector() {
    }

    private static final String[] EMPTY_MARKERS = new String[0];
    /**
     * Null means not computed yet, "?" means undecided and may be recomputed, anything else is
     * final for the process.
     */
    private static volatile String cached;

    /**
     * Current chip: {@code "C"} when clean, the letters of the raised signals,
     * {@code "?"} when a check could not decide, or {@code "*"} when not yet computed.
     */
    static String chip() {
        // Read the volatile field once so the null check and the return see the same value.
        String c = cached;
        return c != null ? c : "*";
    }

    /** Runs the checks once and publishes the result. Idempotent once a real verdict is cached. */
    static synchronized void compute(Context ctx) {
        // A cached "?" is retried; letters or "C" return at once. The lock makes a second
        // concurrent caller wait and then take this branch.
        if (cached != null && !"?".equals(cached)) {
            return;
        }
        // Signals are appended in the order S, N, L.
        boolean unknown = false;
        StringBuilder sb = new StringBuilder(3);
        try {
            // S: the app signature does not validate.
            if (!new SignatureValidator().validateAppSignature(ctx)) {
                sb.append('S');
            }
        } catch (Throwable t) {
            unknown = true;
            Logger.printStackTrace(t);
        }
        try {
            // N: one of the checked classes declares a native method.
            Boolean hasNative = hasNativeOwnMethods();
            if (hasNative == null) {
                unknown = true;
            } else if (hasNative) {
                sb.append('N');
            }
        } catch (Throwable t) {
            unknown = true;
            Logger.printStackTrace(t);
        }
        try { // L: foreign native library in the APK / split / extracted dir.
            Boolean foreign = hasForeignNativeLib(ctx);
            if (foreign == null) {
                unknown = true;
            } else if (foreign) {
                sb.append('L');
            }
        } catch (Throwable t) {
            unknown = true;
            Logger.printStackTrace(t);
        }
        // Raised letters win over undecided checks. For example, S and L raised with N undecided
        // gives "SL", not "?".
        String result = sb.length() > 0 ? sb.toString() : (unknown ? "?" : "C");
        cached = result;
        if (!"C".equals(result)) {
            String summary = "Tamper: signals=" + result;
            Diagnostics.w(summary);
        }
    }

    /**
     * Computes the signals on a background thread if they are not computed yet.
     */
    static void computeAsync(Context ctx) {
        // Only starts when nothing is cached, so an undecided "?" is not retried here. The
        // application context keeps the thread from holding an Activity.
        if (cached == null && ctx != null) {
            Context app = ctx.getApplicationContext();
            SafeThreadStarter.startSafely(
                    "tamper-signals", true, () -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        compute(app);
                    });
        }
    }

    /** Computes on the caller's thread if no decided result is cached, then returns the chip. */
    static String computeBlocking(Context ctx) {
        // Never throws, so callers always get a chip back.
        try {
            if ((cached == null || "?".equals(cached)) && ctx != null) {
                compute(ctx.getApplicationContext());
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        return chip();
    }

    // ---------- L helpers ----------

    /** Lowercase library-name prefixes, lazily read from a string resource. */
    @Nullable
    private static volatile String[] foreignLibMarkers;

    private static String[] foreignLibMarkers(Context ctx) {
        String[] m = foreignLibMarkers;
        if (m != null) {
            return m;
        }
        // An empty result is cached too, so a failed read is not retried in this process.
        String[] raw = EMPTY_MARKERS;
        try {
            String names = StringResolver.get(
                    ctx, R.string.CthHesoloensisNew);
            if (names != null && !names.trim().isEmpty()) {
                // Names are whitespace-separated. Locale.ROOT lowercasing matches the lowercased
                // file names in isForeignLib under any device locale.
                raw = names.trim().toLowerCase(Locale.ROOT).split("\\s+");
            }
        } catch (Exception e) {
            String exMsg = "YepotiHomePronounced: probe names unreadable: " + e.getClass()
                    .getSimpleName() + ": " + e.getMessage();
            Diagnostics.w(exMsg);
            Logger.printStackTrace(e);
        }
        if (raw.length == 0) {
            String exMsg = "YepotiHomePronounced: no probe names, library check disabled";
            Diagnostics.w(exMsg);
        }
        foreignLibMarkers = raw;
        return raw;
    }

    /**
     * TRUE on the first foreign library found, FALSE only when every archive was read, null when
     * undecided.
     */
    private static Boolean hasForeignNativeLib(Context ctx) {
        ApplicationInfo ai = ctx.getApplicationInfo();
        if (ai == null) {
            return null;
        }
        List<String> archives = new ArrayList<>();
        if (ai.sourceDir != null) {
            archives.add(ai.sourceDir); // base.apk
        }
        if (ai.splitSourceDirs != null) {
            Collections.addAll(archives, ai.splitSourceDirs); // split APKs
        }
        boolean clean = true;
        for (String path : archives) {
            try (ZipFile zf = new ZipFile(path)) {
                for (Enumeration<? extends ZipEntry> en = zf.entries(); en.hasMoreElements(); ) {
                    String name = en.nextElement().getName();
                    // "lib/" is checked first, so a slash always exists. For example,
                    // "lib/arm64-v8a/libfoo.so" gives "libfoo.so".
                    int slash = name.lastIndexOf('/');
                    if (name.startsWith("lib/") && name.endsWith(".so")
                            && isForeignLib(ctx, name.substring(slash + 1))) {
                        return true;
                    }
                }
            } catch (Throwable t) {
                // An unreadable archive makes a negative answer undecided.
                clean = false;
                Logger.printStackTrace(t);
            }
        }
        // Also check the extracted native library directory.
        try {
            // These are plain base names, so no "lib/" or ".so" filter applies. A failure here is
            // only logged and does not make the answer undecided.
            String[] unpacked = ai.nativeLibraryDir != null
                    ? new File(ai.nativeLibraryDir).list() : null;
            if (unpacked != null) {
                for (String name : unpacked) {
                    if (isForeignLib(ctx, name)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        // Even after the directory check, no archive paths means undecided.
        if (archives.isEmpty()) {
            return null; // No archive paths known.
        }
        // False only if every archive could be read.
        return clean ? Boolean.FALSE : null;
    }

    /**
     * {@code true} if {@code entryBasename} starts with one of the foreign-library markers.
     *
     * @param ctx For string resources.
     * @param entryBasename The base name of the library entry.
     * @return True if the library is foreign.
     */
    private static boolean isForeignLib(Context ctx, String entryBasename) {
        String low = entryBasename.toLowerCase(Locale.ROOT);
        for (String m : foreignLibMarkers(ctx)) {
            // Skip empty markers, since every name starts with "".
            if (!m.isEmpty() && low.startsWith(m)) {
                return true;
            }
        }
        return false;
    }

    // ---------- N helper ----------

    /**
     * Checks our own classes for declared native methods.
     *
     * @return {@link Boolean#TRUE} if any native method is found;
     * {@link Boolean#FALSE} if not; {@code null} if a class could not be inspected.
     */
    private static Boolean hasNativeOwnMethods() {
        // getDeclaredMethods sees only methods declared in each listed class, not inherited ones.
        Class<?>[] classes = {
                MainActivity.class,
                MainApplication.class,
                PlaybackService.class,
                QueueController.class,
                StringCipher.class,
                LimitedModeGate.class};
        boolean clean = true; // Assume we are clean until we aren't.
        for (Class<?> c : classes) {
            try {
                for (Method m : c.getDeclaredMethods()) {
                    if (Modifier.isNative(m.getModifiers())) {
                        return Boolean.TRUE;
                    }
                }
            } catch (Throwable t) {
                // A class that cannot be inspected leaves the answer undecided.
                clean = false;
                Logger.printStackTrace(t);
            }
        }
        return clean ? Boolean.FALSE : null;
    }
}
