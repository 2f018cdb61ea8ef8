/*
 * Adapts Jetty's Logger interface to Android's Log class, writing every message under the tag
 * "AndroidLogger" at debug, info or warn level. Each write is gated by the enabled field, which
 * starts false and which no method here changes. getLogger hands back this same instance for every
 * name.
 */
package com.garmerex.android.squeezectrl.server;

import android.util.Log;

import org.eclipse.jetty.util.log.Logger;

public final class LogcatLogger implements Logger {

    private boolean enabled = false;
    public LogcatLogger() {}

    // Appends the arguments to the message, separated by spaces
    private static String formatMessage(final String s, final Object[] object) {
        final StringBuilder sb = new StringBuilder();
        sb.append(s);
        if (object != null) {
            Object[] array;
            // For s = "open" and {8080, null} the result is "open 8080 null"; any {} placeholders
            // in s are left as they are.
            for (int length = (array = object).length, i = 0; i < length; ++i) {
                final Object o = array[i];
                sb.append(" ");
                sb.append(o);
            }
        }
        return sb.toString();
    }

    @Override
    public final String getName() {
        return "AndroidLogger";
    }

    @Override
    public final Logger getLogger(final String s) {
        // The name is ignored, so all callers share this one logger and its flag.
        return this;
    }

    @Override
    public final void debug(final String s, final Throwable t) {
        if (enabled)Log.d("AndroidLogger", s, t);
    }

    @Override
    public final void debug(final String s, final Object... object) {
        if (enabled)Log.d("AndroidLogger", formatMessage(s, object));
    }

    /**
     * Ignored throwables are dropped even when enabled is true.
     */
    @Override
    public final void ignore(final Throwable t) {
    }

    @Override
    public final void debug(final Throwable t) {
        if (enabled)Log.d("AndroidLogger", "Thrown:", t);
    }

    @Override
    public final void warn(final String s, final Throwable t) {
        if (enabled)Log.w("AndroidLogger", s, t);
    }

    @Override
    public final void info(final String s, final Object... object) {
        if (enabled)Log.i("AndroidLogger", formatMessage(s, object));
    }

    @Override
    public final boolean isDebugEnabled() {
        // Reports the same flag that gates every level, not only debug.
        return enabled;
    }

    @Override
    public final void warn(final String s, final Object... object) {
        if (enabled)Log.w("AndroidLogger", formatMessage(s, object));
    }

    @Override
    public final void warn(final Throwable t) {
        if (enabled)Log.w("AndroidLogger", "Thrown:", t);
    }

    // Logged at info with the throwable as an argument of the message.
    @Override
    public final void info(final String s, final Throwable t) {
        // The throwable goes through formatMessage, so only its toString is logged, with no stack
        // trace, e.g. "failed java.io.IOException: reset".
        info(s, new Object[] {t});
    }

    @Override
    public final void info(final Throwable t) {
        // Produces a leading space, because formatMessage puts one before the throwable's text.
        info("", t);
    }

    // No switch: enabled keeps its value.
    @Override
    public final void setDebugEnabled(final boolean enabled) {
    }
}
