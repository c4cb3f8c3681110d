// Stand-in for the velvovik ads SDK internals (the CAS implementation, not served): a plain stand-in that lets the code run.
// An app-open ad of one ad network.
package com.velvovik.mediation;

import android.app.Activity;
import android.content.Context;

import com.cleversolutions.ads.AdPaidCallback;
import com.cleversolutions.ads.LoadAdCallback;

public interface AppOpenAdAdapter {
    boolean isAdAvailable();

    void loadAd(Context context, boolean immediately, LoadAdCallback callback);

    void show(Activity activity, AdPaidCallback callback, boolean immersiveMode);
}
