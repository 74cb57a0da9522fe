/*
 * Shows one story whose URL comes in the launching intent, either as a zoomable image loaded by
 * Glide or as a video played by ExoPlayer, and lets the user save it. onCreate picks the branch
 * with isImageStory on the URL and builds a player only for video. It then wires the save button
 * either straight to saveImage or saveVideo, or through an interstitial ad whose registered
 * Runnable runs the same save. exoPlayer is the state shared with the lifecycle callbacks: onPause
 * stops playback and onDestroy releases it, while the ad holder is paused, resumed and destroyed
 * alongside.
 */
package com.brarelix.instadp.stories.activities

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.anjlab.android.iab.v3.BillingProcessor
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brarelix.instadp.R
import com.brarelix.instadp.ui.ads.AdContainerView
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.ads.AdSingleton
import com.brarelix.instadp.utils.extensions.getLoadingDialog
import com.brarelix.instadp.utils.extensions.isImageStory
import com.brarelix.instadp.utils.extensions.toast
import com.brarelix.instadp.utils.helper.HelperMethods
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatusMediaActivity : AppCompatActivity(R.layout.activity_media) {

    private lateinit var mBillingProcessor: BillingProcessor
    /**
     * Stays null for image stories, since only the video branch creates a player, so the lifecycle
     * callbacks reach it through safe calls.
     */
    private var exoPlayer: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The intent must carry an extras bundle, or the non-null assertion throws; a missing key
        // yields the empty default instead of null.
        val storyUrl = intent.extras!!.getString("storyUrl", "")!!
        val username = intent.extras!!.getString("username", "")

        mBillingProcessor = BillingProcessor.newBillingProcessor(this, null, null)

        // For images the player and spinner are hidden, and the bitmap goes into the PhotoView,
        // which saveImage later reads instead of the URL.
        if (storyUrl.isImageStory()) {
            findViewById<PlayerView>(R.id.player).visibility = View.GONE
            findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
            Glide.with(this).asBitmap().load(storyUrl).into(findViewById<PhotoView>(R.id.photoView))
        } else {
            findViewById<PhotoView>(R.id.photoView).visibility = View.GONE
            val videoSource = buildMediaSource(this, storyUrl)

            val player = (SimpleExoPlayer.Builder(this).build()).also {
                exoPlayer = it
            }

            // Passing true lets the player manage audio focus itself, pausing when another app
            // takes focus.
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )

            // Preparing starts loading; with playWhenReady set, playback begins once enough is
            // buffered, and REPEAT_MODE_OFF stops it at the end instead of looping.
            player.prepare(videoSource)
            player.repeatMode = Player.REPEAT_MODE_OFF
            player.playWhenReady = true
            findViewById<PlayerView>(R.id.player).player = exoPlayer

            findViewById<PlayerView>(R.id.player).keepScreenOn = true
            findViewById<PlayerView>(R.id.player).requestFocus()
            // Hide the menu button while the player controls are showing
            findViewById<PlayerView>(R.id.player).setControllerVisibilityListener { visibility ->
                if (visibility == View.GONE) findViewById<FloatingActionMenu>(R.id.menu).showMenuButton(true)
                else findViewById<FloatingActionMenu>(R.id.menu).hideMenuButton(false)
            }
            // Only the state callback does work: the spinner shows while buffering and hides for
            // every other state, such as ready or ended.
            player.addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playbackState == Player.STATE_BUFFERING) {
                        findViewById<CircularProgressBar>(R.id.progress).visibility = View.VISIBLE
                    } else {
                        findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) {}
                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                override fun onPlayerError(error: ExoPlaybackException) {}
                override fun onRepeatModeChanged(repeatMode: Int) {}
                override fun onTracksChanged(
                    trackGroups: TrackGroupArray,
                    trackSelections: TrackSelectionArray
                ) {
                }
            })
        }

        // A load is started only when none is ready, so a later tap may find an ad available; the
        // Runnable registered here is the save path taken after an ad is shown.
        val adSingleton = AdSingleton.getInstance(this)
        if (!adSingleton.isInterstitialLoaded()) adSingleton.loadInterstitial()
        adSingleton.addInterstitialListener(Runnable {
            if (storyUrl.isImageStory()) saveImage(username)
            else saveVideo(storyUrl, username)
        })

        // With no interstitial loaded the story is saved at once; otherwise the ad is shown and
        // the save is left to the listener above.
        findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
            findViewById<FloatingActionMenu>(R.id.menu).close(true)
            if (!adSingleton.isInterstitialLoaded()) {
                if (storyUrl.isImageStory()) saveImage(username) else saveVideo(storyUrl, username)
            } else {
                adSingleton.showInterstitialAd()
            }
        }

        // The banner is inserted only without the remove_ads purchase, but the holder still gets
        // pause, resume and destroy calls either way.
        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()
        }
    }

    /**
     * The helper runs on the IO dispatcher and its Boolean comes back on the main thread for the
     * toast. delay(2000) follows the save, so a save taking 0.5 s keeps the dialog up about 2.5 s.
     */
    private fun saveVideo(url: String, username: String) = lifecycleScope.launch {
        val dialog = getLoadingDialog()
        dialog.show()

        val save = withContext(Dispatchers.IO) { HelperMethods.saveStoryVideo(this@StatusMediaActivity, username, url) }

        delay(2000)
        dialog.dismiss()

        if (save) toast("Story Saved...")
        else toast("Error")
    }

    private fun saveImage(username: String) = lifecycleScope.launch {
        val dialog = getLoadingDialog()
        dialog.show()

        // The bitmap is read on the main thread before the write moves to IO. Until the image has
        // loaded there is none, and the save fails.
        val bitmap = (findViewById<PhotoView>(R.id.photoView).drawable as? BitmapDrawable)?.bitmap

        // The && short-circuits, so with no bitmap the IO write never runs, save is false and the
        // user sees "Error".
        val save = bitmap != null && withContext(Dispatchers.IO) { HelperMethods.saveStoryImage(this@StatusMediaActivity, username, bitmap) }

        delay(2000)
        dialog.dismiss()

        if (save) toast("Story Saved...")
        else toast("Error")
    }

    /**
     * A progressive source reads the URI as a single media file; the string passed to the factory
     * is the user agent for its network requests.
     */
    private fun buildMediaSource(context: Context, url: String): MediaSource {
        val uri = Uri.parse(url)
        val dataSourceFactory = DefaultDataSourceFactory(context, "InSaver - ExoPlayer")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so this slide animation replaces the default exit transition of the
        // finishing activity.
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses here, so it can go on after resume; the player is released in onDestroy.
        exoPlayer?.playWhenReady = false

        findViewById<AdContainerView>(R.id.adHolder).pauseAd()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback is stopped first, then release frees the player's resources; the field keeps
        // the released instance.
        exoPlayer?.playWhenReady = false
        exoPlayer?.release()

        findViewById<AdContainerView>(R.id.adHolder).destroyAd()
    }

    override fun onResume() {
        super.onResume()

        findViewById<AdContainerView>(R.id.adHolder).resumeAd()
    }
}
