/*
 * Sends text messages to connected wearable nodes on a fixed path through MessageClient. The node
 * list is looked up once in the background at construction, and again on a send whenever it is
 * still null. Each send runs on its own thread and waits for each node in turn. Locking on the
 * Sender instance keeps the lookup and the read of nodes from overlapping.
 */
package com.cyratia.service;

import android.content.Context;

import com.cyratia.share.system.MyThread;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

class Sender {

    /**
     * ListenerService filters incoming messages by this same path.
     */
    static final String DATA_PATH = "/message_path";

    Context context;
    /**
     * Null before a lookup and after a failed one; an empty list means no node is connected.
     */
    List<Node> nodes = null;
    MessageClient msgClient;

    public Sender(Context ctx) {
        context = ctx;
        msgClient = Wearable.getMessageClient(context);
        MyThread task = new MyThread() {
            public void run() {
                getNodes();
            }
        };
        task.start();
    }

    /**
     * Returns the display name of the first connected node only.
     */
    String getConnectedDevice() {
        if (nodes == null || nodes.isEmpty()) return null;
        return nodes.get(0).getDisplayName();
    }

    /**
     * Blocks on Tasks.await, so it runs off the main thread. A failure leaves nodes null, so the
     * next send tries again.
     */
    synchronized void getNodes() {
        nodes = null;
        Task<List<Node>> task = Wearable.getNodeClient(context).getConnectedNodes();
        try {
            nodes = Tasks.await(task);
        } catch (Exception e) {
        }

        writeLog("");
        if (nodes == null || nodes.isEmpty()) {
            writeLog("WEARABLE: NOT CONNECTED.");
        } else {
            writeLog("WEARABLE CONNECTED");
            writeLog(nodes.get(0).getDisplayName());
        }
        writeLog("");
    }

    public void sendMessage(final String message) {
        MyThread task = new MyThread() {
            public void run() {
                List<Node> list;
                synchronized (Sender.this) {
                    if (nodes == null) getNodes();
                    list = nodes;
                }
                // If no node list could be found, the message is dropped.
                if (list == null) return;
                for (Node node : list) {
                    // Sends to every connected node; a failure for one node is ignored and the
                    // loop goes on.
                    Task<Integer> task = msgClient.sendMessage(node.getId(), DATA_PATH, message.getBytes());
                    try {
                        Tasks.await(task);
                    } catch (Exception e) {
                    }
                }
            }
        };
        task.start();
    }


    // SERVICE: dummy writeLog
    public void writeLog(String message) {
    }


}
