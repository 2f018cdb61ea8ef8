// Replacement of the short name org.d.a.d.c.b (the log switchboard), handing on to
// org.eclipse.jetty.util.log.Log of Jetty 7.6.4: a(logger) = setLog.
package org.d.a.d.c;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class b {
    public static void a(Logger logger) {
        Log.setLog(logger);
    }
}
