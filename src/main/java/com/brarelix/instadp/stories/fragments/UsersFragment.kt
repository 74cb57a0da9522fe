/*
 * Shows either a login card or a list of connections fetched through InstaUtils, with native ads
 * mixed into the list. onViewCreated binds the views and calls showLogInDialog, which picks the
 * login card or the list based on the stored user id. A login started from the card comes back
 * through onActivityResult into the same check. The list coroutine fills the adapter and may start
 * a chain of ad loads that ends by inserting the collected ads into that adapter, sharing
 * dataObjects, adsCount and mNativeAds with it.
 */
package com.brarelix.instadp.stories.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.stories.LoginActivity
import com.brarelix.instadp.stories.adapter.InstaAdapter
import com.brarelix.instadp.stories.api.InstaUtils
import com.brarelix.instadp.stories.data.ProfileItem
import com.brarelix.instadp.stories.user.InfoType
import com.brarelix.instadp.stories.user.UserInfo
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.extensions.getAdRequest
import com.brarelix.instadp.utils.extensions.isNetworkAvailable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UsersFragment : Fragment(R.layout.fragment_users_list) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: InstaAdapter

    private lateinit var loginCard: CardView
    private lateinit var emptyView: LinearLayout

    private lateinit var emptyViewText: TextView
    private lateinit var circularProgressBar: CircularProgressBar

    /**
     * The cast ties this fragment to MainActivity as its host, and requireActivity throws if the
     * fragment is not attached.
     */
    private fun mainActivity(): MainActivity {
        return requireActivity() as MainActivity
    }

    /**
     * Assigned only in the online branch of showConnectionsWithStories, before any ad load starts,
     * so insertAdsInList can read its size.
     */
    private lateinit var dataObjects: ArrayList<ProfileItem>

    /**
     * Number of ad load attempts in a chain, reset from the item count by calculateAdsCount before
     * each chain.
     */
    private var adsCount = 4
    /**
     * Ads collected by the running chain, in arrival order, which is also their insertion order.
     */
    private val mNativeAds = ArrayList<UnifiedNativeAd>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.usersList)
        emptyView = view.findViewById(R.id.emptyView)

        emptyViewText = view.findViewById(R.id.emptyViewText)
        val loadButton = view.findViewById<Button>(R.id.loadButton)

        // loginContainer and usersContainer are declared further down but must be bound here,
        // before showLogInDialog reads them.
        loginContainer = view.findViewById(R.id.loginContainer)
        loginCard = loginContainer.findViewById(R.id.loginCard)

        usersContainer = view.findViewById(R.id.usersContainer)
        circularProgressBar = usersContainer.findViewById(R.id.progress)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        loadButton.setOnClickListener {
            showConnectionsWithStories()
        }

        loginCard.setOnClickListener {
            Log.d("InSaver", "Login Click")
            // 121 is the code that onActivityResult checks for.
            startActivityForResult(Intent(requireContext(), LoginActivity::class.java), 121)
        }
        showLogInDialog()
    }

    private lateinit var loginContainer: RelativeLayout
    private lateinit var usersContainer: RelativeLayout


    fun showLogInDialog() {
        val instaUserInfo = UserInfo(requireContext())
        val userId = instaUserInfo.getInfo(InfoType.USER_ID)
        // An empty stored id means no login yet, so only the login card is shown.
        if (userId.isEmpty()) {
            loginContainer.visibility = View.VISIBLE
        } else {
            showConnectionsWithStories()
        }
    }

    /**
     * Runs on the main thread inside lifecycleScope, so the coroutine, including its delay, is
     * cancelled when the fragment's lifecycle is destroyed.
     */
    private fun showConnectionsWithStories(): Job = lifecycleScope.launch(Dispatchers.Main) {
        val sharedPrefs = mainActivity().getSharedPreferences("longClick", Context.MODE_PRIVATE)
        // The flag is set only from the Okay button, so a dialog dismissed any other way appears
        // again on the next load.
        if (!sharedPrefs.getBoolean("isShown", false)) {
            AlertDialog.Builder(mainActivity())
                .setMessage("Long click on any user to view their Profile Pic in Original Resolution.")
                .setPositiveButton("Okay") { dialog, _ ->
                    dialog.dismiss()
                    sharedPrefs.edit().putBoolean("isShown", true).apply()
                }
                .show()
        }

        loginContainer.visibility = View.GONE
        usersContainer.visibility = View.VISIBLE

        if (requireContext().isNetworkAvailable()) {
            // Set up front so the empty view shows the no-users text if the list comes back empty,
            // replacing any earlier no-internet text.
            emptyViewText.text = getString(R.string.no_users_list)

            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE

            circularProgressBar.visibility = View.VISIBLE

            val instaUtils = InstaUtils(requireContext())
            // Called on the main dispatcher, so the fetch runs on the UI thread.
            dataObjects = instaUtils.getUserList()

            // Keeps the spinner visible for two more seconds after the list has been fetched.
            delay(2000)
            circularProgressBar.visibility = View.GONE

            if (dataObjects.isNotEmpty()) {
                recyclerView.layoutManager = LinearLayoutManager(requireContext())
                @Suppress("UNCHECKED_CAST")
                adapter = InstaAdapter(requireActivity(), dataObjects as ArrayList<Any>)
                recyclerView.adapter = adapter

                recyclerView.visibility = View.VISIBLE

                // Ads are requested only for lists of at least six items, so calculateAdsCount
                // always yields between one and four attempts here.
                if (!mainActivity().isAdsRemoved() && adapter.itemCount >= 6) {
                    loadNativeAd()
                }
            } else emptyView.visibility = View.VISIBLE

        } else {
            circularProgressBar.visibility = View.GONE
            emptyView.visibility = View.VISIBLE

            emptyViewText.text = getString(R.string.no_internet)
        }
    }

    /**
     * Each full five items adds one ad, capped at four; for example, 12 items gives 2 and 27 items
     * gives 4.
     */
    private fun calculateAdsCount() {
        val itemCount = adapter.itemCount
        
        if (itemCount >= 5) adsCount = 1
        if (itemCount >= 10) adsCount = 2
        if (itemCount >= 15) adsCount = 3
        if (itemCount >= 20) adsCount = 4
    }

    private fun loadNativeAd() {
        calculateAdsCount()
        // Ads of an earlier load went into its list, which this load replaced.
        mNativeAds.clear()
        loadNativeAd(0)
    }

    private fun insertAdsInList() {

        if (mNativeAds.size <= 0)
            return

        // With 20 items and 4 ads, 20/4 is 5, which is odd, so the offset becomes 6 and the start
        // index 5. The ads then go in at 5, 11, 17 and 23, each insert shifting later rows down by
        // one.
        var offset = dataObjects.size / mNativeAds.size
        // An odd spacing is bumped up by one
        if (offset % 2 != 0)
            offset = dataObjects.size / mNativeAds.size + 1
        // A single ad goes in the middle, for example at index 5 of 10 items. With two or more,
        // the first goes at size divided by ad count, for example 12 items and 2 ads give index 6
        // and then 12.
        var index = if (mNativeAds.size == 1)
            dataObjects.size / 2
        else
            dataObjects.size / mNativeAds.size

        for (ad in mNativeAds) {
            adapter.addItem(index, ad)
            adapter.notifyItemInserted(index)
            if (mNativeAds.size > 1)
                index += offset
        }
    }

    /**
     * Loads the native ads.
     */
    private fun loadNativeAd(adLoadCount: Int) {
        // Ads load one after another. A success or a failure both advance the count, so insertion
        // runs once, after adsCount attempts, with however many ads arrived. The chain ends when
        // the fragment has left its activity.
        if (!isAdded) return
        // Reaching the attempt count ends the chain, and insertAdsInList returns at once if every
        // load failed.
        if (adLoadCount >= adsCount) {
            insertAdsInList()
            return
        }

        val adUnitID = getString(R.string.admob_feed_native)
        AdLoader.Builder(requireContext(), adUnitID).forUnifiedNativeAd { nativeAd ->
            mNativeAds.add(nativeAd)
            loadNativeAd(adLoadCount + 1)
        }.withNativeAdOptions(
            NativeAdOptions.Builder()
                .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build()).build()
        ).withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) = loadNativeAd(adLoadCount + 1)
            }
        ).build().loadAd(getAdRequest())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 121 is the request code used when opening the login screen. The tab then shows the
        // login card or the list, as for a stored user id.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            (requireActivity() as MainActivity).addLogOutMenu()
        }
        showLogInDialog()
    }
}
