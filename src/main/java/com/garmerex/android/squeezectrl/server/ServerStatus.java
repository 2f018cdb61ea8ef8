/*
 * Reads the server-wide status map into library totals, player counts, identifying strings and two
 * arrays of Item, one for players and one for other players. fromJSON converts each scalar through
 * SqueezeUtils with a fallback. It builds each player array either by taking an existing Item[] as
 * it is or by turning each map element into a new Item. Item parses one player's map and can also
 * write itself back out through Jetty's JSON.Output. toString lists the scalar fields only, not
 * the arrays.
 */
package com.garmerex.android.squeezectrl.server;

import com.garmerex.android.squeezectrl.SqueezeUtils;

import org.eclipse.jetty.util.ajax.JSON;

import java.util.Map;

/**
 * Server status, read from a JSON map.
 */
public final class ServerStatus extends Timestamped implements JSON.Convertible {

    /**
     * Stays null unless the map reports a positive "other player count", so check for null before
     * use.
     */
    public Item other_players[] = null;

    public long infoTotalAlbums;

    public long infoTotalArtists;

    public long infoTotalGenres;

    public long infoTotalSongs;

    public long otherPlayerCount;

    public long playerCount;

    /**
     * Set on every fromJSON call, and empty rather than null when no players_loop is present.
     */
    public Item players[];

    public boolean rescan;

    public long snPlayerCount;

    public String uuid;

    public String version;

    public String lastscan;

    public String jivealbumsort;

    public ServerStatus() {
    }

    public ServerStatus(final Map<String, Object> m) {
        this();
        this.fromJSON(m);
    }

    @Override
    public void fromJSON(final Map m) {
        this.infoTotalAlbums = SqueezeUtils.asLong(m.get("info total albums"), 0L);
        this.infoTotalArtists = SqueezeUtils.asLong(m.get("info total artists"), 0L);
        this.infoTotalGenres = SqueezeUtils.asLong(m.get("info total genres"), 0L);
        this.infoTotalSongs = SqueezeUtils.asLong(m.get("info total songs"), 0L);
        this.otherPlayerCount = SqueezeUtils.asLong(m.get("other player count"), 0L);
        // The length of players may replace this value below.
        this.playerCount = SqueezeUtils.asLong(m.get("player count"), 0L);

        // "players_loop" fills players, "other_players_loop" fills other_players;
        // if the loop already holds Items, the count is taken from the array
        Object o = m.get("players_loop");
        // A missing or non-array loop becomes an empty Item[], which then takes the first branch.
        final Object[] objArray = o instanceof Object[] ? (Object[])o : new Item[0];
        // Because the fallback is an Item[], a map without players_loop gives players of length 0
        // and resets playerCount; e.g. "player count" 3 with no loop ends with playerCount 0.
        if (objArray instanceof Item[]) {
            this.players = (Item[])objArray;
            this.playerCount = this.players.length;
        } else {
            // Decoded loops are plain Object[], so each element is converted; an element that is
            // not a Map throws ClassCastException, and the fields after this point are then left
            // unset.
            players = new Item[objArray.length];
            for (int i = 0, len = objArray.length; i < len; i++) {
                // Item is an inner class, so each new Item is bound to this ServerStatus as its
                // outer object.
                players[i] = new ServerStatus.Item((Map)objArray[i]);
            }
        }

        // The loop is read only when the count is positive; with a count of 0, a present
        // other_players_loop is ignored and other_players keeps its previous value.
        if (this.otherPlayerCount > 0L) {
            o = m.get("other_players_loop");
            final Object[] objArray2 = o instanceof Object[] ? (Object[])o : new Item[0];
            if (objArray2 instanceof Item[]) {
                this.other_players = (Item[])objArray2;
                // As with players, the count follows the array length when Items are supplied
                // directly.
                this.otherPlayerCount = this.other_players.length;
            } else {
                other_players = new Item[objArray2.length];
                for (int i = 0, len2 = objArray2.length; i < len2; i++) {
                    other_players[i] = new ServerStatus.Item((Map)objArray2[i]);
                }
            }
        }
        // rescan defaults to true when the key is missing.
        this.rescan = SqueezeUtils.asBoolean(m.get("rescan"), true);
        this.snPlayerCount = SqueezeUtils.asLong(m.get("sn player count"), 0L);
        o = m.get("uuid");
        // Missing string fields fall back to fixed placeholder strings, so these fields never end
        // up null.
        this.uuid = o instanceof String ? (String)o : "00000000-0000-0000-0000-000000000000";
        o = m.get("version");
        this.version = o instanceof String ? (String)o : "7.4.0";
        o = m.get("lastscan");
        this.lastscan = o instanceof String ? (String)o : "";
        o = m.get("jivealbumsort");
        this.jivealbumsort = o instanceof String ? (String)o : "album";
    }

    @Override
    public void toJSON(JSON.Output out) {
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("infoTotalAlbums=").append(this.infoTotalAlbums);
        sb.append(", infoTotalArtists=").append(this.infoTotalArtists);
        sb.append(", infoTotalGenres=").append(this.infoTotalGenres);
        sb.append(", infoTotalSongs=").append(this.infoTotalSongs);
        sb.append(", otherPlayerCount=").append(this.otherPlayerCount);
        sb.append(", playerCount=").append(this.playerCount);
        sb.append(", rescan=").append(this.rescan);
        sb.append(", snPlayerCount=").append(this.snPlayerCount);
        sb.append(", uuid=").append(this.uuid);
        sb.append(", version=").append(this.version);
        sb.append(", lastscan=").append(this.lastscan);
        sb.append(", jivealbumsort=").append(this.jivealbumsort);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Non-static inner class, so it can only be created with an enclosing ServerStatus; its
     * no-argument constructor is private.
     */
    public class Item implements JSON.Convertible {

        public boolean canPowerOff;

        public boolean connected;

        public String displayType;

        public String ip;

        public boolean isPlayer;

        public String model;

        public String name;

        public String playerId;

        public String server;

        public String serverUrl;

        public boolean power;

        public long seqNo;

        public String uuid;

        public boolean mustRegister;

        private Item() {
        }

        public Item(final Map<String, Object> m) {
            this();
            this.fromJSON(m);
        }

        @Override
        public final void fromJSON(final Map m) {
            this.canPowerOff = SqueezeUtils.asBoolean(m.get("canpoweroff"), false);
            // connected, isplayer and power default to true; canpoweroff and must_register default
            // to false.
            this.connected = SqueezeUtils.asBoolean(m.get("connected"), true);
            Object o = m.get("displaytype");
            this.displayType = o instanceof String ? (String)o : "none";
            o = m.get("ip");
            this.ip = o instanceof String ? (String)o : "0.0.0.0:0000";
            this.isPlayer = SqueezeUtils.asBoolean(m.get("isplayer"), true);
            o = m.get("model");
            this.model = o instanceof String ? (String)o : "squeezebox3";
            o = m.get("name");
            this.name = o instanceof String ? (String)o : "Squeezebox";
            o = m.get("playerid");
            // Lower-casing runs after the fallback, so ids can be compared without regard to case;
            // e.g. "AA:BB:CC:DD:EE:FF" becomes "aa:bb:cc:dd:ee:ff".
            this.playerId = (o instanceof String ? (String)o : "00:00:00:00:00:00").toLowerCase();
            this.power = SqueezeUtils.asBoolean(m.get("power"), true);
            this.seqNo = SqueezeUtils.asLong(m.get("seq_no"), 0L);
            o = m.get("uuid");
            this.uuid = o instanceof String ? (String)o : "00000000000000000000000000000000";
            this.mustRegister = SqueezeUtils.asBoolean(m.get("must_register"), false);
            o = m.get("server");
            this.server = o instanceof String ? (String)o : "";
            o = m.get("serverurl");
            this.serverUrl = o instanceof String ? (String)o : "";
        }

        @Override
        public final void toJSON(JSON.Output out) {
            // Keys match those fromJSON reads, so a written Item can be parsed back; must_register
            // is not written, so that round trip leaves mustRegister false.
            out.add("canpoweroff", this.canPowerOff);
            out.add("connected", this.connected);
            out.add("displaytype", this.displayType);
            out.add("ip", this.ip);
            out.add("isplayer", this.isPlayer);
            out.add("model", this.model);
            out.add("name", this.name);
            out.add("playerid", this.playerId);
            out.add("power", this.power);
            out.add("seq_no", this.seqNo);
            out.add("uuid", this.uuid);
            out.add("server", this.server);
            out.add("serverurl", this.serverUrl);
            // Records the class name in the output next to the fields.
            out.addClass(ServerStatus.Item.class);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("canPowerOff=").append(this.canPowerOff);
            sb.append(", connected=").append(this.connected);
            sb.append(", displayType=").append(this.displayType);
            sb.append(", ip=").append(this.ip);
            sb.append(", isPlayer=").append(this.isPlayer);
            sb.append(", model=").append(this.model);
            sb.append(", name=").append(this.name);
            sb.append(", playerId=").append(this.playerId);
            sb.append(", server=").append(this.server);
            sb.append(", serverUrl=").append(this.serverUrl);
            sb.append(", power=").append(this.power);
            sb.append(", seqNo=").append(this.seqNo);
            sb.append(", uuid=").append(this.uuid);
            sb.append(", mustRegister=").append(this.mustRegister);
            sb.append("}");
            return sb.toString();
        }
    }
}
