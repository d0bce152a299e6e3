/*
 * Drives the sending side of a Wi-Fi Direct file transfer. It takes file paths from the launching
 * intent, searches for peers and lets the user pick one from a bottom sheet to connect as a
 * client. It then hands the paths and the group owner's address to FileTransferService. Peer lists
 * and connection details come in through the PeerListListener and ConnectionInfoListener
 * callbacks, while a WifiP2PSenderBroadcast built from the manager, channel and this activity is
 * registered for the P2P intents. The flags isConnected, isConnectionRequested and isTransferred
 * carry state between these callbacks and decide which views show, and a banner ad refreshes on a
 * Handler loop started in onResume and stopped in onPause.
 */
package com.dalvera.filetransfer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalvera.filetransfer.R;
import com.dalvera.filetransfer.analytics.Analytics;
import com.dalvera.filetransfer.receiver.WifiP2PSenderBroadcast;
import com.dalvera.filetransfer.service.ClientConnectionTerminateRequest;
import com.dalvera.filetransfer.service.FileTransferService;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileSendActivity extends AppCompatActivity implements
        View.OnClickListener,
        WifiP2pManager.PeerListListener,
        WifiP2pManager.ConnectionInfoListener {

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private WifiP2PSenderBroadcast receiver;
    private IntentFilter wifiP2PIntentFilter;
    /**
     * Snapshot of the latest non-empty peer list; row positions in the device sheet index into it,
     * so tapping row 2 connects to devices.get(2).
     */
    private List<WifiP2pDevice> devices;
    private ListView devicesList;
    private ArrayAdapter<String> adapter;
    private BottomSheetDialog devicesListSheet;
    /**
     * Set when the user taps a peer; when the group forms without a tap from this screen it stays
     * null and the device id label shows a placeholder.
     */
    private WifiP2pConfig deviceConfig;
    /**
     * Details of the last formed group; the send and terminate actions read the group owner
     * address from it, and both are reachable only after onConnectionInfoAvailable has stored it.
     */
    private WifiP2pInfo info;
    /**
     * Caps a peer search at 30 seconds; created once in onCreate and started each time discovery
     * is accepted.
     */
    private CountDownTimer searchTimer;
    private ArrayList<String> filesPath;

    private Toolbar mToolbar;
    private TextView connectionStatus,
            deviceName,
            deviceId,
            instructionsText;
    private Button deviceSearchButton,
            sendFileButton;
    private RippleBackground rippleView;
    private RelativeLayout connectionDetailsLayout;
    private AnimatedCircleLoadingView progressBar;

    /**
     * Result code the transfer service uses for progress updates; ProgressReceiver ignores every
     * other code.
     */
    private final static int GET_PROGRESS = 1;
    /**
     * Both services are also given port 8988 and the group owner's host address.
     */
    private static final String ACTION = "com.transferdata.filesharing.service.FILE_SEND";
    private static final String TERMINATE_ACTION = "com.transferdata.filesharing.service.CONNECTION_TERMINATE";

    /**
     * Changed only through isWifiEnabled(boolean); while false, the search button shows a toast
     * instead of starting discovery.
     */
    private boolean isWifiEnabled = false;
    /**
     * True from a formed group until the group breaks or the user confirms termination; it keeps
     * the search controls hidden and makes back and up ask for confirmation.
     */
    private boolean isConnected = false;
    /**
     * True from an accepted connect request until the group forms, so new peer lists in between do
     * not reopen the device sheet.
     */
    private boolean isConnectionRequested = false;
    /**
     * Set only when a transfer reports success; after that back and up leave without the
     * termination dialog, and a lost group no longer brings back the search controls.
     */
    private boolean isTransferred = false;
    private Analytics analytics;

    //ADS
    private static final String LOG_TAG = "Ads";
    private AdView adView;
    /**
     * Created on the main thread, so the ad refresh runnable always runs there.
     */
    private final Handler adsHandler = new Handler();
    /**
     * Delay for re-posting the ad refresh; each offline check overwrites it with
     * networkRefreshTime, i.e. 10 seconds.
     */
    private int timerValue = 3000; // delay in milliseconds
    private int networkRefreshTime = 10000;


    /**
     * Views and ads are set up first because the timer and listeners below touch fields that
     * initializeView assigns. Without the Wi-Fi Direct feature, the manager, channel and receiver
     * stay null and the filter has no actions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        //Fetch the file path list array from the activity as per request
        filesPath = this.getIntent().getStringArrayListExtra("files_path_array");

        //Analytics Object
        analytics = new Analytics(this);

        initializeView();

        initializeAds();

        wifiP2PIntentFilter = new IntentFilter();

        if (isWifiDirectSupported(this)) {
            //  Indicates a change in the Wi-Fi P2P status.
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

            // Indicates a change in the list of available peers.
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

            // Indicates the state of Wi-Fi P2P connectivity has changed.
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

            // Indicates this device's details have changed.
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            wifiP2pManager = (WifiP2pManager) this.getSystemService(Context.WIFI_P2P_SERVICE);
            channel = wifiP2pManager.initialize(this, this.getMainLooper(), null);
            // Needs the manager and channel assigned just above, so it must stay after them.
            deletePersistentGroups();
            receiver = new WifiP2PSenderBroadcast(wifiP2pManager, channel, this);
        } else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        // Thirty one-second ticks with an empty onTick, so only the end at 30 seconds has an
        // effect.
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                //Check durring the timer finish ripple is still aniamting
                if (rippleView.isRippleAnimationRunning()) {

                    // If a connection, a cancel or onPause already stopped the search, the ripple
                    // is off and the timer end does nothing.
                    stopSearch();
                }

            }
        };

        deviceSearchButton.setOnClickListener(this);
        sendFileButton.setOnClickListener(this);

        // A successful end closes the screen; a failed end leaves it open.
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if (success) {
                    FileSendActivity.this.finish();
                }
            }
        });

        analytics.sendScreenAnalytics(this, "Files Send Screen");
    }

    //Initialize the views and layouts
    private void initializeView() {

        //Toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.send));
        getSupportActionBar().setElevation(this.getResources().getDimension(R.dimen._5sdp));

        //ripple view
        rippleView = findViewById(R.id.ripple_view);

        //Button
        deviceSearchButton = findViewById(R.id.device_search_button);
        sendFileButton = findViewById(R.id.send_contact_button);
        //Layout
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);

        //TextView
        instructionsText = findViewById(R.id.instructions_text);
        deviceName = findViewById(R.id.device_name);
        deviceId = findViewById(R.id.device_id);
        connectionStatus = findViewById(R.id.connection_status);

        //Progress Bar
        progressBar = findViewById(R.id.file_transfer_progress_bar);
        // Put into determinate mode up front so the setPercent calls from ProgressReceiver can
        // drive it once it is made visible by the send button.
        progressBar.startDeterminate();

    }

    //Method to check whether the device supports Wifi Direct or not
    private boolean isWifiDirectSupported(Context context) {
        // Scans every system feature for the Wi-Fi Direct name, ignoring case and skipping null
        // entries or names; returns false if none match.
        PackageManager manager = context.getPackageManager();
        FeatureInfo[] features = manager.getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }


    //OnClick Listener for the button action
    @Override
    public void onClick(View view) {
        // Search needs Wi-Fi on. Send swaps the button for the progress circle and starts the
        // service with a ProgressReceiver whose Handler is bound to the main thread, so progress
        // updates can touch views.
        switch (view.getId()) {
            case R.id.device_search_button:
                if (isWifiEnabled) {
                    analytics.sendEventAnalytics("Device Search Button", "Button Tapped");
                    initiateSearch();
                } else
                    Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                break;
            case R.id.send_contact_button:
                analytics.sendEventAnalytics("Files Send Button", "Button Tapped");

                progressBar.setVisibility(View.VISIBLE);
                sendFileButton.setVisibility(View.GONE);

                //Start the service for handling the file transfer.
                Intent serviceIntent = new Intent(FileSendActivity.this, FileTransferService.class);
                serviceIntent.setAction(ACTION);
                serviceIntent.putExtra("receiver", new ProgressReceiver(new Handler()));
                serviceIntent.putStringArrayListExtra("file_paths_array", filesPath);
                serviceIntent.putExtra("port", 8988);
                // info is non-null here because the send button becomes visible only in the
                // groupFormed branch that stores it.
                serviceIntent.putExtra("address", info.groupOwnerAddress.getHostAddress());
                this.startService(serviceIntent);
                break;

            default:
                break;
        }
    }

    //get available list of devices
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {

        // An empty list is ignored, so devices and the sheet keep their previous content.
        if (peers.getDeviceList().size() > 0) {

            devices = new ArrayList<>();
            devices.addAll(peers.getDeviceList());
            // The sheet is rebuilt, dismissing any earlier one, so the new sheet is never showing
            // yet; it is shown only when no connect request is pending and no group is up.
            showDevicesListModalSheet();

            if (devicesListSheet != null) {
                if (!devicesListSheet.isShowing() && !isConnectionRequested && !isConnected)
                    devicesListSheet.show();
            }
        }
    }

    //method to set connection information is device's are connected
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // A formed group stores info, stops discovery, closes the sheet and shows only the
        // connection details and send button. Otherwise the connected state is cleared; the search
        // controls return only if no transfer has succeeded, so after success the progress circle
        // stays in place.
        if (info.groupFormed) {

            this.info = info;

            // isConnected is still false at this point, so stopSearch briefly shows the search
            // button and instructions; the lines below hide them again.
            stopSearch();

            if (devicesListSheet != null) {
                if (devicesListSheet.isShowing())
                    devicesListSheet.dismiss();
            }

            if (deviceConfig != null){
                String deviceAddress = deviceConfig.deviceAddress;
                deviceId.setText(deviceAddress);
            } else {
                deviceId.setText("Device Name");
            }
            connectionStatus.setText(R.string.connected);

            //set values for checking the device connectivity status
            isConnected = true;
            isConnectionRequested = false;

            instructionsText.setVisibility(View.GONE);
            deviceSearchButton.setVisibility(View.GONE);
            rippleView.setVisibility(View.GONE);

            sendFileButton.setVisibility(View.VISIBLE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);

        } else {
            isConnected = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            sendFileButton.setVisibility(View.GONE);
            if (!isTransferred) {
                isTransferred = false;
                deviceSearchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                instructionsText.setVisibility(View.VISIBLE);
            }
        }
    }

    // Method called to initiate search for the device
    private void initiateSearch() {

        // The UI switches to the ripple and the 30-second timer starts only once the framework
        // accepts discovery; on failure the search button stays visible.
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
            public void onFailure(int reason) {
                Toast.makeText(FileSendActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //Method to stop the search for the devices
    private void stopSearch() {

        // The outcome of stopping discovery is ignored; the UI below is reset either way.
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reason) {

            }
        });

        if (devicesListSheet != null) {
            if (devicesListSheet.isShowing()) {
                // devices is emptied only when the sheet was showing; otherwise the last list is
                // kept.
                devices.clear();
                devicesListSheet.dismiss();
            }
        }

        rippleView.stopRippleAnimation();
        rippleView.setVisibility(View.GONE);

        // Once connected, the search controls stay hidden.
        if (!isConnected) {
            deviceSearchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    //method to set whether the wifi is enabled
    public void isWifiEnabled(boolean isWifiEnabled) {
        // Read only by the search button in onClick.
        this.isWifiEnabled = isWifiEnabled;
    }

    //Show the list of all available devices for making connection
    private void showDevicesListModalSheet() {
        // The sheet of an earlier update goes first, so one sheet shows the latest list.
        if (devicesListSheet != null && devicesListSheet.isShowing())
            devicesListSheet.dismiss();
        // Inflated without a parent because the dialog supplies its container.
        View view = getLayoutInflater().inflate(R.layout.layout_available_devices_list_view_modal_sheet, null);
        devicesListSheet = new BottomSheetDialog(this);
        devicesListSheet.setContentView(view);
        // Outside taps do not close the sheet, but any cancel of it stops the whole search.
        devicesListSheet.setCanceledOnTouchOutside(false);
        devicesListSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopSearch();
            }
        });

        devicesList = devicesListSheet.findViewById(R.id.available_devices_list_view);

        // Only names are shown; each row index matches the same index in devices, which the tap
        // handler uses to fetch the address.
        String[] deviceNameArray = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            deviceNameArray[i] = devices.get(i).deviceName;
        }
        adapter = new ArrayAdapter<String>(this, R.layout.layout_device_list, R.id.device_name, deviceNameArray);
        devicesList.setAdapter(adapter);

        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                deviceConfig = new WifiP2pConfig();
                deviceConfig.deviceAddress = devices.get(position).deviceAddress;
                // Uses push-button WPS setup.
                deviceConfig.wps.setup = WpsInfo.PBC;
                // Group owner intent 0, the lowest of the 0 to 15 range, asks the framework to
                // make the peer the group owner, which matches the send path connecting to
                // groupOwnerAddress.
                deviceConfig.groupOwnerIntent = 0;

                // Success only means the request was accepted; the connection itself is reported
                // later through onConnectionInfoAvailable, which sets isConnected.
                wifiP2pManager.connect(channel, deviceConfig, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        analytics.sendEventAnalytics("Device Connection Request Button", "Button Tapped");
                        Toast.makeText(FileSendActivity.this, "Attempting to connect...", Toast.LENGTH_SHORT).show();
                        deviceName.setText(devices.get(position).deviceName);
                        isConnectionRequested = true;
                        if (devicesListSheet != null) {
                            if (devicesListSheet.isShowing())
                                devicesListSheet.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int reason) {
                        Toast.makeText(FileSendActivity.this, "Failed to connect", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Method to delete the persistent groups in wifi p2p manager.
    private void deletePersistentGroups() {
        // Looks up deletePersistentGroup by name through reflection and calls it for each network
        // id from 0 through 31 with a null listener. If no method matches, nothing happens; the
        // first exception is printed and ends the loop.
        try {
            String methodName = "deletePersistentGroup";
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    for (int netid = 0; netid < 32; netid++) {
                        methods[i].invoke(wifiP2pManager, channel, netid, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Overriding the onOptionMenu to handel the toolbar back press
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With a live connection and no finished transfer, up goes through the same confirmation
        // as back; otherwise the activity finishes directly. It returns false in every case.
        if (item.getItemId() == android.R.id.home) {
            if (isConnected && !isTransferred)
                onBackPressed();
            else finish();
        }

        return false;
    }

    //override the on back press button and check for the connection status
    @Override
    public void onBackPressed() {
        // Terminate starts the termination service with the group owner address and marks the
        // session disconnected but leaves the activity open, so the next back press reaches
        // super.onBackPressed. Cancel only closes the dialog.
        if (isConnected && !isTransferred) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            dialogBuilder.setTitle("Connection will be terminated");
            dialogBuilder.setMessage("Doing this action will terminate the wifi direct connection");
            dialogBuilder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    analytics.sendEventAnalytics("Connection Termination Button", "Button Tapped");
                    //Start the service for terminating the connection.
                    Intent serviceIntent = new Intent(FileSendActivity.this, ClientConnectionTerminateRequest.class);
                    serviceIntent.setAction(TERMINATE_ACTION);
                    serviceIntent.putExtra("port", 8988);
                    serviceIntent.putExtra("address", info.groupOwnerAddress.getHostAddress());
                    startService(serviceIntent);
                    isConnected = false;
                }
            });
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    //Check the network connectivity
    public boolean isNetworkConnected() {
        // True only when an active network exists and is both connected and available; no active
        // network gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    //Life cycle methods
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; the ad refresh loop also restarts here.
        this.registerReceiver(receiver, wifiP2PIntentFilter);
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Discovery is stopped when the activity leaves the foreground, so the search is never
        // left running in the background. Without Wi-Fi Direct there is neither receiver nor
        // search.
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            this.stopSearch();
        }
        stopAdsCall();
    }

    //Life cycle method
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // getCurrentFocus returns null when no view has focus; the resulting NullPointerException
        // is caught so destruction still reaches the ad teardown.
        try {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // adView is nulled by this call, so no ad method may run after onDestroy.
        destroyAds();
    }

    /**
     * Maps result codes from the transfer service to the progress circle.
     */
    @SuppressLint("RestrictedApi")
    private class ProgressReceiver extends ResultReceiver {

        private ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Values below 99 only move the circle; 500 stops it with failure; any other value
            // from 99 up ends with success and sets isTransferred. Example: 42 draws 42 percent,
            // 100 finishes successfully, 500 fails.
            if (resultCode == GET_PROGRESS) {
                int progress = resultData.getInt("progress");
                sendFileButton.setVisibility(View.GONE);
                if (progress < 99) progressBar.setPercent(progress);
                else {
                    if (progress == 500) {
                        progressBar.stopFailure();
                    } else {
                        isTransferred = true;
                        progressBar.setPercent(progress);
                        progressBar.stopOk();
                    }
                }
            }
        }
    }

    /**
     * Visibility here depends only on connectivity at creation; the first load happens later
     * through startAdsCall in onResume.
     */
    private void initializeAds() {
        adView = this.findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * Online, it loads one ad and does not reschedule. Offline, it re-posts itself after 10
     * seconds, so it keeps polling until a load is attempted or stopAdsCall removes it.
     */
    private final void updateUIAds() {
        if (isNetworkConnected()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            timerValue = networkRefreshTime;
            // Removing before posting keeps at most one refresh pending.
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    private Runnable sendUpdatesAdsToUI = new Runnable() {
        public void run() {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    /**
     * Posting with zero delay runs the first refresh on the next pass of the main loop instead of
     * inside onResume.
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
     * Dropping the pending refresh keeps an offline poll from running while the activity is
     * paused.
     */
    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adView.pause();
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        adView = null;
    }

    //Set the listeners for the ads
    private void setAdsListener() {
        // A failed load hides the banner and a loaded ad shows it; the other events only log.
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

    //Set the error reasons for the Ads
    private String getErrorReason(int errorCode) {
        // Codes not listed give an empty string, so the log line ends right after the colon.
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
        }
        return errorReason;
    }
}
