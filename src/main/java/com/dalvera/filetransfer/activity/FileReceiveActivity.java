/*
 * Runs the receiving side of a Wi-Fi Direct file transfer. The activity checks for Wi-Fi Direct
 * support, listens for P2P broadcasts, and lets the user run a 30-second peer search. When a group
 * forms, it starts FileServerAsyncTask, which accepts one socket connection and reads a mode int.
 * In mode 1 it then reads a file count and, for each file, a UTF name, a long size and that many
 * bytes, written under "Transfer Data" on external storage. The task reports to the UI through
 * publishProgress: values up to 100 drive the circular bar and 500 marks failure, and either
 * outcome ends in disconnect and persistent-group deletion. A banner ad is loaded on resume and
 * retried on a Handler while the device is offline.
 */
package com.dalvera.filetransfer.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.analytics.Analytics;
import com.dalvera.filetransfer.receiver.WifiP2PReceiverBroadcast;
import com.skyfishjy.library.RippleBackground;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Acts as click listener for the search button and as the connection-info listener;
 * onConnectionInfoAvailable is where a formed group starts the file server.
 */
public class FileReceiveActivity extends AppCompatActivity
        implements View.OnClickListener, WifiP2pManager.ConnectionInfoListener {

    /**
     * Changed only through the public isWifiEnabled(boolean) setter; onClick refuses to search
     * while it is false.
     */
    private boolean isWifiEnabled = false;
    /**
     * True while a P2P group is formed. It decides whether the search button comes back when
     * discovery stops and whether back asks for confirmation.
     */
    private boolean isConnected = false;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private WifiP2PReceiverBroadcast receiver;
    private IntentFilter wifiP2PIntentFilter;
    /**
     * Static so the static nested task can set it once a whole batch is in. It is reset to false
     * when the success animation ends, and while true, disconnects leave the search UI hidden.
     */
    private static boolean isTransferred;
    /**
     * The single server task; it is checked before another is started so two never run at once.
     */
    private FileServerAsyncTask serverTask;
    private Button deviceSearchButton;
    private RippleBackground rippleView;
    private AnimatedCircleLoadingView progressBar;
    /**
     * Bounds the peer search to 30 seconds; only its onFinish does work.
     */
    private CountDownTimer searchTimer;
    private RelativeLayout connectionDetailsLayout;
    private TextView instructionsText, deviceId, connectionStatus;
    private Analytics analytics;
    private Toolbar mToolbar;

    //AdMob
    private final Handler adsHandler = new Handler();
    private static final String LOG_TAG = "Ads";
    /**
     * Delay in milliseconds for the offline ad retry; loadAds sets it to networkRefreshTime before
     * each retry, so retries come every 10 seconds.
     */
    private int timerValue = 3000;
    private int networkRefreshTime = 10000;

    private AdView adView;

    /**
     * Posted on adsHandler, which is built with the activity, so loadAds runs on that thread's
     * looper.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Recall");//Call the load ads method
            loadAds();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initializeView looks up views, and the timer, listeners
        // and ads below all rely on those fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_photo);

        analytics = new Analytics(this);

        //Initialization of the view
        initializeView();

        initializeAds();

        // Lifts every StrictMode thread check for the thread running onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        //BroadCast Receiver which will listen to the system events
        wifiP2PIntentFilter = new IntentFilter();
        // Without Wi-Fi Direct, wifiP2pManager, channel and receiver stay null and the filter
        // stays empty; onPause and onResume depend on that null receiver.
        if (isWifiDirectSupported(this)) {

            //wifi on/off event
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

            //peers connected/disconnected event
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

            //connection changed event
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

            //this device details changed event
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            //getting WifiP2p manager and initializing the channel
            wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // The main looper makes the manager's callbacks run on the UI thread, where they touch
            // views directly; the null listener means channel loss is not reported.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);

            //Delete the persistent groups
            deletePersistentGroups();

            // The receiver gets the manager, the channel and this activity, so it can reach
            // onConnectionInfoAvailable and the isWifiEnabled setter.
            receiver = new WifiP2PReceiverBroadcast(wifiP2pManager, channel, this);
        } else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        //To control the amount of time to search peers
        searchTimer = new CountDownTimer(30 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                // The ripple only starts after discoverPeers succeeds, which needs a non-null
                // manager, so this check also protects the stopPeerDiscovery call; if stopSearch
                // already ran, nothing happens.
                if (rippleView.isRippleAnimationRunning()) {

                    wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int i) {

                        }
                    });

                    rippleView.stopRippleAnimation();
                    rippleView.setVisibility(View.GONE);

                    // If a connection formed during the search, onConnectionInfoAvailable has
                    // already hidden these views, and they stay hidden.
                    if (!isConnected) {
                        deviceSearchButton.setVisibility(View.VISIBLE);
                        instructionsText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        //on click listener for the search button text
        deviceSearchButton.setOnClickListener(this);

        //on success of progress bar
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean isSuccess) {
                // Only the success animation closes the screen. A failed bar leaves the activity
                // open so the user can search again.
                if (isSuccess) {
                    isTransferred = false;
                    finish();
                }
            }
        });

        analytics.sendScreenAnalytics(this, "Files Receive Screen");

    }

    //View Initialization
    private void initializeView() {

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.receive));
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        rippleView = findViewById(R.id.ripple_view);
        deviceSearchButton = findViewById(R.id.device_search_button);
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);
        instructionsText = findViewById(R.id.instructions_text);
        deviceId = findViewById(R.id.device_id);
        connectionStatus = findViewById(R.id.connection_status);
        progressBar = findViewById(R.id.file_transfer_progress_bar);
        // Determinate mode lets the task's setPercent calls move the bar, and stopOk or
        // stopFailure end it.
        progressBar.startDeterminate();
    }

    //To check if the current device has the wifi direct feature or not
    private boolean isWifiDirectSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        // Scans every system feature for the Wi-Fi Direct feature name, ignoring case and skipping
        // null entries; no match gives false.
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }

    public void isWifiEnabled(boolean isWifiEnabled) {
        this.isWifiEnabled = isWifiEnabled;
    }

    //Button on click event
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.device_search_button) {

            // The flag comes from outside this class, so until the setter is called with true,
            // every tap only shows the toast.
            if (isWifiEnabled) {

                //GA - Analytics Button Tapped
                analytics.sendEventAnalytics("Device Search Button", "Button Tapped");

                initiateSearch();
            } else {
                Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {

        // groupFormed is true once this device is in a P2P group, either as owner or as client.
        if (wifiP2pInfo.groupFormed) {

            //Info for the connected devices
            isConnected = true;
            connectionStatus.setText(R.string.connected);
            rippleView.setVisibility(View.GONE);
            deviceSearchButton.setVisibility(View.GONE);
            instructionsText.setVisibility(View.GONE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);

            //Get connected device details
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                    // Only a client shows the owner's address here. The server task later
                    // overwrites deviceId with the connected socket's address, and whichever
                    // arrives last stays shown.
                    if (!wifiP2pGroup.isGroupOwner())
                        deviceId.setText(wifiP2pGroup.getOwner().deviceAddress);
                }
            });

            // One server task at a time: the connection broadcast comes again, on each resume
            // too, and a second task would hold the port after this receive ends.
            if (serverTask == null || serverTask.getStatus() == AsyncTask.Status.FINISHED) {
                serverTask = new FileServerAsyncTask(this, progressBar, deviceId);
                serverTask.execute();
            }
            deviceSearchButton.setVisibility(View.GONE);

        } else {
            //Info for the disconnected device
            isConnected = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            // While isTransferred is true, the views stay as they are so the bar's success
            // animation can finish the activity.
            if (!isTransferred) {
                isTransferred = false;
                deviceSearchButton.setVisibility(View.VISIBLE);
                instructionsText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    //Start Search for the nearby peers
    private void initiateSearch() {
        // Discovery is asynchronous. The UI switches to the ripple and the timer starts only in
        // onSuccess, so a failed start keeps the search button visible.
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                deviceSearchButton.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
                searchTimer.start();
                rippleView.setVisibility(View.VISIBLE);
                rippleView.startRippleAnimation();
            }

            @Override
            public void onFailure(int i) {
                Toast.makeText(FileReceiveActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //Discard the connection
    public void disconnect() {

        // Called from the dialog and, through runOnUiThread, from the task. Only a group owner
        // removes the group here, and the group is looked up asynchronously first.
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null && wifiP2pManager != null && channel != null
                            && group.isGroupOwner()) {
                        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {
                                Log.d("SuccessTag", "removeGroup onSuccess -");
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.d("FailedTag", "removeGroup onFailure -" + reason);
                            }
                        });
                    }
                }
            });
        }
        // The UI is reset right away, without waiting for removeGroup's result.
        isConnected = false;
        connectionDetailsLayout.setVisibility(View.GONE);
        // After a completed batch the button stays hidden, because the bar's success animation is
        // about to finish the activity.
        if (!isTransferred) {
            deviceSearchButton.setVisibility(View.VISIBLE);
        }
    }

    //Delete all the persistent groups
    private void deletePersistentGroups() {
        try {
            // Looks up every public method named deletePersistentGroup and calls each one with the
            // channel, a network id from 0 to 31 and a null listener. If no such method exists,
            // nothing is called.
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    for (int netId = 0; netId < 32; netId++) {
                        methods[i].invoke(wifiP2pManager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Stop the search
    private void stopSearch() {

        // Stop any ongoing peer discovery process.
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reasonCode) {
            }
        });

        rippleView.stopRippleAnimation();
        rippleView.setVisibility(View.GONE);

        if (!isConnected) {
            deviceSearchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }

    }

    //Actionbar onclick event for back btn
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Mid-transfer, home goes through the confirmation dialog in onBackPressed; otherwise
            // it closes the screen at once. Either way the method returns false.
            if (isConnected && !isTransferred) {
                onBackPressed();
            } else {
                finish();
            }
        }
        return false;
    }

    //OnBackPressed Event
    @Override
    public void onBackPressed() {
        // Only an open connection without a finished batch asks before leaving; otherwise the
        // default back action runs.
        if (isConnected && !isTransferred) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            builder.setTitle("Connection will be terminated");
            builder.setMessage("Doing this action will terminate the wifi direct connection");
            builder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //GA - Analytics Button Tapped
                    analytics.sendEventAnalytics("Connection Termination Button", "Button Tapped");
                    // Removes the group, if this device owns it, and then clears stored groups.
                    // The dialog's own dismissal leaves the activity open.
                    disconnect();
                    deletePersistentGroups();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    //To check the network connectivity of the device
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The result is true only when an active network exists and is both connected and
        // available.
        return activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    //On resume register the receiver
    @Override
    protected void onResume() {
        super.onResume();
        // receiver is null when Wi-Fi Direct is unsupported; registering null with the empty
        // filter does nothing, and onPause skips the receiver and the search then.
        registerReceiver(receiver, wifiP2PIntentFilter);
        //start ads call and listen for new ads
        startAdsCall();
    }

    //On pause stop the receiver
    @Override
    protected void onPause() {
        super.onPause();
        // receiver is null without Wi-Fi Direct, and then stopSearch is skipped as well, since it
        // needs the manager.
        if (receiver != null) {
            unregisterReceiver(receiver);
            stopSearch();
        }
        // Removes any pending ad retry so nothing loads while the activity is paused.
        stopAdsCall();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // getCurrentFocus can be null when no view has focus; the resulting NullPointerException
        // is caught and printed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(FileReceiveActivity.this.getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Must be the last ad call, because destroyAds sets adView to null.
        destroyAds();

    }

    //Initialize Ads
    private void initializeAds() {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        // The banner is hidden at first and shown only when a network is already available; the
        // listener set next toggles it again on load or failure.
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    //Load the ad, or retry later when offline
    private final void loadAds() {
        // Online, one request is sent and nothing is rescheduled here. Offline, one retry is
        // queued after networkRefreshTime; removeCallbacks first keeps at most one retry pending.
        if (isNetworkConnected()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            timerValue = networkRefreshTime;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    //To refresh the ad
    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        // removeCallbacks before postDelayed keeps repeated resumes from queueing several loads.
        // The delay of 0 runs loadAds on the handler's next pass.
        adView.resume();
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    //Stop the refreshing ad
    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        // Pauses the ad and drops any queued retry.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adView.pause();
    }

    //Destroy the ad
    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        adView = null;
    }

    //Set the ad listener
    private void setAdsListener() {
        // Visibility follows the last result: the banner hides when a load fails and shows when
        // one succeeds.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                Log.d(LOG_TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(LOG_TAG, "onAdFailedToLoad: " + getErrorReason(errorCode));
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

    //To know the reason of ad error
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        // Codes other than these four give an empty reason string.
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
        }
        return errorReason;
    }

    //Asynctask to transfer data from sender to receiver
    public static class FileServerAsyncTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        private AnimatedCircleLoadingView progressBar;
        private TextView deviceId;
        /**
         * Bytes written so far for the current file; reset to 0 before each file.
         */
        private long progress = 0;
        /**
         * Mode read from the stream: 1 receives files, 200 closes the connection without data, and
         * any other value is refused.
         */
        private int dataMode = -1;
        private int percentage = 0;
        private int percentageComplete = 0;

        /**
         * Private, so only the enclosing activity creates tasks, passing itself as the context.
         */
        private FileServerAsyncTask(Context context, AnimatedCircleLoadingView progressBar, TextView deviceId) {
            this.context = context;
            this.progressBar = progressBar;
            this.deviceId = deviceId;
        }

        @Override
        protected String doInBackground(Void... params) {
            //server socket and the sender's connection, closed on every path so that the next
            //receive can listen and the sender sees the end
            try (ServerSocket serverSocket = new ServerSocket(8988);
                 Socket client = serverSocket.accept()) {

                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceId.setText(client.getInetAddress().getHostAddress());
                    }
                });

                //content input stream
                DataInputStream dataInputStream = new DataInputStream(client.getInputStream());

                dataMode = dataInputStream.readInt();

                if (dataMode == 1) {
                    File file = null;
                    int fileCount = 0;
                    // A count of 0 skips the loop, marks the batch transferred and still finishes
                    // with 100.
                    fileCount = dataInputStream.readInt();
                    for (int count = 0; count < fileCount; count++) {

                        // The share done once this file is in: with 3 files 33, 66, then 100,
                        // and the bar moves for batches above 100 files too.
                        percentageComplete = (count + 1) * 100 / fileCount;

                        //file name for different content type
                        String fileName = dataInputStream.readUTF();

                        //creating file with its path on the external device
                        File baseDir = new File(Environment.getExternalStorageDirectory() + "/Transfer Data");
                        file = new File(baseDir, fileName);

                        //the received file has to stay inside the transfer folder
                        String basePath = baseDir.getCanonicalPath();
                        // Names like "../x" resolve outside the folder and are refused. The
                        // trailing separator also refuses a sibling such as "Transfer Data2". This
                        // IOException reaches the outer catch, which reports failure.
                        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                            throw new IOException("Invalid file name: " + fileName);
                        }

                        //get the parent file and path
                        File dirs = new File(file.getParent());
                        if (!dirs.exists())
                            dirs.mkdirs();

                        // An existing file of the same name is replaced by a new empty file, so
                        // later data overwrites it.
                        if (file.exists()) {
                            file.delete();
                            file.createNewFile();
                        } else {
                            file.createNewFile();
                        }

                        //getting the file output stream
                        FileOutputStream fileOutputStream = new FileOutputStream(file);

                        //size of the file
                        long filesize = dataInputStream.readLong();

                        byte[] buffer = new byte[1024];
                        progress = 0;

                        //a failure while receiving this file ends the whole receive as failed
                        try {
                            while (progress < filesize) {
                                int num = -1;
                                // Each read asks for at most the remaining bytes or 1024,
                                // whichever is smaller, so it never consumes the next file's
                                // header. For 2500 bytes the reads are 1024, 1024, then 452.
                                int currentbuffer = (filesize - progress) <= buffer.length ? (int) (filesize - progress) : buffer.length;
                                // read may return fewer bytes than asked; the loop continues until
                                // progress equals the size.
                                num = dataInputStream.read(buffer, 0, currentbuffer);

                                // A stream that ends before the announced size fails this file.
                                if (num <= 0) {
                                    throw new EOFException("Stream ended after " + progress + " of " + filesize + " bytes");
                                }
                                progress += num;
                                fileOutputStream.write(buffer, 0, num);

                                // Only a single-file batch reports byte-level progress; 512 of
                                // 2048 bytes gives 25. The last chunk gives 100, which already
                                // ends the bar as a success.
                                if (fileCount == 1) {
                                    publishProgress((int) ((progress / (float) filesize) * 100));
                                    Log.e("Progress", "" + (int) ((progress / (float) filesize) * 100));
                                }
                            }
                            // Closed here on success, and by finally when a read or write throws.
                            fileOutputStream.close();
                        } catch (IOException e) {
                            // Only read, write and close failures for this file land here; the
                            // task reports failure and stops receiving.
                            e.printStackTrace();
                            Log.d("IOEXCEPTION", e.toString());


                            ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                                    ((FileReceiveActivity) context).disconnect();
                                    ((FileReceiveActivity) context).deletePersistentGroups();
                                }
                            });
                            // 500 reaches stopFailure on the UI thread through onProgressUpdate.
                            publishProgress(500);
                            return null;
                        } finally {
                            fileOutputStream.close();
                        }

                        // Only a file received whole gets here, so the bar advances and the media
                        // scan runs for complete files alone.
                        if (fileCount > 1) {
                            percentage = percentageComplete;
                            publishProgress(percentage);
                        }

                        //notifying the media scanner to save the media info in the database
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }

                    // Set only after every file in the count has been written whole.
                    FileReceiveActivity.isTransferred = true;
                } else if (dataMode == 200) {
                    ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((FileReceiveActivity) context).disconnect();
                            ((FileReceiveActivity) context).deletePersistentGroups();
                        }
                    });
                    // Nothing was received, so the task ends without marking the bar a success.
                    return null;
                } else {
                    ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Invalid receiving mode, please select the appropriate type of receiving mode from home screen", Toast.LENGTH_LONG).show();
                        }
                    });
                    // 500 is a sentinel that onProgressUpdate treats as failure, since it lies
                    // above 100.
                    publishProgress(500);
                    return null;
                }

                // Only mode 1 reaches this point, so only a received batch finishes with 100.
                publishProgress(100);

                // These closes are repeated by the try-with-resources, which closes both sockets
                // on every path.
                dataInputStream.close();
                serverSocket.close();
                // The non-null empty string is what onPostExecute treats as success.
                return "";

            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.toString());

                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                        ((FileReceiveActivity) context).disconnect();
                        ((FileReceiveActivity) context).deletePersistentGroups();
                    }
                });
                publishProgress(500);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Already on the UI thread. Both paths show a toast, disconnect and clear persistent
            // groups, so the device is ready for another pairing either way.
            if (result != null) {

                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Received", Toast.LENGTH_SHORT).show();
                        ((FileReceiveActivity) context).disconnect();
                        ((FileReceiveActivity) context).deletePersistentGroups();
                    }
                });
            } else {
                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                        ((FileReceiveActivity) context).disconnect();
                        ((FileReceiveActivity) context).deletePersistentGroups();
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the bar is visible before the first
            // progress value arrives.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Values up to 99 only move the bar; 100 ends it as a success and 500 as a failure.
            if (values[0] < 100) {
                progressBar.setPercent(values[0]);
            } else if (values[0] == 100) {
                progressBar.setPercent(values[0]);
                progressBar.stopOk();
            } else {
                progressBar.stopFailure();
            }
        }
    }
}
