/*
 * Keeps a local copy of the selected player's current playlist and keeps it in step with server
 * status events. Rows start as null placeholders sized to the server's track count.
 * SelectionTracker reports inserted ranges, which are fetched with a status command and filled in
 * by statusCallback, and removed rows, whose cached list icon is evicted. Local edits such as move
 * and delete change the rows at once, ask the server to do the same, and queue a marker in
 * pendingChanges so onEvent treats the next timestamp change as already applied. All state is
 * static and shared, track rows are guarded by trackLock, and results go out as local broadcasts;
 * the constructor must run first, since it sets the broadcast manager, preferences and tracker the
 * static methods use.
 */
package com.garmerex.android.squeezectrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.server.PlayerStatus;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The callbacks from SqueezeCmd (onEvent) and SelectionTracker (onRemoved, onInserted) are
 * instance methods, but they act only on static state, so every instance shares one playlist.
 */
public final class PlaylistManager implements SqueezeCmd.StateListener, SelectionTracker.Callback {

    private static final String TAG = "PlaylistManager";

    /**
     * Category added to every broadcast sent here except PLAYLIST_SIZE_CHANGE; reloadReceiver
     * ignores intents that lack it.
     */
    private static final String EVENT_PLAYLIST_MANAGER = "com.garmerex.android.squeezectrl.EVENT_PLAYLIST_MANAGER";
    private static final String RELOAD_PLAYLIST = "com.garmerex.android.squeezectrl.RELOAD_PLAYLIST";
    private static final String REORDER = "com.garmerex.android.squeezectrl.REORDER";

    // Track rows of the current playlist, null until loaded
    private static final ArrayList<Object> tracks = new ArrayList<>();
    /**
     * Guards the rows in tracks; acquireReadLock lets outside callers hold it across several
     * reads.
     */
    private static final ReentrantReadWriteLock trackLock = new ReentrantReadWriteLock();

    // One entry per local playlist change, consumed by the next timestamp change from the server
    private static final ConcurrentLinkedQueue<Boolean> pendingChanges = new ConcurrentLinkedQueue<>();
    /**
     * Created once with this manager as its callback and told of every append, removal, clear and
     * added range, so its indexes match those of tracks.
     */
    private static SelectionTracker listUpdater;
    private static SharedPreferences prefs;

    static LocalBroadcastManager broadcastManager;

    static ServerManager serverManager;
    static SqueezeCmd.NotifyQueue primaryChannel, secondaryChannel;
    /**
     * -1 means no current track. Set from the server's playlistCurIndex and shifted down by local
     * deletes of earlier rows; read and written outside trackLock.
     */
    private static int currentIndex = -1;
    /**
     * Track count reported by the server. loadWindow never pads past it, and at zero
     * statusCallback drops replies.
     */
    private static int playlistSize;
    /**
     * Last playlist timestamp seen; onEvent treats any different value as a playlist change, so
     * after reset's zero the next non-zero timestamp counts as one.
     */
    private static double timeStamp;
    /**
     * Duration from the last status that had status data, 0 when there was none.
     */
    private static double duration;
    /**
     * Replaced with the status's actions map on every event for the selected player; may be null.
     */
    static HashMap<String, Object> serverActions;

    /**
     * Turns a status reply's playlist_loop into display rows, placing entry i at start + i, where
     * start is read as the index of the first entry.
     */
    private static SqueezeCmd.ResponseCallback statusCallback = new SqueezeCmd.ResponseCallback() {

        @Override
        public void onSuccess(Object result, Object start) {
            try {
                // A reply that arrives after the playlist was cleared (size 0) is dropped, so
                // stale rows are not added back.
                if (playlistSize == 0 || start == null) return;
                SqueezeCmd cmd = ServerManager.getSqueezeCmd();
                if (cmd == null) return;

                @SuppressWarnings("unchecked")
                final Map<String, Object> res = (Map<String, Object>)result;
                final Object[] entries = (Object[])res.get("playlist_loop");
                // A reply without playlist_loop changes no rows but still reaches the
                // PLAYLIST_RETURN broadcast.
                final Object[] data = entries!= null ? entries : new Object[0];
                final int infoType = prefs.getInt("playlistTrackInfoType", 0);

                final int first = ((Number)start).intValue();

                final String baseUrl = cmd.getBaseUrl();
                Map<String,Object> row;

                // Held across the whole loop so readers never see a partly stored batch;
                // listUpdater.add is also called under it.
                trackLock.writeLock().lock();

                try {
                    for (int i = 0, len = data.length; i < len; i++) {
                        row = (Map<String, Object>)(data[i]);
                        // A null entry still takes its slot as a row marked noAction, so the later
                        // entries keep their indexes.
                        if (row == null) {
                            // placeholder for a missing entry
                            row = new HashMap<>();
                            row.put("song_title", "");
                            row.put("song_subtitle", "");
                            row.put("song_tertiarytitle", "");
                            row.put("noAction", 1);
                            // When the slot does not exist yet, the row is appended and
                            // listUpdater is told of one more row; otherwise the existing
                            // placeholder is replaced in place.
                            if (PlaylistManager.tracks.size() <= first + i) {
                                PlaylistManager.tracks.add(row);
                                listUpdater.add();
                            } else {
                                PlaylistManager.tracks.set((first + i), row);
                            }
                            continue;
                        }
                        final int index = first + i;
                        final String title = (String)row.get("title");
                        row.put("song_title", title);
                        // trackartist wins over artist. Example: trackartist "A" and album "B"
                        // give song_subtitle "A - B" and text "Title\nA - B"; with no artist it is
                        // just "B"; with neither, text is the title alone.
                        String subtitle = (String)row.get("trackartist");
                        if (subtitle == null) subtitle = (String)row.get("artist");
                        final String album = (String)row.get("album");

                        String artistAlbum = "";
                        if (subtitle != null) artistAlbum += subtitle;
                        if (album != null) {
                            if (subtitle != null) artistAlbum += " - ";
                            artistAlbum += album;
                        }

                        row.put("song_subtitle", artistAlbum);
                        row.put("text", title + (artistAlbum.isEmpty() ? "" : "\n" + artistAlbum));

                        // The raw duration is replaced by its formatted string, so from here on
                        // this key holds display text; a missing duration leaves no key.
                        final Object durationObj = row.get("duration");
                        if (durationObj != null)
                            row.put("duration", SqueezeUtils.formatDuration(SqueezeUtils.asDouble(durationObj, 0.0)));
                        else
                            row.remove("duration");

                        // The third line depends on the playlistTrackInfoType preference, read
                        // once per reply; an empty result still stores "", so the key is always
                        // present on loaded rows.
                        subtitle = ContentHelper.formatSubtitle(row, infoType);
                        if (!subtitle.isEmpty()) {
                            row.put("song_tertiarytitle", subtitle);
                        } else
                            row.put("song_tertiarytitle", "");

                        @SuppressWarnings("unchecked")
                        Map<String,Object> params = row.containsKey("params") ? (Map<String,Object>)row.get("params") : null;
                        if (params == null) {
                            params = new HashMap<>();
                            row.put("params", params);
                        }

                        // push in row's index so we can always get it
                        params.put("playlist_index", index);

                        int iconWidth, iconHeight;

                        // Four artwork URLs are built from the same row, one for each display
                        // size.
                        iconWidth = iconHeight = SqueezeCtrl.coverArtSize;
                        row.put("coverArt", SqueezeUtils.buildArtworkUrl(baseUrl, row, iconWidth, iconHeight, null));

                        iconWidth = iconHeight = SqueezeCtrl.mediumArtSize;
                        row.put("mediumArt",  SqueezeUtils.buildArtworkUrl(baseUrl, row, iconWidth, iconHeight, null));

                        iconWidth = iconHeight = SqueezeCtrl.bigIconSize;
                        row.put("bigIcon",  SqueezeUtils.buildArtworkUrl(baseUrl, row, iconWidth, iconHeight, null));

                        iconWidth = iconHeight = SqueezeCtrl.iconSize;
                        row.put("icon",  SqueezeUtils.buildArtworkUrl(baseUrl, row, iconWidth, iconHeight, null));

                        // Same append-or-replace rule as for placeholder rows.
                        if (PlaylistManager.tracks.size() <= index) {
                            PlaylistManager.tracks.add(row);
                            listUpdater.add();
                        } else {
                            PlaylistManager.tracks.set(index, row);
                        }

                    }
                } catch (Exception e) {
                    // An error on one entry stops the loop but keeps the rows already stored; the
                    // lock is released and PLAYLIST_RETURN is still sent.
                    Log.e(TAG, "", e);
                } finally {
                    trackLock.writeLock().unlock();
                }

                // now it's loaded, inform requester to update the list
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_RETURN")
                        .addCategory(EVENT_PLAYLIST_MANAGER));
            } catch(Exception e) {
                // Errors outside the loop, such as a result that is not a map, end here and report
                // PLAYLIST_ERROR instead of PLAYLIST_RETURN.
                Log.e(TAG, "Error building playlist:", e);
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_ERROR")
                        .addCategory(EVENT_PLAYLIST_MANAGER).putExtra("message", "Error building current playlist: " + e.toString()));
            }
        }

        @Override
        public boolean onFailure(Object result, Object start) {
            // Includes the failure result in the message when there is one; rows already loaded
            // are left as they are.
            final String msg = result != null ? "Error retrieving current playlist: " + result.toString() : "Error retrieving current playlist";
            Log.e(TAG, msg);
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_ERROR")
            .addCategory(EVENT_PLAYLIST_MANAGER).putExtra("message", msg));
            return false;
        }

    };

    /**
     * The broadcast manager and tracker are created only by the first instance, but the
     * preferences, serverManager and both notify channels are replaced, and this instance's
     * reloadReceiver registered, on every construction.
     */
    public PlaylistManager(Context context, ServerManager serverManager) {
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(context);
        if (listUpdater == null)
            listUpdater = new SelectionTracker(PlaylistManager.this, 100);
        prefs = PreferenceHelper.getPreferences(context);
        IntentFilter flt = new IntentFilter();
        flt.addCategory(EVENT_PLAYLIST_MANAGER);
        flt.addAction(RELOAD_PLAYLIST);
        broadcastManager.registerReceiver(reloadReceiver, flt);
        PlaylistManager.serverManager = serverManager;
        primaryChannel = ServerManager.addNotifyListener(0, 1, this, "PlaylistManager");
        secondaryChannel = ServerManager.addNotifyListener(1, 1, this, "PlaylistManager");
    }

    /**
     * Only a RELOAD_PLAYLIST intent carrying the manager's category triggers reloadPlaylist.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Set<String> caterories = intent.getCategories();
            final String action = intent.getAction();
            if (caterories.contains(EVENT_PLAYLIST_MANAGER)) {
                if (RELOAD_PLAYLIST.equals(action))
                    reloadPlaylist();
            }
        }
    };

    /**
     * Returns null for an unloaded row and, after logging a warning, for an index outside the
     * list. The map returned is the stored row itself.
     */
    public static Map<String, Object> getTrack(int index) {
        trackLock.readLock().lock();
        try {
            return (Map<String, Object>)tracks.get(index);
        } catch (Exception e) {
            Log.w(TAG, "getTrack error: " + e.getMessage());
        } finally {
            trackLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Each call must be paired with releaseReadLock on the same thread. While it is held, every
     * write here (move, delete, reload, window padding, status replies, player events) waits.
     */
    public static void acquireReadLock() {
        trackLock.readLock().lock();
    }

    /**
     * Must follow acquireReadLock on the same thread; ReentrantReadWriteLock throws
     * IllegalMonitorStateException when that thread holds no read lock.
     */
    public static void releaseReadLock() {
        trackLock.readLock().unlock();
    }

    /**
     * Sends the move to the server, then moves the row at newIndex to position oldIndex locally by
     * cutting the tail at oldIndex and appending the row and then the tail. Example: rows A B C D
     * with oldIndex 1 and newIndex 3 become A D B C; oldIndex 2 and newIndex 0 give B C A D.
     * newIndex must be a valid row index.
     */
    static void moveTrack(int oldIndex, final int newIndex) {
        if (oldIndex == newIndex || oldIndex < 0 || oldIndex >= tracks.size()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;
        trackLock.writeLock().lock();
        try {
            cmd.movePlaylistItem(newIndex, oldIndex);
            Object moved = tracks.remove(newIndex);
            List exposedRegion = tracks.subList(oldIndex, tracks.size());
            List copy = new ArrayList(exposedRegion);
            exposedRegion.clear();
            tracks.add(moved);
            tracks.addAll(copy);
        } finally {
            trackLock.writeLock().unlock();
        }
        // Marks the change as local so the server's next timestamp change keeps the rearranged
        // rows instead of rebuilding them.
        pendingChanges.add(true);
        broadcastManager.sendBroadcast(new Intent(REORDER).addCategory(EVENT_PLAYLIST_MANAGER));
    }

    /**
     * Read without trackLock; -1 when nothing is current.
     */
    public static int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Counts null placeholders too, so it follows the padded length, not how many rows have
     * loaded.
     */
    public static int getTrackCount() {
        trackLock.readLock().lock();
        try {
            return tracks.size();
        } finally {
            trackLock.readLock().unlock();
        }
    }

    /**
     * Appends size null placeholders, after emptying the list when clearFirst is set, and reports
     * the new range to listUpdater. Callers hold the write lock. Example: resetTracks(120, true)
     * leaves 120 nulls; resetTracks(20, false) on 100 rows leaves 120. A negative size throws
     * NegativeArraySizeException.
     */
    private static void resetTracks(int size, boolean clearFirst) {
        if (clearFirst) {
            tracks.clear();
            listUpdater.clear();
        }
        tracks.addAll(Arrays.asList(new Object[size]));
        listUpdater.addRange(size, 0);
    }

    /**
     * Makes sure rows exist for one window and passes the window to listUpdater. Example:
     * windowSize 50 and windowIndex 2 span 100 to 150; with playlistSize 120 the end becomes 120,
     * and a 100-row list gains 20 nulls and a PLAYLIST_SIZE_CHANGE with size 120. Products are
     * computed in long, then cast to int.
     */
    public static void loadWindow(final long windowIndex, final int windowSize, final boolean refresh) {
        if (windowIndex < 0) return;
        final int windowStart = (int)(windowIndex * windowSize);
        final int windowEnd = (int)((windowIndex+1) * windowSize);
        final int newEnd = windowEnd <= PlaylistManager.playlistSize ? windowEnd : PlaylistManager.playlistSize; // whichever is lower
        trackLock.writeLock().lock();
        try {
            if (newEnd > PlaylistManager.tracks.size()) {
                resetTracks(newEnd - PlaylistManager.tracks.size(), false); // pad
                broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_SIZE_CHANGE")
                            .putExtra("size", PlaylistManager.tracks.size()));
            }

            // Runs even when nothing was padded, with refresh passed through, so a window over
            // existing rows still reaches the tracker.
            listUpdater.extendSelection(windowStart, newEnd, refresh);
        } finally {
            trackLock.writeLock().unlock();
        }
    }


    /**
     * Unlike the PLAYLIST_CHANGE sent from onEvent, this one has no oldTimeStamp or isLocal extra.
     * A non-null target adds a second category, so only receivers whose filter lists both
     * categories get it.
     */
    static void broadcastChange(final String target) {
        Intent intent = new Intent("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE")
        .addCategory(EVENT_PLAYLIST_MANAGER).putExtra("index", currentIndex)
        .putExtra("newTimeStamp", timeStamp);
        if (target != null) intent.addCategory(target);
        if (broadcastManager != null) broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sorts the caller's array in place and removes rows from the highest index down, so each
     * lower index still points at its original row. Example: {5, 2} with currentIndex 6 removes
     * row 5, then row 2, leaving currentIndex 4 and playlistSize two lower. An index outside the
     * list throws from tracks.remove once the lock is released, before anything is sent.
     */
    static void deleteTracks(final int[] indexes) {
        if (indexes == null) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;
        trackLock.writeLock().lock();
        try {
            // first sort in ascending order
            Arrays.sort(indexes);

            // now delete from end to start
            for (int i = indexes.length -1; i >= 0; --i) {
                final int index = indexes[i];
                tracks.remove(index);
                listUpdater.removeAt(index);
                // currentIndex moves down when a row before it is removed, loaded or not.
                if (index < currentIndex)
                    currentIndex--;
                playlistSize--;
            }
        } finally {
            trackLock.writeLock().unlock();
        }

        // delete on the server in descending order so that the remaining indexes stay valid
        if (cmd.hasPlayerState && cmd.playerId != null && indexes != null) {
            Arrays.sort(indexes);
            ArrayList<Object> items = new ArrayList<>();
            for (int i = indexes.length-1; i >= 0; i--)
                items.add(cmd.buildRequest(cmd.playerId, null, null, new Object[] { "playlist", "delete", indexes[i] }));
            cmd.sendBatch(items);
        }

        pendingChanges.add(true);
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.DELETE").addCategory(EVENT_PLAYLIST_MANAGER));
    }

    /**
     * Uses the server's track count, so it is true even before any row has loaded.
     */
    static boolean hasTracks() {
        trackLock.readLock().lock();
        try {
            return playlistSize > 0;
        } finally {
            trackLock.readLock().unlock();
        }
    }

    /**
     * Sends nothing unless a player with state and an id is selected.
     */
    static void savePlaylist(final String saveName) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerState || cmd.playerId == null) return;
        cmd.sendCommand(null, new Object[] { "playlist", "save", saveName });
    }

    /**
     * Leaves currentIndex alone; onEvent picks up the new index from the next status.
     */
    static void jumpToIndex(int index) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData() || !cmd.hasPlayerState || cmd.playerId == null) return;
        cmd.sendCommand(null, new Object[] { "playlist", "index", index });
    }

    public static double getDuration() {
        return duration;
    }

    static void broadcastPlaylistChange() {
        broadcastChange(null);
    }

    /**
     * The target is currentIndex+1 for a later row and currentIndex for an earlier one, since
     * taking out a row before the current track moves that track down by one. Example: current 4,
     * row 7 goes to 5; row 2 goes to 4. Does nothing without a current track.
     */
    static void moveAfterCurrent(int index) {
        if (currentIndex < 0) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;
        cmd.movePlaylistItem(index, index > currentIndex ? currentIndex+1 : currentIndex);
    }

    /**
     * With an empty local list the album is played instead of added, so playback starts. The count
     * includes placeholders, so it follows the size reported by the last status event.
     */
    public static void addAlbum(String albumId) {
        if (albumId == null || albumId.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;
        if (getTrackCount() == 0) {
            ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "album_id:" + albumId });
        } else {
            ServerManager.getSqueezeCmd().sendPlaylistControl("add", new Object[] { "album_id:" + albumId });
        }
    }

    public static HashMap<String, Object> getServerActions() {
        return serverActions;
    }

    /**
     * Same rule as addAlbum, but a non-empty list gets an insert.
     */
    public static void insertAlbum(String albumId) {
        if (albumId == null || albumId.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;
        if (getTrackCount() == 0) {
            ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "album_id:" + albumId });
        } else {
            ServerManager.getSqueezeCmd().sendPlaylistControl("insert", new Object[] { "album_id:" + albumId });
        }
    }

    /**
     * Empties only the local copy; clearServerPlaylist is the server side. Pending markers are
     * dropped first, so the next timestamp change is treated as coming from elsewhere.
     */
    static void clearPlaylist() {
        pendingChanges.clear();
        trackLock.writeLock().lock();
        try {
            tracks.clear();
            listUpdater.clear();
            playlistSize = 0;
            broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_SIZE_CHANGE").putExtra("size", 0));
        } finally {
            trackLock.writeLock().unlock();
        }
        currentIndex = -1;
    }

    public static void playTrack(String id) {
        if (id == null || id.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;
        ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "track_id:" + id });
    }

    /**
     * An out-of-range index returns before anything is sent to the server. currentIndex shifts
     * down for a row before it, loaded or not.
     */
    static void deleteTrack(final int index) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;
        trackLock.writeLock().lock();
        try {
                if (index < 0 || index >= tracks.size()) return;
                tracks.remove(index);
                listUpdater.removeAt(index);
                if (index < currentIndex)
                    currentIndex--;
                playlistSize--;
        } finally {
            trackLock.writeLock().unlock();
        }
        // The local row is removed and the marker queued even when no delete goes to the server.
        if (cmd.hasPlayerState && cmd.playerId != null) {
            cmd.sendCommand(null, new Object[] { "playlist", "delete", index });
        }
        pendingChanges.add(true);
        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.DELETE").addCategory(EVENT_PLAYLIST_MANAGER));
    }

    /**
     * True only while connected and the command object holds status data.
     */
    static boolean isPlaying() {
        if (!ServerManager.isConnected()) return false;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        return cmd != null && cmd.hasStatusData();

    }

    public static void playAlbum(String albumId) {
        if (albumId == null || albumId.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;
        ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "album_id:" + albumId });
    }

    /**
     * Replaces every row with a null placeholder at the current server count, so each row must be
     * fetched again. Pending markers are cleared first, so a later timestamp change is treated as
     * coming from elsewhere.
     */
    public static void reloadPlaylist() {
        pendingChanges.clear();
        trackLock.writeLock().lock();
        try {
            resetTracks(playlistSize, true);
        } finally {
            trackLock.writeLock().unlock();
        }
    }

    /**
     * Plays instead of adding when the local list is empty, as in addAlbum.
     */
    public static void addTrack(final String id) {
        if (id == null || id.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;

        if (getTrackCount() == 0)
            ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "track_id:" + id });
        else
            ServerManager.getSqueezeCmd().sendPlaylistControl("add", new Object[] { "track_id:" + id });
    }

    /**
     * Zeroing timeStamp makes the next non-zero server timestamp a playlist change, which takes
     * currentIndex from that status.
     */
    public static void reset() {
        clearPlaylist();
        timeStamp = 0;
        duration = 0;
    }

    /**
     * Plays instead of inserting when the local list is empty.
     */
    public static void insertTrack(final String id) {
        if (id == null || id.isEmpty()) return;
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerData()) return;

        if (getTrackCount() == 0)
            ServerManager.getSqueezeCmd().sendPlaylistControl("play", new Object[] { "track_id:" + id });
        else
            ServerManager.getSqueezeCmd().sendPlaylistControl("insert", new Object[] { "track_id:" + id });
    }

    /**
     * The status copy from the command object, or null when there is no command object.
     */
    static Map<String, Object> getCurrentSong() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        return cmd != null ? cmd.getStatusCopy() : null;
    }

    static Map<String, Object> getNextSong() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        return cmd != null ? cmd.getTrackInfo() : null;
    }

    /**
     * Local rows are rebuilt when the next status reports the new size, not here.
     */
    static void clearServerPlaylist() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasPlayerState || cmd.playerId == null) return;
        cmd.sendCommand(null, new Object[] { "playlist", "clear" });
    }

    // Replaces the current track row with the player status, returns whether anything visible changed
    private static boolean refreshCurrentTrack() {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null || !cmd.hasStatusData()) return false;

        trackLock.writeLock().lock();

        try {
            // Nothing is replaced when no current row is in range or the row has not loaded yet.
            if (currentIndex < 0 || currentIndex >= tracks.size()) return false;

            Map<String,Object> track = (Map<String,Object>)tracks.get(currentIndex);
            final Map<String,Object> status = cmd.getStatusCopy();
            final String baseUrl = cmd.getBaseUrl();

            if (track == null) return false;

            final int infoType = prefs.getInt("playlistTrackInfoType", 0);

            int iconWidth, iconHeight;

            String currentText = (String)status.get("text");
            if (currentText == null) currentText = "";
            final String oldText = (String)track.get("text");
            // isDifferent collects changes to text, playlist index, rating and the coverArt and
            // mediumArt URLs; changed starts true and is lowered to isDifferent only when the
            // bigIcon URL is unchanged.
            boolean isDifferent = !currentText.equals(oldText == null ? "" : oldText);
            // A text "Song\nArtist - Album" gives title "Song" and subtitle "Artist - Album"; a
            // single line sets only the title, and any lines after the second are ignored.
            String[] split = currentText.split("\n");
            boolean changed = true;
            if (split.length > 1 && split[1] != null) {
                status.put("song_title", split[0]);
                status.put("song_subtitle", split[1]);
            } else {
                status.put("song_title", currentText);
            }
            final String tertiary = ContentHelper.formatSubtitle(status, infoType);
            if (!tertiary.isEmpty())
                status.put("song_tertiarytitle", tertiary);
            // The params map is copied before it is edited. A status index of 0 is read as missing
            // and the row's old index is kept. Example: status 0 and old 3 marks the row as
            // different but stores 3.
            if (status.containsKey("params") && track.containsKey("params")) {
                @SuppressWarnings("unchecked")
                Map<String,Object> trackParams = (Map<String,Object>)track.get("params");
                @SuppressWarnings("unchecked")
                Map<String,Object> params = new HashMap<>((Map<String,Object>)status.get("params"));
                status.put("params", params);
                int newIndex = SqueezeUtils.asInt(params.get("playlist_index"), 0);
                int oldIndex = SqueezeUtils.asInt(trackParams.get("playlist_index"), 0);
                if (newIndex != oldIndex) isDifferent = true;
                if (newIndex == 0) {
                    params.put("playlist_index", oldIndex);
                }
            }

            Object newRating = status.get("trackRating");
            Object oldRating = track.get("trackRating");
            // A rating that appears, disappears or changes counts as a difference.
            if (newRating != null ? !newRating.equals(oldRating) : oldRating != null) isDifferent = true;

            iconWidth = iconHeight = SqueezeCtrl.coverArtSize;
            Object newUrl = SqueezeUtils.buildArtworkUrl(baseUrl, status, iconWidth, iconHeight, null);
            status.put("coverArt", newUrl);
            if (!newUrl.equals(track.get("coverArt"))) isDifferent = true;

            iconWidth = iconHeight = SqueezeCtrl.mediumArtSize;
            newUrl = SqueezeUtils.buildArtworkUrl(baseUrl, status, iconWidth, iconHeight, null);
            status.put("mediumArt", newUrl);
            if (!newUrl.equals(track.get("mediumArt"))) isDifferent = true;

            iconWidth = iconHeight = SqueezeCtrl.bigIconSize;
            newUrl = SqueezeUtils.buildArtworkUrl(baseUrl, status, iconWidth, iconHeight, null);
            status.put("bigIcon", newUrl);
            // A matching bigIcon URL passes the decision to isDifferent; a new one reports a
            // change whatever else matched.
            if (newUrl.equals(track.get("bigIcon"))) changed = isDifferent;

            iconWidth = iconHeight = SqueezeCtrl.iconSize;
            // The list icon URL is refreshed but never compared.
            status.put("icon", SqueezeUtils.buildArtworkUrl(baseUrl, status, iconWidth, iconHeight, null));

            // contextItems carry over only when the row is unchanged; otherwise the status's own
            // value, if any, stays.
            if (!changed)
                status.put("contextItems", track.get("contextItems"));

            // tracknum and year always come from the loaded row, replacing whatever the status
            // holds.
            status.put("tracknum", track.get("tracknum"));

            status.put("year", track.get("year"));

            // The status map becomes the row, so keys that were only in the old row and are not
            // copied above are dropped.
            tracks.set(currentIndex, status);
            return changed;
        } finally {
            trackLock.writeLock().unlock();
        }
    }

    /**
     * Handles each notify for the selected player and ignores events for any other player. Steps
     * run in order: size, timestamp, then index or duration, then a refresh of the current row.
     * Once updateNow is set, the later broadcasting steps are skipped.
     */
    @Override
    public void onEvent(int cmdIndex, String playerID, Object data, final SqueezeCmd _this) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;

        if (playerID.equals(cmd.playerId)) {
            PlayerStatus status = (PlayerStatus)data;
            serverActions = (HashMap<String, Object>)status.base.get("actions");
            double newTimeStamp = status.playlistTimestamp;
            int newPlaylistSize = (int)status.playlistTracks;
            boolean updateNow = false;
            // update playlist track count and array length
            boolean needsNotify = false;
            trackLock.writeLock().lock();
            try {
                // Any size change discards every loaded row. needsNotify records this, so the
                // rebuild below is not repeated and a size broadcast can still go out at the end.
                if (playlistSize != newPlaylistSize) {
                    // padded with nulls which are then lazily loaded if required
                    resetTracks(newPlaylistSize, true);
                    needsNotify = true;
                }
                playlistSize = newPlaylistSize;
            } finally {
                trackLock.writeLock().unlock();
            }

            // Example: after moveTrack queues one marker, the next status with a new timestamp
            // polls it, goes out with isLocal true and keeps the rearranged rows. With no marker,
            // the rows are rebuilt as placeholders.
            if (timeStamp != newTimeStamp) {
                // currentIndex follows the server on every playlist change, overriding local
                // shifts made by deletes.
                currentIndex = (int)status.playlistCurIndex;
                double oldTimestamp = timeStamp;
                timeStamp = newTimeStamp;
                Intent intent = new Intent("com.garmerex.android.squeezectrl.PLAYLIST_CHANGE")
                .addCategory(EVENT_PLAYLIST_MANAGER).putExtra("index", currentIndex)
                .putExtra("oldTimeStamp", oldTimestamp).putExtra("newTimeStamp", newTimeStamp);
                if (pendingChanges.poll() != null) {
                    intent.putExtra("isLocal", true);
                } else {
                    intent.putExtra("isLocal", false);
                    trackLock.writeLock().lock();
                    try {
                        // A new size was rebuilt above; the same size (a move elsewhere) is here.
                        if (!needsNotify) {
                            resetTracks(newPlaylistSize, true);
                        }
                        playlistSize = newPlaylistSize;
                    } finally {
                        trackLock.writeLock().unlock();
                    }
                }
                broadcastManager.sendBroadcast(intent);
                updateNow = true;
            }

            // A status sent before the server took a local change still describes the old list:
            // its index and current track would land on the wrong row.
            if (!updateNow && !pendingChanges.isEmpty()) {
                updateNow = true;
            }

            // Duration is tracked even after an earlier step has broadcast, but only the steps
            // below send index or duration broadcasts.
            if (cmd.hasStatusData()) {
                final double oldDuration = duration;
                duration = status.duration;
                if (!updateNow) {
                    final int oldIndex = currentIndex;
                    final int newIndex = (int)status.playlistCurIndex;
                    // An index change refreshes the new current row; the result is ignored because
                    // TRACK_CHANGE is sent anyway. newTrackId is added only when the status has a
                    // params key and a track_id.
                    if (oldIndex != newIndex) {
                        currentIndex = newIndex;
                        refreshCurrentTrack();
                        updateNow = true;
                        Intent intent = new Intent("com.garmerex.android.squeezectrl.TRACK_CHANGE")
                        .addCategory(EVENT_PLAYLIST_MANAGER).putExtra("index", newIndex).putExtra("oldIndex", oldIndex);
                        Map<String,Object> track = cmd.getStatusCopy();
                        if (track != null && track.containsKey("params")) {
                            final Object id = track.get("track_id");
                            if (id != null)
                                intent.putExtra("newTrackId", id.toString());
                        }
                        broadcastManager.sendBroadcast(intent);
                    } else if (duration != oldDuration) {
                        refreshCurrentTrack();
                        updateNow = true;
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.DURATION_CHANGE")
                        .addCategory(EVENT_PLAYLIST_MANAGER)
                        .putExtra("duration", duration)
                        .putExtra("index", currentIndex));
                    }
                }
            } else {
                // With no status data the duration drops to 0, so the next status with a non-zero
                // duration and the same index sends DURATION_CHANGE.
                duration = 0;
            }

            // Reached only when no earlier step broadcast. A size change with the same timestamp
            // and index ends here: the rebuilt current row is a null placeholder,
            // refreshCurrentTrack returns false, and PLAYLIST_SIZE_CHANGE carries the new count.
            if (!updateNow) {
                boolean changed = refreshCurrentTrack();
                if (changed) {
                    broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.UPDATE_TRACK")
                    .addCategory(EVENT_PLAYLIST_MANAGER)
                    .putExtra("index", currentIndex));
                } else {
                    if (needsNotify)
                        broadcastManager.sendBroadcast(new Intent("com.garmerex.android.squeezectrl.PLAYLIST_SIZE_CHANGE")
                            .putExtra("size", newPlaylistSize));
                }
            }
        }

    }

    /**
     * Callback from the SelectionTracker this manager registered with. It evicts a row's list icon
     * from the image loader's memory cache, keyed by the icon URL and the list icon size. Null
     * rows and rows without a String icon are skipped.
     */
    @Override
    public void onRemoved(int oldIndex) {
        Map<String,Object> oldTrack = (HashMap<String,Object>)tracks.get(oldIndex);
        if (oldTrack != null) {
            Object icon = oldTrack.get("icon");
            if (!(icon instanceof String))
                return;

            SqueezeCtrl.imageLoader.getMemoryCache().remove(MemoryCacheUtils.generateKey((String)icon,
                    new ImageSize(SqueezeCtrl.listIconWidth, SqueezeCtrl.listIconHeight)));
        }
    }

    /**
     * Each range the tracker reports as inserted is fetched from the server at once.
     */
    @Override
    public void onInserted(int index, int size) {
        requestTracks(index, size);
    }

    /**
     * Asks for size playlist entries from start with a status command; a playlistTrackInfoType of
     * 2 selects the other tag set. The reply goes to statusCallback, and start is also passed as
     * sendCommandTo's first argument.
     */
    public static void requestTracks(int start, int size) {
        int infoType = prefs.getInt("playlistTrackInfoType", 0);
        String tags = "tags:" + (infoType == 2 ? "AlcKdtyXxY" : "AlcKdtyIrTx");
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd == null) return;
        cmd.sendCommandTo(start, statusCallback, "status", start, size, tags);
    }

}
