// Replacement of the short name org.c.a.c (a Bayeux message), handing on to
// org.cometd.bayeux.Message of cometd-java 2.4.3: the library's message seen as a Map, with the
// getters the project calls under letter names.
package org.c.a;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.Message;

public class c extends AbstractMap<String, Object> {
    private final Message m;

    public c(Message m) {
        this.m = m;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return m.entrySet();
    }

    public String b() {
        return m.getChannel();
    }

    public String c() {
        return m.getClientId();
    }

    public Object d() {
        return m.getData();
    }

    public boolean f() {
        return m.isSuccessful();
    }

    public Map<String, Object> g() {
        return m.getDataAsMap();
    }

    public String h() {
        return m.getId();
    }
}
