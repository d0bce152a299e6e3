/*
 * Forwards Wi-Fi Direct broadcasts to the activity held in the context field, which is acted on
 * only when it is a FileSendActivity or ContactSendActivity. State changes become isWifiEnabled
 * calls. Peer changes ask the manager for the peer list, with the activity as listener, and
 * connection changes ask for connection info the same way. The this-device action is matched but
 * ignored.
 */
package com.dalvera.filetransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.dalvera.filetransfer.activity.ContactSendActivity;
import com.dalvera.filetransfer.activity.FileSendActivity;

public class WifiP2PSenderBroadcast extends BroadcastReceiver {

    private WifiP2pManager wifiP2pManager;
    private Channel channel;
    /**
     * The target activity; onReceive uses this field, not its own context parameter.
     */
    private Context context;

    /**
     * With this constructor the manager, channel and target all stay null.
     */
    public WifiP2PSenderBroadcast() {}

    public WifiP2PSenderBroadcast(WifiP2pManager wifiP2pManager, Channel channel, Context context) {
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions outside the four compared here fall through with no effect.
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Check to see if Wi-Fi is enabled and notify appropriate activity

            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, - 1);
            // Any other state, including the -1 default when the extra is absent, is reported as
            // disabled.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                if (this.context instanceof FileSendActivity) ((FileSendActivity) this.context).isWifiEnabled(true);
                else if (this.context instanceof ContactSendActivity) ((ContactSendActivity) this.context).isWifiEnabled(true);

            } else {
                if (this.context instanceof FileSendActivity) ((FileSendActivity) this.context).isWifiEnabled(false);
                else if (this.context instanceof ContactSendActivity) ((ContactSendActivity) this.context).isWifiEnabled(false);

            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Call WifiP2pManager.requestPeers() to get a list of current peers

            if (this.context instanceof FileSendActivity) wifiP2pManager.requestPeers(channel, (FileSendActivity) this.context);
            else if (this.context instanceof ContactSendActivity) wifiP2pManager.requestPeers(channel, (ContactSendActivity) this.context);


        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // Connection info is requested on both connect and disconnect, so the activity hears
            // about both.
            if (networkInfo.isConnected()) {
                // We are connected with the other device, request connection
                // info to find group owner IP
                if (this.context instanceof FileSendActivity) wifiP2pManager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) this.context);
                else if (this.context instanceof ContactSendActivity) wifiP2pManager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) this.context);

            } else {
                // Both activities must implement ConnectionInfoListener, or these casts throw
                // ClassCastException.
                if (this.context instanceof FileSendActivity) wifiP2pManager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) this.context);
                else if (this.context instanceof ContactSendActivity) wifiP2pManager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) this.context);

                // On disconnect, any pending connect request is also cancelled, with no listener
                // for its result.
                wifiP2pManager.cancelConnect(channel, null);
            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        }
    }

}
