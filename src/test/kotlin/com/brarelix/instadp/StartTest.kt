/*
 * Checks app start-up. It covers the ads preloaded before any activity, SplashActivity asking for
 * storage and opening MainActivity only when storage is granted, and MainActivity sending the user
 * back to the splash while storage is missing.
 */
package com.brarelix.instadp

import android.Manifest
import android.content.pm.PackageManager
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.activities.SplashActivity
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun appPreloadsAdsAndSplashHandsOnToMainWhenStorageIsGranted() {
        // Before any activity exists, there is exactly one native request and one interstitial
        // request, both on the high unit.
        assertEquals(listOf("admob-native-high"), requests<AdLoader>().map { it.adUnitId })
        assertEquals(listOf("admob-interstitial-high"), requests<InterstitialAd>().map { it.adUnitId })

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())

        // Storage is granted before the result is delivered, so the granted answer and the actual
        // permission state agree.
        grantStorage()
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deniedStorageClosesTheApp() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A denied result must finish the splash.
        splash.onRequestPermissionsResult(987, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(splash.isFinishing)
        // Drains every started intent, so that none of them, not only the first, may be
        // MainActivity.
        val started = generateSequence { shadowOf(splash).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun mainSendsTheUserBackToSplashWhileStorageIsMissing() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
