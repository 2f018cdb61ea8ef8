/*
 * Turns server menu responses (JSON-like maps, lists and Object[] loops) into request commands and
 * display-ready list rows. buildCommand and buildCommandArray flatten an item's "cmd" array and
 * its params into one command list. resolveBrowseType, typeFromCommand, isTypeSupported and
 * buildQuery use that item to pick a category and an optional follow-up query. populateBundle
 * checks a response, reads its base actions, runs prepareItem on at most the first 20 items and
 * packs the results into a Bundle. requestTracks and requestSectionItems send side requests whose
 * results come back through HeaderCallback (which fills a shared header list) and SectionListener
 * (which receives an ItemSection that prepareItem uses for subtitles).
 */
package com.garmerex.android.squeezectrl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.io.EOFException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and nested types; it keeps no state of its own between calls.
 */
public final class ContentHelper {

    /**
     * Response callback for the playlist-window request sent by requestTracks. It shares the
     * headerItems list with that request's context, so the two entries it adds show up in whatever
     * holds that list.
     */
    static final class HeaderCallback extends SqueezeCmd.ResponseCallback {
        private LocalBroadcastManager broadcastManager;
        private ArrayList<HashMap<String, Object>> headerItems;
        HeaderCallback(LocalBroadcastManager broadcastManager, ArrayList<HashMap<String, Object>> items) {
            this.broadcastManager = broadcastManager;
            this.headerItems = items;
        }

        @Override
        public void onSuccess(Object result, Object nothing) {
            // The result is expected to be a map holding an "item_loop" Object[]; a null result
            // adds nothing.
            Map<String, Object> data = (Map<String, Object>)result;
            if (data == null)
                return;

            if (data.containsKey("item_loop")) {
                Object[] rawItems = (Object[]) data.get("item_loop");
                // Needs at least two entries because it copies exactly the last two. For example,
                // a loop of 12 entries yields entries 10 and 11.
                if (rawItems != null && rawItems.length > 1) {
                    // subList is a view over Arrays.asList, so each element is copied into
                    // headerItems one by one in the loop below.
                    List<Object> headers = Arrays.asList(rawItems).subList(rawItems.length - 2, rawItems.length);
                    for (Object header : headers) {
                        headerItems.add((HashMap<String, Object>) header);
                    }
                }
            }
        }

        @Override
        public boolean onFailure(Object message, Object nothing) {
            // Reports the failure as a local broadcast with the error action and a "message" extra
            // instead of passing it back to the caller.
            Intent intent = new Intent("com.garmerex.android.squeezectrl.ERROR_MSG")
                    .putExtra("message", "Error fetching header menu items: " + message.toString());
            broadcastManager.sendBroadcast(intent);
            return true; // done
        }
    }

    /**
     * Single-method callback that receives the built ItemSection from requestSectionItems, or null
     * when the type is not handled or the request fails.
     */
    interface SectionListener {
        void onResult(ItemSection section);
    }

    /**
     * Int constants that select how prepareItem turns an ItemSection entry into a subtitle. OTHER
     * adds neither a text nor a number subtitle.
     */
    static final class SubtitleKind {
        public static final int OTHER = 1;
        public static final int TEXT = 2;
        public static final int NUMBER = 3;
        private static final int[] ALL_VALUES = new int[]{ OTHER, TEXT, NUMBER };
        /**
         * Returns a copy so callers cannot change the shared constant array.
         */
        public static int[] values() {
            return ALL_VALUES.clone();
        }
    }

    /**
     * One page of side-query results (albums, titles or playlist tracks) that prepareItem uses. It
     * matches entries by position and by the id field named in idKey. It then reads the first
     * non-null value among subtitleKeys, handled as subtitleKind says.
     */
    static final class ItemSection {
        public Object[] items;
        String idKey;
        String[] subtitleKeys = null;
        int subtitleKind = SubtitleKind.OTHER;
        BaseListFragment.CategoryType browseType;

        ItemSection(Object[] items, String idKey, String[] stKeys, int stKind, BaseListFragment.CategoryType type) {
            this.items = items;
            this.idKey = idKey;
            this.subtitleKeys = stKeys;
            this.subtitleKind = stKind;
            this.browseType = type;
        }
    }

    /**
     * A preset-slot command plus the name of the base action whose params supply its item
     * arguments. It is Serializable because populateBundle stores a list of these in the Bundle.
     */
    static final class PresetAction implements Serializable {
        Object[] cmd;
        String itemsParams;

        PresetAction(Object[] cmd, String params) {
            this.cmd = cmd;
            this.itemsParams = params;
        }
    }

    /**
     * An item counts as having art when it carries an icon URL or id of its own, or when its
     * window asks for an album-style title.
     */
    private static boolean hasAlbumArt(Map<String, Object> item) {
        if (item == null)
            return false;
        if (item.containsKey("icon") || item.containsKey("icon-id")) {
            return true;
        } else {
            Object window = item.get("window");
            return (window instanceof Map && "album".equals(((Map<String, Object>) window).get("titleStyle")));
        }
    }

    /**
     * The order here is significant: resolveBrowseType switches on indexOf into this list, so 0
     * maps to album, 1 to artist, 2 to genre, 3 to year and 4 to playlist.
     */
    private static final List<String> idKeys = Arrays.asList("album_id", "artist_id", "genre_id", "year", "playlist_id");

    /**
     * Same as buildCommand with no search text, converted to an array for sending. It returns null
     * when the item has no usable "cmd".
     */
    static Object[] buildCommandArray(int server, BaseListFragment.CategoryType type, Map<String, Object> listItem, Map<String, Object> baseActions, long offset, long limit, int requestedItemId, Object... extras) {
        ArrayList<Object> cmd = buildCommand(server, type, listItem, baseActions, offset, limit, requestedItemId, null, extras);

        if (cmd != null) {
            return cmd.toArray();
        } else {
            return null;
        }
    }

    /**
     * Builds the command in this order: the item's cmd words, then start and amount, then
     * "key:value" params, then base itemsParams, then extras, "useContextMenu:1" and the optional
     * search terms. For example, cmd ["browselibrary","items"] with offset 0, limit 10 and params
     * {mode:"albums"} gives ["browselibrary","items",0,10,"mode:albums","useContextMenu:1"].
     */
    static ArrayList<Object> buildCommand(int server, BaseListFragment.CategoryType type, Map<String, Object> listItem, Map<String, Object> baseActions, long offset, long limit, int requestedItemId, String searchText, Object... extras) {
        if (listItem == null)
            return null;
        Object rawCmd = listItem.get("cmd");
        if (!(rawCmd instanceof Object[]))
            return null;
        // Copies the item's array so that appending parameters never changes the cmd stored in
        // listItem.
        ArrayList<Object> cmd = new ArrayList<>(Arrays.asList((Object[]) rawCmd));
        boolean isMyApp = false;
        // MyApps play/add all (myapps,playall -> myapps,play); item_id then gets the requested index appended
        if (server == 1 && cmd.size() > 2) {
            // This rewrite applies only when server equals 1 and cmd[2] is exactly "playall" or
            // "addall". isMyApp then makes the params loop add the requested index to item_id.
            if ("myapps".equals(cmd.get(0))) {
                Object cmd2 = cmd.get(2);
                if ("playall".equals(cmd2)) {
                    cmd.set(2, "play");
                    isMyApp = true;
                } else if ("addall".equals(cmd2)) {
                    cmd.set(2, "add");
                    isMyApp = true;
                }
            }
        }
        // Records the params keys already written, so the itemsParams pass below cannot add a
        // second value for the same key.
        ArrayList<Object> mergedItems = new ArrayList<>();
        if (offset >= 0)
            cmd.add(offset); //start
        if (limit > 0)
            cmd.add(limit); //amount
        // A missing params entry, or the string "fix", is treated as an empty map, so only offset,
        // limit, extras and the fixed flag are added.
        Object mapVal = listItem.get("params");
        if (mapVal == null || mapVal.equals("fix"))
            mapVal = new HashMap<>();
        Map<String, Object> listParams = (Map<String, Object>) mapVal;
        // Copies the keys into an array before looping over them.
        Object[] lpKeys = listParams.keySet().toArray();
        for (Object lpKey : lpKeys) {
            // Null values and the two client-side flags are never sent. Because they also skip
            // mergedItems, the itemsParams pass may still supply those keys.
            if (listParams.get(lpKey) == null || "useContextMenu".equals(lpKey) || "slideshow".equals(lpKey))
                continue;
            // For genre lists the id arrives as playlist_id and is sent as genre_id. mergedItems
            // still records playlist_id, so itemsParams cannot add it again.
            if (type == BaseListFragment.CategoryType.GENRE && "playlist_id".equals(lpKey)) {
                cmd.add("genre_id" + ":" + listParams.get(lpKey));
            } else {
                String suffix = "";
                if (isMyApp) {
                    // Example: item_id "a1b2" with requestedItemId 3 is sent as "item_id:a1b2.3".
                    // With -1 it stays "item_id:a1b2".
                    if ("item_id".equals(lpKey) && requestedItemId != -1)
                        suffix = "." + requestedItemId;
                    cmd.add(lpKey + ":" + listParams.get(lpKey).toString() + suffix); // no space!
                } else {
                    cmd.add(lpKey + ":" + listParams.get(lpKey).toString());
                }
            }
            mergedItems.add(lpKey);
        }
        // add itemsParams
        mapVal = listItem.get("itemsParams");
        // listItem.itemsParams names an entry in baseActions. That entry's map supplies shared
        // parameters for every item in the list.
        if (mapVal != null && baseActions != null) {
            Map<String, Object> itemParams = (Map<String, Object>) baseActions.get(mapVal.toString());
            if (itemParams != null) {
                Object[] ipKeys = itemParams.keySet().toArray();
                for (Object ipKey : ipKeys) {
                    // Params from the item itself win over base itemsParams with the same key,
                    // because keys already in mergedItems are skipped.
                    if (itemParams.get(ipKey) == null || mergedItems.contains(ipKey))
                        continue;
                    cmd.add(ipKey + ":" + itemParams.get(ipKey).toString());
                }
            }
        }
        // Extras are added in the order given, after all key:value parameters.
        if (extras != null && extras.length > 0)
            cmd.addAll(Arrays.asList(extras));

        // Added after extras and before any search terms, whatever the input.
        cmd.add("useContextMenu:1"); // always append

        if (searchText != null && searchText.length() > 0) {
            // rewrite search
            String mainCmd = (String) cmd.get(0);
            // For browselibrary the search type comes from the "mode" param rather than from the
            // command word. For example, mode "artists" gives "_searchType:artists".
            if ("browselibrary".equals(mainCmd) && listItem.get("params") != null)
                // browse library: search type is the browse mode
                mainCmd = ((Map<String, String>)listItem.get("params")).get("mode");
            // do search
            cmd.add("menu_all:1");
            // The three search terms always come last, so the command stays in one fixed order for
            // a given item.
            cmd.add("_searchType:" + mainCmd);
            cmd.add("search:" + searchText);
        }
        // Returns a list the caller may change further; requestSectionItems, for example, rewrites
        // its head.
        return cmd;
    }

    static BaseListFragment.CategoryType resolveBrowseType(Map<String, Object> listItem, Map<String, Object> baseItem, Map<String, Object> baseActions) {
        // The first check finds an "All Songs" entry, either flagged by menuStyle or shown as a
        // browselibrary tracks list with no itemsParams. The && terms bind tighter than ||, so
        // menuStyle "allSongs" alone is enough.
        if (listItem.containsKey("params")) {
            Map<String, Object> params = (Map<String, Object>) listItem.get("params");
            boolean haveParams = params.containsKey("menuStyle") && params.get("menuStyle").equals("allSongs");
            if (haveParams || ((Object[]) listItem.get("cmd"))[0].equals("browselibrary") &&
                    params.containsKey("mode") && params.get("mode").equals("tracks") &&
                            (!listItem.containsKey("itemsParams") || listItem.get("itemsParams") == null)) {
                // "All Songs" from browse menu
                return BaseListFragment.CategoryType.ALL_SONGS;
            }
        }

        // Otherwise the type comes from the parameter keys of the base "more" action. Those keys
        // show what kind of id the list items carry.
        if (baseItem != null && baseItem.containsKey("more")) {
            // based on more > item_params, resolve browsing type (album, artist, track list)
            Object moreMap = ((Map<String, Object>) baseItem.get("more")).get("itemsParams");
            // The more action's itemsParams must be a string key into baseActions; any other value
            // leads to NONE.
            Map<String, Object> moreParams = (moreMap instanceof String) ? (HashMap<String, Object>) baseActions.get(moreMap) : null;
            if (moreParams != null) {
                // When several id keys are present, the one with the highest weight decides. For
                // example, {artist_id, genre_id} gives 90 against 80, so the result is ARTIST.
                Map<String, Integer> weight = new HashMap<>();
                weight.put("album_id", 100);
                weight.put("artist_id", 90);
                weight.put("genre_id", 80);
                weight.put("year", 90);
                weight.put("playlist_id", 100);

                BaseListFragment.CategoryType brType = BaseListFragment.CategoryType.NONE;
                String brKey = null;
                for (String key : moreParams.keySet()) {
                    if (!weight.containsKey(key))
                        continue;
                    // Uses <= so that on equal weights (album_id and playlist_id, or artist_id and
                    // year) the key seen later wins. HashMap iteration order decides which key
                    // that is.
                    if (brKey == null || (int)weight.get(brKey) <= (int)weight.get(key)) {
                        brKey = key;
                        switch (idKeys.indexOf(key)) {
                            case 0: // album
                                brType = BaseListFragment.CategoryType.ALBUM;
                                break;
                            case 1: // artist
                                brType = BaseListFragment.CategoryType.ARTIST;
                                break;
                            case 2: // genre
                                brType = BaseListFragment.CategoryType.GENRE;
                                break;
                            case 3: // year
                                brType = BaseListFragment.CategoryType.YEAR;
                                break;
                            case 4: // playlist_id
                                brType = BaseListFragment.CategoryType.PLAYLIST;
                                break;
                        }
                    }
                }
                // If none of the weighted keys was present, brKey stays null and the result is
                // NONE.
                return (brKey == null ? BaseListFragment.CategoryType.NONE : brType);
            }
        }
        return BaseListFragment.CategoryType.NONE;
    }

    static BaseListFragment.CategoryType typeFromCommand(Map<String, Object> action) {
        // Expects "cmd" to be a non-empty Object[]; its first word, or the browse mode, chooses
        // the category.
        Object[] cmd = (Object[])action.get("cmd");
        String query = (String) cmd[0];
        if (query == null)
            return BaseListFragment.CategoryType.NONE;
        // set appropriate actions
        if (query.equals("browselibrary") && action.containsKey("params")) {
            // For browselibrary the mode param replaces the command word. For example, mode
            // "albums" gives ALBUM.
            query = ((Map<String, String>) action.get("params")).get("mode");
        }
        switch (query) {
            case "titles":
            case "songs":
            case "tracks":
                return BaseListFragment.CategoryType.TRACK;
            case "albums":
                return BaseListFragment.CategoryType.ALBUM;
            case "artists":
                return BaseListFragment.CategoryType.ARTIST;
            case "years":
                return BaseListFragment.CategoryType.YEAR;
            case "genres":
                return BaseListFragment.CategoryType.GENRE;
            case "bmf":
            case "musicfolder":
                return BaseListFragment.CategoryType.FOLDER;
            case "playlists":
                // "playlists" followed by "tracks" lists the tracks inside a playlist, not the
                // playlists themselves.
                if (cmd.length >= 2 && cmd[1].equals("tracks"))
                    return BaseListFragment.CategoryType.PLAYLIST_TRACK;
                return BaseListFragment.CategoryType.PLAYLIST;
            case "playlistTracks":
                return BaseListFragment.CategoryType.PLAYLIST_TRACK;
            case "favorites":
                return BaseListFragment.CategoryType.FAVORITES;
            case "appgallery":
                return BaseListFragment.CategoryType.APP_GALLERY;
            default:
                return BaseListFragment.CategoryType.NONE;
        }
    }

    static void requestTracks(SqueezeCmd server, BaseListFragment.CategoryType type,
                                     int position, Map<String, Object> action, Map<String, Object> baseItem,
                                     ArrayList<HashMap<String, Object>> headerItems, LocalBroadcastManager broadcastManager) {
        // Only playlist-track commands (second word "tracks") send a request; any other action
        // sends nothing.
        Object[] cmd = (Object[])action.get("cmd");
        if (cmd != null && cmd.length > 1 && cmd[1].equals("tracks") ) {
            // fetch from playlist by index, including previous 10 items (from 0 near the top)
            int offset = Math.max(position - 10, 0);
            // With 10 items, position 25 gives offset 15 (items 15 to 24) and position 3 gives
            // offset 0. No search text is passed, and requestedItemId -1 adds no item_id suffix.
            // baseItem fills the baseActions slot for itemsParams lookup.
            Object[] pCmd = buildCommandArray(server.serverId, type, action, baseItem, offset, 10, -1);
            // The header list and broadcast manager travel with the request as its context, and
            // HeaderCallback fills the same headerItems list.
            server.sendCommandTo(new Object[] {headerItems, broadcastManager},
                    new HeaderCallback(broadcastManager, headerItems),
                    pCmd);
        }
    }

    /**
     * Sends a side query for the same list as an album, title or playlist-track request, and gives
     * the result to callback. The caller's command list is changed in place.
     */
    static void requestSectionItems(SqueezeCmd server, BaseListFragment.CategoryType type, ArrayList<Object> command, String sort, SectionListener callback) {
        // Any other category, or a null command, gets null right away and sends nothing.
        if (type != BaseListFragment.CategoryType.ALBUM && type != BaseListFragment.CategoryType.TRACK && type != BaseListFragment.CategoryType.PLAYLIST_TRACK
                || command == null) {
            callback.onResult(null);
            return;
        }
        // Removes leading command words until the first element is a Number (the start index), so
        // the paging and params are kept. idx counts the elements removed.
        int idx = 0;
        while (idx < command.size() && !(command.get(0) instanceof Number)) {
            command.remove(0);
            idx++;
        }
        String subString;
        // Adds the query's own command word(s) at the front and its fixed terms at the end. For
        // example, [0,20,"album_id:5"] for ALBUM with sort "album" becomes
        // ["albums",0,20,"album_id:5","tags:y","sort:album"].
        switch (type) {
            case ALBUM:
                command.add(0, "albums");
                command.add("tags:y");
                subString = "sort:" + sort;
                break;
            case TRACK:
                command.add(0, "titles");
                command.add("sort:albumtrack");
                subString = "tags:AdIrTXY";
                break;
            case PLAYLIST_TRACK:
                command.add(0, "playlists");
                command.add(1, "tracks");
                subString = "tags:AdIlrTXY";
                break;
            default:
                subString = null; // won't be reached!
        }
        // The type's last term (tags or sort) is added only after the switch, so it ends up behind
        // everything else.
        command.add(subString);

        // The anonymous callback reads the category through this final copy.
        final BaseListFragment.CategoryType theType = type;

        server.sendCommand(new SqueezeCmd.ResponseCallback() {
            // Each result loop is paired with the id field and the subtitle keys that prepareItem
            // matches against. Tracks use the artist fields as text, and albums use year as a
            // number.
            @Override
            public void onSuccess(Object result, Object nothing) {
                ItemSection section;
                switch (theType) {
                    case TRACK:
                        section = new ItemSection(
                                (Object[])((Map<String, Object>) result).get("titles_loop"),
                                "track_id",
                                new String[] {"trackartist", "artist"},
                                SubtitleKind.TEXT, theType);
                        break;
                    case PLAYLIST_TRACK:
                        section = new ItemSection(
                                (Object[]) ((Map<String, Object>) result).get("playlisttracks_loop"),
                                "track_id",
                                new String[] {"trackartist", "artist"},
                                SubtitleKind.TEXT, theType);
                        break;
                    default: //ALBUM
                        section = new ItemSection(
                                (Object[]) ((Map<String, Object>) result).get("albums_loop"),
                                "album_id",
                                new String[] {"year"},
                                SubtitleKind.NUMBER, theType);
                        break;
                }
                callback.onResult(section);
            }

            // On failure the listener still gets null, so callers waiting for the section are not
            // left hanging.
            @Override
            public boolean onFailure(Object obj, Object nothing) {
                callback.onResult(null);
                // Returns false, while HeaderCallback.onFailure returns true.
                return false;
            }
        }, command.toArray());
    }

    /**
     * Decides, from the server version and the action, whether the category's special handling
     * applies to this request. A null action always counts as supported.
     */
    static boolean isTypeSupported(BaseListFragment.CategoryType type, Map<String, Object> action, Map<String, Object> baseItems) {
        if (action == null)
            return true;
        ServerManager.ServerVersion ver = ServerManager.getServerVersion();
        // The case labels fall through on purpose. A GENRE outside [760,771) goes on to the ARTIST
        // test, and a failed ARTIST test goes on to the ALBUM/TRACK search test. For example,
        // GENRE on version 780 is true only if params contain "search".
        switch (type) {
            case GENRE:
                if (ver.number >= 760 && ver.number < 771)
                    return true;
            case ARTIST:
                // Below version 754, an artist list whose base itemsParams carries a genre_id
                // counts as supported.
                if (ver.number < 754 && baseItems != null && action.containsKey("itemsParams")) {
                    Object itemsParams = action.get("itemsParams");
                    if ((itemsParams instanceof String) && baseItems.containsKey(itemsParams)) {
                        Map<String, Object> iParams = (Map<String, Object>) baseItems.get(itemsParams);
                        if (iParams.containsKey("genre_id"))
                            return true;
                    }
                }
            case ALBUM:
            case TRACK:
                // Albums and tracks, and any GENRE or ARTIST that reached this case, are supported
                // only when the action's params hold a "search" key.
                return  (action.containsKey("params") && ((Map<String,Object>)action.get("params")).containsKey("search"));
            case PLAYLIST:
                // Playlists are supported only when the second command word is "tracks".
                return (action.containsKey("cmd") && ((Object[])action.get("cmd")).length > 1 &&
                        ((Object[])action.get("cmd"))[1] != null && ((Object[])action.get("cmd"))[1].equals("tracks"));
            default:
                return true;
        }
    }

    /**
     * Returns a one-item probe query (start 0, count 1) for the category, or null when none
     * applies. Servers below 760 always get null.
     */
    static Object[] buildQuery(BaseListFragment.CategoryType type, Map<String, Object> action, String sort) {
        ServerManager.ServerVersion ver = ServerManager.getServerVersion();
        if (ver.number >= 760) {
            switch (type) {
                case ARTIST:
                    return new Object[]{"artists", 0, 1, "tags:Z"};
                case ALBUM:
                    // The "new" album sort breaks out of the switch and so gets no probe. Any
                    // other album list is probed with the caller's sort.
                    if (action.containsKey("params") && ((Map<String, Object>) action.get("params")).containsKey("sort") &&
                            "new".equals(((Map<String, Object>) action.get("params")).get("sort")))
                        break;
                    return new Object[]{"albums", 0, 1, "tags:Z", "sort:" + sort};
                case GENRE:
                    // Genres are probed only from version 771 on; for versions 760 to 770 this
                    // breaks out and returns null.
                    if (ver.number >= 771)
                        return new Object[]{"genres", 0, 1, "tags:Z"};
                    break;
            }
        }

        return null;
    }

    /**
     * Rewrites one raw menu item in place into display fields: text_title and text_subtitle,
     * extras from the matched section entry, viewType, add button, icons. It matches
     * section.items[index] only when its id equals the item's itemsKey param under section.idKey.
     */
    static void prepareItem(Map<String, Object> listItem, String server, int index, boolean hasArt, Map<String, Object> baseActions, boolean multiLine, boolean haveAdd, ItemSection section, int mode, String itemsKey) {
        // An item that already has text_title only gets a viewType: 4 if it is a text area, else 0
        // unless one is set. It then returns without touching text, actions or art.
        if (listItem.containsKey("text_title")) {
            if (listItem.containsKey("isTextArea"))
                listItem.put("viewType", 4);
            else if (!listItem.containsKey("viewType"))
                listItem.put("viewType", 0);
            return;
        }

        String subtitle = "";
        Object subValue = null;
        // The section is matched by the same position, so section.items must be in the same order
        // as the list. An index past the end of the section skips the match.
        if (section != null && itemsKey != null && index != -1 && index < section.items.length) {
            Map<String, Object> aItem = (Map<String, Object>) section.items[index];
            long aId = SqueezeUtils.asLong(aItem.get("id"), -1L);
            if (aId != -1L) {
                Map<String, Object> itemsParams = (Map<String, Object>) listItem.get(itemsKey);
                // Both ids go through asLong with default -1, so a missing or unreadable id on
                // either side never matches.
                if (itemsParams != null && aId == SqueezeUtils.asLong(itemsParams.get(section.idKey), -1L)) {
                    switch (section.subtitleKind) {
                        case SubtitleKind.NUMBER:
                            Object year = null;
                            // Takes the first non-null of the subtitle keys. For albums that is
                            // just "year".
                            for (String key : section.subtitleKeys) {
                                year = aItem.get(key);
                                if (year != null)
                                    break;
                            }

                            long yearValue = SqueezeUtils.asLong(year, -1L);
                            // Years below 1 (such as 0 for unknown) leave no subtitle value; a
                            // real year is kept as a number for later use.
                            if (yearValue < 1L) {
                                subtitle = "";
                                subValue = null;
                            } else {
                                subtitle = "";
                                subValue = yearValue;
                            }
                            break;
                        case SubtitleKind.TEXT:
                            for (String key : section.subtitleKeys) {
                                subValue = aItem.get(key);
                                if (subValue != null)
                                    break;
                            }
                            // A blank string is treated like a missing value.
                            if (subValue != null && ((String) subValue).trim().isEmpty())
                                subValue = null;

                            subtitle = ""; // text
                            if (section.browseType == BaseListFragment.CategoryType.PLAYLIST_TRACK) {
                                String album = (String)aItem.get("album");
                                if (subValue != null)
                                    subtitle += subValue;
                                if (album != null) {
                                    if (subValue != null)
                                        subtitle += " - ";
                                    subtitle += album;
                                }
                            }
                            break;
                    }

                    // The third line and the duration come from the matched section entry, not
                    // from the menu item. When there is no duration, any old duration on the item
                    // is removed.
                    String tertiaryTitle = formatSubtitle(aItem, mode);
                    if (!tertiaryTitle.isEmpty())
                        listItem.put("text_tertiarytitle", tertiaryTitle);
                    Object oDuration = aItem.get("duration");
                    if (oDuration != null)
                        listItem.put("duration", SqueezeUtils.formatDuration(SqueezeUtils.asDouble(oDuration, 0.0)));
                    else
                        listItem.remove("duration");
                }
            }
        }

        // fix multiple separator lines
        Object oText = listItem.get("text");
        // Applies the server's replacement pairs in order before splitting. A replacement that
        // adds "\n" can therefore make a single-line text into two lines.
        if (oText != null) {
            String line = oText.toString();
            String[] lines;
            // do patterns
            Collection<ServerManager.Replacement> patterns = ServerManager.getReplacements();
            if (patterns != null) {
                for ( ServerManager.Replacement rep : patterns ) {
                    // Entries with a null pattern are skipped, not applied.
                    if (rep.pattern != null)
                        line = line.replace(rep.pattern, rep.replacement);
                }
            }

            lines = line.split("\n");

            if (lines.length > 1 && lines[1] != null && !lines[1].isEmpty()) {
                listItem.put("text_title", lines[0]);
                // use subtitle or append line 2
                if (!subtitle.isEmpty()) {
                    listItem.put("text_subtitle", subtitle);
                }
                else {
                    if (subValue != null)
                        lines[1] += " (" + subValue + ")";
                    listItem.put("text_subtitle", lines[1]);
                }
            } else {
                // Without a second line the whole text is the title, and any subValue (such as a
                // year) becomes the subtitle.
                listItem.put("text_title", line);
                if (subValue != null)
                    listItem.put("text_subtitle", String.valueOf(subValue));
            }
        } else {
            // Items with no text are marked as having no action and get an empty title.
            listItem.put("action", "none");
            listItem.put("text_title", "");
        }

        Map<String, Object> actions = (Map<String, Object>) listItem.get("actions");
        // A "do" action with choices becomes a selector row, not a normal tap action.
        if (actions != null && actions.containsKey("do") && ((Map<String, Object>) actions.get("do")).containsKey("choices")) {
            Object[] choices = (Object[]) ((Map<String, Object>) actions.get("do")).get("choices");
            // With several choices, each choice becomes a full command array of its cmd words plus
            // its params as "key:value". These arrays are stored under "items" in choice order,
            // and the original actions are dropped.
            if (choices.length != 1) {
                // multiple choices
                List<Object[]> chTuples = new ArrayList<>();
                Map<String, Object> chAction;
                for (Object choice : choices) {
                    chAction = (Map<String, Object>) choice;
                    ArrayList<Object> cmd = new ArrayList<>(Arrays.asList((Object[]) chAction.get("cmd")));
                    if (chAction.containsKey("params")) {
                        Map<String, Object> params = (Map<String, Object>) chAction.get("params");
                        for (String key : params.keySet()) {
                            cmd.add(key + ":" + params.get(key));
                        }
                    }
                    chTuples.add(cmd.toArray());
                }
                listItem.put("viewType", 3);
                listItem.put("items", chTuples.toArray());
                listItem.remove("actions");
            } else {
                // A single choice is used as the plain "do" action, and the selector fields are
                // removed.
                listItem.remove("choiceStrings");
                listItem.remove("selectedIndex");
                actions.clear();
                actions.put("do", choices[0]);
                listItem.put("viewType", 0);
            }
        } else {
            if (listItem.containsKey("checkbox")) {
                listItem.put("viewType", 5);
            } else if (listItem.containsKey("radio")) {
                listItem.put("viewType", 6);
            } else if (listItem.containsKey("weblink")) {
                // The remaining rows get no add button when the item is styled itemNoAction or
                // uses go as its add action. The same holds when the item has no add action and
                // either the base has none or the item takes input. && binds tighter than ||.
                listItem.put("viewType", 11); // open in browser
            } else if ((listItem.containsKey("style") && "itemNoAction".equals(listItem.get("style"))) ||
                    (listItem.containsKey("addAction") && "go".equals(listItem.get("addAction"))) ||
                    (actions == null || !actions.containsKey("add")) && (!haveAdd || listItem.containsKey("input"))) {
                // Layouts without a button: 1 when a subtitle was set, else 0.
                if (listItem.containsKey("text_subtitle"))
                    listItem.put("viewType", 1);
                else
                    listItem.put("viewType", 0);
            } else {
                // item with add button
                listItem.put("viewType", listItem.containsKey("text_subtitle") ? 1 : 2);
                // has 'more' action?
                Object oMore = (actions != null ? actions.get("more") : null);
                // The menu-style add icon is used when a "more" action exists on the item or the
                // base, unless the item's more is "none". Otherwise the plain add icon is used.
                listItem.put("addButton", (!"none".equals(oMore) && (oMore != null || baseActions != null && baseActions.containsKey("more"))) ? R.drawable.add_n_menu : R.drawable.add);
            }
        }

        // multiLine is only ever set to true here, never removed.
        if (multiLine)
            listItem.put("multiLine", true);

        // Art is shown when the list forces it (hasArt) or when the item has art itself. The
        // "icon" field gets the small-size URL and "bigIcon" the large one.
        if (hasArt || hasAlbumArt(listItem)) {
            Object largeIcon = SqueezeUtils.buildArtworkUrl(server, listItem, SqueezeCtrl.smallIconSize, SqueezeCtrl.smallIconSize, null);
            Object iconBig = SqueezeUtils.buildArtworkUrl(server, listItem, SqueezeCtrl.bigIconSize, SqueezeCtrl.bigIconSize, null);
            // With icon overrides on, search and favorites URLs are replaced by local drawables,
            // for both sizes. Numeric icons (drawable ids) are left as they are.
            if (!(largeIcon instanceof Number) && SqueezeCtrl.iconOverrides && largeIcon != null) {
                String str = largeIcon.toString();
                if (str.contains("search") && !str.contains("Deezer2015")) {
                    largeIcon = R.drawable.menu_search;
                    iconBig = largeIcon;
                } else if (str.contains("favorites")) {
                    largeIcon = R.drawable.menu_favorites;
                    iconBig = largeIcon;
                }
            }
            listItem.put("icon", largeIcon);
            listItem.put("bigIcon", iconBig);
        } else {
            // Without art any icon the server sent is removed, so rows without art show no image.
            listItem.remove("icon");
        }
        listItem.remove("node"); // don't need
    }

    /**
     * Prepares an item without base actions, add button or section. isTextArea goes into the
     * multiLine slot, so it sets multiLine rather than viewType.
     */
    static void prepareSimpleItem(Map<String, Object> listItem, String server, int index, boolean hasArt, boolean isTextArea) {
        prepareItem(listItem, server, index, hasArt, null, isTextArea, false, null, 0, null);
    }

    /**
     * Builds the third-line text for the chosen mode. Mode 1 shows format details and mode 2 shows
     * replay gain; any other mode returns "".
     */
    public static String formatSubtitle(Map<String, Object> listItem, int mode) {
        String subtitle = "";
        switch (mode) {
            case 1: {
                Object oBitRate = listItem.get("bitrate");
                int iSampleRate = SqueezeUtils.asInt(listItem.get("samplerate"), 0);
                int iSampleSize = SqueezeUtils.asInt(listItem.get("samplesize"), 0);
                // add file format info
                if (iSampleSize > 0)
                    subtitle += iSampleSize + "bit";
                // Each part is added only if present. For example, size 24, rate 96000 and bitrate
                // "1411kbps" give "24bit 96000Hz (1411kbps)", while bitrate alone gives just
                // "1411kbps".
                if (iSampleRate > 0) {
                    if (!subtitle.isEmpty())
                        subtitle += " ";
                    subtitle += iSampleRate + "Hz";
                }
                if (oBitRate != null && !oBitRate.toString().isEmpty()) {
                    if (!subtitle.isEmpty())
                        subtitle += " (" + oBitRate + ")";
                    else
                        subtitle += oBitRate;
                }
            }
            break;
            case 2: {
                Object oAlbumRG = listItem.get("album_replay_gain");
                Object oReplaygain = listItem.get("replay_gain");
                // For example, album gain -6.2 and track gain -7.1 give "Album: -6.2dB, Track:
                // -7.1dB"; either part alone is shown without the separator.
                if (oAlbumRG != null)
                    subtitle += "Album: " + oAlbumRG + "dB";
                if (oReplaygain != null) {
                    if (!subtitle.isEmpty())
                        subtitle += ", ";
                    subtitle += "Track: " + oReplaygain + "dB";
                }
            }
            break;
        }
        return subtitle;
    }

    /**
     * Fills bundle from one menu response and returns true only when the response is a slider
     * item. Otherwise it returns false after preparing up to 20 rows. reqIdx tells the caller
     * where later chunks should start in the null-padded list.
     */
    static boolean populateBundle(Bundle bundle, String server, Map<String, Object> response, HashMap<String, Object> action, HashMap<String, Object> baseItem, ItemSection section, int mode) throws EOFException, UnknownHostException {

        // Only this many leading items are prepared here; later rows stay null for the next
        // chunks.
        final int ITEM_REQUEST_CHUNK_SIZE = 20;

        // count is the server's total; item_loop holds only the items returned in this response.
        int listSize = SqueezeUtils.asInt(response.get("count"), 0);
        Object oItemLoop = response.get("item_loop");
        // prevent infinite loops on empty responses
        if (listSize > 0 && (!(oItemLoop instanceof Object[]) || ((Object[])oItemLoop).length == 0))
            throw new EOFException();
        // The empty-loop check runs before the network-error check, so a response that has a count
        // but no items throws EOFException even when it also reports an error.
        if (response.containsKey("networkerror")) {
            Log.e("ContentHelper", response.get("networkerror").toString());
            throw new UnknownHostException(response.get("networkerror").toString());
        }
        Object[] items_result = (Object[])oItemLoop;
        int size = ((items_result != null) ? items_result.length : 0);
        // detect header items (by bottom header items, "Tracks: x" request)
        Object[] cmdArray = (Object[]) action.get("cmd");
        // Playlist-track responses end with two header entries (the ones HeaderCallback collects),
        // so the visible count drops by 2. For example, count 12 gives 10 rows.
        boolean isHeaderProbe = (cmdArray != null && cmdArray.length > 1 && cmdArray[1].equals("tracks") && listSize > 0);
        if (isHeaderProbe) {
            listSize -= 2;
            size = listSize;
        }

        Map<String, Object> window = (Map<String, Object>)response.get("window");
        String windowStyle = "";
        String windowId = "";
        if (window != null) {
            if (window.containsKey("windowStyle")) {
                windowStyle = (String)window.get("windowStyle");
            }
            if (window.containsKey("windowId")) {
                windowId = (String)window.get("windowId");
            }
        }

        // The list is sized to the larger of the total and the returned count, so items fetched
        // later can be set at their own positions.
        int maxSize = Math.max(listSize, size);

        // store multi-line request
        boolean isTextArea = ("text_list".equals(windowStyle) || "multiline_text_list".equals(windowStyle));

        // request album icons
        boolean hasArt = ((cmdArray != null && cmdArray[0].equals("albums")) || windowStyle.equals("icon_list"));

        // Base-level values that apply to every item: whether there is an add action, the base
        // actions, the base window and the itemsParams key used to match section entries.
        boolean haveAdd = false;
        HashMap<String, Object> baseActions = null;
        HashMap<String, Object> baseMap = null;
        HashMap<String, Object> baseWin = null;
        String itemsKey = null;
        Serializable setPresetItems = null;
        if (response.containsKey("base")) {
            baseMap = (HashMap<String, Object>)response.get("base");
            baseWin = (HashMap<String, Object>)baseMap.get("window");
            baseActions = (HashMap<String, Object>) baseMap.get("actions");
            if (baseActions != null) {
                haveAdd = baseActions.containsKey("add");
                Map<String, Object> more = (Map<String, Object>) baseActions.get("more");
                // The itemsParams key comes from "more", or from "add" when there is a base add
                // action, or else from "go".
                if (more == null)
                    more = (Map<String, Object>) baseActions.get((haveAdd ? "add" : "go"));
                if (more != null)
                    itemsKey = (String) more.get("itemsParams");

                ArrayList<Object> setPresetList = new ArrayList<>();
                int slot = 1;
                // Reads preset slots 1 to 6 in order and stops at the first missing one. For
                // example, if slot 3 is missing, slots 4 to 6 are never read. A slot without a cmd
                // or itemsParams is skipped, but the scan goes on.
                while (slot < 7) {
                    if (!baseActions.containsKey("set-preset-" + slot))
                        break;
                    Map<String, Object> sPreset = (Map<String, Object>) baseActions.get("set-preset-" + slot);
                    Object[] presetCmd = (Object[]) sPreset.get("cmd");
                    if (presetCmd != null) {
                        String params = (String) sPreset.get("itemsParams");
                        if (params != null)
                            setPresetList.add(new PresetAction(presetCmd, params));
                    }
                    slot++;
                }
                // Set whenever base actions exist, even if no preset was found (an empty list).
                setPresetItems = setPresetList;
            }
            // An album-style base window turns on art for every row, except for lists whose
            // command word is "tracks".
            if (!hasArt && baseWin != null && baseWin.containsKey("titleStyle") &&
                    baseWin.get("titleStyle").equals("album") && (cmdArray == null || !cmdArray[0].equals("tracks"))) {
                hasArt = true;
            }
        }
        // Starts with maxSize null entries, which keeps positions fixed for later chunks.
        ArrayList<HashMap<String, Object>> listItems = new ArrayList<>(Arrays.asList((HashMap<String, Object>[]) new HashMap[maxSize]));

        // Only the first 20 returned items are prepared; the rest keep their null entries.
        if (listSize > 0 && size > 0) {
            for (int i = 0; i < size; i++) {
                if (i < ITEM_REQUEST_CHUNK_SIZE) {
                    HashMap<String, Object> listItem = (HashMap<String, Object>)items_result[i];
                    // slider handling
                    Map<String, Object> itemActions = (HashMap<String, Object>) listItem.get("actions");
                    // A slider item ends the processing: the bundle gets only that item (titled
                    // with the base item's text) and true is returned. The title, list and flags
                    // are not written.
                    if (itemActions != null && itemActions.containsKey("do") && listItem.containsKey("slider")) {
                        if (baseItem != null)
                            listItem.put("text", baseItem.get("text"));
                        bundle.putSerializable("item", listItem);
                        return true; // done
                    }
                    // check items for artwork until one has it
                    if (!hasArt) {
                        // Once an item has art, hasArt stays true, so every later item in this
                        // chunk is prepared with art.
                        hasArt = hasAlbumArt(listItem);
                    }
                    // The position i is passed so prepareItem can match the section entry at the
                    // same position.
                    prepareItem(listItem, server, i, hasArt, baseActions, isTextArea, haveAdd, section, mode, itemsKey);
                    listItems.set(i, listItem);
                }
            }
        }
        // With no window of its own, the response takes the base window, and that window is
        // written back into response.
        if (window == null && baseMap != null) {
            window = baseWin;
            // add base/window entry
            response.put("window", window);
        }

        // The title comes first from the base item's text, then from a response title, then from
        // the window's text.
        String title = ((String) baseItem.get("text"));
        if (response.containsKey("title"))
            title = ((String) response.get("title"));

        // A textarea in the window is shown as an extra text item when the list is short. Lists of
        // 5 or more items ignore it.
        if (window != null) {
            // show custom window text
            if (window.containsKey("text"))
                title = (String) window.get("text");
            // show custom text (in textarea)
            if (window.containsKey("textarea")) {
                // fix escaped chars
                String text = ((String) window.get("textarea")).replace("\\n", "\n");
                // A literal backslash-n in the textarea is turned into a real line break before
                // trimming.
                text = text.trim();
                // An empty list is replaced by a single small-text item, and the action is marked
                // as a context menu so the caller treats it that way.
                if (listSize == 0) {
                    // a) empty text area
                    listItems.clear();
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("actions", "none");
                    item.put("text_title", text);
                    item.put("isSmallText", true);
                    item.put("multiLine", true);
                    ContentHelper.prepareSimpleItem(item, server, 0, false, true);
                    listItems.add(item);
                    // mark the request as context menu
                    HashMap<String, Object> params = (HashMap<String, Object>)action.get("params");
                    // Creates params when the action has none, so the flag can always be set. This
                    // changes the action stored in the bundle.
                    if (params == null) {
                        params = new HashMap<>();
                        action.put("params", params);
                    }
                    params.put("isContextMenu", 1);
                } else if (listSize < 5) {
                    // b) text area above a short list
                    HashMap<String, Object> item = new HashMap<>();
                    // A list of 1 to 4 items gets the text item put at position 0, which moves
                    // every later index by one.
                    item.put("actions", "none");
                    item.put("text_title", text);
                    item.put("isTextArea", true);
                    item.put("multiLine", true);
                    ContentHelper.prepareSimpleItem(item, server, 0, false, true);
                    // prepareSimpleItem returned early because text_title was set, so this item
                    // only got viewType 4 from isTextArea.
                    listItems.add(0, item);
                }
            }
        }

        // remove existing CR/LFs for 1-line layout
        title = title.replace("\n", " - ");

        // The title has had its line breaks replaced with " - ".
        bundle.putString("title", title);
        bundle.putSerializable("baseItem", baseItem);
        // reqIdx is where the next chunk request should start: the returned count if below 20,
        // else 20. For example, size 8 gives 8 and size 57 gives 20.
        if (size < ITEM_REQUEST_CHUNK_SIZE) //only request missing items (first 20 get already returned)
            bundle.putInt("reqIdx", size);
        else
            bundle.putInt("reqIdx", ITEM_REQUEST_CHUNK_SIZE);
        bundle.putSerializable("list", listItems);
        bundle.putSerializable("action", action);
        // May be null when the response had no base actions.
        bundle.putSerializable("baseActions", baseActions);
        if (setPresetItems != null)
            bundle.putSerializable("setPresetItems", setPresetItems);
        bundle.putBoolean("hasArt", hasArt);
        bundle.putBoolean("haveAdd", haveAdd);
        // Stored under "multiLine", so the caller applies the text-list style to the rows it
        // fetches later.
        bundle.putBoolean("multiLine", isTextArea);
        bundle.putString("windowId", windowId);
        bundle.putString("itemsKey", itemsKey);
        // false means the caller should show the list and go on requesting items from reqIdx.
        return false; // not done yet
    }
}
