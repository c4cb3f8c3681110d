/*
 * Handles BillingClient connection callbacks for OftenSilvaSalatiga, running each result through
 * owner.dispatch and updating the owner's shared retry and failure fields. A success resets the
 * backoff, refreshes purchases and products, and retries pending acknowledgements. A failure
 * either schedules a retry or marks setup as terminally failed.
 */
package com.zenrorio.lfm;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class SetupListener implements BillingClientStateListener {

    final OftenSilvaSalatiga owner;

    SetupListener(OftenSilvaSalatiga owner) {
        this.owner = owner;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // The result is handled inside the owner's dispatch rather than directly on the billing
        // callback.
        owner.dispatch(() -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Read before being set, so it is false on the first successful connection and
                // true on each one after.
                boolean wasReconnect = owner.setupSucceededOnce;
                owner.setupSucceededOnce = true;
                Diagnostics.d("Billing: connected" + (wasReconnect ? " (reconnect)" : ""));
                // Resets the retry backoff to one second after a success.
                owner.retryDelayMs = 1000L;
                owner.catalogDegraded = false;
                owner.queryPurchases(wasReconnect, false);
                owner.queryProducts();
                owner.retryPendingAcks("connect");
            } else {
                try {
                    Diagnostics.w("Billing: setup failed code=" + billingResult.getResponseCode()
                            + " msg=" + billingResult.getDebugMessage());
                } catch (Exception ignored) {
                    Diagnostics.w("Billing: setup failed");
                }
                // The listener hears of a setup failure only while setupFailureReported is false,
                // and this sets it.
                if (!owner.setupFailureReported) {
                    owner.setupFailureReported = true; owner.listener.onError("setup", billingResult.getResponseCode(), OftenSilvaSalatiga.safe(billingResult.getDebugMessage()));
                }
                // Recoverable codes schedule another attempt; any other code marks setup as
                // terminally failed and schedules no retry here.
                if (OftenSilvaSalatiga.isRecoverable(billingResult.getResponseCode())) {
                    owner.scheduleRetry();
                } else {
                    owner.terminalSetupFailure = true;
                }
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; no owner state changes on a disconnect.
        Diagnostics.d("Billing: service disconnected (auto-reconnect on next call)");
    }
}
