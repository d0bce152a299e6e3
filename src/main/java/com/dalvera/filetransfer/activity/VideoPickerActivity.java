/*
 * Lets the user pick videos from a list and hands their paths to FileSendActivity, while keeping a
 * banner ad in step with the activity lifecycle. onCreate builds the toolbar, the ad view and a
 * list backed by VideosAdapter. The toolbar's confirm button reads the adapter's selectedVideos
 * and, when it is not empty, starts FileSendActivity with them under "files_path_array". Ad
 * loading goes through one Runnable on the activity's Handler: onResume posts it at once, it loads
 * an ad when a network is up and otherwise reposts itself after networkRefreshTime, and onPause
 * removes it. onDestroy releases the AdView, so no ad method may run after it.
 */
package com.dalvera.filetransfer.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.adapter.VideosAdapter;
import com.dalvera.filetransfer.analytics.Analytics;

public class VideoPickerActivity extends AppCompatActivity
{
    private Toolbar mToolbar;
    private AdView adView;
    private VideosAdapter adapter;
    private Analytics analytics;
    public TextView noVideosText;
    private RecyclerView videosView;
    private ImageButton confirmButton;
    private static final String LOG_TAG = "Ads";

    /**
     * Bound to the looper of the thread that constructs the activity (the UI thread), so
     * sendUpdatesAdsToUI runs there and may touch adView.
     */
    private final Handler adsHandler = new Handler();
    /**
     * Delay in ms before the next offline retry of the ad load; updateUIAds sets it to
     * networkRefreshTime right before each use.
     */
    private int timerValue = 3000;
    private int networkRefreshTime = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_picker);

        analytics = new Analytics(this);

        initializeView();
        initializeAds();

        adapter = new VideosAdapter(this, 5);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        videosView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to the items never change its own size, so it can skip a
        // full layout pass on each change.
        videosView.setHasFixedSize(true);
        videosView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An empty selection keeps the user on this screen with a toast; otherwise the
                // chosen paths are passed on.
                if(adapter.selectedVideos.isEmpty())
                {
                    Toast.makeText(VideoPickerActivity.this, "Please select a video", Toast.LENGTH_SHORT).show();
                }

                else
                {
                    analytics.sendEventAnalytics("Videos Selected", "Confirm Button Tapped");
                    Intent fileSendIntent = new Intent(VideoPickerActivity.this, FileSendActivity.class);
                    fileSendIntent.putStringArrayListExtra("files_path_array", adapter.selectedVideos);
                    startActivity(fileSendIntent);
                    // Finishing here means going back from the send screen does not return to this
                    // picker.
                    finish();
                }
            }
        });

        analytics.sendScreenAnalytics(VideoPickerActivity.this, "Video Picker Screen");
    }

    private void initializeView()
    {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // getSupportActionBar is non-null only because setSupportActionBar ran just before;
        // onOptionsItemSelected handles the up arrow shown here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.choose_videos);

        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        // The confirm button sits inside the toolbar layout, so it is looked up from mToolbar.
        confirmButton = mToolbar.findViewById(R.id.choose_icon);
        videosView = findViewById(R.id.videos_view);
        noVideosText = findViewById(R.id.no_videos_texts);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow closes the picker the same way back does; returning false still lets other
        // handlers see the item.
        if(id == android.R.id.home)
        {
            finish();
        }

        return false;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the null check turns
        // into false.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The confirm button is made visible again on every resume.
        confirmButton.setVisibility(View.VISIBLE);
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAdsCall();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // getCurrentFocus returns null when no view has focus; the NullPointerException that
        // follows is caught so destroyAds still runs.
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }

        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

        // destroyAds sets adView to null, so nothing may use it afterwards; onPause has already
        // removed any pending ad Runnable.
        destroyAds();
    }


    private void initializeAds()
    {
        adView = findViewById(R.id.adView);

        // Hidden first, then shown only when a network is present; the ad listener later shows or
        // hides it again on load success or failure.
        adView.setVisibility(View.GONE);

        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    private final void updateUIAds()
    {
        // Online: a single load, with no repost, leaving visibility to the listener. Offline: the
        // Runnable is queued again after 10000 ms, removing any pending copy first so only one is
        // ever waiting.
        if(isNetworkConnected())
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        else
        {
            timerValue = networkRefreshTime;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    private Runnable sendUpdatesAdsToUI = new Runnable()
    {
        @Override
        public void run()
        {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    /**
     * Called from onResume; the remove-then-post pair keeps at most one pending run, and a delay
     * of 0 runs the first load attempt on the next loop pass instead of inside this call.
     */
    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.resume();
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    /**
     * Drops any pending retry and pauses the view without destroying it, so startAdsCall can pick
     * up again on the next resume.
     */
    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adView.pause();
    }

    public void destroyAds()
    {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        adView = null;
    }

    private void setAdsListener()
    {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d(LOG_TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(errorCode));
                // A failed load hides the banner so an empty ad slot does not take up space.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(LOG_TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.d(LOG_TAG, "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Log.d(LOG_TAG, "onAdLoaded");
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Turns an ad error code into log text; a code outside the four cases leaves the empty string,
     * so the log line reads just "onAdFailedToLoad: ".
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
            default:
                break;
        }
        return errorReason;
    }
}
