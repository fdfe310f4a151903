package com.priveria.radiocanada;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class App extends MultiDexApplication {
    private AdView adView;
    private boolean adFailed = true;
    private String LOG_TAG = "App.class";
    @Override
    public void onCreate() {
        super.onCreate();

        // The banner is created once per process and reused by every screen that calls loadAd.
        adView = new AdView(getApplicationContext());
        adView.setAdUnitId(getString(R.string.admobUnitBanner));

        AdSize adSize = getAdSize();
        Log.i(LOG_TAG, "Width-" + adSize.getWidth() + ";Height-" + adSize.getHeight());
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

    }

    /**
     * Load results only update adFailed; a later loadAd call reads that flag to decide whether to
     * resize its container.
     */
    public void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("8D61DEBB7DD268888E884F58B9DC58B0")
                .addTestDevice("88FA9183879C83446244B9D3730BDC34")
                .addTestDevice("20bfe90a63006deec51f5441aad837ad")
                .addTestDevice("A67EF33DBA3FF51AFEC376BAE27519FF")
                .addTestDevice("32EFB551B1B8D7815377BEFBE5BA3FEB")
                .addTestDevice("499D4A13E0621346BB61E4E483C88820")
                .build();
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adFailed = true;
                Log.i(LOG_TAG, "Ad failed to load");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adFailed = false;
                Log.i(LOG_TAG, "Ad loaded");
            }

        });
        adView.loadAd(adRequest);
        Log.i(LOG_TAG, "Loading banner");
    }

    /**
     * Converts the raw screen width in pixels to dp, for example 1080 px at density 2.625 gives
     * 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics outMetrics = Resources.getSystem().getDisplayMetrics();

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Casting to int truncates the dp width rather than rounding it.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * A view can have only one parent, so the banner is detached from its previous container
     * before being added here; otherwise addView would throw.
     */
    public void loadAd(FrameLayout layout) {
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        // The container is sized only after a successful load, and the cast assumes the container
        // sits inside a RelativeLayout.
        if(!adFailed) {

            // Get the relative layout params to make it the same size as the adview.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) layout.getLayoutParams();
            AdSize adSize = getAdSize();
            // Set the params height and width to that of the ad.
            layoutParams.height = adSize.getHeightInPixels(getApplicationContext());
            layoutParams.width = adSize.getWidthInPixels(getApplicationContext());
            // Set back on the relative layout.
            layout.setLayoutParams(layoutParams);
        }

        // The banner is attached even after a failed load, leaving the container at its existing
        // size.
        layout.addView(adView);
    }
}
