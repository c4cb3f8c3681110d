// Stand-in for the CAS ads SDK (com.cleversolutions, not served): a plain stand-in that lets the code run.
// (Kotlin, as its implementation overrides its properties.) An app-open ad of one manager.
package com.cleversolutions.ads

import android.app.Activity
import android.content.Context

abstract class CASAppOpen {
    abstract val managerId: String
    abstract var contentCallback: AdCallback?
    abstract val isAdAvailable: Boolean
    abstract val adTypeName: String

    abstract fun setImmersiveMode(value: Boolean)

    abstract fun loadAd(context: Context, callback: LoadAdCallback?)

    abstract fun loadAd(context: Context, immediately: Boolean, callback: LoadAdCallback?)

    abstract fun show(activity: Activity)
}
