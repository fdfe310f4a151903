/*
 * Builds and loads one interstitial ad into a static field, and any caller can then fetch that ad
 * through the static getter. createAd must run before getAd, because getAd returns null until
 * then. Each later createAd call replaces the ad held before.
 */
package com.priveria.radiocanada;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    private static String LOG_TAG = AdManager.class.getSimpleName();
    private static InterstitialAd interstitialAd;

    public void createAd(Context context){
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.admobUnitIntersticial));
        // The request marks a fixed set of device identifiers as test devices before it is built
        // and loaded.
        AdRequest ar = new AdRequest.Builder().addTestDevice("8D4825E9930AA5DC424CD06C42B5EA2B").addTestDevice("880762DC286BED407987F5BA58543DC6").addTestDevice("20cca14c7d628fd3617031f9d1e75dbd").addTestDevice("A6C87372779972E616AA270D3C973D27").addTestDevice("3284D81F2494B8A41443313A0B4EAAD7").addTestDevice("4949C56AD08F54F9036DB8CB36DF16FC").build();
        interstitialAd.loadAd(ar);
        Log.d(LOG_TAG,"Interstitial personalized requested");
    }


    public static InterstitialAd getAd(){
        Log.d(LOG_TAG, "Interstitial GetAd called");
        return interstitialAd;
    }
}
