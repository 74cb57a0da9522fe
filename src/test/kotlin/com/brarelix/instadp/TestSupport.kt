package com.brarelix.instadp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.stories.user.AuthState
import com.brarelix.instadp.stories.user.InfoType
import com.brarelix.instadp.stories.user.UserInfo
import com.brarelix.instadp.utils.ads.AdSingleton
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.navigation.NavigationView
import instastub.ServiceStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Base of the tests: the service stand-in runs, and the ad and billing stand-ins start clean. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** Where the service stand-in serves its pictures and videos. */
    val media = "http://127.0.0.1:${ServiceStub.start()}/media"

    @After
    fun resetStandIns() {
        MobileAds.REQUESTS.clear()
        BillingProcessor.clearPurchasesForTest()
        AdSingleton::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun signIn(username: String = "stub_tester", password: String = "tester-pass") =
        assertEquals(AuthState.SUCCESSFUL, runBlocking { InstaUtils(app).login(username, password) })

    fun startMain(): ActivityController<MainActivity> {
        grantStorage()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Runs the main looper's due work, moving its clock on by [ms]. */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background work and the main looper run, [step] ms of its clock a turn, until [done] holds. */
    fun waitFor(what: String, step: Long = 100, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(step)
            Thread.sleep(10)
        }
    }

    /** The stored user info, in InfoType order: csrf, cookies, user id, session id. */
    fun stored() = InfoType.values().map { UserInfo(app).getInfo(it) }

    val MainActivity.drawer get() = findViewById<NavigationView>(R.id.navigationView).menu

    inline fun <reified T> requests(): List<T> = MobileAds.REQUESTS.filterIsInstance<T>()

    fun Activity.shows(text: String) = window.decorView.texts().contains(text)
}

/** The texts of the views shown under this one. */
fun View.texts(): List<String> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** A native ad as the ad service would deliver it. */
class TestAd(private val headline: String = "Test ad") : UnifiedNativeAd() {
    override fun getHeadline() = headline
    override fun getBody() = "Ad body"
    override fun getCallToAction() = "Install"
    override fun getIcon(): NativeAd.Image? = null
    override fun getPrice(): String? = null
    override fun getStore(): String? = null
    override fun getStarRating(): Double? = null
    override fun getAdvertiser(): String? = null
}
