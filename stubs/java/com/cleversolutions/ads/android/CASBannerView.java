// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// A banner of a manager. There is no ad network here: once on screen it shows a readable placeholder banner when the
// manager has banners enabled, and fails with "No Fill" otherwise.
package com.cleversolutions.ads.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cleversolutions.ads.AdError;
import com.cleversolutions.ads.AdSize;
import com.cleversolutions.ads.AdType;
import com.cleversolutions.ads.AdViewListener;
import com.cleversolutions.ads.MediationManager;
import com.velvovik.internal.content.AdRevenueInfo;
import com.velvovik.internal.impl.MediationManagerImpl;

public class CASBannerView extends FrameLayout {
    private final MediationManager manager;
    private AdSize size;
    private AdViewListener listener;
    private boolean adReady;

    public CASBannerView(Context context, MediationManager manager) {
        super(context);
        this.manager = manager;
    }

    public void setSize(AdSize size) {
        this.size = size;
    }

    public AdSize getSize() {
        return size;
    }

    public void setAdListener(AdViewListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return adReady;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!adReady) post(this::load);
    }

    private void load() {
        if (!(manager instanceof MediationManagerImpl) || !((MediationManagerImpl) manager).isEnabled(AdType.Banner)) {
            if (listener != null) listener.onAdViewFailed(this, new AdError(AdError.NO_FILL));
            return;
        }
        TextView ad = new TextView(getContext());
        ad.setText("Banner ad (stand-in)");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(255, 224, 130));
        ad.setTextColor(Color.BLACK);
        int height = (int) ((size != null ? size.getHeight() : 50) * getResources().getDisplayMetrics().density);
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        ad.setOnClickListener(v -> { if (listener != null) listener.onAdViewClicked(this); });
        adReady = true;
        if (listener != null) {
            listener.onAdViewLoaded(this);
            // This stub reports a fixed zero CPM from the network "LastPage" on each presentation,
            // whereas the real SDK reports the network and CPM of the impression.
            listener.onAdViewPresented(this, new AdRevenueInfo(AdType.Banner, "LastPage",
                    ((MediationManagerImpl) manager).getManagerId(), "", 0, 0.0));
        }
    }

    public void destroy() {
        removeAllViews();
        adReady = false;
        listener = null;
    }
}
