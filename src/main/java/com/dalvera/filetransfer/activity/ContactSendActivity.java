/*
 * Lets the user find nearby Wi-Fi Direct peers, join one as a client and send the contact list
 * received from the launching intent to a background service aimed at the group owner's address.
 * The search button starts discovery. Peer lists fill a bottom sheet, and tapping a row requests a
 * connection. When the group forms, onConnectionInfoAvailable swaps the search UI for connection
 * details and a send button. The service reports progress back through ProgressReceiver, and three
 * flags (isConnectionRequested, isConnected, isTransferred) decide which views show and how back
 * navigation behaves. A banner ad is loaded alongside, and a handler retries the load while no
 * network is available.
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
import com.dalvera.filetransfer.model.ContactPickerModel;
import com.dalvera.filetransfer.receiver.WifiP2PSenderBroadcast;
import com.dalvera.filetransfer.service.ClientConnectionTerminateRequest;
import com.dalvera.filetransfer.service.ContactTransferService;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ContactSendActivity extends AppCompatActivity implements View.OnClickListener, WifiP2pManager
        .PeerListListener, WifiP2pManager.ConnectionInfoListener {

    /**
     * Set as the action of the intent that starts ContactTransferService from the send button.
     */
    private static final String ACTION = "com.transferdata.filesharing.service.CONTACT_SEND";

    /**
     * Action of the intent sent to ClientConnectionTerminateRequest when the user confirms
     * termination in onBackPressed.
     */
    private static final String TERMINATE_ACTION = "com.transferdata.filesharing.service.CONNECTION_TERMINATE";

    /**
     * The only result code ProgressReceiver handles; results with any other code are ignored.
     */
    private static final int GET_PROGRESS = 1;

    private static final String LOG_TAG = "Ads";

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private Toolbar mToolbar;
    private RippleBackground rippleView;
    private Button deviceSearchButton;
    private Button sendContactButton;
    private RelativeLayout connectionDetailsLayout;
    private AnimatedCircleLoadingView progressBar;
    private TextView instructionsText;
    private TextView deviceName;
    private TextView deviceId;
    private TextView connectionStatus;
    private IntentFilter wifiP2PIntentFilter;
    private BottomSheetDialog devicesListSheet;
    private ListView devicesList;
    private ArrayAdapter<String> adapter;
    private CountDownTimer searchTimer;
    /**
     * Peers from the latest non-empty peer list. Their order matches the rows of the device sheet,
     * so a tapped row index selects the device.
     */
    private List<WifiP2pDevice> devices;
    private boolean isWifiEnabled = false;
    private WifiP2PSenderBroadcast receiver;
    /**
     * Config of the last peer tapped in the sheet; read again when the group forms to show that
     * peer's address.
     */
    private WifiP2pConfig deviceConfig;
    /**
     * Info of the last formed group; its group owner address is the destination for both the
     * transfer and the termination request.
     */
    private WifiP2pInfo info;
    /**
     * True from a formed group until the group is lost or termination is confirmed; it keeps the
     * device sheet hidden and routes back navigation through the prompt.
     */
    private boolean isConnected = false;
    private ArrayList<ContactPickerModel> contacts = new ArrayList<>();
    /**
     * Set once connect() is accepted and cleared when the group forms, so peer updates in between
     * don't reopen the sheet.
     */
    private boolean isConnectionRequested = false;
    /**
     * Set when the service reports finished progress; keeps the search controls hidden after the
     * group drops and lets back/up leave without the prompt.
     */
    private boolean isTransferred = false;
    private Analytics analytics;

    private AdView adView;
    private final Handler adsHandler = new Handler();
    /**
     * Delay passed to the ad retry; updateUIAds sets it to networkRefreshTime before every use.
     */
    private int timerValue = 3000;
    /**
     * Retry interval in ms (10 seconds) for an ad request attempted while no network is available.
     */
    private int networkRefreshTime = 10000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_send);
        // Contacts chosen earlier; this list is forwarded unchanged to the transfer service.
        contacts = (ArrayList<ContactPickerModel>) getIntent().getSerializableExtra("contact_array");
        analytics = new Analytics(this);
        // Views must be bound before the listeners, timer and ad setup below touch them.
        initializeView();
        initializeAds();
        wifiP2PIntentFilter = new IntentFilter();
        // When Wi-Fi Direct is absent, wifiP2pManager, channel and receiver stay null; onPause
        // then skips the receiver and the search.
        if (isWifiDirectSupported(this)) {
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            wifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // The null third argument means no callback is registered for loss of the framework
            // channel.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            // Runs after the channel exists because each reflective call passes it.
            deletePersistentGroups();
            receiver = new WifiP2PSenderBroadcast(wifiP2pManager, channel, this);
        } else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        // Caps a search at 30 seconds; ticks do nothing and only the finish matters.
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Stops only a search that is still animating, so a search already ended by a
                // connection or a cancelled sheet isn't stopped again.
                if (rippleView.isRippleAnimationRunning()) {
                    stopSearch();
                }
            }
        };

        deviceSearchButton.setOnClickListener(this);
        sendContactButton.setOnClickListener(this);

        // The circle's closing animation ends the activity only on success; after a failure the
        // screen stays open.
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if (success) {
                    finish();
                }
            }
        });
        analytics.sendScreenAnalytics(this,"Contacts Send Screen");
    }

    private void initializeView() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.send));
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
        rippleView = findViewById(R.id.ripple_view);
        deviceSearchButton = findViewById(R.id.device_search_button);
        sendContactButton = findViewById(R.id.send_contact_button);
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);
        instructionsText = findViewById(R.id.instructions_text);
        deviceName = findViewById(R.id.device_name);
        deviceId = findViewById(R.id.device_id);
        connectionStatus = findViewById(R.id.connection_status);
        progressBar = findViewById(R.id.contact_transfer_progress_bar);
        // Puts the progress circle in percent mode so the setPercent calls from ProgressReceiver
        // drive it.
        progressBar.startDeterminate();
    }

    /**
     * Scans every system feature for the Wi-Fi Direct feature name, comparing case-insensitively
     * and skipping null entries or names. It returns false when nothing matches, including when
     * the array is empty.
     */
    private boolean isWifiDirectSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.device_search_button:
                // isWifiEnabled changes only through the public setter, so until that is called
                // the button just shows the Wi-Fi prompt.
                if (isWifiEnabled) {
                    analytics.sendEventAnalytics("Device Search Button","Button Tapped");
                    initiateSearch();
                } else {
                    Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.send_contact_button:
                analytics.sendEventAnalytics("Contact Button","Button Tapped");
                // Hides the send button before starting the service so the transfer can't be
                // started twice from this screen.
                progressBar.setVisibility(View.VISIBLE);
                sendContactButton.setVisibility(View.GONE);
                Intent sendContactsIntent = new Intent(ContactSendActivity.this, ContactTransferService.class);
                sendContactsIntent.setAction(ACTION);
                // The Handler is created here on the UI thread, so progress results arrive on the
                // main thread where the views can be touched.
                sendContactsIntent.putExtra("receiver", new ProgressReceiver(new Handler()));
                sendContactsIntent.putExtra("contact_array", contacts);
                sendContactsIntent.putExtra("port", 8988);
                // The destination is the host address of the group owner from the formed group.
                sendContactsIntent.putExtra("address", info.groupOwnerAddress.getHostAddress());
                startService(sendContactsIntent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
        // Empty peer lists are ignored, so the previous sheet and devices list stay as they were.
        if (wifiP2pDeviceList.getDeviceList().size() > 0) {
            devices = new ArrayList<>();
            devices.addAll(wifiP2pDeviceList.getDeviceList());
            // A new sheet is built on every peer update; the previous sheet is dismissed and
            // replaced, not reused.
            showDevicesListModalSheet();
            // The new sheet is shown only if it isn't already showing, no connect request is
            // pending and no group is formed.
            if (devicesListSheet != null) {
                if (!devicesListSheet.isShowing()) {
                    if (!isConnectionRequested) {
                        if (!isConnected) {
                            devicesListSheet.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        // Group formed: keep the info, end discovery, close the sheet and replace the search UI
        // with the connection details and send button.
        if (wifiP2pInfo.groupFormed) {
            info = wifiP2pInfo;
            stopSearch();
            if (devicesListSheet != null) {
                if (devicesListSheet.isShowing()) {
                    devicesListSheet.dismiss();
                }
            }
            if (deviceConfig != null) {
                // Shows the tapped peer's address; without a tapped config a fixed label is shown
                // instead.
                deviceId.setText(deviceConfig.deviceAddress);
            } else {
                deviceId.setText("Device Name");
            }
            instructionsText.setVisibility(View.GONE);
            connectionStatus.setText(R.string.connected);
            isConnected = true;
            isConnectionRequested = false;
            rippleView.setVisibility(View.GONE);
            deviceSearchButton.setVisibility(View.GONE);
            sendContactButton.setVisibility(View.VISIBLE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);
        } else {
            // Group gone: hide the connection UI. The search controls return only if no transfer
            // has finished, so a completed send keeps its result on screen.
            isConnected = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            sendContactButton.setVisibility(View.GONE);
            if (!isTransferred) {
                isTransferred = false;
                deviceSearchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                instructionsText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initiateSearch() {
        // The search UI changes only after the framework accepts discovery; on failure the screen
        // is left as it was.
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                deviceSearchButton.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
                // Starts the 30-second cap for this search.
                searchTimer.start();
                rippleView.setVisibility(View.VISIBLE);
                rippleView.startRippleAnimation();
            }

            @Override
            public void onFailure(int i) {
                Toast.makeText(ContactSendActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void stopSearch() {
        // The stop result is ignored; the UI below is reset either way.
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int i) {

            }
        });
        if (devicesListSheet != null) {
            if (devicesListSheet.isShowing()) {
                // devices is cleared only when the sheet is showing; if the sheet is hidden, the
                // list is kept.
                devices.clear();
                devicesListSheet.dismiss();
            }
        }
        rippleView.stopRippleAnimation();
        rippleView.setVisibility(View.GONE);
        // Search controls come back only while unconnected, so stopping discovery after a group
        // forms leaves the connected layout in place.
        if (!isConnected) {
            deviceSearchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setter for the Wi-Fi state flag that the search button checks.
     */
    public void isWifiEnabled(boolean isEnabled) {
        this.isWifiEnabled = isEnabled;
    }

    /**
     * Rebuilds the sheet from the current devices list. Names are copied in order, so row i of the
     * list view is devices.get(i).
     */
    private void showDevicesListModalSheet() {
        if (devicesListSheet != null && devicesListSheet.isShowing()) {
            devicesListSheet.dismiss();
        }
        View view = getLayoutInflater().inflate(R.layout.layout_available_devices_list_view_modal_sheet, null);
        devicesListSheet = new BottomSheetDialog(this);
        devicesListSheet.setContentView(view);
        // Outside touches don't close the sheet. A cancel (for example, back) goes through the
        // listener and stops the search.
        devicesListSheet.setCanceledOnTouchOutside(false);
        devicesListSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopSearch();
            }
        });
        devicesList = devicesListSheet.findViewById(R.id.available_devices_list_view);
        String[] deviceNames = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            deviceNames[i] = devices.get(i).deviceName;
        }
        adapter = new ArrayAdapter<>(this, R.layout.layout_device_list, R.id.device_name, deviceNames);
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // Connects using push-button WPS with a group owner intent of 0, the lowest
                // preference. This leans toward the peer owning the group, with this device as the
                // client that sends to the owner address.
                deviceConfig = new WifiP2pConfig();
                deviceConfig.deviceAddress = devices.get(position).deviceAddress;
                deviceConfig.wps.setup = WpsInfo.PBC;
                deviceConfig.groupOwnerIntent = 0;
                wifiP2pManager.connect(channel, deviceConfig, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        analytics.sendEventAnalytics("Device Connection Request Button","Button Tapped");
                        Toast.makeText(ContactSendActivity.this, "Attempting to connect...", Toast.LENGTH_SHORT).show();
                        // Stores the chosen peer's name for the connection details shown once the
                        // group forms.
                        deviceName.setText(devices.get(position).deviceName);
                        // Blocks later peer updates from reopening the sheet until
                        // onConnectionInfoAvailable clears the flag.
                        isConnectionRequested = true;
                        if (devicesListSheet != null) {
                            if (devicesListSheet.isShowing()) {
                                devicesListSheet.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i) {
                        Toast.makeText(ContactSendActivity.this, "Failed to connect", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The lint suppression covers the support ResultReceiver, whose constructor is restricted to
     * the support library group.
     */
    @SuppressLint("RestrictedApi")
    private class ProgressReceiver extends ResultReceiver {
        private ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == GET_PROGRESS) {
                int progress = resultData.getInt("progress");
                sendContactButton.setVisibility(View.GONE);
                if (progress < 99) {
                    progressBar.setPercent(progress);
                } else if (progress == 500) {
                    progressBar.stopFailure();
                } else {
                    isTransferred = true;
                    progressBar.setPercent(progress);
                    progressBar.stopOk();
                }
            }
        }
    }

    // Clears saved Wi-Fi Direct groups through the hidden deletePersistentGroup method.
    private void deletePersistentGroups(){
        try {
            // Looks the method up by name among the public methods; when no method has that name,
            // nothing is invoked.
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    // Calls it for network ids 0 through 31 with a null listener; the first
                    // reflective exception stops the loop and is only printed.
                    for (int netid = 0; netid < 32; netid++) {
                        methods[i].invoke(wifiP2pManager, channel, netid, null);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back while a connection hasn't finished sending, so it shows the
            // termination prompt; otherwise it just finishes.
            if (isConnected && !isTransferred) {
                onBackPressed();
            } else {
                finish();
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // With a live connection and no finished transfer, the user must confirm first. Confirming
        // sends a terminate request to the group owner on port 8988, the same port the transfer
        // uses, and leaves the screen open.
        if (isConnected && !isTransferred) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            builder.setTitle("Connection will be terminated");
            builder.setMessage("Doing this action will terminate the wifi direct connection");
            builder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    analytics.sendEventAnalytics("Connection Termination Button","Button Tapped");
                    Intent intent = new Intent(ContactSendActivity.this, ClientConnectionTerminateRequest.class);
                    intent.setAction(TERMINATE_ACTION);
                    intent.putExtra("port", 8988);
                    intent.putExtra("address", info.groupOwnerAddress.getHostAddress());
                    startService(intent);
                    // Cleared here so the next back press leaves without the prompt.
                    isConnected = false;
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null
                && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so the receiver is active only while the screen is
        // in the foreground.
        registerReceiver(receiver, wifiP2PIntentFilter);
        startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
            // Guarded by receiver because it and wifiP2pManager are set together, and only on
            // devices with Wi-Fi Direct; stopping also resets the search UI.
            stopSearch();
        }
        stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Hides the keyboard. With no focused view, the chained lookup throws
            // NullPointerException, which is caught and printed.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        // destroyAds sets adView to null, so no ad method may run after this point.
        destroyAds();
    }

    private void initializeAds() {
        adView = findViewById(R.id.adView);
        adView.setVisibility(View.GONE);
        // Only sets visibility; the first load attempt happens later when onResume calls
        // startAdsCall.
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        setAdsListener();
    }

    /**
     * With a network, requests one banner. Without one, it posts itself again after
     * networkRefreshTime (10 s) and keeps retrying until a network appears. Removing callbacks
     * first keeps at most one retry pending.
     */
    private final void updateUIAds() {
        if (isNetworkConnected()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            timerValue = networkRefreshTime;
            adsHandler.removeCallbacks(sendUpdatesAdsToUI);
            adsHandler.postDelayed(sendUpdatesAdsToUI, timerValue);
        }
    }

    /**
     * Runs on adsHandler's main-thread queue; each run makes one load attempt or schedules the
     * next retry.
     */
    private Runnable sendUpdatesAdsToUI = new Runnable() {
        @Override
        public void run() {
            Log.v(LOG_TAG, "Recall");
            updateUIAds();
        }
    };

    public void startAdsCall() {
        Log.i(LOG_TAG, "Starts");
        if (isNetworkConnected()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.resume();
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        // A delay of 0 runs the first load attempt on the next pass of the main loop after resume.
        adsHandler.postDelayed(sendUpdatesAdsToUI, 0);
    }

    public void stopAdsCall() {
        Log.e(LOG_TAG, "Ends");
        // Removing the pending retry before pausing stops reload attempts while the screen is
        // paused.
        adsHandler.removeCallbacks(sendUpdatesAdsToUI);
        adView.pause();
    }

    public void destroyAds() {
        Log.e(LOG_TAG, "Destroy");
        adView.destroy();
        adView = null;
    }

    private void setAdsListener() {
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d(LOG_TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Error codes not listed below are logged with an empty reason.
                String errReason = "";
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errReason = "Internal error";
                        break;
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errReason = "Invalid request";
                        break;
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errReason = "Network Error";
                        break;
                    case AdRequest.ERROR_CODE_NO_FILL:
                        errReason = "No fill";
                        break;
                }
                Log.d(LOG_TAG, "onAdFailedToLoad: " + errReason);
                // A failed load hides the banner; onAdLoaded shows it again after a later success.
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

}
