// Stand-in for the Cast API (Google Play services cannot be had here). The service it stands for
// always answers: launching the receiver application succeeds and each message sent is kept in
// "sent" ({namespace, message}), where a test can read what a cast screen would have been shown;
// "session" is the running application's session, null once it is stopped.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cast {
    public static final Object API = "Cast.API";
    public static final CastApi CastApi = new CastApi();
    public static final List<String[]> sent = new CopyOnWriteArrayList<>();
    public static volatile String session;

    public static final class CastApi {
        public PendingResult launchApplication(GoogleApiClient client, String applicationId) {
            session = client.isConnected() ? "session-" + applicationId : null;
            return new PendingResult(new ApplicationConnectionResult(session));
        }

        /**
         * The callbacks are not kept, so no message ever comes back from the receiver, unlike the
         * Cast API, which passes each message the receiver sends to them.
         */
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                                                MessageReceivedCallback callbacks) throws IOException {
            if (!client.isConnected()) {
                throw new IOException("not connected");
            }
        }

        public PendingResult sendMessage(GoogleApiClient client, String namespace, String message) {
            if (client.isConnected()) {
                sent.add(new String[]{namespace, message});
            }
            return new PendingResult(new Status(client.isConnected()));
        }

        public void stopApplication(GoogleApiClient client, String sessionId) {
            if (sessionId != null && sessionId.equals(session)) {
                session = null;
            }
        }

        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
        }
    }

    public static final class ApplicationConnectionResult implements Result {
        private final String sessionId;

        ApplicationConnectionResult(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public Status getStatus() {
            return new Status(sessionId != null);
        }
    }

    public static final class CastOptions {
        final CastDevice device;

        CastOptions(CastDevice device) {
            this.device = device;
        }

        public static final class Builder {
            private final CastDevice device;

            /**
             * The listener is dropped, whereas the Cast API calls it on events such as the
             * receiver application stopping.
             */
            public Builder(CastDevice device, Listener listener) {
                this.device = device;
            }

            public CastOptions build() {
                return new CastOptions(device);
            }
        }
    }

    /** Cast.Listener; the stand-in never calls a(), whose real name its one use does not show. */
    public abstract static class Listener {
        public void a() {
        }
    }

    /** Cast.MessageReceivedCallback, with the message alone. */
    public interface MessageReceivedCallback {
        void onMessageReceived(String message);
    }
}
