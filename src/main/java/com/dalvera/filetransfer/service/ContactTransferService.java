/*
 * Sends a contact list to the group owner over one TCP connection and reports progress through the
 * ResultReceiver extra, always with result code 1 and key "progress". The stream is the int 0, the
 * count, then each contact's name and number via writeUTF. A value of 100 means done and 500 means
 * an I/O failure.
 */
package com.dalvera.filetransfer.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import com.dalvera.filetransfer.model.ContactPickerModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class ContactTransferService extends IntentService {

    private static final String ACTION = "com.transferdata.filesharing.service.CONTACT_SEND";
    private static final int SOCKET_TIMEOUT = 5000;
    private int port;
    private String groupOwnerAddress;
    private int percentage = 0;
    private int percentageComplete = 0;
    private ArrayList<ContactPickerModel> contacts = new ArrayList<>();

    public ContactTransferService() {
        super("ContactTransferService");
    }

    public ContactTransferService(String name) {
        super(name);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (intent.getAction().equals(ACTION)) {
            contacts = (ArrayList<ContactPickerModel>) intent.getSerializableExtra("contact_array");
            port = intent.getIntExtra("port", 0);
            groupOwnerAddress = intent.getStringExtra("address");
            // Integer division: 3 contacts give a step of 33, so updates read 33, 66, 99, then the
            // final 100. Over 100 contacts the step is 0, and an empty list throws
            // ArithmeticException.
            percentageComplete = 100 / contacts.size();

            Socket socket = new Socket();
            // One bundle is reused, so each send carries only the latest progress value.
            Bundle bundle = new Bundle();
            try {
                socket.bind(null);
                socket.connect((new InetSocketAddress(groupOwnerAddress, port)), SOCKET_TIMEOUT);

                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                dos.writeInt(0);
                dos.writeInt(contacts.size());

                for (int i = 0; i < contacts.size(); i++) {
                    // writeUTF adds a two-byte length prefix and throws if a string encodes to
                    // more than 65535 bytes.
                    dos.writeUTF(contacts.get(i).getContactName());
                    dos.writeUTF(contacts.get(i).getContactNumber());

                    // A single contact gets no step updates, only the final 100.
                    if (contacts.size() > 1) {
                        percentage = percentage + percentageComplete;
                        bundle.putInt("progress", percentage);
                        receiver.send(1, bundle);
                    }
                }

                // Sent before flush and close, so a failure there still sends 500 after this 100.
                bundle.putInt("progress", 100);
                receiver.send(1, bundle);

                dos.flush();
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.getMessage());
                bundle.putInt("progress", 500);
                receiver.send(1, bundle);
            } finally {
                if (socket != null) {
                    if (socket.isConnected()) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("IOEXCEPTION", e.getMessage());
                            bundle.putInt("progress", 500);
                            receiver.send(1, bundle);
                        }
                    }
                }
            }
        }
        // Runs for every intent, whether or not its action matched.
        stopSelf();
    }

}
