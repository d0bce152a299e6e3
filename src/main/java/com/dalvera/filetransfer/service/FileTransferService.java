/*
 * Streams files to the group owner over one TCP connection and reports progress through the
 * ResultReceiver extra, with result code 1 and key "progress". The stream is the int 1, the file
 * count, then for each file its name, its length as a long and its bytes. One file gets byte-level
 * updates, while several get one update per finished file; 100 marks completion and 500 an I/O
 * failure.
 */
package com.dalvera.filetransfer.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class FileTransferService extends IntentService {

    private static final String ACTION = "com.transferdata.filesharing.service.FILE_SEND";
    private static final int SOCKET_TIMEOUT = 5000;
    private int port;
    private String groupOwnerAddress;
    private int percentage = 0;
    private int percentageComplete = 0;
    /**
     * Bytes sent so far across all files; only a single-file send turns it into a percentage.
     */
    private long progress = 0;
    private ArrayList<String> filePaths = new ArrayList<>();

    public FileTransferService() {
        super("FileTransferService");
    }

    public FileTransferService(String name) {
        super(name);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (intent.getAction().equals(ACTION)) {
            filePaths = intent.getStringArrayListExtra("file_paths_array");
            port = intent.getIntExtra("port", 0);
            groupOwnerAddress = intent.getStringExtra("address");

            Socket socket = new Socket();
            Bundle bundle = new Bundle();
            try {
                socket.bind(null);
                socket.connect((new InetSocketAddress(groupOwnerAddress, port)), SOCKET_TIMEOUT);

                DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
                dataOutputStream.writeInt(1);
                dataOutputStream.writeInt(filePaths.size());

                // Each finished file adds 100, and the file count divides the sum, so 3 files give
                // 33, 66, then 100, and the bar moves for batches above 100 files too.
                percentageComplete = 100;

                for (String item : filePaths) {
                    File f = new File(item);
                    // Only the text after the last slash is sent. A path without a slash goes
                    // whole, as lastIndexOf returns -1 and the substring starts at 0.
                    dataOutputStream.writeUTF(f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("/") + 1));
                    // Each read fills at most 1024 bytes of this per-file buffer.
                    byte[] buffer = new byte[1024];

                    // A missing file reports length 0, then the next line throws
                    // FileNotFoundException, so the batch ends with 500 before this file's length
                    // is written.
                    long length = f.length();

                    FileInputStream fis = new FileInputStream(f);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    dataOutputStream.writeLong(length);
                    int read = 0;
                    // A read error is logged and fails the whole send, since the receiver waits for
                    // the announced length; the file is closed either way.
                    try {
                        while ((read = bis.read(buffer)) != -1) {
                            progress += read;
                            dataOutputStream.write(buffer, 0, read);

                            if (filePaths.size() == 1) {
                                // Example: 512 of 2048 bytes gives 25, and the float cast keeps
                                // the division from truncating to 0. An empty file never enters
                                // the loop.
                                bundle.putInt("progress", (int) (((float) progress / length) * 100));
                                receiver.send(1, bundle);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Log.e("IOEXCEPTION", ex.toString());
                        // Rethrown so the outer handler sends 500 and closes the socket.
                        throw ex;
                    } finally {
                        bis.close();
                    }

                    if (filePaths.size() > 1) {
                        percentage = percentage + percentageComplete;
                        bundle.putInt("progress", percentage / filePaths.size());
                        receiver.send(1, bundle);
                    }

                }

                // Also sent for one file, after any byte updates. An empty list skips the loop and
                // comes straight here.
                bundle.putInt("progress", 100);
                receiver.send(1, bundle);

                dataOutputStream.flush();
                // Closing the socket's output stream closes the socket too.
                dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", e.getMessage());
                // 500 may follow earlier progress values already sent.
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
        // The list is emptied after every intent, handled or not.
        filePaths.clear();
        stopSelf();
    }

}
