/*
 * Loads AdMob native and interstitial ads through one shared instance, and skips all loading once
 * the remove_ads product is reported purchased by BillingProcessor. Ad unit ids come from string
 * resources in three floor tiers: high, medium and normal. Loading starts at the high tier, and a
 * no-fill failure steps down one tier before retrying. Callers register one native listener and
 * one interstitial-closed listener, and these receive the loaded native ads and the close events.
 * Closing an interstitial starts loading the next one, and isInterstitialLoaded reports whether
 * the current interstitial instance has finished loading.
 */
package com.brarelix.instadp.utils.ads

import android.content.Context
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.brarelix.instadp.R
import com.brarelix.instadp.utils.extensions.getAdRequest
import com.brarelix.instadp.utils.extensions.fireAnAd

class AdSingleton private constructor(private val context: Context) {
        companion object {
                private var mInstance: AdSingleton? = null

                /**
                 * Synchronized so that concurrent first calls create only one instance; the
                 * context from the first call is kept, and contexts passed later are ignored.
                 */
                @Synchronized
                fun getInstance(context: Context): AdSingleton {
                        if (mInstance == null) {
                                mInstance = AdSingleton(context)
                        }
                        return mInstance!!
                }
        }

        private val mBillingProcessor: BillingProcessor
        private var interstitialAd: InterstitialAd? = null

        private var isIAdLoaded: Boolean = false
        private var isNativeAdLoaded: Boolean = false

        private var nativeAdSingletonListener: NativeAdSingletonListener? = null
        interface NativeAdSingletonListener {
                fun forUnifiedNativeAd(unifiedNativeAd: UnifiedNativeAd)
                fun onAdLoaded()
        }

        private var iListener: IAdSingletonListener ?= null
        interface IAdSingletonListener {
                fun onAdClosed()
        }

        init {
                // During the construction that getInstance starts, mInstance is still null because
                // it is assigned only after the constructor returns, so this passes there and
                // throws for any later construction.
                if (mInstance != null) throw RuntimeException(
                        "Use `getInstance(context)` method to get a singleton of this class.")
                // Both load methods query this processor before requesting an ad.
                mBillingProcessor = BillingProcessor.newBillingProcessor(context, null, null)
        }

        private fun getNormalInterstitial() = context.getString(R.string.admob_save_interstitial)
        private fun getMediumInterstitial() = context.getString(R.string.admob_interstitial_medium_floor_price)
        private fun getHighInterstitial() = context.getString(R.string.admob_interstitial_high_floor_price)

        private fun getNormalNativeAd() = context.getString(R.string.admob_native)
        private fun getMediumNativeAd() = context.getString(R.string.admob_native_medium_floor)
        private fun getHighNativeAd() = context.getString(R.string.admob_native_high_floor)

        fun loadOnScreenNative(
                adUnitId: String = getHighNativeAd()
        ) {
                // Mutable so that the failure callback can step it down to a lower tier before
                // retrying.
                var currentAdUnitId = adUnitId
                if (!mBillingProcessor.isPurchased(context.getString(R.string.remove_ads))) {
                        val builder = AdLoader.Builder(context, currentAdUnitId)
                        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
                                override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                                        // The loaded native ad goes straight to the registered
                                        // listener, and nothing is delivered if no listener has
                                        // been added yet.
                                        nativeAdSingletonListener?.forUnifiedNativeAd(unifiedNativeAd)
                                }
                        })
                        builder.withAdListener(object : AdListener() {
                                override fun onAdLoaded() {
                                        isNativeAdLoaded = true
                                        nativeAdSingletonListener?.onAdLoaded()
                                }

                                override fun onAdFailedToLoad(errorCode: Int) {
                                        isNativeAdLoaded = false
                                        // Once at the normal tier, any failure retries the normal
                                        // unit again.
                                        if (currentAdUnitId == getNormalNativeAd()) {
                                                loadOnScreenNative(getNormalNativeAd())
                                        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                                                currentAdUnitId = when (currentAdUnitId) {
                                                        getHighNativeAd() -> getMediumNativeAd()
                                                        getMediumNativeAd() -> getNormalNativeAd()
                                                        getNormalNativeAd() -> getNormalNativeAd()
                                                        else -> currentAdUnitId
                                                }
                                                loadOnScreenNative(currentAdUnitId)
                                        } else loadOnScreenNative()
                                }
                        })
                        val adLoader = builder.build()
                        adLoader.loadAd(getAdRequest())
                }
        }

        /**
         * Each call replaces interstitialAd with a new instance and resets isIAdLoaded, so
         * isInterstitialLoaded stays false until this instance's onAdLoaded fires.
         */
        fun loadInterstitial(adUnitId: String = getHighInterstitial()) {
                if (!mBillingProcessor.isPurchased(context.getString(R.string.remove_ads))) {
                        interstitialAd = InterstitialAd(context)
                        isIAdLoaded = false
                        interstitialAd!!.adUnitId = adUnitId
                        interstitialAd!!.adListener = object : AdListener() {
                                override fun onAdFailedToLoad(errorCode: Int) {
                                        // Reads the tier from the interstitialAd field, which
                                        // holds the newest instance. At the normal tier, or for
                                        // any error other than no-fill, fireAnAd is called again
                                        // on that same instance. A no-fill at the high or medium
                                        // tier builds a new instance one tier lower.
                                        if (interstitialAd!!.adUnitId == getNormalInterstitial()) {
                                                interstitialAd!!.fireAnAd()
                                        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                                                loadInterstitial(when (interstitialAd!!.adUnitId) {
                                                        getHighInterstitial() -> getMediumInterstitial()
                                                        getMediumInterstitial() -> getNormalInterstitial()
                                                        else -> getNormalInterstitial()
                                                })
                                        } else interstitialAd!!.fireAnAd()
                                }

                                override fun onAdLoaded() { isIAdLoaded = true }
                                // The listener runs first, and then a fresh load starts from the
                                // high tier, so a later showInterstitialAd has a new ad to show.
                                override fun onAdClosed() {
                                        iListener?.onAdClosed()
                                        loadInterstitial()
                                }
                        }
                        interstitialAd!!.fireAnAd()
                }
        }

        fun showInterstitialAd() {
                // Does nothing when no interstitial was ever created, for example after remove_ads
                // is purchased. It does not check isIAdLoaded.
                interstitialAd?.show()
        }

        /**
         * Only one listener is kept, so each call replaces the previous runnable.
         * addNativeAdListener works the same way.
         */
        fun addInterstitialListener(runnable: Runnable) {
                iListener = object : IAdSingletonListener {
                        override fun onAdClosed() = runnable.run()
                }
        }

        fun addNativeAdListener(
                listener: NativeAdSingletonListener
        ) { nativeAdSingletonListener = listener }
        fun isInterstitialLoaded() = isIAdLoaded
}
