/*
 * Stand-in for Google Play Services and the paired watches, not the real ones: a Robolectric
 * shadow of Wearable whose node and message clients stand for the watches in `watches`. Each
 * watch records the messages sent to it.
 */
package com.cyratia.stubs;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Wearable.class)
public class ShadowWearable {

    /** The connected watches; empty means no watch is connected. */
    public static final List<Watch> watches = new CopyOnWriteArrayList<>();

    public static class Watch implements Node {
        final String id;
        /** Each message received, as "path: text". */
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());

        public Watch(String id) {
            this.id = id;
        }

        public String getId() { return id; }
        public String getDisplayName() { return "Watch " + id; }
        /**
         * Always true here, while a real node can report false.
         */
        public boolean isNearby() { return true; }
    }

    @Implementation
    protected static MessageClient getMessageClient(Context context) {
        return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
                for (Watch watch : watches) {
                    if (watch.id.equals(nodeId)) {
                        watch.received.add(path + ": " + new String(data));
                        // The result is the watch's message count, where Play Services returns a
                        // request id.
                        return Tasks.forResult(watch.received.size());
                    }
                }
                return Tasks.forException(new IllegalStateException("no node " + nodeId));
            }

            public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
                return sendMessage(nodeId, path, data);
            }

            // Registers nothing, so no listener is ever called, unlike Play Services, which
            // delivers incoming messages to it.
            public Task<Void> addListener(OnMessageReceivedListener listener) {
                return Tasks.forResult(null);
            }

            public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) {
                return Tasks.forResult(null);
            }

            public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
                return Tasks.forResult(true);
            }
        };
    }

    @Implementation
    protected static NodeClient getNodeClient(Context context) {
        return new NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
            public Task<Node> getLocalNode() {
                // Fails here, where Play Services returns the phone's own node.
                return Tasks.forException(new UnsupportedOperationException());
            }

            public Task<List<Node>> getConnectedNodes() {
                return Tasks.forResult(new ArrayList<Node>(watches));
            }

            public Task<String> getCompanionPackageForNode(String nodeId) {
                return Tasks.forException(new UnsupportedOperationException());
            }
        };
    }
}
