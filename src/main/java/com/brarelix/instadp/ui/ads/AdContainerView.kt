/*
 * A RelativeLayout that hosts one banner AdView, which is built fresh on each insertAdView call.
 * The banner stays invisible until it loads. On a no-fill error it is rebuilt with a lower
 * floor-price unit, stepping from high to medium to normal. Other errors, or a failure on the
 * normal unit, call fireAnAd again on the same view. pauseAd, resumeAd and destroyAd pass
 * lifecycle calls to whichever view is current.
 */
package com.brarelix.instadp.ui.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.ImageActivity
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.utils.extensions.fireAnAd

class AdContainerView : RelativeLayout {

    /**
     * Null until the first insertAdView, so the lifecycle helpers do nothing before then; each
     * rebuild replaces it.
     */
    var newAdView: AdView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    /**
     * The failure handler compares ad unit ids against these exact strings to choose the next
     * step.
     */
    private val normal = context.getString(R.string.admob_banner)
    private val medium = context.getString(R.string.admob_banner_medium_floor_price)
    private val high = context.getString(R.string.admob_banner_high_floor_price)

    /**
     * Drops any previous child first, so the layout only ever holds the newest banner.
     */
    fun insertAdView(adUnit: String = getAdUnitId()) {
        removeAllViews()
        newAdView = AdView(context)
        newAdView?.let { adView ->
            adView.visibility = INVISIBLE

            adView.background = ColorDrawable(Color.TRANSPARENT)

            adView.adUnitId = adUnit
            adView.adSize = getAdSize()

            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    newAdView!!.visibility = VISIBLE
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    newAdView!!.visibility = INVISIBLE

                    when {
                        // The normal unit is the last step of the chain, so it is retried in place
                        // whatever the error code.
                        newAdView!!.adUnitId == normal -> {
                            newAdView!!.fireAnAd()
                        }

                        // On no fill, step down the floor price: high -> medium -> normal
                        errorCode == AdRequest.ERROR_CODE_NO_FILL -> {
                            // Example: high with no fill becomes medium, then normal. The else
                            // branch also covers the non-mediated unit from getAdUnitId, so its
                            // no-fill goes straight to normal.
                            val adUnitIdVal = when (newAdView!!.adUnitId) {
                                high -> medium
                                medium -> normal
                                else -> normal
                            }
                            insertAdView(adUnitIdVal)
                        }
                        else -> {
                            newAdView!!.fireAnAd()
                        }
                    }
                }
            }
            removeAllViews()
            addView(adView)

            adView.fireAnAd()
        }
    }

    fun pauseAd() = newAdView?.pause()

    fun resumeAd() = newAdView?.resume()

    fun destroyAd() = newAdView?.destroy()

    /**
     * This is true only after a successful load, and false before insertAdView or after any
     * failure.
     */
    fun isAdAnchorable() = newAdView?.visibility == VISIBLE

    /**
     * MainActivity and ImageActivity start on the non-mediated unit, while any other host starts
     * at the high floor price.
     */
    private fun getAdUnitId() = when (context is MainActivity || context is ImageActivity) {
        true -> context.getString(R.string.admob_non_mediated_banner)
        else -> high
    }

    /** [AdSize] of the Ads */
    private fun getAdSize(): AdSize {
        val sharedPreferences =
            context.getSharedPreferences("deviceWidthSize", Context.MODE_PRIVATE)
        // A stored width of 0 means none was saved, which selects SMART_BANNER; any other value
        // sizes an adaptive anchored banner.
        val width = sharedPreferences.getInt("width", 0)
        return when (width) {
            0 -> AdSize.SMART_BANNER
            else -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width)
        }
    }
}
