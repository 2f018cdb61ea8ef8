/*
 * Describes one server and converts it to and from Jetty JSON. toJSON writes a class hint before
 * the fields, so that JSON.parse of the stored text yields a ServerInfo again, as ServerManager's
 * casts expect.
 */
package com.garmerex.android.squeezectrl;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.Map;

/**
 * A music server: found by discovery (json holds its HTTP port), set in the settings (configured),
 * or the MySqueezebox service (isMySB). Written and read back through the project's JSON class
 * with a class hint, as in the lastServerInfo pref and ConnectErrorDialog's serverJS.
 */
public final class ServerInfo implements JSON.Convertible {
    public String name;
    public String host;
    /**
     * The port as text; ServerManager reads null as "9000", and serverFromAddress stores "" for
     * MySqueezebox without a port.
     */
    public String json;
    public String uuid;
    public String macAddress;
    public boolean configured;
    public boolean isMySB;
    /**
     * Identifies a configured server across a JSON round trip; a number, so == compares values.
     */
    public long key;

    public ServerInfo() {
    }

    public ServerInfo(String name, String host, String json) {
        this.name = name;
        this.host = host;
        this.json = json;
    }

    @Override
    public void fromJSON(Map m) {
        name = (String) m.get("name");
        host = (String) m.get("host");
        json = (String) m.get("json");
        uuid = (String) m.get("uuid");
        macAddress = (String) m.get("macAddress");
        // A missing or non-Boolean value reads as false.
        configured = Boolean.TRUE.equals(m.get("configured"));
        isMySB = Boolean.TRUE.equals(m.get("isMySB"));
        // A missing key reads back as 0.
        key = SqueezeUtils.asLong(m.get("key"), 0L);
    }

    @Override
    public void toJSON(JSON.Output out) {
        // The class hint must come first for the parser to rebuild this class.
        out.addClass(ServerInfo.class);
        out.add("name", name);
        out.add("host", host);
        out.add("json", json);
        out.add("uuid", uuid);
        out.add("macAddress", macAddress);
        out.add("configured", configured);
        out.add("isMySB", isMySB);
        out.add("key", key);
    }
}
