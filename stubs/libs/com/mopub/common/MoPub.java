// Stand-in for the MoPub SDK entry point: initialising does nothing.
package com.mopub.common;

import android.content.Context;

public class MoPub {

    private MoPub() {
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
            SdkInitializationListener listener) {
        // Nothing to set up; the listener is not called.
    }
}
