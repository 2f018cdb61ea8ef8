package com.garmerex.android.squeezectrl.server;

import android.util.Log;

public final class LogcatLogger implements org.d.a.d.c.c {

    private boolean enabled = false;
    public LogcatLogger() {}

    // Appends the arguments to the message, separated by spaces
    private static String formatMessage(final String s, final Object[] object) {
        final StringBuilder sb = new StringBuilder();
        sb.append(s);
        if (object != null) {
            Object[] array;
            for (int length = (array = object).length, i = 0; i < length; ++i) {
                final Object o = array[i];
                sb.append(" ");
                sb.append(o);
            }
        }
        return sb.toString();
    }

    @Override
    public final String a() {
        return "AndroidLogger";
    }

    @Override
    public final org.d.a.d.c.c a(final String s) {
        return this;
    }

    @Override
    public final void a(final String s, final Throwable t) {
        if (enabled)Log.d("AndroidLogger", s, t);
    }

    @Override
    public final void a(final String s, final Object... object) {
        if (enabled)Log.d("AndroidLogger", formatMessage(s, object));
    }

    @Override
    public final void b(final Throwable t) {
    }

    @Override
    public final void a(final Throwable t) {
        if (enabled)Log.d("AndroidLogger", "Thrown:", t);
    }

    @Override
    public final void b(final String s, final Throwable t) {
        if (enabled)Log.w("AndroidLogger", s, t);
    }

    @Override
    public final void b(final String s, final Object... object) {
        if (enabled)Log.i("AndroidLogger", formatMessage(s, object));
    }

    @Override
    public final boolean b() {
        return enabled;
    }

    @Override
    public final void c(final String s, final Object... object) {
        if (enabled)Log.w("AndroidLogger", formatMessage(s, object));
    }

    @Override
    public final void c(final Throwable t) {
        if (enabled)Log.w("AndroidLogger", "Thrown:", t);
    }
}
