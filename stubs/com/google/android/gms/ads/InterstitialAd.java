package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' interstitial. There is no ad server, so a load fills nothing and
 * no ad is ever shown.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Ignores the request; no callback follows.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
