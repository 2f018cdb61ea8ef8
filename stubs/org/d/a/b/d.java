// Replacement of the short name org.d.a.b.d (an HTTP error reply), handing on to
// org.eclipse.jetty.http.HttpException of Jetty 7.6.4: a is the status, b the reason.
package org.d.a.b;

import org.eclipse.jetty.http.HttpException;

public class d extends HttpException {
    public final int a;
    public final String b;

    public d(int status, String reason) {
        super(status, reason);
        a = status;
        b = reason;
    }
}
