/*
 * Sends one termination code to the group owner. For an intent with the matching action it opens a
 * TCP socket to the address and port extras, writes the int 200, and closes. Failures are only
 * logged, and nothing is reported back to the caller.
 */
package com.dalvera.filetransfer.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ClientConnectionTerminateRequest extends IntentService {

    private static final String ACTION = "com.transferdata.filesharing.service.CONNECTION_TERMINATE";
    private static final int SOCKET_TIMEOUT = 5000;
    private int port;
    private String groupOwnerAddress;

    public ClientConnectionTerminateRequest(String name) {
        super(name);
    }

    public ClientConnectionTerminateRequest() {
        super("ClientConnectionTerminateRequest");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction().equals(ACTION)) {

            // A missing port extra gives port 0.
            port = intent.getIntExtra("port", 0);
            groupOwnerAddress = intent.getStringExtra("address");

            Socket socket = new Socket();
            try {
                // Binding to null takes an ephemeral local port and address.
                socket.bind(null);
                // Gives up after SOCKET_TIMEOUT, 5000 ms.
                socket.connect((new InetSocketAddress(groupOwnerAddress, port)), SOCKET_TIMEOUT);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // 200 fills the same leading int where the contact and file senders write 0 and 1.
                dos.writeInt(200);
                dos.flush();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.getMessage());
            } finally {
                if (socket != null) {
                    if (socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("IOEXCEPTION", e.getMessage());
                        }
                    }
                }
            }
        }
    }


}
