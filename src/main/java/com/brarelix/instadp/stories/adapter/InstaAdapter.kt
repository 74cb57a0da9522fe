/*
 * Feeds a RecyclerView from one mixed list of untyped entries: native ads, profile entries, story
 * media URLs held as strings, and liked-post entries. getItemViewType picks a view type from each
 * entry's runtime class, onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder casts the entry back to its class and fills the views, loading images through
 * Glide. Clicks open StoriesActivity, StatusMediaActivity or ImageActivity with extras taken from
 * the entry, and a long press on a profile fetches a profile picture in a coroutine tied to the
 * activity's lifecycle. The list is held by reference, so the caller's changes to it show up here
 * directly.
 */
package com.brarelix.instadp.stories.adapter

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.brarelix.instadp.R
import com.brarelix.instadp.activities.ImageActivity
import com.brarelix.instadp.stories.activities.StatusMediaActivity
import com.brarelix.instadp.stories.activities.StoriesActivity
import com.brarelix.instadp.stories.data.LikedPostItem
import com.brarelix.instadp.stories.data.ProfileItem
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.extensions.getLoadingDialog
import com.brarelix.instadp.utils.extensions.isImageStory
import com.brarelix.instadp.utils.extensions.toast
import com.brarelix.instadp.utils.helper.HelperMethods
import com.mikhaellopez.circularimageview.CircularImageView
import kotlinx.coroutines.launch

/**
 * The activity serves as Glide's lifecycle owner, the starter of new screens and the coroutine
 * scope for long presses; data is the caller's own list, not a copy.
 */
class InstaAdapter(private val activity: FragmentActivity, private val data: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Stable ids must be set before an observer is registered, which is why this runs in init;
        // the ids themselves come from getItemId.
        setHasStableIds(true)
    }


    //region Companion Object
    companion object {
        /**
         * PROFILE_ITEM_TYPE has no branch of its own in onCreateViewHolder or onBindViewHolder; it
         * reaches the profile layout through their else branches.
         */
        const val PROFILE_ITEM_TYPE = 0
        const val AD_VIEW_TYPE = 1
        const val LIKED_POST_ITEM_TYPE = 2
        const val STORY_VIEW_TYPE = 3
    }
    //endregion Companion Object

    //region Add Single Item
    fun addItem(index : Int,obj: Any) = data.add(index,obj)
    //endregion Add Single Item

    //region Clear Data
    fun clear() {
        data.clear()
        // The whole list changes at once, so a single full refresh is used instead of per-item
        // removals.
        notifyDataSetChanged()
    }
    //endregion Clear Data

    //region ViewType
    override fun getItemViewType(position: Int): Int {
        // The order of checks decides the type, and any entry that is not an ad, ProfileItem or
        // String falls through to the liked-post type. onBindViewHolder therefore casts such
        // entries to LikedPostItem.
        return when (data[position]) {
            is UnifiedNativeAd -> {
                AD_VIEW_TYPE
            }
            is ProfileItem -> {
                PROFILE_ITEM_TYPE
            }
            is String -> {
                STORY_VIEW_TYPE
            }
            else -> {
                LIKED_POST_ITEM_TYPE
            }
        }
    }
    //endregion ViewType

    //region ViewHolder Creation
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            AD_VIEW_TYPE -> {
                val adView = inflater.inflate(R.layout.item_install_ad, parent, false)
                UnifiedAdViewHolder(adView)
            }
            LIKED_POST_ITEM_TYPE -> {
                val itemView = inflater.inflate(R.layout.item_liked_posts, parent, false)
                LikedPostsHolder(itemView)
            }
            STORY_VIEW_TYPE -> {
                val itemView = inflater.inflate(R.layout.item_user_story, parent, false)
                StoryHolder(itemView)
            }
            else -> {
                // Reached for PROFILE_ITEM_TYPE, so ProfileItemHolder is the default layout.
                val itemView = inflater.inflate(R.layout.item_user, parent, false)
                ProfileItemHolder(itemView)
            }
        }
    }
    //endregion ViewHolder Creation

    //region onBindViewHolder
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        // The position is read back from the holder rather than from the index argument, and it
        // picks both the view type and the entry to bind.
        val position = holder.adapterPosition
        when (getItemViewType(position)) {
            AD_VIEW_TYPE -> {
                // The ad holder's init has already registered the asset views, so the populator
                // only fills them and attaches the ad.
                val mNativeAd = data[position] as UnifiedNativeAd
                holder.itemView.findViewById<UnifiedNativeAdView>(R.id.unified).apply {
                    populateAppInstallAdView(mNativeAd, this)
                }
            }
            LIKED_POST_ITEM_TYPE -> {
                //region LikedPostsHolder
                val likedPostHolder = holder as LikedPostsHolder
                val likedPostItem = data[position] as LikedPostItem

                likedPostHolder.displayName.text = likedPostItem.displayName
                val carousel = likedPostItem.carousel
                // A liked post only shows its first carousel entry, so the carousel needs at least
                // one item, since get(0) on an empty list throws. Longer carousels are only
                // logged.
                val firstItemUrl = carousel.get(0)
                if (carousel.size > 1)
                    Log.d(javaClass.simpleName, "Carousel: $carousel")
                // Both requests go through the same activity-scoped request manager: the profile
                // picture into the round view and the first carousel entry, scaled with fitCenter,
                // into the post image.
                Glide.with(activity).apply {
                    asBitmap().load(likedPostItem.profilePic)
                        .into(likedPostHolder.userProfilePic)

                    asBitmap().apply(RequestOptions().fitCenter()).load(firstItemUrl)
                        .into(likedPostHolder.likedPostImage)
                }

                // The play marker is shown whenever isImageStory reports the first URL as not an
                // image, and hidden otherwise, so a recycled holder never keeps a stale marker.
                likedPostHolder.videoPlaceholder.isVisible = !firstItemUrl.isImageStory()
                likedPostHolder.itemView.setOnClickListener { }
                //endregion LikedPostsHolder
            }
            STORY_VIEW_TYPE -> {
                val storyHolder = holder as StoryHolder
                val progressBar = storyHolder.progressBar
                val storyImageView = storyHolder.imageView

                // A recycled holder may have had its spinner hidden by an earlier bind, so it is
                // shown again before every new load.
                progressBar.visibility = View.VISIBLE
                val storyUrl = data[position] as String

                // Caching with DiskCacheStrategy.ALL keeps both the source and the decoded image
                // on disk, so scrolling back to a story does not download it again.
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
                val animator = BitmapTransitionOptions().crossFade()

                Glide.with(holder.itemView.context)
                    .asBitmap()
                    .transition(animator)
                    .apply(options)
                    .load(storyUrl)
                    .into(object : BitmapImageViewTarget(storyImageView) {
                        // The spinner is hidden only here, when a bitmap arrives. Nothing hides it
                        // on a failed load, so it stays visible in that case.
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            super.onResourceReady(resource, transition)
                            storyImageView.setImageBitmap(resource)
                            progressBar.visibility = View.GONE
                        }
                    })


                // Same rule as for liked posts: the video marker is visible exactly when the URL
                // is not judged to be an image story.
                if (storyUrl.isImageStory()) storyHolder.videoPlaceholder.visibility = View.GONE else
                    storyHolder.videoPlaceholder.visibility = View.VISIBLE

                storyHolder.itemView.setOnClickListener {
                    activity.run {
                        // The cast requires the host to be a StoriesActivity; in any other host a
                        // tap on a story throws a ClassCastException.
                        startActivity(
                            Intent(this, StatusMediaActivity::class.java).putExtra("storyUrl", storyUrl)
                                .putExtra("username", (activity as StoriesActivity).name))
                        // The slide animation is set right after startActivity so that it applies
                        // to this transition.
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
                    }
                }
            }
            else -> {
                //region ProfileItemHolder
                val itemHolder = holder as ProfileItemHolder
                val profileItem: ProfileItem = data[position] as ProfileItem

                val displayName = itemHolder.displayName
                val username = itemHolder.userName
                val profilePic = itemHolder.userProfilePic

                displayName.text = profileItem.displayName
                // An empty display name hides its view entirely instead of leaving a blank line,
                // and a non-empty one makes it visible again on a reused holder.
                displayName.isVisible = profileItem.displayName.isNotEmpty()

                run {
                    // The handle gets an at sign in front, so a username of user1 is shown as
                    // @user1.
                    username.text = String.format("@%s", profileItem.username)
                    val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    val animator = BitmapTransitionOptions().crossFade()

                    Glide.with(this.activity).asBitmap().transition(animator).apply(options)
                        .load(profileItem.imageUrl)
                        .into(profilePic)
                }

                //On Click - Single
                itemHolder.itemView.setOnClickListener {
                    activity.apply {
                        // StoriesActivity gets the username and user id of the tapped profile as
                        // extras.
                        startActivity(Intent(activity, StoriesActivity::class.java).apply {
                            putExtra("username", profileItem.username)
                            putExtra("userId", profileItem.userId)
                        })
                            .apply {
                                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out)
                            }
                    }
                }

                //On Click - Long
                holder.itemView.setOnLongClickListener {
                    // The lookup runs in lifecycleScope, so it is cancelled if the activity is
                    // destroyed before it finishes.
                    activity.run {
                        activity.lifecycleScope.launch {
                            // The dialog and the row's own spinner are both shown while the
                            // profile picture URL is fetched.
                            val loadingDialog = getLoadingDialog("Loading Profile Pic...")
                            loadingDialog.show()

                            itemHolder.progress.visibility = View.VISIBLE
                            // The username is captured from this bind, so the fetch always
                            // concerns the profile that was pressed, even if the row is reused in
                            // the meantime.
                            val profilePicUrl = HelperMethods.getProfilePic(profileItem.username)

                            loadingDialog.dismiss()
                            // An empty or "abab" result from getProfilePic counts as failure and
                            // shows a toast.
                            if (profilePicUrl.isNotEmpty() && profilePicUrl != "abab") {
                                // The spinner is hidden on both branches, so every finished lookup
                                // clears it.
                                itemHolder.progress.visibility = View.GONE
                                startActivity(Intent(activity, ImageActivity::class.java).apply {
                                    putExtra("imageUrl", profilePicUrl)
                                    putExtra("profileName", profileItem.displayName)
                                }).apply {
                                    overridePendingTransition(
                                        R.anim.trans_left_in, R.anim.trans_left_out)
                                }
                            } else {
                                itemHolder.progress.visibility = View.GONE
                                toast("Error")
                            }
                        }
                    }

                    // Returning true consumes the long press, so the normal click listener does
                    // not also open StoriesActivity.
                    true
                }
                //endregion ProfileItemHolder
            }
        }
    }
    //endregion onBindViewHolder

    //region Unified Native Ad Holder
    inner class UnifiedAdViewHolder(appInstallAdView: View) : RecyclerView.ViewHolder(appInstallAdView) {
        /**
         * Each asset view is registered once per holder, which lets the ad SDK track clicks on it;
         * populateAppInstallAdView later casts these views to TextView, Button, ImageView and
         * RatingBar, so the layout ids must point at views of those kinds.
         */
        init {
            val unified: UnifiedNativeAdView = appInstallAdView.findViewById(R.id.unified)

            unified.run {
                mediaView = findViewById(R.id.appinstall_media)
                headlineView = findViewById(R.id.appinstall_headline)
                bodyView = findViewById(R.id.appinstall_body)
                callToActionView = findViewById(R.id.appinstall_call_to_action)
                iconView = findViewById(R.id.appinstall_app_icon)
                priceView = findViewById(R.id.appinstall_price)
                starRatingView = findViewById(R.id.appinstall_stars)
                storeView = findViewById(R.id.appinstall_store)
                advertiserView = findViewById(R.id.publisher)
            }
        }
    }
    //endregion Unified Native Ad

    //region Profile Item Holder
    inner class ProfileItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lookups are done once when the holder is built, so binding only sets content.
         */
        val userProfilePic: ImageView = itemView.findViewById(R.id.profilePic)
        val displayName: TextView = itemView.findViewById(R.id.displayName)
        val userName: TextView = itemView.findViewById(R.id.username)
        /**
         * Shown only while a long-press profile picture lookup is running.
         */
        val progress: CircularProgressBar = itemView.findViewById(R.id.progress)
    }
    //endregion Profile Item Holder

    //region Status Holder
    inner class StoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Visible from the start of each bind until its bitmap has been set.
         */
        val progressBar: CircularProgressBar = itemView.findViewById(R.id.progress)
        val imageView: ImageView = itemView.findViewById(R.id.story)
        /**
         * Marks entries whose URL is not an image story.
         */
        val videoPlaceholder: ImageView = itemView.findViewById(R.id.videoHolder)
    }
    //endregion Status Holder

    //region Liked Post Holder
    inner class LikedPostsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These holder fields are var but are assigned only here and never replaced.
         */
        var userProfilePic: CircularImageView = itemView.findViewById(R.id.profilePic)
        var displayName: TextView = itemView.findViewById(R.id.displayName)
        var likedPostImage: ImageView = itemView.findViewById(R.id.likedPostImage)
        var videoPlaceholder: ImageView = itemView.findViewById(R.id.videoHolder)
    }
    //endregion Liked Post Holder

    //region AdView Populator
    private fun populateAppInstallAdView(
        nativeAppInstallAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        // Some assets are guaranteed to be in every UnifiedNativeAd.
        (adView.headlineView as TextView).text = nativeAppInstallAd.headline
        (adView.bodyView as TextView).text = nativeAppInstallAd.body
        (adView.callToActionView as Button).text = nativeAppInstallAd.callToAction

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        val icon =
            nativeAppInstallAd.icon
        // Each optional asset that the ad lacks has its view hidden rather than left showing older
        // content, and shown again for an ad that has it.
        if (icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        // Each of the price, store, rating and advertiser checks below hides or shows its own view
        // in the same way as the icon.
        if (nativeAppInstallAd.price == null) {
            adView.priceView.visibility = View.GONE
        } else {
            (adView.priceView as TextView).text = nativeAppInstallAd.price
            adView.priceView.visibility = View.VISIBLE
        }

        if (nativeAppInstallAd.store == null) {
            adView.storeView.visibility = View.GONE
        } else {
            (adView.storeView as TextView).text = nativeAppInstallAd.store
            adView.storeView.visibility = View.VISIBLE
        }

        if (nativeAppInstallAd.starRating == null) {
            adView.starRatingView.visibility = View.GONE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAppInstallAd.starRating!!
                .toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAppInstallAd.advertiser == null) {
            adView.advertiserView.visibility = View.GONE
        } else {
            (adView.advertiserView as TextView).text = nativeAppInstallAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd)
    }
    //endregion AdView Populator

    //region Get Item Count
    override fun getItemCount(): Int {
        // Counts every kind of entry, ads included.
        return data.size
    }
    //endregion Get Item Count

    //region Stable Ids
    override fun getItemId(position: Int): Long {
        // The id is simply the position, so the entry at position 3 has id 3 whatever it holds,
        // and an insertion through addItem shifts the ids of every later entry.
        return position.toLong()
    }
    //endregion Stable Ids
}
