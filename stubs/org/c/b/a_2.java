// Replacement of the short name org.c.b.a_2 (the Bayeux client), handing on to
// org.cometd.client.BayeuxClient of cometd-java 2.4.3. The library's two hooks that the project
// overrides under letter names (scheduleHandshake, onFailure) call those letter methods.
package org.c.b;

import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;

public class a_2 extends BayeuxClient {
    public a_2(String url, ClientTransport transport, ClientTransport... transports) {
        super(url, transport, transports);
    }

    public org.c.a.a.b c(String channel) {
        return new org.c.a.a.b(getChannel(channel));
    }

    public void a(Runnable batch) {
        batch(batch);
    }

    public boolean a() {
        return isHandshook();
    }

    public boolean f() {
        return isDisconnected();
    }

    public void e() {
        disconnect();
    }

    public void g() {
        abort();
    }

    public boolean a(long interval, long backoff) {
        return super.scheduleHandshake(interval, backoff);
    }

    @Override
    protected boolean scheduleHandshake(long interval, long backoff) {
        return a(interval, backoff);
    }

    /** The library's own onFailure only logs. */
    public void a(Throwable failure, org.c.a.c[] messages) {
    }

    @Override
    public void onFailure(Throwable failure, Message[] messages) {
        org.c.a.c[] wrapped = new org.c.a.c[messages.length];
        for (int i = 0; i < messages.length; i++) {
            wrapped[i] = new org.c.a.c(messages[i]);
        }
        a(failure, wrapped);
    }
}
