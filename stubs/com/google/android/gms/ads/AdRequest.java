package com.google.android.gms.ads;

/**
 * Stand-in for an ad request of the Google Mobile Ads SDK. It carries nothing, as no ad server can
 * be reached here.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
