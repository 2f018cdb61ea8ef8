// Stand-in for Google Play services' Wearable API under its short name
// com.google.android.gms.wearable.p (Google Play services cannot be had here). No watch is
// connected unless a test adds one (addNode), which the capability listeners then hear; messages
// sent to watches are kept in "sent" ({node, path, data}).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.f;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class p {
    /** Wearable.API */
    public static final Object a = "Wearable.API";
    /** Wearable.CapabilityApi */
    public static final CapabilityApi b = new CapabilityApi();
    /** Wearable.MessageApi */
    public static final MessageApi c = new MessageApi();
    public static final Set<String> nodes = new CopyOnWriteArraySet<>();
    public static final List<Object[]> sent = new CopyOnWriteArrayList<>();
    private static final List<CapabilityListener> listeners = new CopyOnWriteArrayList<>();

    /** A watch that runs the wear app connects (a test's call). */
    public static void addNode(String node) {
        nodes.add(node);
        for (CapabilityListener listener : listeners) {
            listener.a(new HashSet<>(nodes));
        }
    }

    /** CapabilityApi.CapabilityListener: a(nodes) = onCapabilityChanged */
    public interface CapabilityListener {
        void a(Set<String> nodes);
    }

    public static final class CapabilityApi {
        /** addCapabilityListener; the listener hears the watches at once */
        public void a(f client, CapabilityListener listener, String capability) {
            listeners.add(listener);
            listener.a(new HashSet<>(nodes));
        }

        /** removeCapabilityListener */
        public void b(f client, CapabilityListener listener, String capability) {
            listeners.remove(listener);
        }
    }

    public static final class MessageApi {
        /** sendMessage */
        public void a(f client, String node, String path, byte[] data) {
            if (client.d() && nodes.contains(node)) {
                sent.add(new Object[]{node, path, data});
            }
        }
    }
}
