// Replacement of the short name org.d.a.a.a.g (a resolver that answers one realm for every
// request), handing on to org.eclipse.jetty.client.security.SimpleRealmResolver of Jetty 7.6.4.
package org.d.a.a.a;

import org.eclipse.jetty.client.security.Realm;
import org.eclipse.jetty.client.security.SimpleRealmResolver;

public class g extends SimpleRealmResolver {
    public g(Realm realm) {
        super(realm);
    }
}
