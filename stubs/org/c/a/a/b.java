// Replacement of the short name org.c.a.a.b (a channel of the Bayeux client session) and of its
// listener types a_2 and b_2, handing on to org.cometd.bayeux.client.ClientSessionChannel of
// cometd-java 2.4.3. b_2 is the library's MessageListener whose onMessage calls the letter method
// a(message) that the project implements.
package org.c.a.a;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;

public class b {
    private final ClientSessionChannel channel;

    public b(ClientSessionChannel channel) {
        this.channel = channel;
    }

    /** addListener */
    public void a(a_2 listener) {
        channel.addListener(listener);
    }

    /** removeListener */
    public void b(a_2 listener) {
        channel.removeListener(listener);
    }

    public void a(b_2 listener) {
        channel.subscribe(listener);
    }

    public void b(b_2 listener) {
        channel.unsubscribe(listener);
    }

    public void a(Object data) {
        channel.publish(data);
    }

    public interface a_2 extends ClientSessionChannel.ClientSessionChannelListener {
    }

    public interface b_2 extends a_2, ClientSessionChannel.MessageListener {
        void a(org.c.a.c message);

        @Override
        default void onMessage(ClientSessionChannel channel, Message message) {
            a(new org.c.a.c(message));
        }
    }
}
