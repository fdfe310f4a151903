/* Stand-in for the Google Mobile Ads SDK (play-services-ads): why a banner did not load. */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
