// Stand-in for Google Mobile Ads' MobileAds (the real SDK can't be used in this build).
// Holds the list of ad requests made, so tests can find them and drive their listeners.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobileAds {

    // Test hook: every loadAd(...) of AdView, InterstitialAd and AdLoader adds itself here.
    public static final List<Object> REQUESTS = new ArrayList<>();

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        // Nothing to set up.
    }
}
