// Stand-in for Google Mobile Ads' AdSize: a banner width and height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    // Full width, automatic height.
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // A plain guess at an anchored banner height for the given width.
        int height = width < 468 ? 50 : (width < 728 ? 60 : 90);
        return new AdSize(width, height);
    }
}
