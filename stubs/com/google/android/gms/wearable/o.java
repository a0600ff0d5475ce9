/*
 * Stand-in for the wearable API (shrunk name o): an in-process device link that really carries
 * the messages, not the Play services link. No node is connected until pair(id) is called, as
 * pairing a watch would. A message sent through a connected client to a paired node reaches every
 * listener added with b.a(client, listener), and each WearableListenerService of this app (each
 * service whose manifest entry handles BIND_LISTENER), which is started with the message in its
 * intent. Both sides of the link live in this one app, so every client sees the same paired nodes.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;

public final class o {
    private static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";
    static final String EXTRA_PATH = "com.google.android.gms.wearable.PATH";
    static final String EXTRA_DATA = "com.google.android.gms.wearable.DATA";

    /** The API token for the client builder. */
    public static final Object f = "Wearable.API";
    /** Messages. */
    public static final MessageApi b = new MessageApi();
    /** Nodes. */
    public static final NodeApi c = new NodeApi();

    private static final List<k> nodes = new ArrayList<>();

    private o() {
    }

    /** Pairs a node with this device, as pairing a watch would. */
    public static synchronized void pair(String nodeId) {
        nodes.add(new k(nodeId));
    }

    /** Unpairs every node. */
    public static synchronized void unpairAll() {
        nodes.clear();
    }

    static synchronized boolean isPaired(String nodeId) {
        for (k node : nodes) {
            if (node.a().equals(nodeId)) {
                return true;
            }
        }
        return false;
    }

    public static final class NodeApi {
        /** Looks up the connected nodes. */
        public PendingResult a(com.google.android.gms.common.api.f client) {
            synchronized (o.class) {
                return new PendingResult(new m(new ArrayList<>(nodes)));
            }
        }
    }

    public static final class MessageApi {
        private final List<h> listeners = new ArrayList<>();

        /** Adds a message listener. */
        public synchronized void a(com.google.android.gms.common.api.f client, h listener) {
            listeners.add(listener);
        }

        /** Removes a message listener. */
        public synchronized void b(com.google.android.gms.common.api.f client, h listener) {
            listeners.remove(listener);
        }

        /** Sends a message to a node; the result says that it was sent. */
        public PendingResult a(com.google.android.gms.common.api.f client, String nodeId,
                               final String path, final byte[] data) {
            if (client.c() && isPaired(nodeId)) {
                final Context context = client.getContext();
                com.google.android.gms.common.api.f.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(context, path, data);
                    }
                });
            }
            // Gives the same empty result even when nothing was sent; the real API reports a
            // failed send in the result's status.
            return new PendingResult(new i());
        }

        private void deliver(Context context, String path, byte[] data) {
            List<h> targets;
            synchronized (this) {
                targets = new ArrayList<>(listeners);
            }
            for (h listener : targets) {
                listener.a(new MessageEvent(path, data));
            }
            Intent bind = new Intent(BIND_LISTENER).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryIntentServices(bind, 0)) {
                Intent start = new Intent(bind)
                        .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                        .putExtra(EXTRA_PATH, path)
                        .putExtra(EXTRA_DATA, data);
                // Each listener service is started with the message as extras, whereas Play
                // services binds the real one.
                context.startService(start);
            }
        }
    }
}
