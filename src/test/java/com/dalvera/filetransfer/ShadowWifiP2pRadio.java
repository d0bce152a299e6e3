package com.dalvera.filetransfer;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/**
 * Test stand-in for the Wi-Fi Direct radio. Robolectric's shadow leaves discoverPeers,
 * stopPeerDiscovery, requestPeers and cancelConnect to the real code, which throws; here they
 * succeed, and the peers, the group and the connection info are the ones a test has set, the same
 * for every screen, as two phones in one group see it.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    /**
     * Static, so every WifiP2pManager, one per screen, reads the same radio; a test changes these
     * before the broadcast that makes the screens ask.
     */
    public static ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    public static WifiP2pGroup group;
    public static WifiP2pInfo connectionInfo = new WifiP2pInfo();

    /**
     * Robolectric calls this between tests, so the peer and group that one setUp adds are gone
     * before the next.
     */
    @Resetter
    public static void resetRadio() {
        peers = new ArrayList<>();
        group = null;
        connectionInfo = new WifiP2pInfo();
    }

    /**
     * Posted to the main looper rather than run inline, so a listener hears the answer only when
     * the test idles that looper.
     */
    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) post(listener::onSuccess);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        // Built now, so the answer holds the peers as they were when asked, even if a test changes
        // the list before idling.
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(() -> listener.onPeersAvailable(list));
    }

    @Override
    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        // Read now for the same reason; a test that replaces connectionInfo afterwards does not
        // change this answer.
        final WifiP2pInfo info = connectionInfo;
        post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Override
    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, final WifiP2pManager.GroupInfoListener listener) {
        // Null after a reset, and the listener then gets null.
        final WifiP2pGroup current = group;
        post(() -> listener.onGroupInfoAvailable(current));
    }
}
