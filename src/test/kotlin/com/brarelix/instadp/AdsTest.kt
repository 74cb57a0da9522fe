/*
 * Checks ad display and ad removal under Robolectric. Buying remove_ads must hide the drawer item
 * and the banner and stop all ad requests, while an unpaid tap leaves the offer in place. Most
 * tests fail loads by hand through the listener of the latest request that requests<T>() records.
 * They then compare the ad unit ids asked for, which shows how each screen steps down from its
 * high unit on no-fill errors and asks again for the current unit on other codes.
 */
package com.brarelix.instadp

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.anjlab.android.iab.v3.BillingProcessor
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.stories.activities.StoriesActivity
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {
    /**
     * This is a getter, not a stored value: each read builds a new BillingProcessor, so purchases
     * marked during the test are seen.
     */
    private val isRemoved get() = BillingProcessor.newBillingProcessor(app, null, null).isPurchased("remove_ads")

    @Test
    fun removeAdsStaysOnOfferWhileUnpaidAndThanksOnceBought() {
        val main = startMain().get()
        val before = ShadowDialog.getLatestDialog()
        main.drawer.performIdentifierAction(R.id.remove_ads, 0)
        assertFalse(isRemoved)
        assertNotNull(main.drawer.findItem(R.id.remove_ads))
        // The latest dialog is still the same one, so an unpaid tap opens no dialog of its own.
        assertSame(before, ShadowDialog.getLatestDialog())

        BillingProcessor.markPurchasedForTest("remove_ads")
        main.drawer.performIdentifierAction(R.id.remove_ads, 0)
        val thanks = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(thanks.window!!.decorView.texts().contains("You have already Removed Ads. \nThanks! :)"))
    }

    @Test
    fun buyerStartsWithoutBannerRemoveAdsItemOrAdRequests() {
        BillingProcessor.markPurchasedForTest("remove_ads")
        MobileAds.REQUESTS.clear()
        val main = startMain().get()
        assertEquals(0, main.findViewById<ViewGroup>(R.id.adHolder).childCount)
        assertNull(main.drawer.findItem(R.id.remove_ads))
        assertEquals(emptyList<Any>(), MobileAds.REQUESTS)
    }

    @Test
    fun refusedPurchaseShowsErrorAndIsConsumed() {
        val main = startMain().get()
        // The private mBillingProcessor field is read by reflection, so the purchase reaches the
        // very instance the activity listens to.
        val billing = MainActivity::class.java.getDeclaredField("mBillingProcessor")
            .apply { isAccessible = true }.get(main) as BillingProcessor
        // The app must not accept this delivered purchase: it shows Error, keeps ads on and keeps
        // the offer in the drawer.
        billing.deliverPurchaseForTest("remove_ads", "{\"productId\":\"remove_ads\"}", "signature")
        idle()
        assertTrue(main.shows("Error"))
        assertFalse(isRemoved)
        assertNotNull(main.drawer.findItem(R.id.remove_ads))
    }

    @Test
    fun bannerStepsDownOnNoFillAndAsksAgainOnOtherErrors() {
        val intent = Intent(app, StoriesActivity::class.java).putExtra("username", "alice_travels").putExtra("userId", "1002")
        val stories = Robolectric.buildActivity(StoriesActivity::class.java, intent).setup().get()
        fun fail(code: Int) = requests<AdView>().last().adListener.onAdFailedToLoad(code)
        // Trace: code 0 asks for high again. The first 3 steps down to medium and the second to
        // the plain unit, and the third stays there. Code 2 asks for the plain unit again. That
        // gives six ids, counting the first request.
        fail(0); fail(3); fail(3); fail(3); fail(2)
        assertEquals(listOf("admob-banner-high", "admob-banner-high", "admob-banner-medium", "admob-banner", "admob-banner", "admob-banner"),
            requests<AdView>().map { it.adUnitId })

        val banner = requests<AdView>().last()
        assertSame(banner, stories.findViewById<ViewGroup>(R.id.adHolder).getChildAt(0))
        // The banner sits in adHolder hidden until onAdLoaded makes it visible.
        assertEquals(View.INVISIBLE, banner.visibility)
        banner.adListener.onAdLoaded()
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun mainInterstitialStepsDownToTheExitUnitAndAsksAgainOnOtherErrors() {
        MobileAds.REQUESTS.clear()
        val main = startMain().get()
        // This points at the last interstitial request present once MainActivity is up, and the
        // drop below compares from there on.
        val start = requests<InterstitialAd>().size - 1
        fun fail(code: Int) = requests<InterstitialAd>().last().adListener.onAdFailedToLoad(code)
        fail(0); fail(3); fail(3); fail(3); fail(2)
        // The main screen follows the same step-down as the banner, but its lowest step is the
        // exit unit.
        assertEquals(listOf("admob-interstitial-high", "admob-interstitial-high", "admob-interstitial-medium",
            "admob-interstitial-exit", "admob-interstitial-exit", "admob-interstitial-exit"),
            requests<InterstitialAd>().drop(start).map { it.adUnitId })

        // A verified ad removal drops the interstitial while its load is pending; then the load fails.
        BillingProcessor.markPurchasedForTest("remove_ads")
        main.interstitialAd = null
        val asked = MobileAds.REQUESTS.size
        fail(3)
        // With ads bought and interstitialAd cleared, a failed load must not queue any new
        // request.
        assertEquals(asked, MobileAds.REQUESTS.size)
    }

    @Test
    fun preloadedInterstitialAndNativeAdsStepDownOnNoFill() {
        fun failInterstitial(code: Int) = requests<InterstitialAd>().last().adListener.onAdFailedToLoad(code)
        failInterstitial(0); failInterstitial(3); failInterstitial(3); failInterstitial(3); failInterstitial(2)
        // The interstitial asked for at app start ends its step-down on the save unit instead.
        assertEquals(listOf("admob-interstitial-high", "admob-interstitial-high", "admob-interstitial-medium",
            "admob-interstitial-save", "admob-interstitial-save", "admob-interstitial-save"),
            requests<InterstitialAd>().map { it.adUnitId })

        fun failNative(code: Int) = requests<AdLoader>().last().adListener.onAdFailedToLoad(code)
        // Trace: the first 3 steps from high to medium, then code 0 restarts at high rather than
        // repeating medium. After that, two 3s reach the plain unit, and the last 3 and the 2 both
        // repeat it, for seven ids.
        failNative(3); failNative(0); failNative(3); failNative(3); failNative(3); failNative(2)
        assertEquals(listOf("admob-native-high", "admob-native-medium", "admob-native-high", "admob-native-medium",
            "admob-native", "admob-native", "admob-native"),
            requests<AdLoader>().map { it.adUnitId })
    }
}
