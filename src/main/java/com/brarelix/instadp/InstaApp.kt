package com.brarelix.instadp

import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.brarelix.instadp.utils.ads.AdSingleton
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration

/**
 * Application class that initializes the ad SDKs and preloads ads
 */
class InstaApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // MobileAds is from Google Play Services, so just going initialize them.
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        // Initialize MoPub SDK
        MoPub.initializeSdk(
            this,
            SdkConfiguration.Builder(getString(R.string.mopub_init_banner_id)).build(), null
        )

        // Ads start loading at app launch, after both SDKs are initialized, so the first screens
        // can usually show them without waiting.
        AdSingleton.getInstance(this).apply {
            loadOnScreenNative()
            loadInterstitial()
        }

    }
}
