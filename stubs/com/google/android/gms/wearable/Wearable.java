// Stand-in for Google Play services' Wearable API (Google Play services cannot be had here). No
// watch is connected unless a test adds one (addNode), which the capability listeners then hear;
// messages sent to watches are kept in "sent" ({node, path, data}).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Wearable {
    public static final Object API = "Wearable.API";
    public static final CapabilityApi CapabilityApi = new CapabilityApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final Set<String> nodes = new CopyOnWriteArraySet<>();
    public static final List<Object[]> sent = new CopyOnWriteArrayList<>();
    private static final List<CapabilityListener> listeners = new CopyOnWriteArrayList<>();

    /** A watch that runs the wear app connects (a test's call). */
    public static void addNode(String node) {
        nodes.add(node);
        for (CapabilityListener listener : listeners) {
            listener.onCapabilityChanged(new HashSet<>(nodes));
        }
    }

    /** CapabilityApi.CapabilityListener, told the nodes that have the capability. */
    public interface CapabilityListener {
        void onCapabilityChanged(Set<String> nodes);
    }

    public static final class CapabilityApi {
        /** The listener hears the watches at once. */
        public void addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
            // The capability name is ignored, so every listener hears all nodes, unlike the
            // Wearable API, which reports only the nodes that advertise that capability.
            listeners.add(listener);
            listener.onCapabilityChanged(new HashSet<>(nodes));
        }

        public void removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability) {
            listeners.remove(listener);
        }
    }

    public static final class MessageApi {
        public void sendMessage(GoogleApiClient client, String node, String path, byte[] data) {
            // A message on an unconnected client or to an unknown node is dropped with nothing to
            // read, unlike MessageApi, whose result reports the failure.
            if (client.isConnected() && nodes.contains(node)) {
                sent.add(new Object[]{node, path, data});
            }
        }
    }
}
