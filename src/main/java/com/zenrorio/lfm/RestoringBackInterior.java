package com.zenrorio.lfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import java.time.DateTimeException;

/**
 * Single place that decides whether the current user has premium.
 * Every gate reads {@link #isPremium()}.
 *
 * <p>The verdict combines manual redemption, the Play billing state, a
 * recent-purchase grace window and a cached positive confirmation.
 * Observers register a {@link Listener} and are told when it changes.
 */
final class RestoringBackInterior {

    /**
     * Both products are long. 30 days is 2,592,000,000 ms, which is more than Integer.MAX_VALUE
     * (2,147,483,647), so int arithmetic would overflow. The grace window is 72 h, or 259,200,000
     * ms.
     */
    static final long CACHE_TRUST_MS = 30L * 24L * 60L * 60L * 1000L;
    static final long PURCHASE_GRACE_MS = 72L * 60L * 60L * 1000L;
    private static final String KEY_CACHED = "is_premium";
    private static final String KEY_CACHED_AT = "is_premium_last_confirmed";
    private static final String KEY_CACHED_FROM_PLAY = "is_premium_from_play";
    // Start time of the last Play purchase; opens a short grace window.
    private static final String KEY_PURCHASED_AT = "ppt";
    // Highest entitlement timestamp persisted on this installation.
    private static final String KEY_TIME_FLOOR = "premium_time_floor";
    /**
     * The persisted floor can lag the in-memory time by up to 59,999 ms.
     */
    private static final long TIME_FLOOR_PERSIST_STEP_MS = 60_000L;

    /**
     * Volatile for the double-checked locking in get(). The local copy reads the field only once
     * on the fast path.
     */
    private static volatile RestoringBackInterior instance;

    private final SharedPreferences prefs;
    private final String redeemKey;
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean redeem;
    private boolean cached;
    private long cachedAt;
    private boolean cachedFromPlay;
    private long purchasedAt;
    private long persistedTimeFloor;
    private long clockAnchorTime;
    private long clockAnchorElapsed;
    private boolean networkClockUnavailableLogged;
    private Status play = Status.UNKNOWN;
    @Nullable private Purchase playPurchase;
    private int playPending;
    private boolean playSettled;
    private boolean lastVerdict;
    @Nullable private Listener listener;

    interface Listener { void onPremiumChanged(boolean isPremium, @NonNull String reason); }

    /**
     * State of the last Play billing answer. UNKNOWN until Play has answered;
     * UNAVAILABLE while billing could not give an answer.
     */
    enum Status { UNKNOWN, ACTIVE, NONE, UNAVAILABLE }

    // ─── Singleton ──────────────────────────────────────────────

    static RestoringBackInterior get() {
        RestoringBackInterior local = instance;
        if (local == null) {
            synchronized (RestoringBackInterior.class) {
                local = instance;
                if (local == null) {
                    local = new RestoringBackInterior(
                            MainApplication.getContext());
                    instance = local;
                }
            }
        }
        return local;
    }

    // Android 13+ exposes a network-synchronized clock; 0 when it is unavailable.
    private long networkTime() {
        // Below Android 13 there is no network clock, so callers receive 0, meaning no network
        // time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 0L;
        try {
            return SystemClock.currentNetworkTimeClock().millis();
        } catch (DateTimeException unavailable) {
            // Logged once per instance, since the failure repeats on every call while the clock is
            // unsynced.
            if (!networkClockUnavailableLogged) {
                networkClockUnavailableLogged = true;
                Diagnostics.v("Premium: network clock unavailable, using guarded local clock");
            }
            return 0L;
        }
    }

    // Persists the floor only once it has moved forward by at least a minute,
    // to keep disk writes rare.
    private void persistTimeFloor(long timeFloor) {
        // Example: with 1,000,000 persisted, a floor of 1,030,000 is skipped and 1,060,000 is
        // written. A smaller value never lowers the floor.
        if (timeFloor < persistedTimeFloor + TIME_FLOOR_PERSIST_STEP_MS) return;
        persistedTimeFloor = timeFloor;
        prefs.edit().putLong(KEY_TIME_FLOOR, timeFloor).apply();
    }

    // Current time for all entitlement checks; advances the clock anchor and
    // the persisted floor.
    private synchronized long entitlementNow() {
        // Synchronized so the anchor time and its elapsed-realtime pair are always read and
        // replaced together.
        long elapsed = SystemClock.elapsedRealtime();
        long network = networkTime();
        long now = PremiumTimeRules.effectiveNow(
                System.currentTimeMillis(),
                network,
                clockAnchorTime,
                clockAnchorElapsed,
                elapsed);
        // The result becomes the new anchor, so the next call starts from this value.
        clockAnchorTime = now;
        clockAnchorElapsed = elapsed;
        persistTimeFloor(now);
        return now;
    }

    private RestoringBackInterior(@NonNull Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Order matters here. The floor is needed to compute the anchor, and the anchor must exist
        // before entitlementNow runs in the seeding below.
        persistedTimeFloor = prefs.getLong(KEY_TIME_FLOOR, 0L);
        clockAnchorElapsed = SystemClock.elapsedRealtime();
        clockAnchorTime = PremiumTimeRules.anchorTime(
                System.currentTimeMillis(), networkTime(), persistedTimeFloor);
        persistTimeFloor(clockAnchorTime);
        redeemKey = StringResolver.get(
                context, R.string.MilitaryJapaneseRusaTransportation);
        redeem = prefs.getBoolean(redeemKey, false);
        cached = prefs.getBoolean(KEY_CACHED, false);
        cachedAt = prefs.getLong(KEY_CACHED_AT, 0L);
        cachedFromPlay = prefs.getBoolean(KEY_CACHED_FROM_PLAY, false);
        purchasedAt = prefs.getLong(KEY_PURCHASED_AT, 0L);
        // A premium verdict cached without a timestamp gets one now, so it
        // expires like any other cached verdict.
        if (cached && cachedAt == 0L) {
            cachedAt = entitlementNow();
            prefs.edit().putLong(KEY_CACHED_AT, cachedAt).apply();
            Diagnostics.i("Premium: pre-timestamp cached premium, seeding timestamp");
        }
        // Computed only after every persisted input has been loaded.
        lastVerdict = compute();
        try {
            Diagnostics.i("Premium: loaded cached=" + cached + " cacheValid=" + cacheValid()
                    + " redeem=" + redeem + " grace=" + inPurchaseGrace() + " → " + lastVerdict);
        } catch (Exception ignore) {}
    }

    // ─── Inputs ─────────────────────────────────────────────────

    /** Sets manual redemption and persists it. */
    void setRedeem(boolean active, @NonNull String reason) {
        redeem = active;
        prefs.edit().putBoolean(redeemKey, active).apply();
        // Without redemption or an active Play purchase, a cached verdict that
        // did not come from Play is dropped.
        if (!active && play != Status.ACTIVE && cached && !cachedFromPlay) {
            cached = false;
            cachedAt = 0L;
            prefs.edit().putBoolean(KEY_CACHED, false).putLong(KEY_CACHED_AT, 0L).apply();
            Diagnostics.i("Premium: redeem revoked while Play=" + play
                    + " — legacy cached verdict dropped");
        }
        recompute(reason, false);
    }

    /** Whether the user has redeemed manually. */
    boolean redeem() { return redeem; }

    /** Records the start time of a new purchase, then marks Play as active. */
    void markPurchase(@NonNull Purchase purchase, @NonNull String reason) {
        // Persisted before Play is marked active, so the grace window survives a restart.
        purchasedAt = PremiumTimeRules.purchaseStartedAt(purchase.getPurchaseTime(), entitlementNow());
        prefs.edit().putLong(KEY_PURCHASED_AT, purchasedAt).apply();
        setPlayActive(purchase, reason);
    }

    /** Play reported an active purchase. */
    void setPlayActive(@NonNull Purchase purchase, @NonNull String reason) {
        play = Status.ACTIVE;
        playPurchase = purchase;
        playPending = 0;
        recompute(reason, true);
    }

    /**
     * Play reported no active purchase. Also clears the recent-purchase
     * timestamp, so no grace window remains.
     */
    void setPlayNone(int pendingPayments, @NonNull String reason) {
        play = Status.NONE;
        playPurchase = null;
        playPending = pendingPayments;
        if (purchasedAt != 0L) {
            purchasedAt = 0L;
            prefs.edit().putLong(KEY_PURCHASED_AT, 0L).apply();
        }
        recompute(reason, false);
    }

    /**
     * Billing could not answer. An ACTIVE or NONE answer already received
     * is kept.
     */
    void setPlayUnavailable(@NonNull String reason) {
        if (play == Status.ACTIVE || play == Status.NONE) return;
        play = Status.UNAVAILABLE;
        recompute(reason, false);
    }

    Status play() { return play; }

    /** Whether the Play state has left UNKNOWN. */
    boolean playSettled() { return play != Status.UNKNOWN; }

    /** Whether Play gave a definite ACTIVE or NONE answer. */
    boolean playAnswered() { return play == Status.ACTIVE || play == Status.NONE; }

    /** Forgets the Play answer and recomputes the verdict. */
    void resetPlay(@NonNull String reason) {
        play = Status.UNKNOWN;
        playPurchase = null;
        playPending = 0;
        // Cleared so that the next answer leaving UNKNOWN is broadcast as settled, even if the
        // verdict is unchanged.
        playSettled = false;
        recompute(reason, false);
    }

    int playPending() { return playPending; }

    /** The last active Play purchase, or null. */
    @Nullable
    Purchase playPurchase() { return playPurchase; }

    // ─── Policy ─────────────────────────────────────────────────

    private boolean compute() {
        // Manual redemption and an active Play purchase always grant premium;
        // otherwise the timed sources decide.
        if (redeem || play == Status.ACTIVE) return true;
        // grantsTimedPremium is told whether Play explicitly said NONE, as opposed to UNKNOWN or
        // UNAVAILABLE.
        return PremiumTimeRules.grantsTimedPremium(
                play == Status.NONE, inPurchaseGrace(), cacheValid());
    }

    // ─── Broadcast ──────────────────────────────────────────────

    private void recompute(@NonNull String reason, boolean upgradeRedeemBackup) {
        boolean now = compute();
        if (now && play == Status.ACTIVE) {
            // Play confirms an active purchase: refresh the cached verdict.
            cached = true;
            // Every recompute while ACTIVE restarts the 30-day trust window from now.
            cachedAt = entitlementNow();
            cachedFromPlay = true;
            prefs.edit()
                    .putBoolean(KEY_CACHED, true)
                    .putLong(KEY_CACHED_AT, cachedAt)
                    .putBoolean(KEY_CACHED_FROM_PLAY, true)
                    .apply();
        } else if (play == Status.NONE && cached) {
            // Play reports no purchase: drop the cached verdict.
            cached = false;
            cachedAt = 0L;
            cachedFromPlay = false;
            prefs.edit()
                    .putBoolean(KEY_CACHED, false)
                    .putLong(KEY_CACHED_AT, 0L)
                    .putBoolean(KEY_CACHED_FROM_PLAY, false)
                    .apply();
        }
        boolean changed = now != lastVerdict;
        // True only on the first recompute after leaving UNKNOWN. Listeners hear it once, even
        // when the verdict stays the same.
        boolean settled = (play != Status.UNKNOWN) && !playSettled;
        playSettled = (play != Status.UNKNOWN);
        lastVerdict = now;
        try {
            Diagnostics.i("Premium: " + reason + " play=" + play + " redeem=" + redeem
                    + " grace=" + inPurchaseGrace() + " cache=" + cacheValid() + " → " + now
                    + (changed ? " (changed)" : "") + (settled ? " (settled)" : ""));
        } catch (Exception ignore) {}
        if (changed || settled) {
            Listener l = listener;
            if (l != null) {
                // On the main thread the listener runs synchronously. Otherwise the call is posted
                // with the listener and verdict captured now, so a later setListener does not
                // redirect it.
                if (Looper.myLooper() == Looper.getMainLooper()) l.onPremiumChanged(now, reason);
                else main.post(() -> l.onPremiumChanged(now, reason));
            }
        }
    }

    /**
     * Returns the last computed verdict. Expiry of the cache or the grace window only shows up at
     * the next recompute.
     */
    boolean isPremium() { return lastVerdict; }

    void setListener(@Nullable Listener l) { listener = l; }

    /** Delivers the current verdict to the listener unconditionally. */
    void render(@NonNull String reason) {
        Listener l = listener;
        // Runs on the caller's thread, unlike the broadcast in recompute.
        if (l != null) l.onPremiumChanged(lastVerdict, reason);
    }

    /** Clears the listener only if it is still the given one. */
    void clearListener(@NonNull Listener candidate) {
        // Compared by identity, so an owner that is going away cannot remove a listener registered
        // after it.
        if (listener == candidate) listener = null;
    }

    // ─── Cache + recent-purchase grace ────────────────────────

    /** Whether a cached positive verdict exists and is within {@link #CACHE_TRUST_MS}. */
    boolean cacheValid() {
        // Each check advances the entitlement clock and may write the floor.
        return cached && PremiumTimeRules.isWithin(entitlementNow(), cachedAt, CACHE_TRUST_MS);
    }

    /** Whether the last purchase started within {@link #PURCHASE_GRACE_MS}. */
    boolean inPurchaseGrace() {
        return PremiumTimeRules.isWithin(entitlementNow(), purchasedAt, PURCHASE_GRACE_MS);
    }
}
