/*
 * Lets the user type an account name into the host activity's shared search view, looks up a
 * profile picture URL for it in a coroutine, and opens ImageActivity with that URL when the lookup
 * succeeds. Submitting a search and tapping the refresh button both call loadProfilePic, which
 * swaps the progress, error and info views in onStarted and onFinished. Saved names are loaded
 * into sugsList in onResume, grow after each successful lookup, and are written back in onPause;
 * the suggestion builder reads from that list. Coroutines run on the main dispatcher under a Job
 * that onBackPressed cancels and replaces. Unless ads are removed, a native ad fills a card that
 * is reloaded whenever ImageActivity returns.
 */
package com.brarelix.instadp.stories.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.ImageActivity
import com.brarelix.instadp.activities.MainActivity
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.ads.AdSingleton
import com.brarelix.instadp.utils.extensions.getSuggestions
import com.brarelix.instadp.utils.extensions.saveSuggestions
import com.brarelix.instadp.utils.helper.HelperMethods
import com.brarelix.instadp.utils.listener.BackPressListener

import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.cryse.widget.persistentsearch.PersistentSearchView
import org.cryse.widget.persistentsearch.SearchItem
import org.cryse.widget.persistentsearch.SearchSuggestionsBuilder

class ProfilePicFragment : Fragment(R.layout.fragment_profile_pic), CoroutineScope, BackPressListener {
    private lateinit var job: Job
    /**
     * The getter reads job on every access, so coroutines launched after onBackPressed swaps in a
     * new Job attach to that new one.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private lateinit var info: LinearLayout
    private lateinit var error: TextView
    private lateinit var refresh: FloatingActionButton
    private lateinit var progressBar: CircularProgressBar
    private lateinit var nativeAdCard: CardView

    private var adSingleton: AdSingleton? = null

    /**
     * The host is cast to MainActivity on every access, so this throws whenever the fragment is
     * detached or hosted by any other activity.
     */
    private val activity get() = requireActivity() as MainActivity
    private lateinit var searchView: PersistentSearchView

    /**
     * Set by onSearch and onSuggestion, then read again by the refresh button and by the delayed
     * success callback.
     */
    private var profileName: String? = null
    private var sugsList: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hands this fragment to the activity as its back press listener.
        activity.backPressListener = this

        searchView = activity.searchView
        profileName = activity.profileName

        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        refresh = view.findViewById(R.id.refresh)
        info = view.findViewById(R.id.info)
        nativeAdCard = view.findViewById(R.id.nativeAdCard)

        error.text = ""
        refresh.hide()

        searchView.setSuggestionBuilder(suggestionsBuilder)
        searchView.setOnClickListener { searchView.cancelEditing() }

        searchView.setSearchListener(object : PersistentSearchView.SearchListener {
            override fun onSearch(query: String?) {
                // The lowercased, trimmed text is checked and loaded.
                profileName = query!!.toLowerCase(Locale.getDefault()).trim()
                // For example, "  Alice " becomes "alice" and is loaded, while "   " becomes ""
                // and only shows a snackbar.
                when (profileName!!) {
                    "" -> showSnackbar("Username is Blank!")
                    "?", "#" -> showSnackbar("Username ain't valid!")
                    else -> {
                        refresh.hide()
                        loadProfilePic(profileName!!)
                        activity.changeTab()
                    }
                }
            }

            override fun onSuggestion(searchItem: SearchItem?): Boolean {
                // A picked suggestion only fills the edit text; loading still waits for a search
                // to be submitted.
                profileName = searchItem!!.title
                searchView.populateEditText(profileName)
                return false
            }

            override fun onSearchEditClosed() {}

            override fun onSearchExit() {}

            override fun onSearchEditOpened() {}

            override fun onSearchEditBackPressed(): Boolean {
                return false
            }

            override fun onSearchCleared() {}

            override fun onSearchTermChanged(term: String?) {}
        })

        refresh.setOnClickListener {
            refresh.hide()
            // The button is shown only by the failure branch of onFinished, so it retries the name
            // that just failed.
            loadProfilePic(profileName!!)
        }

        if (!activity.isAdsRemoved()) {
            adSingleton = AdSingleton.getInstance(requireContext())
            adSingleton!!.addNativeAdListener(object : AdSingleton.NativeAdSingletonListener {
                override fun forUnifiedNativeAd(unifiedNativeAd: UnifiedNativeAd) {
                    // The ad view is looked up again for each ad that arrives, and every new ad is
                    // filled into that same view.
                    val adView = view.findViewById<UnifiedNativeAdView>(R.id.unified)
                    populateUnifiedNativeAdView(unifiedNativeAd, adView)
                }

                override fun onAdLoaded() {
                    nativeAdCard.visibility = View.VISIBLE
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 999 is the request code used when opening ImageActivity
        if (requestCode == 999) {
            nativeAdCard.visibility = View.GONE
            // Once the image screen closes, the old ad is hidden and a new one is requested.
            if (!activity.isAdsRemoved()) adSingleton?.loadOnScreenNative()
        }
    }

    /**
     * Runs on the main dispatcher, and returns the Job so cancelling the fragment's job also stops
     * a pending lookup.
     */
    fun loadProfilePic(username: String) = launch {
        onStarted()
        val userProfileUrl = HelperMethods.getProfilePic(username)
        onFinished(userProfileUrl)
    }

    private fun onStarted() {
        info.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        error.visibility = View.GONE
        refresh.hide()
    }

    private fun onFinished(userProfileUrl: String) {
        // "abab" and an empty string signal a failed lookup
        if (userProfileUrl != "abab" && userProfileUrl != "") {
            // Runs 2000 ms later, unless the fragment has left its activity by then. profileName
            // is read when this runs, not when the lookup finished.
            Handler().postDelayed({
                if (!isAdded) return@postDelayed
                // Records the name only after a successful lookup, so names that failed never
                // become suggestions.
                sugsList!!.add(profileName!!)
                // A HashSet does not keep order, so after each success the list order can change.
                // For example, ["b","a"] with "a" added can come back as ["a","b"].
                removeDuplicates()
                // Sets the builder again so the search view picks up the updated list.
                refreshSuggestions()

                searchView.closeSearch()
                info.visibility = View.VISIBLE
                progressBar.visibility = View.GONE

                val intent = Intent(requireContext(), ImageActivity::class.java)
                intent.putExtra("imageUrl", userProfileUrl)
                intent.putExtra("profileName", profileName)
                // The request code must match the check in onActivityResult, or the ad reload is
                // skipped.
                startActivityForResult(intent, 999)
                requireActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
            }, 2000)
        } else {
            // On failure the ad card is hidden and the refresh button becomes the way to retry.
            nativeAdCard.visibility = View.GONE
            info.visibility = View.GONE
            progressBar.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = getString(R.string.error_string)
            refresh.show()
            showSnackbar("Error!")
        }
    }

    private fun refreshSuggestions() {
        searchView.setSuggestionBuilder(suggestionsBuilder)
    }

    private fun removeDuplicates() {
        val hs = HashSet<String>(sugsList)
        sugsList!!.clear()
        sugsList!!.addAll(hs)
    }

    /**
     * Matching is a case-sensitive prefix test. For example, the query "jo" matches "john" but not
     * "ajo" or "John".
     */
    private val suggestionsBuilder: SearchSuggestionsBuilder = object : SearchSuggestionsBuilder {
        override fun buildSearchSuggestion(maxSuggestionCount: Int, query: String): Collection<SearchItem> {
            val list: MutableList<SearchItem> = ArrayList()
            if (sugsList != null && sugsList!!.size > 0) {
                for (item in sugsList!!) {
                    val searchItem = SearchItem(item, "", 1)
                    if (item.startsWith(query)) {
                        list.add(searchItem)
                    }
                }
            }
            return list
        }

        override fun buildEmptySearchSuggestion(maxSuggestionCount: Int): Collection<SearchItem>? {
            // An empty query produces no suggestions.
            return null
        }
    }

    private fun showSnackbar(msg: String) {
        activity.showSnackbar(msg)
    }

    override fun onResume() {
        super.onResume()
        // A new list is built on each resume, so the stored suggestions are the single source
        // between visits.
        sugsList = ArrayList()
        sugsList!!.addAll(activity.getSuggestions())
    }

    override fun onPause() {
        super.onPause()
        // Saves the list before leaving, then calls onBackPressed to reset the views and cancel
        // any lookup still running.
        sugsList!!.saveSuggestions(activity)
        if (searchView.isSearching) searchView.closeSearch()
        onBackPressed()
    }

    override fun onBackPressed() {
        progressBar.visibility = View.GONE
        info.visibility = View.VISIBLE
        error.visibility = View.GONE
        refresh.visibility = View.GONE
        // A cancelled Job cancels any child launched under it at once, so it is replaced here to
        // keep later loadProfilePic calls working.
        job.cancel()
        job = Job()
    }

    private fun populateUnifiedNativeAdView(nativeAppInstallAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Assigning the asset views lets the ad view tie the ad's clicks to them; setNativeAd is
        // called last, after every asset is filled in.
        adView.headlineView = adView.findViewById(R.id.appinstall_headline)
        adView.bodyView = adView.findViewById(R.id.appinstall_body)
        adView.callToActionView = adView.findViewById(R.id.appinstall_call_to_action)
        adView.iconView = adView.findViewById(R.id.appinstall_app_icon)

        val icon = nativeAppInstallAd.icon
        // One ad view shows each new ad, so an icon hidden for one ad is shown again for the next.
        if (icon != null) {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        } else
            adView.iconView.visibility = View.GONE

        // The call-to-action background uses the app's accent color instead of a color supplied by
        // the ad.
        adView.callToActionView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorAccent))

        (adView.headlineView as TextView).text = nativeAppInstallAd.headline
        (adView.bodyView as TextView).text = nativeAppInstallAd.body
        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction
        adView.setNativeAd(nativeAppInstallAd)
    }

}
