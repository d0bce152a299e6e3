/*
 * Starts the first interstitial ad load when the application process is created, before any of its
 * activities start.
 */
package com.dalvera.filetransfer.application;

import android.app.Application;

import com.dalvera.filetransfer.ads.InterstitialAdSingleton;

public class GlobalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        InterstitialAdSingleton.getInstance(this).firstInterstitialLoad();
    }
}
