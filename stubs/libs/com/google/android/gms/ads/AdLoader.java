// Stand-in for Google Mobile Ads' AdLoader: native ad requests are taken and never filled.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {

    private final String adUnitId;
    private final AdListener adListener;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdLoadedListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.adListener = builder.adListener;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
    }

    public void loadAd(AdRequest request) {
        // Taken and never filled: no callback.
        MobileAds.REQUESTS.add(this);
    }

    // Test hook: the unit this loader was built for.
    public String getAdUnitId() {
        return adUnitId;
    }

    // Test hook: the listener given to the builder.
    public AdListener getAdListener() {
        return adListener;
    }

    // Test hook: the native ad listener given to the builder.
    public UnifiedNativeAd.OnUnifiedNativeAdLoadedListener getNativeAdLoadedListener() {
        return nativeAdLoadedListener;
    }

    public static class Builder {

        private final String adUnitId;
        private AdListener adListener;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
