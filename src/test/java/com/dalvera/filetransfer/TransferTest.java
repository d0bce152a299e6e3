/*
 * Drives the send, contact-send and receive screens end to end on one Robolectric main looper,
 * moving them through the broadcasts a radio would send: Wi-Fi state, then peers, then a
 * connection whose info points at loopback. Services the screens start are taken off the
 * started-service queue and run on the test thread. The receive screen's server socket works on
 * its own thread, so the tests poll the kernel's socket tables and the looper until that side
 * settles. The wire the tests write and read is a leading mode int and a count, then either UTF
 * name and number pairs or, per file, a UTF name, a long length and that many bytes.
 * ShadowWifiP2pRadio's static peers, group and connection info are the state every screen shares;
 * setUp fills them before each test.
 */
package com.dalvera.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.filetransfer.activity.ContactSendActivity;
import com.dalvera.filetransfer.activity.FileReceiveActivity;
import com.dalvera.filetransfer.activity.FileSendActivity;
import com.dalvera.filetransfer.activity.MainActivity;
import com.dalvera.filetransfer.model.ContactPickerModel;
import com.dalvera.filetransfer.service.ClientConnectionTerminateRequest;
import com.dalvera.filetransfer.service.ContactTransferService;
import com.dalvera.filetransfer.service.FileTransferService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Random;

/**
 * Send files, send contacts, receive files and end the connection, with Robolectric as both phones
 * and ShadowWifiP2pRadio as their radio; the two ends meet on this machine's loopback, the group
 * owner address that the connection info gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class TransferTest {

    /**
     * The port the sending side, the receive screen's server and the contact test's own server
     * socket use; awaitListening looks it up in hexadecimal.
     */
    private static final int PORT = 8988;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Declaring Wi-Fi Direct as a system feature lets the screens open;
        // screensWithoutWifiDirectOpenAndClose clears it to reach the unsupported path.
        FeatureInfo wifiDirect = new FeatureInfo();
        wifiDirect.name = PackageManager.FEATURE_WIFI_DIRECT;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifiDirect);

        // The one peer every search finds; connect expects its name as the first item in the
        // device sheet and as the connected device name.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Other phone";
        peer.deviceAddress = "02:00:00:00:00:01";
        ShadowWifiP2pRadio.peers.add(peer);
        // ShadowWifiP2pRadio's resetter clears these statics between tests, so each test starts
        // from this group-owner state.
        ShadowWifiP2pRadio.group = new WifiP2pGroup();
        ShadowWifiP2pRadio.group.setIsGroupOwner(true);
    }

    /**
     * Runs every task that is due on the main looper, where the radio posts its answers and
     * broadcasts are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(String action, Intent extras) {
        // Idling at once means receivers and any radio answers they trigger have run before the
        // next step checks the views.
        app.sendBroadcast(new Intent(action).putExtras(extras));
        idle();
    }

    private void wifiOn(boolean on) {
        broadcast(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION, new Intent().putExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                on ? WifiP2pManager.WIFI_P2P_STATE_ENABLED : WifiP2pManager.WIFI_P2P_STATE_DISABLED));
    }

    /** The radio forms the group, with the group owner on loopback, and says so to every screen. */
    private void groupFormed() {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // Set before the broadcast, so any requestConnectionInfo made in reaction to it reads this
        // loopback group.
        ShadowWifiP2pRadio.connectionInfo = info;
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION, new Intent().putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
    }

    /** Search, pick the peer from the sheet, and let the group form, as a user does. */
    private void connect(Activity sender) {
        // The ripple is checked before any peers arrive; the peers broadcast then has to produce a
        // sheet listing the peer from setUp.
        sender.findViewById(R.id.device_search_button).performClick();
        idle();
        assertEquals(View.VISIBLE, sender.findViewById(R.id.ripple_view).getVisibility());
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, new Intent());
        ListView peers = ShadowDialog.getLatestDialog().findViewById(R.id.available_devices_list_view);
        assertEquals("Other phone", peers.getAdapter().getItem(0));
        // The click only picks the peer; the connection details are checked after groupFormed
        // delivers the connected broadcast.
        shadowOf(peers).performItemClick(0);
        idle();
        groupFormed();
        assertEquals(View.VISIBLE, sender.findViewById(R.id.connection_details_layout).getVisibility());
        assertEquals("Other phone", ((TextView) sender.findViewById(R.id.device_name)).getText().toString());
    }

    private FileReceiveActivity receiveScreen() {
        // Reaching the receive screen through the home screen's button gives it the intent home
        // starts it with, rather than a bare one.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.receive_button).performClick();
        return Robolectric.buildActivity(FileReceiveActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Waits until the receive screen's server task listens on the port, as the kernel reports it. */
    private static void awaitListening() throws Exception {
        // Linux lists local ports as four hex digits after a colon, so 8988 becomes ":231C "; one
        // space is added to the local address field so the pattern can only match at its end.
        String port = String.format(":%04X ", PORT);
        // 500 rounds of 10 ms give about five seconds; both the IPv4 and IPv6 tables are read,
        // since the server may bind either.
        for (int i = 0; i < 500; i++) {
            for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
                for (String line : Files.readAllLines(new File(table).toPath())) {
                    // Fields are slot, local address and port, remote address, then state, where
                    // 0A means listening; the header line never matches because its state field is
                    // a word.
                    String[] fields = line.trim().split("\\s+");
                    if ((fields[1] + " ").endsWith(port) && fields[3].equals("0A")) return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing listens on " + PORT);
    }

    /** Idles the main looper until the condition holds, for five seconds at most. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, so one already true returns at once without
        // running the looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Rechecked after the loop, so a timeout gives false instead of throwing and the caller
        // decides whether false is expected, as sendWithNobodyListeningShowsFailureAndStays does.
        return condition.getAsBoolean();
    }

    private static boolean awaitFinish(Activity activity) throws InterruptedException {
        return await(activity::isFinishing);
    }

    /** Runs the service that the screen started, as Android runs an IntentService. */
    private void runStartedService(Class<? extends android.app.IntentService> service) {
        // Each call consumes one start in order; the class check fails the test if the screen
        // started a different service first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // handleIntent runs onHandleIntent on the test thread, so the service's connection and
        // writes are done before this returns; the idle then delivers what it posted to the main
        // looper.
        Robolectric.buildIntentService(service, started).create().handleIntent();
        idle();
    }

    private static File file(String name, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Whether this process still holds the file open, as the kernel lists it. */
    private static boolean isOpen(File file) throws IOException {
        // Each entry is a symbolic link to what the descriptor has open, fully resolved, which is
        // why the file's canonical path is compared.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) return true;
            } catch (IOException closed) {
                // the descriptor closed while the list was read
            }
        }
        return false;
    }

    /** Sends the files from the send screen to a receive screen; both close on success. */
    private File sendAndReceive(File... files) throws Exception {
        // Built first so its server task can be listening before the sender connects.
        FileReceiveActivity receiver = receiveScreen();
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) paths.add(file.getPath());
        FileSendActivity sender = Robolectric.buildActivity(FileSendActivity.class,
                new Intent(app, FileSendActivity.class).putStringArrayListExtra("files_path_array", paths)).setup().get();
        wifiOn(true);

        connect(sender);
        // The same connected broadcast reaches the receive screen, which must show its own details
        // without any click.
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.connection_details_layout).getVisibility());
        // the connection broadcast comes again, as it does on each resume
        groupFormed();
        // Sending before the server listens would make the service's connect fail, since the
        // service runs straight through on this thread.
        awaitListening();
        sender.findViewById(R.id.send_contact_button).performClick();
        assertEquals(View.VISIBLE, sender.findViewById(R.id.file_transfer_progress_bar).getVisibility());
        runStartedService(FileTransferService.class);

        // Each wait idles the looper so results posted from the server thread can reach both
        // screens.
        assertTrue(awaitFinish(receiver));
        assertTrue(awaitFinish(sender));
        // Binding the port again throws if a server socket still holds it, which fails the test.
        new ServerSocket(PORT).close(); // no second server task holds the port
        File saved = new File(Environment.getExternalStorageDirectory(), "Transfer Data");
        for (File file : files) {
            // Each copy under Transfer Data must match its source byte for byte, and the sender
            // must have closed every source file.
            assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(saved, file.getName()).toPath()));
            assertFalse(isOpen(file));
        }
        assertTrue(await(() -> ShadowToast.showedToast("Received")));
        return saved;
    }

    @Test
    public void sendScreenSendsFilesThatTheReceiveScreenSaves() throws Exception {
        // 5000 bytes takes several 1024-byte reads, 10 fits in one and 700 sits in between.
        File saved = sendAndReceive(file("big.jpg", 5000), file("small.mp3", 10), file("notes.txt", 700));
        List<Uri> scanned = new ArrayList<>();
        // Only scan requests are kept, in broadcast order, so the expected list also checks that
        // files are scanned in the order they were sent.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(broadcast.getAction())) scanned.add(broadcast.getData());
        }
        assertEquals(Arrays.asList(Uri.fromFile(new File(saved, "big.jpg")), Uri.fromFile(new File(saved, "small.mp3")),
                Uri.fromFile(new File(saved, "notes.txt"))), scanned);
    }

    @Test
    public void aLargeSingleFileSucceedsThroughEachPercent() throws Exception {
        // each read is at most 1024 bytes, under 1% of the file, so the bar passes 99 on its way
        sendAndReceive(file("clip.mp4", 200_000));
    }

    private static ContactPickerModel contact(String name, String number) {
        ContactPickerModel contact = new ContactPickerModel();
        contact.setContactName(name);
        contact.setContactNumber(number);
        return contact;
    }

    @Test
    public void contactSendScreenSendsContacts() throws Exception {
        ArrayList<ContactPickerModel> contacts = new ArrayList<>();
        contacts.add(contact("Ana", "+34 600 000 001"));
        contacts.add(contact("Bo", "555-0102"));
        ContactSendActivity sender = Robolectric.buildActivity(ContactSendActivity.class,
                new Intent(app, ContactSendActivity.class).putExtra("contact_array", contacts)).setup().get();
        wifiOn(true);
        connect(sender);

        // The test plays the group owner on loopback; a backlog of 1 lets the service's connect
        // complete and its writes buffer before accept is called, since the service runs on this
        // thread first.
        try (ServerSocket groupOwner = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            sender.findViewById(R.id.send_contact_button).performClick();
            runStartedService(ContactTransferService.class);
            try (DataInputStream in = new DataInputStream(groupOwner.accept().getInputStream())) {
                // The contact wire is a leading 0, the count 2, then name and number as UTF pairs
                // in list order.
                assertEquals(0, in.readInt());
                assertEquals(2, in.readInt());
                assertEquals("Ana", in.readUTF());
                assertEquals("+34 600 000 001", in.readUTF());
                assertEquals("Bo", in.readUTF());
                assertEquals("555-0102", in.readUTF());
            }
        }
        assertTrue(awaitFinish(sender));
    }

    @Test
    public void terminateFromTheSendScreenDisconnectsTheReceiveScreen() throws Exception {
        FileReceiveActivity receiver = receiveScreen();
        // No files are in the intent, since only the connection and its end are tested.
        FileSendActivity sender = Robolectric.buildActivity(FileSendActivity.class).setup().get();
        wifiOn(true);
        connect(sender);
        awaitListening();

        // Back asks for confirmation; the positive button must start
        // ClientConnectionTerminateRequest, which runs next.
        sender.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runStartedService(ClientConnectionTerminateRequest.class);

        View details = receiver.findViewById(R.id.connection_details_layout);
        // No disconnection broadcast is sent, so the receive screen's details hide only through
        // what the terminate request does; await gives that time.
        assertTrue(await(() -> details.getVisibility() == View.GONE));
        idle();
        assertTrue(ShadowLog.getLogsForTag("SuccessTag").size() > 0);
        // nothing was received, so the receive screen says so and stays for a new search
        assertTrue(await(() -> ShadowToast.showedToast("Failed to receive")));
        assertFalse(ShadowToast.showedToast("Received"));
        assertFalse(receiver.isFinishing());
    }

    /**
     * Connects a receive screen, writes the wire bytes to its server and ends the stream; the
     * screen closes the link, shows the toast, then "Failed to receive".
     */
    private void receiveFails(byte[] wire, String toast) throws Exception {
        // A bare receive screen is enough, since only its server is driven.
        ActivityController<FileReceiveActivity> receiver = Robolectric.buildActivity(FileReceiveActivity.class).setup();
        wifiOn(true);
        groupFormed();
        awaitListening();
        // Reset after setup, so the count of two below holds only the toasts of this exchange.
        ShadowToast.reset();
        try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            sender.getOutputStream().write(wire);
            // Half-closing gives the server end of stream right after the wire bytes, which is how
            // the cut file ends.
            sender.shutdownOutput();
            // Without a timeout, a server that never closes would block the read forever; a
            // timeout is not a SocketException, so it escapes the catch and fails the test.
            sender.setSoTimeout(5000);
            try {
                // -1 means the receive screen closed its side after reading.
                assertEquals(-1, sender.getInputStream().read());
            } catch (SocketException reset) {
                // closed with bytes left unread
            }
        }
        // For the bad name and the cut file both toasts read "Failed to receive", so only the
        // count shows that two were shown.
        assertTrue(await(() -> ShadowToast.shownToastCount() == 2));
        assertTrue(ShadowToast.showedToast(toast));
        assertEquals("Failed to receive", ShadowToast.getTextOfLatestToast());
        // Torn down so the next call starts from a new receive screen.
        receiver.pause().stop().destroy();
    }

    @Test
    public void receiveScreenFailsOnBadNamesCutFilesAndUnknownModes() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(wire);
        // Mode 1, one file named with a parent step, a length of 3 and those 3 bytes; Transfer
        // Data/../escaped.txt would land at the storage root, which the check after the call rules
        // out.
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("../escaped.txt");
        out.writeLong(3);
        out.write(new byte[]{1, 2, 3});
        receiveFails(wire.toByteArray(), "Failed to receive");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());

        // reset empties the buffer while the same DataOutputStream keeps writing into it.
        wire.reset();
        out.writeInt(1);
        out.writeInt(1);
        out.writeUTF("cut.txt");
        // Declares 10 bytes but sends 3 before end of stream, leaving the read 7 short.
        out.writeLong(10);
        out.write(new byte[]{1, 2, 3});
        receiveFails(wire.toByteArray(), "Failed to receive");

        wire.reset();
        // A lone mode int of 7 must bring the invalid-mode toast before "Failed to receive".
        out.writeInt(7);
        receiveFails(wire.toByteArray(), "Invalid receiving mode, please select the appropriate type of receiving mode from home screen");
    }

    @Test
    public void sendWithNobodyListeningShowsFailureAndStays() throws Exception {
        // Nothing listens on the port here, so the service's connect to loopback is refused.
        FileSendActivity sender = Robolectric.buildActivity(FileSendActivity.class,
                new Intent(app, FileSendActivity.class).putStringArrayListExtra("files_path_array", new ArrayList<>(Collections.singletonList(file("a.pdf", 10).getPath())))).setup().get();
        wifiOn(true);
        connect(sender);
        sender.findViewById(R.id.send_contact_button).performClick();
        runStartedService(FileTransferService.class);
        // Waits the full five seconds and expects the screen still open.
        assertFalse(awaitFinish(sender));
    }

    @Test
    public void searchNeedsWifiAndStopsAfterThirtySeconds() {
        FileSendActivity sender = Robolectric.buildActivity(FileSendActivity.class).setup().get();
        View search = sender.findViewById(R.id.device_search_button);
        View ripple = sender.findViewById(R.id.ripple_view);
        // With Wi-Fi off the click must only toast, leaving the search button shown and no ripple.
        wifiOn(false);
        search.performClick();
        idle();
        assertEquals("Please turn Wi-Fi to on", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, ripple.getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());

        wifiOn(true);
        search.performClick();
        idle();
        assertEquals(View.VISIBLE, ripple.getVisibility());
        assertEquals(View.GONE, search.getVisibility());
        // Thirty seconds of looper time run the search's delayed stop without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, ripple.getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void receiverBackEndsTheGroup() throws Exception {
        FileReceiveActivity receiver = receiveScreen();
        wifiOn(true);
        groupFormed();
        awaitListening();

        receiver.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Here the details must hide right after the confirmation, with no waiting as in the
        // terminate test.
        assertEquals(View.GONE, receiver.findViewById(R.id.connection_details_layout).getVisibility());
        // Exactly one SuccessTag entry among all those logged in this test.
        assertEquals(1, ShadowLog.getLogsForTag("SuccessTag").size());
        // the server task still waits for a sender; one that ends the connection frees the port
        try (DataOutputStream out = new DataOutputStream(new Socket(InetAddress.getLoopbackAddress(), PORT).getOutputStream())) {
            // The close right after the int gives the server end of stream.
            out.writeInt(200);
        }
        assertTrue(await(() -> ShadowToast.showedToast("Failed to receive")));
        // The search button shown again means the screen stays for a new search.
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.device_search_button).getVisibility());
    }

    @Test
    public void screensWithoutWifiDirectOpenAndClose() {
        FeatureInfo wifi = new FeatureInfo();
        wifi.name = PackageManager.FEATURE_WIFI;
        // Clearing removes the Wi-Fi Direct feature setUp added; plain Wi-Fi goes back so only
        // Wi-Fi Direct is missing.
        shadowOf(app.getPackageManager()).clearSystemAvailableFeatures();
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifi);
        for (Class<? extends Activity> screen : Arrays.asList(FileSendActivity.class, ContactSendActivity.class, FileReceiveActivity.class)) {
            ShadowToast.reset();
            // The reset before it makes the latest toast this screen's own, not one left by the
            // previous screen.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
            assertEquals("Wifi Direct is not supported on this device", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void peerUpdatesDuringSearchKeepOneDeviceSheet() {
        for (Class<? extends Activity> screen : Arrays.asList(FileSendActivity.class, ContactSendActivity.class)) {
            ActivityController<? extends Activity> sender = Robolectric.buildActivity(screen).setup();
            wifiOn(true);
            sender.get().findViewById(R.id.device_search_button).performClick();
            idle();
            broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, new Intent());
            Dialog first = ShadowDialog.getLatestDialog();
            // A second peers broadcast during the same search must replace the sheet: the first
            // dialog is dismissed and a new one shows.
            broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION, new Intent());
            assertFalse(first.isShowing());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            sender.pause().stop().destroy();
        }
    }
}
