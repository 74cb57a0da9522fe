// Stand-in for Google Mobile Ads' InterstitialAd: requests are taken and never filled.
// It counts as loaded only after its listener was told onAdLoaded (e.g. by a test).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener appListener;
    private AdListener wrapper = new Wrapper(null);
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    // Returns a wrapper that records the load state and forwards to the app's listener.
    public AdListener getAdListener() {
        return wrapper;
    }

    public void setAdListener(AdListener adListener) {
        this.appListener = adListener;
        this.wrapper = new Wrapper(adListener);
    }

    public void loadAd(AdRequest request) {
        // Taken and never filled: no callback.
        MobileAds.REQUESTS.add(this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (appListener != null) {
            appListener.onAdOpened();
            appListener.onAdClosed();
        }
    }

    private class Wrapper extends AdListener {

        private final AdListener target;

        Wrapper(AdListener target) {
            this.target = target;
        }

        @Override
        public void onAdLoaded() {
            loaded = true;
            if (target != null) {
                target.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            loaded = false;
            if (target != null) {
                target.onAdFailedToLoad(errorCode);
            }
        }

        @Override
        public void onAdClosed() {
            if (target != null) {
                target.onAdClosed();
            }
        }

        @Override
        public void onAdClicked() {
            if (target != null) {
                target.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            if (target != null) {
                target.onAdOpened();
            }
        }
    }
}
