// Replacement of the short name org.d.a.a.g (the HTTP client), handing on to
// org.eclipse.jetty.client.HttpClient of Jetty 7.6.4. The project sets its settings as fields:
// a() hands on the connector type a, g() hands on c (connections per address) and i_3 (timeout)
// and starts; r (realm resolver) is set after the start, so the client reads it through its getters.
package org.d.a.a;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.security.RealmResolver;

public class g extends HttpClient {
    public int a;
    public int c;
    public long i_3;
    public RealmResolver r;

    public void a() {
        setConnectorType(a);
    }

    public void g() throws Exception {
        setMaxConnectionsPerAddress(c);
        setTimeout(i_3);
        start();
    }

    public void h() throws Exception {
        stop();
    }

    @Override
    public RealmResolver getRealmResolver() {
        return r;
    }

    @Override
    public boolean hasRealms() {
        return r != null;
    }
}
