// Stand-in for the music server, written for this project: runs one request (a command with its
// positional and "key:value" arguments) against the library and the players, and builds the reply
// map the app reads. Menus, browse lists and context menus hold items with actions (go, do, play,
// add, more) whose commands this same class answers.
package server;

import server.Library.Album;
import server.Library.Named;
import server.Library.Track;

import java.util.*;

@SuppressWarnings({"rawtypes", "unchecked"})
final class Commands {
    private final MusicServer srv;
    private final Library lib;

    Commands(MusicServer srv) {
        this.srv = srv;
        lib = srv.library;
    }

    static Map map(Object... kv) {
        Map m = new LinkedHashMap();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static Map action(Object[] cmd, Map params, String nextWindow) {
        Map a = map("cmd", cmd);
        if (params != null) a.put("params", params);
        if (nextWindow != null) a.put("nextWindow", nextWindow);
        return a;
    }

    static Object[] cmd(Object... words) {
        return words;
    }

    static String str(List pos, int i) {
        return i < pos.size() && pos.get(i) != null ? pos.get(i).toString() : "";
    }

    static int num(List pos, int i, int dflt) {
        try {
            return str(pos, i).isEmpty() ? dflt : (int) Double.parseDouble(str(pos, i));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** A page of a list: count, offset and at most n rows from start. */
    static Map page(String loop, List all, int start, int n) {
        int from = Math.max(0, Math.min(start, all.size()));
        return map("count", all.size(), "offset", from, loop, new ArrayList(all.subList(from, Math.min(all.size(), from + Math.max(0, n)))));
    }

    static String key(String s) {
        return s.isEmpty() ? "" : s.substring(0, 1).toUpperCase();
    }

    /** [[first letter, count], ...] of the rows' textkeys, in list order. */
    static List<Object[]> indexList(List<Map> rows) {
        List<Object[]> out = new ArrayList<>();
        for (Map r : rows) {
            Object[] last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last[0].equals(r.get("textkey"))) last[1] = (Integer) last[1] + 1;
            else out.add(new Object[]{r.get("textkey"), 1});
        }
        return out;
    }

    /** The id parameters that pick library items, as given in the request. */
    static Map<String, String> filters(Map<String, String> tag) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"track_id", "album_id", "artist_id", "genre_id", "year", "playlist_id"})
            if (tag.containsKey(k)) f.put(k, tag.get(k));
        return f;
    }

    static Map<String, String> search(String term) {
        return Collections.singletonMap("search", term);
    }

    /** Runs one request for player p (null for the server itself). */
    Object run(Player p, Object[] cmd) {
        List<Object> pos = new ArrayList<>();
        Map<String, String> tag = new LinkedHashMap<>();
        for (Object o : cmd) {
            String s = String.valueOf(o);
            if (o instanceof String && s.matches("(?s)[A-Za-z_]+:(?!//).*")) tag.put(s.substring(0, s.indexOf(':')), s.substring(s.indexOf(':') + 1));
            else if (!(o instanceof Object[])) pos.add(o);
        }
        String c0 = str(pos, 0), c1 = str(pos, 1), tags = tag.getOrDefault("tags", "");
        int start = num(pos, 1, 0), n = num(pos, 2, 0), start2 = num(pos, 2, 0), n2 = num(pos, 3, 200);
        List<Map> rows = new ArrayList<>();
        Map r;
        switch (c0) {
            case "serverstatus": return serverStatus();
            case "search":
                if (c1.equals("items")) return radios(tag.get("search"), start2, n2);
                Map<String, String> s = search(tag.getOrDefault("term", ""));
                int ar = lib.named(lib.artists, s).size(), al = lib.albums(s).size(), g = lib.named(lib.genres, s).size(), so = lib.tracks(s).size();
                r = map("count", ar + al + g + so);
                // a kind with no match is left out of the answer
                Object[] counts = {"contributors_count", ar, "albums_count", al, "genres_count", g, "tracks_count", so};
                for (int i = 0; i < counts.length; i += 2) if ((Integer) counts[i + 1] > 0) r.put(counts[i], counts[i + 1]);
                return r;
            case "artists": case "genres":
                String k = c0.substring(0, c0.length() - 1);
                for (Named a : lib.named(k.equals("artist") ? lib.artists : lib.genres, tag)) rows.add(map("id", a.id, k, a.name, "textkey", key(a.name)));
                r = page(c0 + "_loop", rows, start, n);
                if (tags.contains("Z")) r.put("indexList", indexList(rows));
                return r;
            case "albums":
                for (Album a : lib.albums(tag)) {
                    Map m = map("id", a.id, "album", a.name, "textkey", key("artflow".equals(tag.get("sort")) ? a.artist : a.name));
                    if (tags.contains("a")) m.put("artist", a.artist);
                    if (tags.contains("y")) m.put("year", a.year);
                    if (tags.contains("j")) m.put("artwork_track_id", String.valueOf(a.tracks.get(0).id));
                    rows.add(m);
                }
                r = page("albums_loop", rows, start, n);
                if (tags.contains("Z") && !"new".equals(tag.get("sort"))) r.put("indexList", indexList(rows));
                return r;
            case "titles": case "tracks":
                for (Track t : lib.tracks(tag)) rows.add(lib.fields(t, tags));
                return page("titles_loop", rows, start, n);
            case "playlists":
                if (c1.equals("tracks")) {
                    for (Track t : lib.tracks(filters(tag))) rows.add(lib.fields(t, tags));
                    return page("playlisttracks_loop", rows, start2, num(pos, 3, 0));
                }
                for (Named pl : lib.playlists) if (Library.match(pl.name, tag.get("search"))) rows.add(map("id", pl.id, "playlist", pl.name));
                return page("playlists_loop", rows, start, n);
            case "songinfo":
                Track tr = lib.track(Library.num(tag.getOrDefault("track_id", "0")));
                if (tr != null) for (Map.Entry e : lib.fields(tr, tags).entrySet()) rows.add(map(e.getKey(), e.getValue()));
                return page("songinfo_loop", rows, start, num(pos, 2, 100));
            case "trackstat":
                if (c1.equals("setrating")) lib.ratings.put(num(pos, 2, 0), num(pos, 3, 0));
                return map("rating", lib.ratings.getOrDefault(num(pos, 2, 0), 0));
            case "menu": return page("item_loop", homeMenu(p), start, num(pos, 2, 100));
            case "browselibrary": return browse(tag, start2, n2);
            case "radios": return radios(null, start, num(pos, 2, 200));
            case "myapps": // one app, whose list holds a folder that brings its rows along (an item_loop of its own)
                rows.add(item("apptools", "opmlmyapps", "Library Tools", 10, "go", action(cmd("apptools", "items"), map("menu", "apptools"), null)));
                return page("item_loop", rows, start2, n2);
            case "apptools":
                rows.add(map("text", "Browse", "item_loop", Arrays.asList(map("text", "Artists", "actions", map("go", browseAction("artists"))),
                        map("text", "Genres", "actions", map("go", browseAction("genres"))))));
                return page("item_loop", rows, start2, n2);
            case "globalsearch": return globalSearch(tag.getOrDefault("search", ""), start2, n2);
            case "contextmenu": return contextMenu(p, tag, start, num(pos, 2, 200));
            case "artworks": // a slideshow: the covers of the albums within the filters
                for (Album a : lib.albums(filters(tag))) rows.add(map("image", String.valueOf(a.tracks.get(0).id), "caption", a.name));
                return page("loop_loop", rows, start, n);
            case "favorites":
                if (c1.equals("items")) return favorites(start2, num(pos, 3, 100));
                if (c1.equals("add") && !filters(tag).isEmpty()) {
                    Map.Entry<String, String> e = filters(tag).entrySet().iterator().next();
                    Named fav = new Named(lib.nextListId++, tag.getOrDefault("title", lib.name(e.getKey(), Library.num(e.getValue()))));
                    lib.favorites.add(fav);
                    lib.favoriteTargets.put(fav.id, e.getKey() + ":" + e.getValue());
                    srv.favoritesChanged();
                    return map("count", 1, "item_id", String.valueOf(fav.id));
                }
                if (c1.equals("delete")) {
                    lib.favorites.removeIf(f -> f.id == Library.num(tag.getOrDefault("item_id", "0")));
                    srv.favoritesChanged();
                }
                if (!c1.equals("playlist")) return map();
        }
        return p == null ? map() : playerCommand(p, c0, c1, pos, tag, tags);
    }

    Map serverStatus() {
        List<Map> loop = new ArrayList<>();
        for (int i = 0; i < srv.players.size(); i++) {
            Player p = srv.players.get(i);
            if (!p.connected) continue;
            loop.add(map("playerid", p.id, "uuid", p.id.replace(":", "") + "00000000000000000000", "ip", "127.0.0.1:" + (50001 + i),
                    "name", p.name, "model", p.model, "displaytype", "none", "isplayer", 1, "connected", 1,
                    "canpoweroff", 1, "power", p.power ? 1 : 0, "seq_no", 0, "playerindex", i));
        }
        return map("version", "7.9.1", "uuid", srv.uuid, "lastscan", String.valueOf(lib.lastScan), "rescan", 0,
                "info total albums", lib.albums.size(), "info total artists", lib.artists.size(),
                "info total genres", lib.genres.size(), "info total songs", lib.tracks.size(),
                "player count", loop.size(), "other player count", 0, "sn player count", 0,
                "jivealbumsort", "album", "players_loop", loop);
    }

    // ---- players ----

    private Object playerCommand(Player p, String c0, String c1, List<Object> pos, Map<String, String> tag, String tags) {
        Track before = p.current();
        String mode = p.mode, a = str(pos, 2);
        int volume = p.volume;
        boolean on = p.power, server = false, menu = false;
        switch (c0) {
            case "status": return status(p, pos, tag, tags);
            case "play":
                p.setPower(true);
                if (p.index < 0 && !p.queue.isEmpty()) p.index = 0;
                p.setMode("play");
                break;
            case "pause": // no argument: toggle
                boolean pause = c1.isEmpty() ? "play".equals(p.mode) : num(pos, 1, 0) == 1;
                if (pause && "play".equals(p.mode)) p.setMode("pause");
                else if (!pause && "pause".equals(p.mode)) p.setMode("play");
                break;
            case "stop": p.setMode("stop"); break;
            case "button":
                if (c1.equals("jump_fwd") && (p.index + 1 < p.queue.size() || p.repeat == 2)) p.jump(p.index + 1);
                else if (c1.equals("jump_rew") && (p.time() > 5 || p.index <= 0)) p.seek(0);
                else if (c1.equals("jump_rew")) p.jump(p.index - 1);
                break;
            case "time": // seconds, or "+n"/"-n" relative
                p.seek(relative(c1, p.time()));
                break;
            case "mixer":
                if (c1.equals("volume")) {
                    p.volume = (int) Math.max(0, Math.min(100, relative(a, p.volume)));
                    p.muted = false;
                } else if (c1.equals("muting")) p.muted = a.isEmpty() ? !p.muted : num(pos, 2, 0) == 1;
                else if (c1.equals("treble")) {
                    p.treble = Math.max(-1, Math.min(1, num(pos, 2, 0)));
                    menu = true;
                }
                break;
            case "connect": case "disconnect": // connect <host>, disconnect <player> <host>: the player goes there
                // The host argument is never read, so the player is passed to srv.leave whichever
                // server is named, where the real server sends the player to that host.
                srv.leave(p);
                return map();
            case "lineinlevel": // level:N sets it; else the slider that sets it
                if (!tag.containsKey("level"))
                    return page("item_loop", Collections.singletonList(map("text", "Line In", "slider", 1, "min", 0, "max", 100,
                            "initial", p.lineIn, "actions", map("do", action(cmd("lineinlevel"), map("valtag", "level"), null)))), 0, 1);
                p.lineIn = Math.max(0, Math.min(100, Library.num(tag.get("level"))));
                menu = true;
                break;
            case "jivetonesettings": // the choices of a tone setting, each a mixer command
                List<Map> rows = new ArrayList<>();
                for (int v = -1; v <= 1; v++)
                    rows.add(map("text", TREBLE[v + 1], "radio", v == p.treble ? 1 : 0, "actions", map("do", action(cmd("mixer", "treble", v), null, null))));
                return page("item_loop", rows, 0, rows.size());
            case "power":
                p.setPower(c1.isEmpty() ? !p.power : num(pos, 1, 0) == 1);
                break;
            case "name": // the first word, else the value of a tag other than menu/useContextMenu
                String name = c1;
                for (Map.Entry<String, String> e : tag.entrySet())
                    if (name.isEmpty() && !e.getKey().equals("menu") && !e.getKey().equals("useContextMenu")) name = e.getValue();
                if (!name.trim().isEmpty()) p.name = name.trim();
                server = menu = true;
                break;
            case "sleep":
                p.setSleep(num(pos, 1, 0));
                menu = true;
                break;
            case "playlist":
                menu = playlist(p, c1, pos);
                break;
            case "playlistcontrol":
                control(p, tag.getOrDefault("cmd", "load"), lib.tracks(filters(tag)), Library.num(tag.getOrDefault("play_index", "0")));
                break;
            case "favorites": // favorites playlist play|add|insert item_id:N
                String[] target = lib.favoriteTargets.getOrDefault(Library.num(tag.getOrDefault("item_id", "0")), "track_id:0").split(":");
                control(p, a.equals("play") ? "load" : a, lib.tracks(Collections.singletonMap(target[0], target[1])), 0);
                break;
            case "randomplay":
                // The mix kind in c1 is ignored and the whole library is loaded once in random
                // order, where the real server's random mix has several kinds and keeps adding
                // tracks as they play.
                List<Track> all = new ArrayList<>(lib.tracks);
                Collections.shuffle(all);
                control(p, "load", all, 0);
                break;
            default:
                return map();
        }
        if (on != p.power) server = menu = true;
        srv.changed(p, server);
        if (menu) srv.menuChanged(p, playerItems(p));
        Track now = p.current();
        if (now != before || !p.mode.equals(mode))
            srv.show(p, p.mode.equals("play") ? "Now Playing" : p.mode.equals("pause") ? "Paused" : "Stopped", now == null ? "" : now.title);
        else if (p.volume != volume) srv.show(p, "Volume", String.valueOf(p.volume));
        return map();
    }

    private static double relative(String v, double now) {
        double d = Double.parseDouble(v.replace("+", ""));
        return v.startsWith("+") || v.startsWith("-") ? now + d : d;
    }

    /** playlist index/delete/move/clear/save/play/add/shuffle/repeat; true when a menu setting changed. */
    private boolean playlist(Player p, String c1, List<Object> pos) {
        String a = str(pos, 2);
        int i = num(pos, 2, -1), to = num(pos, 3, -1);
        switch (c1) {
            case "index": p.jump((int) relative(a, p.index)); break;
            case "delete":
                if (i < 0 || i >= p.queue.size()) break;
                p.queue.remove(i);
                if (i < p.index) p.index--;
                p.touch();
                if (i == p.index && "play".equals(p.mode)) p.jump(p.index);
                break;
            case "move":
                if (i < 0 || to < 0 || i >= p.queue.size() || to >= p.queue.size()) break;
                p.queue.add(to, p.queue.remove(i));
                if (i == p.index) p.index = to;
                else {
                    if (i < p.index) p.index--;
                    if (to <= p.index) p.index++;
                }
                p.touch();
                break;
            case "clear":
                p.queue.clear();
                p.touch();
                break;
            case "play": case "add": // playlist play|add <url> [title]: a stream
                control(p, c1.equals("play") ? "load" : "add", Collections.singletonList(lib.stream(a, str(pos, 3))), 0);
                break;
            case "save":
                lib.playlists.removeIf(n -> n.name.equals(a));
                Named pl = new Named(lib.nextListId++, a);
                pl.tracks.addAll(p.queue);
                lib.playlists.add(pl);
                break;
            case "shuffle":
                p.setShuffle(a.isEmpty() ? (p.shuffle == 0 ? 1 : 0) : i);
                return true;
            case "repeat":
                p.repeat = a.isEmpty() ? (p.repeat + 1) % 3 : i;
                return true;
        }
        return false;
    }

    /** load (replace and play from index i), add (append), insert (after current) or delete. */
    private void control(Player p, String how, List<Track> ts, int i) {
        if (how.equals("load")) {
            p.queue.clear();
            p.queue.addAll(ts);
            p.index = Math.min(i, ts.size() - 1);
            p.touch();
            if (p.shuffle > 0) p.setShuffle(p.shuffle);
            p.jump(p.index);
        } else if (how.equals("add")) p.queue.addAll(ts);
        else if (how.equals("insert")) p.queue.addAll(p.index + 1, ts);
        else if (how.equals("delete")) {
            Track cur = p.current();
            p.queue.removeAll(ts);
            p.index = Math.max(0, p.queue.indexOf(cur));
        }
        p.touch();
    }

    /** status: the player's state and a window of its queue (menu:menu gives menu items). */
    private Map status(Player p, List<Object> pos, Map<String, String> tag, String tags) {
        Track c = p.current();
        Map m = map("player_name", p.name, "player_connected", 1, "player_ip", "127.0.0.1:" + (50001 + srv.players.indexOf(p)),
                "power", p.power ? 1 : 0, "signalstrength", 0, "mode", p.mode, "time", p.time(), "rate", 1,
                "mixer volume", p.volume, "mixer muting", p.muted ? 1 : 0, "playlist repeat", p.repeat, "playlist shuffle", p.shuffle,
                "playlist mode", "off", "seq_no", 0, "digital_volume_control", 1, "sleep", p.sleep,
                "playlist_timestamp", p.timestamp, "playlist_tracks", p.queue.size());
        if (c != null) m.putAll(map("can_seek", c.duration > 0 ? 1 : 0, "playlist_cur_index", p.index));
        if (c != null && c.duration > 0) m.put("duration", c.duration);
        if (p.sleepAt > 0) m.put("will_sleep_in", (p.sleepAt - System.currentTimeMillis()) / 1000.0);
        int start = str(pos, 1).equals("-") ? Math.max(0, p.index) : num(pos, 1, 0);
        boolean menu = "menu".equals(tag.get("menu"));
        List<Map> rows = new ArrayList<>();
        for (int i = start; i < Math.min(p.queue.size(), start + num(pos, 2, 0)); i++) {
            Track t = p.queue.get(i);
            // each item names the parameters its context menu takes (more), as the current track's menu needs
            if (menu) rows.add(map("text", t.title + "\n" + t.artist + " - " + t.album, "track", t.title, "artist", t.artist, "album", t.album,
                    "album_id", String.valueOf(t.albumId), "coverid", String.valueOf(t.id), "trackType", t.file == null ? "radio" : "local",
                    "params", map("track_id", String.valueOf(t.id), "playlist_index", i), "more", more("track")));
            else {
                rows.add(lib.fields(t, tags));
                rows.get(rows.size() - 1).put("playlist index", i);
            }
        }
        m.put("offset", start);
        if (menu) m.putAll(map("count", p.queue.size(), "item_loop", rows, "base", map("actions", map("more", more("track")))));
        else m.put("playlist_loop", rows);
        return m;
    }

    /** The context menu action for an item, which passes the item's params. */
    private static Map more(String menu) {
        return withItemParams(action(cmd("contextmenu"), map("menu", menu), null));
    }

    private static Map withItemParams(Map action) {
        action.put("itemsParams", "params");
        return action;
    }

    // ---- menus ----

    private static Map item(String id, String node, String text, int weight, String actionName, Map action) {
        Map m = map("id", id, "node", node, "text", text, "weight", weight);
        if (action != null) m.put("actions", map(actionName, action));
        else m.put("isANode", 1);
        return m;
    }

    private static Map browseAction(String mode, Object... more) {
        Map params = map("menu", "browselibrary", "mode", mode);
        params.putAll(map(more));
        return action(cmd("browselibrary", "items"), params, null);
    }

    /** A setting shown as a choice: one command per choice, the current one selected. */
    private static Map choices(String id, String text, int weight, String[] names, int selected, Object[] base, int... values) {
        List<Map> cs = new ArrayList<>();
        for (int v : values) {
            Object[] c = Arrays.copyOf(base, base.length + 1);
            c[base.length] = v;
            cs.add(map("cmd", c));
        }
        Map m = item(id, "settings", text, weight, "do", map("choices", cs));
        m.putAll(map("choiceStrings", names, "selectedIndex", selected + 1));
        return m;
    }

    private static final String[] TREBLE = {"Low", "Normal", "High"};

    /** The items that show a player's settings: power, shuffle, repeat, sleep, name, line-in level and treble. */
    List<Map> playerItems(Player p) {
        int sleep = Arrays.asList(0, 900, 1800, 3600).indexOf(p.sleep);
        Map name = item("settingsPlayerNameChange", "settings", "Player Name", 40, "go", action(cmd("name"), map("menu", "nowhere"), null));
        name.put("input", map("initialText", p.name, "len", 1));
        return new ArrayList<>(Arrays.asList(
                item("playerpower", "home", p.power ? "Turn Off" : "Turn On", 100, "do", action(cmd("power", p.power ? 0 : 1), null, null)),
                choices("settingsShuffle", "Shuffle", 10, new String[]{"Off", "Songs", "Albums"}, p.shuffle, cmd("playlist", "shuffle"), 0, 1, 2),
                choices("settingsRepeat", "Repeat", 20, new String[]{"Off", "Song", "Playlist"}, p.repeat, cmd("playlist", "repeat"), 0, 1, 2),
                choices("settingsSleep", "Sleep", 30, new String[]{"Off", "15 minutes", "30 minutes", "60 minutes"}, Math.max(0, sleep),
                        cmd("sleep"), 0, 900, 1800, 3600),
                name,
                item("settingsLineIn", "settings", "Line In: " + p.lineIn, 50, "go", action(cmd("lineinlevel"), null, null)),
                item("settingsTreble", "settings", "Treble: " + TREBLE[p.treble + 1], 60, "go", action(cmd("jivetonesettings"), map("cmd", "treble"), null))));
    }

    private List<Map> homeMenu(Player p) {
        Map mix = action(cmd("randomplay", "tracks"), null, "nowPlaying");
        Map songMix = item("randomplay_tracks", "randomplay", "Song Mix", 10, "go", mix);
        songMix.putAll(map("style", "itemplay", "nextWindow", "nowPlaying"));
        ((Map) songMix.get("actions")).put("play", mix);
        Map search = item("globalSearch", "home", "Search", 90, "go", action(cmd("globalsearch", "items"), map("menu", "globalsearch", "search", "__TAGGEDINPUT__"), null));
        search.put("input", map("len", 1));
        List<Map> l = new ArrayList<>(Arrays.asList(
                item("myMusic", "home", "My Music", 11, null, null),
                item("myMusicArtists", "myMusic", "Artists", 10, "go", browseAction("artists")),
                item("myMusicAlbums", "myMusic", "Albums", 20, "go", browseAction("albums")),
                item("myMusicGenres", "myMusic", "Genres", 30, "go", browseAction("genres")),
                item("myMusicYears", "myMusic", "Years", 40, "go", browseAction("years")),
                item("myMusicNewMusic", "myMusic", "New Music", 50, "go", browseAction("albums", "sort", "new")),
                item("myMusicPlaylists", "myMusic", "Playlists", 60, "go", browseAction("playlists")),
                item("randomplay", "myMusic", "Random Mix", 70, null, null), songMix,
                item("favorites", "home", "Favorites", 20, "go", action(cmd("favorites", "items"), map("menu", "favorites"), null)),
                item("radios", "home", "Radio", 30, "go", action(cmd("radios"), map("menu", "radio"), null)),
                item("opmlmyapps", "home", "My Apps", 80, "go", action(cmd("myapps", "items"), map("menu", "myapps"), null)),
                search));
        if (p != null) l.addAll(playerItems(p));
        return l;
    }

    /** One browse level (artists, genres, years, albums, playlists, tracks) within the filters given. */
    private Map browse(Map<String, String> tag, int start, int n) {
        String mode = tag.getOrDefault("mode", "artists"), next = "tracks";
        List<Map> rows = new ArrayList<>();
        switch (mode) {
            case "artists": case "genres":
                next = mode.equals("artists") ? "albums" : "artists";
                for (Named a : lib.named(mode.equals("artists") ? lib.artists : lib.genres, tag))
                    rows.add(map("text", a.name, "textkey", key(a.name), "type", "playlist", "params", map(next.equals("albums") ? "artist_id" : "genre_id", String.valueOf(a.id))));
                break;
            case "years":
                next = "albums";
                for (int y : lib.years()) rows.add(map("text", String.valueOf(y), "type", "playlist", "params", map("year", String.valueOf(y))));
                break;
            case "albums":
                for (Album a : lib.albums(tag))
                    rows.add(map("text", a.name + "\n" + a.artist, "textkey", key(a.name), "type", "playlist",
                            "icon-id", String.valueOf(a.tracks.get(0).id), "params", map("album_id", String.valueOf(a.id))));
                break;
            case "playlists":
                for (Named pl : lib.playlists)
                    if (Library.match(pl.name, tag.get("search"))) rows.add(map("text", pl.name, "type", "playlist", "params", map("playlist_id", String.valueOf(pl.id))));
                break;
            default:
                Map<String, String> tf = new HashMap<>(filters(tag));
                if (tag.containsKey("search")) tf.put("search", tag.get("search"));
                for (Track t : lib.tracks(tf))
                    rows.add(map("text", t.title + "\n" + t.artist + " - " + t.album, "type", "audio", "icon-id", String.valueOf(t.id),
                            "params", map("track_id", String.valueOf(t.id))));
        }
        Map scope = new LinkedHashMap(filters(tag)), load = map("cmd", "load"), add = map("cmd", "add");
        Map goParams = map("menu", "browselibrary", "mode", next);
        for (Map m : Arrays.asList(goParams, load, add)) m.putAll(scope);
        Map play = withItemParams(action(cmd("playlistcontrol"), load, "nowPlaying"));
        Map r = page("item_loop", rows, start, n), actions = map("play", play, "add", withItemParams(action(cmd("playlistcontrol"), add, "refresh")), "more", more("track"));
        // a track has no go: a tap plays it
        if (!mode.equals("tracks")) actions.put("go", withItemParams(action(cmd("browselibrary", "items"), goParams, null)));
        r.put("base", map("actions", actions));
        return r;
    }

    private Map favorites(int start, int n) {
        List<Map> rows = new ArrayList<>();
        for (Named f : lib.favorites)
            rows.add(map("id", String.valueOf(f.id), "text", f.name, "type", lib.favoriteTargets.get(f.id).startsWith("track_id:") ? "audio" : "playlist",
                    "isaudio", 1, "params", map("item_id", String.valueOf(f.id))));
        Map play = withItemParams(action(cmd("favorites", "playlist", "play"), null, "nowPlaying"));
        Map r = page("item_loop", rows, start, n);
        r.put("base", map("actions", map("go", play, "play", play, "more", more("favorites"),
                "add", withItemParams(action(cmd("favorites", "playlist", "add"), null, "refresh")))));
        return r;
    }

    /** Radio stations: one per genre, playing its tracks; a search filters them by name. */
    private Map radios(String search, int start, int n) {
        List<Map> rows = new ArrayList<>();
        for (Named g : lib.genres) {
            if (!Library.match(g.name + " Radio", search)) continue;
            Map st = item("radio_" + g.id, "radios", g.name + " Radio", 10 * g.id, "go", browseAction("tracks", "genre_id", String.valueOf(g.id)));
            st.put("type", "playlist");
            ((Map) st.get("actions")).put("play", action(cmd("playlistcontrol"), map("cmd", "load", "genre_id", String.valueOf(g.id)), "nowPlaying"));
            rows.add(st);
        }
        // no station found: one row that says so and does nothing, as the server's menus answer
        if (rows.isEmpty()) rows.add(map("text", "Empty", "style", "itemNoAction", "type", "text"));
        return page("item_loop", rows, start, n);
    }

    private Map globalSearch(String term, int start, int n) {
        Map<String, String> s = search(term);
        List<Map> rows = Arrays.asList(
                map("text", "Artists (" + lib.named(lib.artists, s).size() + ")", "actions", map("go", browseAction("artists", "search", term))),
                map("text", "Albums (" + lib.albums(s).size() + ")", "actions", map("go", browseAction("albums", "search", term))),
                map("text", "Songs (" + lib.tracks(s).size() + ")", "actions", map("go", browseAction("tracks", "search", term))));
        Map r = page("item_loop", rows, start, n);
        r.put("title", "Search: " + term);
        return r;
    }

    private static Map doItem(String text, Object[] cmd, Map params, String nextWindow) {
        return map("text", text, "actions", map("do", action(cmd, params, nextWindow)));
    }

    /** The actions for a queue entry (playlist_index), a favorite (item_id) or a library item. */
    private Map contextMenu(Player p, Map<String, String> tag, int start, int n) {
        List<Map> rows = new ArrayList<>();
        String title = "";
        int i = tag.containsKey("playlist_index") ? Library.num(tag.get("playlist_index")) : -1;
        Map.Entry<String, String> e = filters(tag).isEmpty() ? null : filters(tag).entrySet().iterator().next();
        if (p != null && i >= 0 && i < p.queue.size()) {
            Track t = p.queue.get(i);
            title = t.title;
            rows.add(doItem("Play this song", cmd("playlist", "index", i), null, "nowPlaying"));
            rows.add(doItem("Remove from playlist", cmd("playlist", "delete", i), null, "parent"));
            rows.add(doItem("Add to favorites", cmd("favorites", "add"), map("track_id", String.valueOf(t.id)), "parent"));
            rows.add(doItem("Album covers of the artist", cmd("artworks"), map("type", "slideshow", "artist_id", String.valueOf(t.artistId)), null));
        } else if (tag.containsKey("item_id")) {
            Map id = map("item_id", tag.get("item_id"));
            Named f = Library.byId(lib.favorites, Library.num(tag.get("item_id")));
            title = f == null ? "" : f.name;
            rows.add(doItem("Play", cmd("favorites", "playlist", "play"), id, "nowPlaying"));
            rows.add(doItem("Add to end", cmd("favorites", "playlist", "add"), id, "parent"));
            rows.add(doItem("Remove from favorites", cmd("favorites", "delete"), id, "parent"));
        } else if (e != null) {
            for (String[] c : new String[][]{{"Play now", "load", "nowPlaying"}, {"Play next", "insert", "parent"}, {"Add to end", "add", "parent"}})
                rows.add(doItem(c[0], cmd("playlistcontrol"), map("cmd", c[1], e.getKey(), e.getValue()), c[2]));
            rows.add(doItem("Add to favorites", cmd("favorites", "add"), map(e.getKey(), e.getValue()), "parent"));
            title = lib.name(e.getKey(), Library.num(e.getValue()));
        }
        Map r = page("item_loop", rows, start, n);
        if (!title.isEmpty()) r.put("title", title);
        return r;
    }
}
