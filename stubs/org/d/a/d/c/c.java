// Replacement of the short name org.d.a.d.c.c (the logger interface that server/LogcatLogger
// implements), handing on to org.eclipse.jetty.util.log.Logger of Jetty 7.6.4: each of the
// library's methods calls the letter method that implements it.
package org.d.a.d.c;

import org.eclipse.jetty.util.log.Logger;

public interface c extends Logger {
    String a();

    c a(String name);

    void a(String msg, Throwable thrown);

    void a(String msg, Object... args);

    void a(Throwable thrown);

    void b(Throwable thrown);

    void b(String msg, Throwable thrown);

    void b(String msg, Object... args);

    boolean b();

    void c(String msg, Object... args);

    void c(Throwable thrown);

    @Override
    default String getName() {
        return a();
    }

    @Override
    default Logger getLogger(String name) {
        return a(name);
    }

    @Override
    default void debug(String msg, Throwable thrown) {
        a(msg, thrown);
    }

    @Override
    default void debug(String msg, Object... args) {
        a(msg, args);
    }

    @Override
    default void debug(Throwable thrown) {
        a(thrown);
    }

    @Override
    default void ignore(Throwable thrown) {
        b(thrown);
    }

    @Override
    default void warn(String msg, Throwable thrown) {
        b(msg, thrown);
    }

    @Override
    default void warn(String msg, Object... args) {
        c(msg, args);
    }

    @Override
    default void warn(Throwable thrown) {
        c(thrown);
    }

    @Override
    default void info(String msg, Object... args) {
        b(msg, args);
    }

    /** No letter method; logged at info with the throwable appended. */
    @Override
    default void info(String msg, Throwable thrown) {
        b(msg, new Object[] {thrown});
    }

    @Override
    default void info(Throwable thrown) {
        info("", thrown);
    }

    @Override
    default boolean isDebugEnabled() {
        return b();
    }

    /** No letter method; the implementation keeps its own switch. */
    @Override
    default void setDebugEnabled(boolean enabled) {
    }
}
