/*
 * Shows a user's stories in a two-column grid and places native ads among them when the remove-ads
 * product has not been bought. onCreate reads the username and userId extras, sets up the toolbar
 * and starts showStories, which the refresh button runs again. showStories fetches a list of
 * strings, then shows either the empty view or a new adapter. With six or more items it starts the
 * ad chain, which requests ads one at a time and finally inserts the loaded ads at spaced
 * positions. The banner container is paused, resumed and destroyed with the activity.
 */
package com.brarelix.instadp.stories.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.brarelix.instadp.R
import com.brarelix.instadp.stories.adapter.InstaAdapter
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.ui.ads.AdContainerView
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.extensions.getAdRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StoriesActivity : AppCompatActivity(R.layout.activity_story) {
    private lateinit var adapter: InstaAdapter
    private lateinit var dataObjects: ArrayList<String>

    private lateinit var mBillingProcessor: BillingProcessor

    /**
     * Target number of native ads; calculateAdsCount overwrites it before each ad chain.
     */
    private var adsCount = 4
    private val mNativeAds = ArrayList<UnifiedNativeAd>()

    var name: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ActionBar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        mBillingProcessor = BillingProcessor.newBillingProcessor(this, null, null)

        // Requires the intent to carry extras, and a missing key falls back to an empty string.
        val username = intent.extras!!.getString("username", "")
        val userId = intent.extras!!.getString("userId", "")
        this.name = username

        findViewById<TextView>(R.id.toolbar_subTitle).text = String.format("@%s", username)
        findViewById<TextView>(R.id.toolbar_title).visibility = View.GONE
        findViewById<TextView>(R.id.toolbar_subTitle).visibility = View.VISIBLE

        // Load the stories of the given user
        showStories(userId)

        findViewById<Button>(R.id.refresh).setOnClickListener {
            showStories(userId)
        }

        // The banner is inserted only when the product is not purchased, but the lifecycle
        // callbacks below call the container either way.
        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()
        }
    }

    /**
     * Each call, including each refresh, replaces both dataObjects and the adapter, so any ads
     * inserted earlier are dropped with the old adapter.
     */
    private fun showStories(id: String): Job = lifecycleScope.launch(Dispatchers.Main) {
        findViewById<CircularProgressBar>(R.id.progress).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.usersList).visibility = View.GONE
        findViewById<LinearLayout>(R.id.emptyView).visibility = View.GONE

        // The view states set above stay in place until this result is handled.
        dataObjects = InstaUtils(this@StoriesActivity).getStories(id)

        if (dataObjects.isEmpty()) {
            findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
            findViewById<LinearLayout>(R.id.emptyView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorTextView).text = getString(R.string.no_stories_found)
            return@launch
        }

        val gridLayoutManager = GridLayoutManager(this@StoriesActivity, 2)
        // Ad items take the full row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter field, which is assigned below before the layout manager asks
                // for any span.
                return when (adapter.getItemViewType(position)) {
                    InstaAdapter.AD_VIEW_TYPE -> gridLayoutManager.spanCount
                    else -> 1
                }
            }
        }
        findViewById<RecyclerView>(R.id.usersList).layoutManager = gridLayoutManager
        // The adapter takes ArrayList<Any> so that addItem can later hold UnifiedNativeAd objects
        // beside the story strings.
        @Suppress("UNCHECKED_CAST")
        adapter = InstaAdapter(this@StoriesActivity, dataObjects as ArrayList<Any>)
        findViewById<RecyclerView>(R.id.usersList).adapter = adapter
        findViewById<RecyclerView>(R.id.usersList).visibility = View.VISIBLE
        findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE

        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            // Lists shorter than six items get no native ads.
            if (adapter.itemCount >= 6) {
                loadNativeAd()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<AdContainerView>(R.id.adHolder).pauseAd()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdContainerView>(R.id.adHolder).resumeAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<AdContainerView>(R.id.adHolder).destroyAd()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this@StoriesActivity.overridePendingTransition(
            R.anim.trans_right_in,
            R.anim.trans_right_out
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            this@StoriesActivity.overridePendingTransition(
                R.anim.trans_right_in,
                R.anim.trans_right_out
            )
        }
        // Returns true for every item, so any menu item other than home is also reported as
        // handled.
        return true
    }

    /**
     * Picks one ad per five items, up to four. For example, 12 items give 2 ads. Below 5 items the
     * previous value stays, but the only caller runs with six or more.
     */
    private fun calculateAdsCount() {
        val itemCount = this.adapter.itemCount

        if (itemCount >= 5) {
            adsCount = 1
        }
        if (itemCount >= 10) {
            adsCount = 2
        }
        if (itemCount >= 15) {
            adsCount = 3
        }
        if (itemCount >= 20) {
            adsCount = 4
        }
    }

    internal fun loadNativeAd() {
        calculateAdsCount()
        // Ads of an earlier load went into its list, which this load replaced.
        mNativeAds.clear()
        loadNativeAd(0)
    }

    private fun insertAdsInList() {
        if (mNativeAds.size <= 0) {
            return
        }

        // Spacing between ads is forced to be odd. For 12 stories and 2 ads, 12/2 = 6 is even, so
        // the offset becomes 7. That leaves an even number of one-span items between consecutive
        // ads, so each ad starts a row.
        var offset = this.dataObjects.size / mNativeAds.size
        if (offset % 2 == 0) {
            offset = this.dataObjects.size / mNativeAds.size + 1
        }

        // The first position is rounded up to an even index so the full-width ad opens a row. For
        // example, 12 stories and 2 ads give index 6, then 13. A single ad with 7 stories goes to
        // 3, rounded up to 4.
        var index = if (mNativeAds.size == 1) {
            this.dataObjects.size / 2
        } else {
            this.dataObjects.size / mNativeAds.size
        }

        if (index % 2 != 0) {
            index += 1
        }

        for (ad in mNativeAds) {
            this.adapter.addItem(index, ad)
            this.adapter.notifyItemInserted(index)
            // With one ad, the index is never advanced.
            if (mNativeAds.size > 1) {
                index += offset
            }
        }
    }

    /**
     * The ads load in a chain. Each success or failure requests the next until adLoadCount reaches
     * adsCount, so mNativeAds may end up holding fewer ads than adsCount, or none.
     */
    private fun loadNativeAd(adLoadCount: Int) {
        if (adLoadCount >= adsCount) {
            insertAdsInList()
            return
        }

        val admobFeedNative = getString(R.string.admob_feed_native)
        AdLoader.Builder(this, admobFeedNative)
            .forUnifiedNativeAd { unifiedNativeAd ->
                mNativeAds.add(unifiedNativeAd)
                loadNativeAd(adLoadCount + 1)
            }
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build()).build()
            )
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    // A failure still advances the count, which keeps the chain from stalling and
                    // lets it reach insertAdsInList.
                    loadNativeAd(adLoadCount + 1)
                }
            }).build().loadAd(getAdRequest())
    }
}
