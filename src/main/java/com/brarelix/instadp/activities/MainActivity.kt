/*
 * Runs the app's main screen: a two-tab pager with the profile picture and stories fragments, a
 * navigation drawer, a toolbar search, an options menu, and ad and purchase handling. onCreate
 * wires the views and then creates the billing processor, which must exist before
 * loadInterstitial, loadNativeExitAd or isAdsRemoved run, because each of them queries it. Owning
 * the remove_ads product turns ads off: the banner holder is emptied and the drawer entry is
 * dropped, and otherwise banner, interstitial and native exit ads load. A new purchase is checked
 * by a remote verifier, and only a verified result tears the ads down. Back presses close an open
 * search first, then show an interstitial or the native exit dialog.
 */
package com.brarelix.instadp.activities

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.brarelix.checkoutverifier.CheckoutVerifier
import com.brarelix.checkoutverifier.VerifierListener
import com.brarelix.instadp.R
import com.brarelix.instadp.stories.adapter.TabAdapter
import com.brarelix.instadp.stories.fragments.ProfilePicFragment
import com.brarelix.instadp.stories.fragments.UsersFragment
import com.brarelix.instadp.stories.user.InfoType
import com.brarelix.instadp.stories.user.UserInfo
import com.brarelix.instadp.ui.ads.AdContainerView
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.ads.NativeAdAlertDialog
import com.brarelix.instadp.utils.extensions.fireAnAd
import com.brarelix.instadp.utils.extensions.getAdRequest
import com.brarelix.instadp.utils.extensions.saveDeviceWidth
import com.brarelix.instadp.utils.helper.HelperMethods
import com.brarelix.instadp.utils.listener.BackPressListener
import org.cryse.widget.persistentsearch.PersistentSearchView

class MainActivity : AppCompatActivity(R.layout.activity_dp) {

    /**
     * These getters call findViewById on every access and are not cached, so they only work after
     * super.onCreate has set the layout passed to the constructor.
     */
    private val toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val viewPager: ViewPager get() = findViewById(R.id.viewPager)
    private val tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
    private val navigationView: NavigationView get() = findViewById(R.id.navigationView)
    private val mDrawerLayout: DrawerLayout get() = findViewById(R.id.mDrawerLayout)
    private val adHolder: AdContainerView get() = findViewById(R.id.adHolder)

    /**
     * Set in onCreateOptionsMenu and null until the menu is first created; while it is null,
     * addLogOutMenu does nothing.
     */
    private var parentMenu: Menu? = null
    private lateinit var adapter: TabAdapter

    /**
     * Notified only when a back press closes an open search, right after closeSearch.
     */
    var backPressListener: BackPressListener? = null
    var profileName: String? = null

    /**
     * Assigned in onCreate; onBackPressed and openSearch both need it initialized.
     */
    lateinit var searchView: PersistentSearchView

    /**
     * Null before the first load or after a verified ad removal; loadInterstitial replaces it on
     * each call, and onBackPressed shows it only when it is non-null and loaded.
     */
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Replaced with a fresh instance each time it is dismissed, so the exit dialog receives the
     * most recently loaded native ad.
     */
    internal lateinit var nativeAdAlertDialog: NativeAdAlertDialog
    internal lateinit var mBillingProcessor: BillingProcessor

    /**
     * Three interstitial unit ids ordered by floor price; loadInterstitial starts at
     * highInterstitial and steps down through medium to normal on no-fill.
     */
    private val normalInterstitial get() = getString(R.string.admob_exit_interstitial)
    private val mediumInterstitial get() = getString(R.string.admob_interstitial_medium_floor_price)
    private val highInterstitial get() = getString(R.string.admob_interstitial_high_floor_price)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.saveDeviceWidth()

        toolbar_title.text = getString(R.string.app_name)

        setSupportActionBar(toolbar)
        // The name is shown through the custom toolbar_title view, so the default action bar title
        // is blanked to avoid showing it twice.
        supportActionBar?.title = ""

        setupViewPager(viewPager)
        // setupViewPager runs first so that the pager already has an adapter when the tab layout
        // builds its tabs from it.
        tabLayout.setupWithViewPager(viewPager)

        navigationView.setCheckedItem(R.id.home)
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener)

        val actionBarDrawerToggle = ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        actionBarDrawerToggle.run {
            isDrawerIndicatorEnabled = true
        }
        mDrawerLayout.addDrawerListener(actionBarDrawerToggle)
        // Registering the toggle as a drawer listener animates the indicator as the drawer slides,
        // and syncState matches the indicator to the drawer's current state.
        actionBarDrawerToggle.syncState()

        HelperMethods.checkIfNewVersion(this)

        // Billing Stuff
        mBillingProcessor = BillingProcessor.newBillingProcessor(this, null, object : BillingProcessor.IBillingHandler {
            override fun onProductPurchased(productId: String, details: TransactionDetails?) {
                // A non-cancelable progress dialog built from the verify_purchase layout; the
                // verifier listener shows it when verification starts and dismisses it when
                // verification completes.
                val restoreDialog = View.inflate(this@MainActivity, R.layout.verify_purchase, null).apply {
                    findViewById<CircularProgressBar>(R.id.iab_verify_progressbar)
                            .setProgressBarColor(ContextCompat.getColor(this@MainActivity, R.color.colorAccent))
                }.run {
                    AlertDialog.Builder(this@MainActivity).setCancelable(false).setView(this).create()
                }

                val verifierListener = object : VerifierListener {
                    override fun onVerificationStarted() {
                        restoreDialog.show()
                    }

                    override fun onVerificationCompleted(isVerified: Boolean?) {
                        restoreDialog.dismiss()
                        // isVerified is nullable, so null is handled like false. On success the
                        // banner, interstitial and native exit ad are dropped and the drawer entry
                        // is removed; on failure the purchase is consumed so isPurchased returns
                        // false again.
                        when (isVerified) {
                            true -> {
                                showSnackbar("Ads Removed Successfully")

                                adHolder.removeAllViews()
                                interstitialAd = null
                                nativeAdAlertDialog.removeAd()
                                navigationView.menu.removeItem(navigationView.menu.findItem(R.id.remove_ads).itemId)
                            }
                            false, null -> {
                                showSnackbar("Error")
                                mBillingProcessor.consumePurchase(productId)
                            }
                        }
                    }

                    // Treated like a failed verification: the purchase is consumed and the message
                    // is logged under the app name tag.
                    override fun onExceptionCaught(exception: Exception) {
                        showSnackbar("Error")
                        mBillingProcessor.consumePurchase(productId)
                        Log.d(getString(R.string.app_name), exception.message)
                    }
                }

                // Sends the purchase's raw response data and signature to the remote verification
                // endpoint; details is force-unwrapped, so a null TransactionDetails throws here.
                CheckoutVerifier(
                        "https://purchase-verify.example/iab-verify/instadp/verify.php",
                        details!!.purchaseInfo.responseData,
                        details.purchaseInfo.signature,
                        verifierListener).start()
            }

            override fun onBillingError(errorCode: Int, error: Throwable?) {}
            override fun onPurchaseHistoryRestored() {}
            override fun onBillingInitialized() {}
        })
        mBillingProcessor.initialize()

        // Checked once at startup: with remove_ads owned, the banner is cleared and the drawer
        // entry removed; otherwise a banner is inserted and an interstitial starts loading.
        if (mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            adHolder.removeAllViews()
            navigationView.menu.removeItem(navigationView.menu.findItem(R.id.remove_ads).itemId)
        } else {
            adHolder.insertAdView()
            loadInterstitial()
        }

        searchView = findViewById(R.id.searchview)

        // The dismissal listener passes itself to the replacement dialog, so each new dialog
        // re-arms the same behaviour and starts a new native ad load.
        nativeAdAlertDialog = NativeAdAlertDialog(this, object : NativeAdAlertDialog.OnDismissedListener {
            override fun onDismissed() {
                nativeAdAlertDialog = NativeAdAlertDialog(this@MainActivity, this)
                loadNativeExitAd()
            }
        })
        // Both loaders return at once when remove_ads is owned.
        loadNativeExitAd()
        loadInterstitial()
    }

    private fun closeDrawer() = mDrawerLayout.closeDrawer(GravityCompat.START, true)

    /**
     * The drawer closes for every selection; only home returns true and is shown as checked, and
     * every other item returns false so the highlight stays on home.
     */
    private val navigationItemSelectedListener = NavigationView.OnNavigationItemSelectedListener { item ->
        closeDrawer()
        when (item.itemId) {
            R.id.home -> return@OnNavigationItemSelectedListener true
            R.id.share -> HelperMethods.shareApp(this)
            R.id.rate -> HelperMethods.rateApp(this)

            // Tries the store app's market URI first; if no activity handles it, the same
            // publisher search opens as a web page instead.
            R.id.apps -> {
                try {
                    val uri = "market://search?q=pub:Example+Apps+Studio"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                } catch (e: ActivityNotFoundException) {
                    val uri = "https://play.google.com/store/apps/developer?id=Example+Apps+Studio"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
            }

            R.id.remove_ads -> {
                // Starts the purchase flow only when the product is not yet owned; the result
                // comes back through onActivityResult and then onProductPurchased.
                when (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
                    true -> mBillingProcessor.purchase(this, getString(R.string.remove_ads))
                    false -> {
                        AlertDialog.Builder(this).setMessage("You have already Removed Ads. \nThanks! :)")
                                .setPositiveButton("Okay!") { dialog: DialogInterface, _: Int -> dialog.dismiss() }.show()
                    }
                }
            }
            R.id.settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                // The slide animation applies to the transition started by the startActivity call
                // just above, so it must follow that call.
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    fun showSnackbar(string: String) {
        Snackbar.make(mDrawerLayout, string, Snackbar.LENGTH_SHORT).run {
            // Anchors the snackbar above the banner when the holder allows it, so the message does
            // not cover the ad.
            if (adHolder.isAdAnchorable()) setAnchorView(adHolder.newAdView)
            show()
        }
    }

    override fun onResume() {
        // Permissions are handled each time the activity resumes, before super.onResume.
        HelperMethods.handlePermissions(this)

        super.onResume()
        adHolder.resumeAd()

    }

    override fun onPause() {
        super.onPause()
        adHolder.pauseAd()
    }

    override fun onDestroy() {
        // Billing is released and the banner destroyed before super.onDestroy.
        mBillingProcessor.release()
        adHolder.destroyAd()
        super.onDestroy()
    }

    /**
     * Request 999 goes to the first tab's fragment and request 121 to the second, matching the
     * order setupViewPager adds them. Every request code is then offered to the billing processor,
     * and only codes it does not handle reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 999) run {
            (adapter.getItem(0) as ProfilePicFragment)
                    .onActivityResult(requestCode, resultCode, data)
        }
        if (requestCode == 121) run {
            (adapter.getItem(1) as UsersFragment)
                    .onActivityResult(requestCode, resultCode, data)
        }

        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * This method never calls super.onBackPressed, so it never finishes the activity itself;
     * leaving is left to the interstitial or the exit dialog.
     */
    override fun onBackPressed() {
        if (searchView.isSearching) {
            searchView.closeSearch()
            backPressListener?.onBackPressed()
        } else if (interstitialAd != null && interstitialAd!!.isLoaded) {
            interstitialAd?.show()
        } else nativeAdAlertDialog.show()
    }

    fun isAdsRemoved() = mBillingProcessor.isPurchased(getString(R.string.remove_ads))

    /**
     * Consumes the remove_ads purchase so that isPurchased reports false again, then confirms with
     * a snackbar.
     */
    private inner class RemoveAdsConfirmListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, i: Int) {
            dialog.dismiss()
            mBillingProcessor.consumePurchase(getString(R.string.remove_ads))
            showSnackbar("Done")
        }
    }

    fun changeTab() {
        // Returns the pager to the first tab, the profile picture one; nothing happens if it is
        // already there.
        if (viewPager.currentItem != 0) viewPager.currentItem = 0
    }

    private fun setupViewPager(viewPager: ViewPager) {
        adapter = TabAdapter(supportFragmentManager)
        adapter.addFragment(ProfilePicFragment(), "Profile Pic")
        adapter.addFragment(UsersFragment(), "Stories")
        viewPager.adapter = adapter
    }

    /**
     * Each call builds a new InterstitialAd for the given unit and loads it through fireAnAd. A
     * failure on the normal unit retries that same ad for any error. A no-fill on a higher unit
     * moves down one floor, so high leads to medium and medium leads to normal. Other errors retry
     * the current unit.
     */
    fun loadInterstitial(adUnitID: String = highInterstitial) {
        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            if (interstitialAd != null) interstitialAd = null

            interstitialAd = InterstitialAd(this).apply {
                adUnitId = adUnitID
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // A verified ad removal may have dropped the ad while this load was pending.
                        when (interstitialAd?.adUnitId) {
                            normalInterstitial -> interstitialAd!!.fireAnAd()
                            else -> when (errorCode) {
                                // Worked case: high fails with no fill, so
                                // loadInterstitial(medium) runs; medium then fails with no fill,
                                // so normal loads, and from then on every failure retries normal.
                                AdRequest.ERROR_CODE_NO_FILL -> {
                                    // Fall back to the next lower floor price
                                    loadInterstitial(
                                            when (interstitialAd?.adUnitId) {
                                                highInterstitial -> mediumInterstitial
                                                mediumInterstitial -> normalInterstitial
                                                else -> normalInterstitial
                                            }
                                    )
                                }
                                else -> interstitialAd?.fireAnAd()
                            }
                        }
                    }

                    // When the user closes an interstitial, the native exit dialog appears next.
                    override fun onAdClosed() = nativeAdAlertDialog.show()
                }
                fireAnAd()
            }
        }
    }

    /**
     * Uses id 123, the same id onOptionsItemSelected matches to show the logout confirmation.
     */
    fun addLogOutMenu() {
        parentMenu?.apply {
            add(Menu.NONE, 123, 200, "Log-Out")?.setIcon(R.drawable.logout)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        parentMenu = menu
        val userInfo = UserInfo(this)
        menuInflater.inflate(R.menu.menu_dp, menu)
        // The Log-Out item is added only when a stored user id is non-empty.
        if (userInfo.getInfo(InfoType.USER_ID).isNotEmpty()) {
            menu.add(Menu.NONE, 123, 200, "Log-Out")
                    .setIcon(R.drawable.logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return true
    }

    /**
     * Returns true for every item, including ids it does not match.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_searchview -> {
                openSearch()
                return true
            }
            123 -> {
                AlertDialog.Builder(this)
                        .setMessage("Are you sure to logout?")
                        .setPositiveButton("Logout") { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                            // Clears the stored login, then starts a new MainActivity and finishes
                            // this one, so the menu is rebuilt without the Log-Out item.
                            UserInfo(this).logout()
                            startActivity(Intent(this, MainActivity::class.java))
                            finish()
                        }
                        .setNegativeButton("Cancel") { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                        .show()
                return true
            }
        }
        return true
    }


    private fun openSearch() {
        // The toolbar's search item view is the animation start point, so this only works once the
        // options menu has been inflated.
        val v = findViewById<View>(R.id.menu_searchview)
        searchView.setStartPositionFromMenuItem(v)
        searchView.openSearch()
    }

    /**
     * A fresh dialog layout is inflated for each load: it is filled when the ad arrives and handed
     * to the exit dialog in onAdLoaded. A network error stops retrying, and any other failure
     * reloads at once.
     */
    private fun loadNativeExitAd() {
        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            val adView = View.inflate(this, R.layout.native_ad_back_dialog, null)
            AdLoader.Builder(this, getString(R.string.admob_exit_native)).run {
                forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
                    populateUnifiedNativeAdView(unifiedNativeAd, adView.findViewById(R.id.unified))
                }
                withAdListener(object : AdListener() {
                    override fun onAdLoaded() = nativeAdAlertDialog.addView(adView)
                    override fun onAdFailedToLoad(errorCode: Int) {
                        when (errorCode) {
                            AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                                //Do NOthing
                            }
                            else -> loadNativeExitAd()
                        }
                    }

                    // A click loads a new interstitial, dismisses the exit dialog, whose listener
                    // replaces it, and requests another native ad.
                    override fun onAdClicked() {
                        loadInterstitial()
                        nativeAdAlertDialog.dismiss()
                        loadNativeExitAd()
                    }
                })
                build()
            }.loadAd(getAdRequest())
        }
    }

    /**
     * The headline, body, call-to-action and icon views are registered and filled before
     * setNativeAd binds the ad. When the ad has no icon, the icon view is hidden instead of set,
     * and the call-to-action gets the accent color.
     */
    private fun populateUnifiedNativeAdView(nativeAppInstallAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        adView.run {
            headlineView = adView.findViewById(R.id.appinstall_headline)
            bodyView = adView.findViewById(R.id.appinstall_body)
            callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
            iconView = adView.findViewById(R.id.appinstall_app_icon)
            if (nativeAppInstallAd.icon == null) iconView.visibility = View.GONE
            else (iconView as ImageView).setImageDrawable(
                    nativeAppInstallAd.icon
                            .drawable
            )
            callToActionView.setBackgroundColor(
                    ContextCompat.getColor(this@MainActivity, R.color.colorAccent)
            )
            (headlineView as TextView).text = nativeAppInstallAd.headline
            (bodyView as TextView).text = nativeAppInstallAd.body
            (callToActionView as Button).text = nativeAppInstallAd.callToAction
            setNativeAd(nativeAppInstallAd)
        }
    }
}
