// Stand-in for the Cast API under its short name com.google.android.gms.cast.b (Google Play
// services cannot be had here). The service it stands for always answers: launching the receiver
// application succeeds and each message sent is kept in "sent" ({namespace, message}), where a
// test can read what a cast screen would have been shown; "session" is the running application's
// session, null once it is stopped.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.j;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class b {
    /** Cast.API */
    public static final Object a = "Cast.API";
    /** Cast.CastApi */
    public static final CastApi b = new CastApi();
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();
    public static volatile String session;

    public static final class CastApi {
        /** launchApplication */
        public PendingResult a(f client, String applicationId) {
            session = client.d() ? "session-" + applicationId : null;
            return new PendingResult(new a_2(session));
        }

        /** setMessageReceivedCallbacks */
        public void a(f client, String namespace, e callbacks) throws IOException {
            if (!client.d()) {
                throw new IOException("not connected");
            }
        }

        /** sendMessage */
        public PendingResult a(f client, String namespace, String message) {
            if (client.d()) {
                sent.add(new String[]{namespace, message});
            }
            return new PendingResult(new Status(client.d()));
        }

        /** stopApplication */
        public void b(f client, String sessionId) {
            if (sessionId != null && sessionId.equals(session)) {
                session = null;
            }
        }

        /** removeMessageReceivedCallbacks */
        public void c(f client, String namespace) throws IOException {
        }
    }

    /** Cast.ApplicationConnectionResult */
    public static final class a_2 implements j {
        private final String sessionId;

        a_2(String sessionId) {
            this.sessionId = sessionId;
        }

        /** getSessionId */
        public String a() {
            return sessionId;
        }

        /** getStatus */
        public Status b() {
            return new Status(sessionId != null);
        }
    }

    /** Cast.CastOptions */
    public static final class c {
        final CastDevice device;

        c(CastDevice device) {
            this.device = device;
        }

        /** Builder */
        public static final class a_2 {
            private final CastDevice device;

            public a_2(CastDevice device, d listener) {
                this.device = device;
            }

            /** build */
            public c a() {
                return new c(device);
            }
        }
    }

    /** Cast.Listener */
    public abstract static class d {
        public void a() {
        }
    }

    /** Cast.MessageReceivedCallback */
    public interface e {
        void a(String message);
    }
}
