package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK, which is not served here and reaches no ad server.
 */
public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
