package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for a full-screen ad of the Google Mobile Ads SDK. No ad server can be reached here, so
 * an ad never loads: isLoaded stays false and show does nothing.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
