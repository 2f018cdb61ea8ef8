// Replacement of the short name org.d.a.a.a.d (an HTTP authentication realm), handing on to
// org.eclipse.jetty.client.security.Realm of Jetty 7.6.4: a() is the user name, b() the password.
package org.d.a.a.a;

import org.eclipse.jetty.client.security.Realm;

public interface d extends Realm {
    String a();

    String b();

    @Override
    default String getPrincipal() {
        return a();
    }

    @Override
    default String getCredentials() {
        return b();
    }

    /** The project's realm has no id; SimpleRealmResolver never asks for one. */
    @Override
    default String getId() {
        return null;
    }
}
