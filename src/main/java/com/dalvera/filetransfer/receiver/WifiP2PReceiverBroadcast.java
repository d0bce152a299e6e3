package com.dalvera.filetransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.dalvera.filetransfer.activity.FileReceiveActivity;

/**
 * Forwards Wi-Fi P2P broadcasts to FileReceiveActivity, as WifiP2PSenderBroadcast does for the
 * send screens; the receive screen lists no peers, so the peers broadcast is not acted on.
 */
public class WifiP2PReceiverBroadcast extends BroadcastReceiver {

    private WifiP2pManager wifiP2pManager;
    private Channel channel;
    /**
     * Holds the activity for as long as this receiver stays registered.
     */
    private FileReceiveActivity activity;

    public WifiP2PReceiverBroadcast(WifiP2pManager wifiP2pManager, Channel channel, FileReceiveActivity activity) {
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constants sit on the left of equals, so a null action matches no branch and is
        // ignored.
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // -1 matches neither P2P state constant, so a missing extra counts as not enabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            activity.isWifiEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Asked on connect and on disconnect alike, so the screen always gets the group state.
            wifiP2pManager.requestConnectionInfo(channel, activity);
        }
    }
}
