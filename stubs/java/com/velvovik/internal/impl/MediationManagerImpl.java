// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// A manager of the ad types the app asked for. There is no ad network here: the interstitial is a local "last page"
// house ad shown by LastPageActivity, loaded again after each show.
package com.velvovik.internal.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cleversolutions.ads.AdCallback;
import com.cleversolutions.ads.AdLoadCallback;
import com.cleversolutions.ads.AdStatusHandler;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.LastPageAdContent;
import com.cleversolutions.ads.MediationManager;
import com.cleversolutions.internal.lastpagead.LastPageActivity;
import com.cleversolutions.internal.lastpagead.LastPageAdAgent;
import com.velvovik.internal.AdErrorCodes;
import com.velvovik.internal.AdUnitLoader;
import com.velvovik.internal.AdUnitSettings;
import com.velvovik.internal.content.AdRevenueInfo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import state.AdState;

public class MediationManagerImpl implements MediationManager {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<AdLoadCallback> onAdLoadEvent = new CopyOnWriteArrayList<>();
    private final String managerId;
    private final Set<AdType> adTypes;
    private final AdUnitSettings settings;
    private boolean interstitialReady;
    private boolean fullscreenAdVisible;

    public MediationManagerImpl(Context context, String managerId, Set<AdType> adTypes) {
        this.managerId = managerId;
        this.adTypes = adTypes.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(adTypes);
        AdUnitSettings loaded = AdUnitLoader.load(context, AdErrorCodes.settingsKey(new AdManagerRequest(managerId)));
        this.settings = loaded != null ? loaded : new AdUnitSettings(null);
        if (this.adTypes.contains(AdType.Interstitial)) loadInterstitial();
    }

    public String getManagerId() {
        return managerId;
    }

    public AdUnitSettings getSettings() {
        return settings;
    }

    public boolean isEnabled(AdType type) {
        return adTypes.contains(type);
    }

    @Override
    public List<AdLoadCallback> getOnAdLoadEvent() {
        return onAdLoadEvent;
    }

    @Override
    public boolean isInterstitialReady() {
        return interstitialReady;
    }

    @Override
    public boolean isFullscreenAdVisible() {
        return fullscreenAdVisible;
    }

    @Override
    public void showInterstitial(Activity activity, AdCallback callback) {
        if (!interstitialReady || fullscreenAdVisible) {
            if (callback != null) callback.onShowFailed(AdErrorCodes.errorMessage(interstitialReady ? 2002 : 1001));
            return;
        }
        interstitialReady = false;
        fullscreenAdVisible = true;
        AdStatusHandler status = new AdRevenueInfo(AdType.Interstitial, "LastPage", managerId, "", 0, 0.0);
        LastPageAdContent content = new LastPageAdContent("Interstitial ad (stand-in)", managerId, "", "", "");
        AdState.lastPageAgent = new LastPageAdAgent(content, new AdCallback() {
            @Override public void onShown(AdStatusHandler ad) { if (callback != null) callback.onShown(ad); }

            @Override public void onShowFailed(String message) { closed(); if (callback != null) callback.onShowFailed(message); }

            @Override public void onClicked() { if (callback != null) callback.onClicked(); }

            @Override public void onComplete() { if (callback != null) callback.onComplete(); }

            @Override public void onClosed() { closed(); if (callback != null) callback.onClosed(); }
        }, status);
        activity.startActivity(new Intent(activity, LastPageActivity.class));
    }

    private void closed() {
        fullscreenAdVisible = false;
        loadInterstitial();
    }

    /**
     * The interstitial becomes ready on the next main-looper turn with no request made, so
     * onAdFailedToLoad is never sent here; the SDK fetches from its ad networks, and that load can
     * fail.
     */
    private void loadInterstitial() {
        main.post(() -> {
            interstitialReady = true;
            for (AdLoadCallback callback : onAdLoadEvent) callback.onAdLoaded(AdType.Interstitial);
        });
    }
}
