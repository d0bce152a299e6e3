/*
 * Lazily creates one instance per process and loads an interstitial ad, with a default request,
 * each time firstInterstitialLoad runs.
 */
package com.dalvera.filetransfer.ads;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the process's one interstitial ad; GlobalApplication starts its first load.
 */
public class InterstitialAdSingleton {

    private static InterstitialAdSingleton instance;
    private final Context context;
    private InterstitialAd interstitialAd;

    private InterstitialAdSingleton(Context context) {
        // Keeps the application context, so the instance never holds an activity; any context
        // passed to later getInstance calls is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized InterstitialAdSingleton getInstance(Context context) {
        if (instance == null) instance = new InterstitialAdSingleton(context);
        return instance;
    }

    public void firstInterstitialLoad() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
