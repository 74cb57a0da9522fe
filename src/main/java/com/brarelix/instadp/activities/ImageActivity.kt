/*
 * Shows an image from the intent's URL full screen and zoomable, and saves it to the gallery when
 * the save button is tapped, putting an interstitial ad first for users who have not bought ad
 * removal. Glide downloads the bitmap into a field and only then reveals the save button, so
 * saving can never run before the bitmap exists. The click handler either saves at once or shows
 * the interstitial. In that case the Runnable registered with the ad singleton does the save and
 * shows the confirmation dialog.
 */
package com.brarelix.instadp.activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.anjlab.android.iab.v3.BillingProcessor
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brarelix.instadp.R
import com.brarelix.instadp.ui.ads.AdContainerView
import com.brarelix.instadp.ui.widget.CircularProgressBar
import com.brarelix.instadp.utils.ads.AdSingleton
import com.brarelix.instadp.utils.helper.HelperMethods
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Preview Activity that'll show image, handle ads & saving the image
 * @see AppCompatActivity
 * @see CoroutineScope
 */

class ImageActivity : AppCompatActivity(R.layout.image_activity), CoroutineScope {
    /**
     * Created in onCreate and cancelled in onDestroy, so work launched in this main-thread scope
     * ends with the activity.
     */
    private lateinit var job: Job
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    // Init Billing Processor
    lateinit var mBillingProcessor: BillingProcessor

    /**
     * Set only in the Glide callback. Reading it earlier throws
     * UninitializedPropertyAccessException, which is why the save button stays hidden until then.
     */
    lateinit var bitmap: Bitmap
    lateinit var profileName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()

        mBillingProcessor = BillingProcessor.newBillingProcessor(this, null, null)

        val imageUrl = intent.getStringExtra("imageUrl")
        // The `!!` makes a missing profileName extra crash the activity at start, while a missing
        // imageUrl is still passed on to Glide.
        profileName = intent.getStringExtra("profileName")!!
        // The banner is added only when the remove-ads product has not been purchased.
        if (!mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()
        }

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // DiskCacheStrategy.ALL keeps both the downloaded and the decoded data on disk, so
        // reopening the same URL can be served from the cache.
        Glide.with(this).asBitmap().apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
            .load(imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    glideBitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Keep the bitmap before enabling save, because every save path below reads
                    // this field.
                    bitmap = glideBitmap
                    findViewById<CircularProgressBar>(R.id.progressBar).visibility = View.GONE
                    findViewById<FloatingActionButton>(R.id.save).show()
                    findViewById<PhotoView>(R.id.imageView).setImageBitmap(glideBitmap)
                    findViewById<PhotoView>(R.id.imageView).visibility = View.VISIBLE
                }
            })

        findViewById<CircularProgressBar>(R.id.progressBar)
            .setProgressBarColor(ContextCompat.getColor(this, R.color.colorAccent))

        AdSingleton.getInstance(this).apply {

            // Reload only if no interstitial is ready, for example when the one loaded at app
            // start was already used.
            if (!isInterstitialLoaded()) loadInterstitial()

            // This callback repeats the save-and-dialog steps of the click handler. When it runs
            // is decided by AdSingleton's interstitial handling.
            addInterstitialListener(Runnable {
                HelperMethods.saveImage(this@ImageActivity, profileName, bitmap)
                AlertDialog.Builder(this@ImageActivity)
                    .setMessage("DP Saved in Gallery :)")
                    .setPositiveButton("Great!") { dialog, _ ->
                        dialog.dismiss()
                        finish()
                        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
                    }.show()
            })

            // There are three outcomes: a purchaser saves directly, a non-purchaser with a loaded
            // ad sees the ad, and a non-purchaser with no ad ready saves directly.
            findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
                // If premium user, then skip the ads and don't check if interstitial is loaded or not
                if (mBillingProcessor.isPurchased(getString(R.string.remove_ads))) {
                    HelperMethods.saveImage(this@ImageActivity, profileName, bitmap)
                    AlertDialog.Builder(this@ImageActivity)
                        .setMessage("DP Saved in Gallery :)")
                        .setPositiveButton("Great!") { dialog, _ ->
                            dialog.dismiss()
                            finish()
                            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
                        }.show()
                } else {
                    // Here the click itself saves nothing, so the save depends on the listener
                    // registered above.
                    if (isInterstitialLoaded()) showInterstitialAd()
                    else {
                        HelperMethods.saveImage(this@ImageActivity, profileName, bitmap)
                        AlertDialog.Builder(this@ImageActivity)
                            .setMessage("DP Saved in Gallery :)")
                            .setPositiveButton("Great!") { dialog, _ ->
                                dialog.dismiss()
                                finish()
                                overridePendingTransition(
                                    R.anim.trans_right_in,
                                    R.anim.trans_right_out
                                )
                            }.show()
                    }
                }

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        // Release the banner's ad view together with the activity.
        findViewById<AdContainerView>(R.id.adHolder).destroyAd()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out)
    }
}
