// Replacement of the short name org.d.a.d.a.a_2 (JSON text <-> Maps, arrays and objects), handing
// on to org.eclipse.jetty.util.ajax.JSON of Jetty 7.6.4, with its nested types b (JSON.Convertible:
// a(Map) = fromJSON, a(e) = toJSON) and e (JSON.Output).
package org.d.a.d.a;

import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class a_2 {
    /** parse; JSON arrays come back as Object[]. */
    public static Object a(String json) {
        return JSON.parse(json);
    }

    /** toString */
    public static String a(Object value) {
        return JSON.toString(value);
    }

    public interface b extends JSON.Convertible {
        void a(Map map);

        void a(e out);

        @Override
        default void fromJSON(Map map) {
            a(map);
        }

        @Override
        default void toJSON(JSON.Output out) {
            a(new e(out));
        }
    }

    public static class e {
        private final JSON.Output out;

        e(JSON.Output out) {
            this.out = out;
        }

        public void a(String name, Object value) {
            out.add(name, value);
        }

        public void a(String name, long value) {
            out.add(name, value);
        }

        public void a(String name, boolean value) {
            out.add(name, value);
        }

        public void a(Class type) {
            out.addClass(type);
        }
    }
}
