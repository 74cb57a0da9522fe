/*
 * Drives MainActivity under Robolectric. It covers the toolbar, drawer, tabs and banner the screen
 * sets up, the What's New dialog and logging out. It also covers the drawer's share, rate, apps
 * and settings items, and what back does with an open search, a loaded interstitial or the exit
 * dialog. The private extensions read the toolbar menu, fire drawer items, take the next started
 * intent and test whether a dialog is showing a given text.
 */
package com.brarelix.instadp

import android.app.Dialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.activities.SettingsActivity
import com.brarelix.instadp.stories.user.InfoType
import com.brarelix.instadp.stories.user.UserInfo
import com.brarelix.instadp.ui.ads.AdContainerView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainScreenTest : AppTest() {
    /**
     * This is the toolbar's menu, where the log-out item with id 123 appears once a user is signed
     * in.
     */
    private val MainActivity.options get() = findViewById<Toolbar>(R.id.toolbar).menu
    private fun MainActivity.select(id: Int) = drawer.performIdentifierAction(id, 0)
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity
    /**
     * isShowing is checked first, so a dismissed dialog whose views still hold the text does not
     * count.
     */
    private fun Dialog.shows(text: String) = isShowing && window!!.decorView.texts().contains(text)
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun mainScreenShowsTitleDrawerTabsAndBanner() {
        val main = startMain().get()
        assertEquals("InSaver", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(listOf(R.id.home, R.id.share, R.id.rate, R.id.apps, R.id.remove_ads, R.id.settings),
            (0 until main.drawer.size()).map { main.drawer.getItem(it).itemId })
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Profile Pic", "Stories"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val banner = main.findViewById<AdContainerView>(R.id.adHolder).getChildAt(0) as AdView
        // The main screen's banner uses the non-mediated unit, unlike the stepped banner on the
        // stories screen.
        assertEquals("admob-banner-non-mediated", banner.adUnitId)
    }

    @Test
    fun whatsNewShowsOnFirstStartAndAgainOnlyAfterAVersionRise() {
        startMain()
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.shows("What's New"))
        // A second start at the same version must not show the dialog again.
        startMain()
        assertSame(first, ShadowDialog.getLatestDialog())
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Both version fields are raised, because older and newer API levels read different
            // ones.
            @Suppress("DEPRECATION") versionCode = 2
            longVersionCode = 2
        }
        startMain()
        val next = ShadowDialog.getLatestDialog()
        assertNotSame(first, next)
        assertTrue(next.shows("What's New"))
    }

    @Test
    fun logOutClearsTheUserAndRestartsMainWithTheLoginCard() {
        signIn()
        val main = startMain().get()
        idle(100)
        assertEquals("Log-Out", main.options.findItem(123).title)
        main.options.performIdentifierAction(123, 0)
        val ask = latestDialog()
        assertTrue(ask.shows("Are you sure to logout?"))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After the confirmed logout, every InfoType field of UserInfo must be empty.
        assertTrue(InfoType.values().all { UserInfo(app).getInfo(it).isEmpty() })
        val restart = main.started()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(main.isFinishing)

        // The restart intent is replayed to build the new screen. That screen must show no log-out
        // item and must show the login card.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        idle(100)
        assertNull(fresh.options.findItem(123))
        assertTrue(fresh.findViewById<View>(R.id.loginCard).isShown)
    }

    @Test
    fun drawerSharesRatesShowsAppsAndOpensSettingsWithFeedback() {
        val main = startMain().get()
        val page = "https://play.google.com/store/apps/details?id=com.brarelix.instadp"
        main.select(R.id.share)
        // Sharing goes through a chooser, and EXTRA_INTENT holds the inner ACTION_SEND intent.
        val share = main.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Hey, Check Out this Awesome App 'InSaver'"))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(page))

        main.select(R.id.rate)
        val rate = main.started()
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.brarelix.instadp", rate.dataString)
        main.select(R.id.apps)
        // The apps item opens a store search for the publisher's apps.
        assertEquals("market://search?q=pub:Example+Apps+Studio", main.started().dataString)

        main.select(R.id.settings)
        val open = main.started()
        assertEquals(SettingsActivity::class.java.name, open.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, open).setup().get()
        settings.findViewById<View>(R.id.sendFeedback).performClick()
        // Feedback also goes through a chooser, so the mail intent is taken out of EXTRA_INTENT.
        // The body must start with the device line and hold the version line: name 1.0, code 1.
        val mail = shadowOf(settings).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(body, body.startsWith("Android Device:") && body.contains("\nApp Version: 1.0 (1)"))
    }

    @Test
    fun rateFallsBackToTheWebStoreWithoutAMarketApp() {
        val main = startMain().get()
        val browser = ComponentName("org.browser", "org.browser.Browser")
        shadowOf(app.packageManager).apply {
            // A browser for http VIEW intents is registered and activity checking is turned on.
            // The market scheme then has no handler, so rate must fall back to the http store
            // page.
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") })
        }
        shadowOf(main.application).checkActivities(true)
        main.select(R.id.rate)
        assertEquals("http://play.google.com/store/apps/details?id=com.brarelix.instadp", main.started().dataString)
    }

    @Test
    fun backAsksSureToExitWhereStayReloadsAndExitFinishes() {
        val main = startMain().get()
        val asked = requests<InterstitialAd>().size
        main.onBackPressed()
        val dialog = latestDialog()
        assertTrue(dialog.shows("Sure to Exit?"))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
        // Choosing to stay asks for exactly one new interstitial, on the high unit.
        assertEquals(listOf("admob-interstitial-high"), requests<InterstitialAd>().drop(asked).map { it.adUnitId })

        main.onBackPressed()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backClosesAnOpenSearchAndResetsTheProfileTab() {
        val main = startMain().get()
        // Opens the search from the toolbar item, then submits a name through the IME search
        // action, which starts the lookup and shows its progress bar.
        main.options.performIdentifierAction(R.id.menu_searchview, 0)
        assertTrue(main.searchView.isSearching)
        (main.searchView.getChildAt(0) as EditText).apply { setText("alice_travels") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressBar).visibility)

        // With a search open, back only closes it: the info view returns, the progress bar hides
        // and no exit question is asked.
        main.onBackPressed()
        assertFalse(main.searchView.isSearching)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.info).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(ShadowDialog.getLatestDialog().shows("Sure to Exit?"))
    }

    @Test
    fun backShowsALoadedInterstitialThenTheExitDialog() {
        val main = startMain().get()
        val ad = requests<InterstitialAd>().last()
        ad.adListener.onAdLoaded()
        main.onBackPressed()
        // Back uses up the loaded interstitial, and the exit dialog still follows it.
        assertFalse(ad.isLoaded)
        assertTrue(latestDialog().shows("Sure to Exit?"))
    }

    @Test
    fun exitDialogShowsTheLoadedNativeAd() {
        val main = startMain().get()
        // The exit dialog takes its ad from the loader on the exit unit. The ad must be delivered
        // and its load reported before back is pressed.
        val loader = requests<AdLoader>().last { it.adUnitId == "admob-native-exit" }
        loader.nativeAdLoadedListener.onUnifiedNativeAdLoaded(TestAd("Best Puzzle Game"))
        loader.adListener.onAdLoaded()
        main.onBackPressed()
        assertTrue(latestDialog().shows("Best Puzzle Game"))
    }
}
