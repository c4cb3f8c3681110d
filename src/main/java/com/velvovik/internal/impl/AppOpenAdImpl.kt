/*
 * Loads and shows an app-open ad through a mediation adapter that is created on first use. If no
 * adapter exists yet, loadAd stores the callback and posts initMediationAdapter, which finds the
 * "AdMob" network adapter and initializes it with this object as the listener.
 * onMediationInitialized then picks a unit id, builds the AppOpenAdAdapter and passes the stored
 * callback to its load on the main handler. Later loads go straight to the existing adapter. Show,
 * click, close and revenue events from the adapter are passed on to contentCallback, and revenue
 * is also reported to ServiceLocator.
 */
package com.velvovik.internal.impl

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.AdErrorCodes
import com.velvovik.internal.AdManagerListener
import com.velvovik.internal.AdUnitLoader
import com.velvovik.internal.bidding.BiddingLog
import com.velvovik.internal.consent.DebugLog
import com.velvovik.internal.content.AdRevenueInfo
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.internal.services.ServiceUtils
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInitListener
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager

internal class AppOpenAdImpl(override val managerId: String) : CASAppOpen(), MediationInitListener,
    AdPaidCallback, AdManagerListener {

    var mediationManager: MediationManager? = null
    var appOpenAdapter: AppOpenAdAdapter? = null
    /**
     * Holds a callback only while initialization is pending; it is cleared once it is handed to
     * the adapter or sent a failure.
     */
    var loadCallback: LoadAdCallback? = null
    /**
     * Kept only between loadAd and onMediationInitialized, which clears it.
     */
    var context: Context? = null
    override var contentCallback: AdCallback? = null
    private var immersiveMode = false

    /**
     * Stays false until onMediationInitialized has stored an adapter.
     */
    override val isAdAvailable: Boolean
        get() = appOpenAdapter?.isAdAvailable ?: false

    override val adTypeName: String
        get() = "AppOpenAd"

    override fun setImmersiveMode(value: Boolean) {
        immersiveMode = value
    }

    override fun loadAd(context: Context, callback: LoadAdCallback?) {
        this.context = context
        val adapter = appOpenAdapter

        if (adapter != null) {
            if (ServiceLocator.debugMode) {
                BiddingLog.log("AppOpenAd", ": Begin load adapter ad", Log.DEBUG, "CAS.AI")
            }
            adapter.loadAd(context, false, callback)
            // The callback went directly to the adapter, so any stored one is dropped.
            loadCallback = null
        } else {
            // While no adapter exists, each call replaces the stored callback and posts another
            // initialization, so only the latest callback gets the result.
            loadCallback = callback
            CASHandler.post { initMediationAdapter(context, this) }
        }
    }

    /**
     * The immediately flag is ignored; both overloads behave the same.
     */
    override fun loadAd(context: Context, immediately: Boolean, callback: LoadAdCallback?) {
        loadAd(context, callback)
    }

    private fun notifyLoadFailed(cause: AdError) {
        // The field is cleared before delivery, so a failure reaches a callback at most once;
        // nothing happens if no callback is stored.
        loadCallback?.also {
            loadCallback = null
            CASHandler.main { deliverLoadError(it, cause) }
        }
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Falls back to the service context when loadAd stored none, then drops the reference.
        val appContext = context ?: ServiceLocator.contextService.context
        context = null
        var unitId: String?
        var demoSourceManager = mediationManager as? MediationManagerImpl
        // Uses the attached manager first, otherwise the one registered under managerId.
        if (demoSourceManager == null) {
            demoSourceManager = ServiceLocator.managers[managerId]?.get() as MediationManagerImpl?
        }
        // The demo id or test mode with a known manager wins; with no manager, settings are loaded
        // through AdUnitLoader with a fallback; otherwise the manager's settings supply the id.
        unitId = when {
            // Google's sample app open ad unit for the demo manager and test mode
            managerId == "demo" || (demoSourceManager != null && ServiceLocator.isTestMode()) -> {
                "ca-app-pub-3940256099942544/9257395921"
            }
            demoSourceManager == null -> {
                val request = AdManagerRequest(managerId)
                val settings = AdErrorCodes.settingsKey(request)
                (AdUnitLoader.load(appContext, settings)
                    ?: AdUnitLoader.loadFallback(appContext, settings))?.appOpenUnitId
            }
            else -> demoSourceManager.settings.appOpenUnitId
        }
        // An id is accepted only if it contains '/'; for example "12345" fails and "abc/123"
        // passes.
        if (unitId.isNullOrEmpty() || !unitId.contains('/')) {
            unitId = "Invalid AdUnit ID $unitId"
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: $unitId")
            notifyLoadFailed(AdError(6))
            return
        }

        if (!wrapper.isInitialized) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter initialization failed")
            notifyLoadFailed(AdError(0))
            return
        }

        val adapter = wrapper.initAppOpenAd(unitId, this)
        if (adapter == null) {
            Log.println(Log.WARN, "CAS.AI", "AppOpenAd: Adapter not supported required format")
            notifyLoadFailed(AdError(0))
            return
        }
        if (ServiceLocator.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "AppOpenAd: Adapter initialized")
        }
        // Once stored, later loadAd calls skip initialization and isAdAvailable reflects this
        // adapter.
        appOpenAdapter = adapter

        CASHandler.main { loadAdapterAd(this, adapter, appContext) }
    }

    override fun show(activity: Activity) {
        val adapter = appOpenAdapter
        // Both a missing adapter and an unloaded ad fail with the same message.
        if (adapter == null || !adapter.isAdAvailable) {
            onShowFailed(
                AdErrorCodes.errorMessage(1001)
            )
            return
        }

        val source = mediationManager
        // Refuses to show while the manager reports another fullscreen ad on screen.
        if (source != null && source.isFullscreenAdVisible) {
            onShowFailed(
                AdErrorCodes.errorMessage(2002)
            )
            return
        }
        if (ServiceLocator.debugMode) {
            BiddingLog.log("AppOpenAd", ": Begin show adapter ad", Log.DEBUG, "CAS.AI")
        }

        adapter.show(activity, this, immersiveMode)
    }

    /**
     * The incoming message is logged and passed on to the content callback.
     */
    override fun onShowFailed(message: String) {
        DebugLog.log("AppOpenAd", ": ", message, Log.ERROR, "CAS.AI")

        contentCallback?.onShowFailed(
            message
        )
    }

    override fun onShown(ad: AdStatusHandler) {
        contentCallback?.onShown(ad)
    }

    override fun onAdRevenuePaid(ad: AdStatusHandler) {
        val info = AdRevenueInfo(
            ad.adType,
            ad.network,
            ad.identifier,
            ad.creativeIdentifier,
            ad.priceAccuracy,
            ad.cpm / 1000.0
        )
        ServiceLocator.reportRevenue(info, "AppOpen")
        (contentCallback as? AdPaidCallback)?.onAdRevenuePaid(info)
    }

    override fun onClicked() {
        contentCallback?.onClicked()
    }

    override fun onComplete() {
        // Uses the AdPaidCallback default rather than forwarding to contentCallback.
        super<AdPaidCallback>.onComplete()
    }

    override fun onClosed() {
        contentCallback?.onClosed()
    }

    companion object {
        fun initMediationAdapter(context: Context, appOpenAd: AppOpenAdImpl) {
            // The wrapped context is attached only once, on the first initialization.
            if (ServiceLocator.attachedContext == null) {
                ServiceLocator.attachContext(ServiceLocator.wrapContext(context))
            }
            ServiceUtils.setFlag(ServiceUtils.open(ServiceLocator.contextService.context), 64)
            val adapter = ServiceLocator.networks.findAdapter("AdMob")
            if (adapter != null) {
                adapter.initialize(appOpenAd)
            } else {
                Log.println(Log.WARN, "CAS.AI",
                    "${appOpenAd.adTypeName}: Google Ads adapter not integrated")
                // Without the network adapter, the pending load callback receives the failure and
                // no adapter is ever created.
                appOpenAd.notifyLoadFailed(AdError(6))
            }
        }

        fun deliverLoadError(callback: LoadAdCallback, error: AdError) {
            callback.onAdFailedToLoad(error)
        }

        fun loadAdapterAd(viewImpl: AppOpenAdImpl, adapter: AppOpenAdAdapter, context: Context) {
            if (ServiceLocator.debugMode) {
                BiddingLog.log(viewImpl.adTypeName, ": Begin load adapter ad", Log.DEBUG, "CAS.AI")
            }
            // The stored callback is handed over and then cleared, so it is used for this one load
            // only.
            adapter.loadAd(context, false, viewImpl.loadCallback)
            viewImpl.loadCallback = null
        }
    }
}
