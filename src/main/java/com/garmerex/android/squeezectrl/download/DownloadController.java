/*
 * Static hub for song downloads: it asks the music server for songs through SqueezeCmd, turns the
 * replies into DownloadItem rows queued in DownloadDatabase, and drives the system DownloadManager
 * and DownloadService. init must run first, because the tasks, the callbacks and the static
 * formats of the two queue tasks read the shared static fields it fills; release clears them and
 * unregisters the receiver. Server replies arrive in tracksCallback or songInfoCallback, which
 * either queue songs through queueSongs and the queue tasks or broadcast long lists as
 * ACTION_FETCHED_TRACKS. Database work runs in AsyncTasks whose onPostExecute sends an
 * ACTION_STATUS broadcast of TYPE_UPDATE, and statusReceiver relays the service's events in the
 * same form.
 */
package com.garmerex.android.squeezectrl.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmerex.android.preference.PreferenceHelper;
import com.garmerex.android.squeezectrl.BaseListFragment;
import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.ServerManager;
import com.garmerex.android.squeezectrl.SqueezeUtils;
import com.garmerex.android.squeezectrl.server.SqueezeCmd;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public final class DownloadController {
    /**
     * Values of the "type" extra on ACTION_STATUS broadcasts; receivers of
     * CATEGORY_DOWNLOAD_MANAGER tell running, stopped, update and failure events apart by these
     * numbers.
     */
    private static final int TYPE_RUNNING = 1;
    private static final int TYPE_STOPPED = 2;
    private static final int TYPE_UPDATE = 3;
    private static final int TYPE_FAILURE = 5;

    private static final String ACTION_STATUS = "com.garmerex.android.squeezectrl.download.SongDownloadManager.STATUS";
    private static final String ACTION_FETCHED_TRACKS = "com.garmerex.android.squeezectrl.download.SongDownloadManager.FETCHED_TRACKS";
    private static final String CATEGORY_DOWNLOAD_MANAGER = "com.garmerex.android.squeezectrl.download.SongDownloadManager.EVENT_DOWNLOAD_MANAGER";
    /**
     * Passed as the last argument of every server request made here, after the paging values and
     * any id filter.
     */
    private static final String TAGS = "tags:ualCogdc";

    /**
     * Shared state filled by init and cleared by release; the tasks and callbacks below use these
     * fields without null checks, so init must have run before any of them starts.
     */
    private static Context appContext;
    private static ServerManager serverManager;
    private static SharedPreferences preferences;
    /**
     * Package-private rather than private, so other classes in this package can reach the same
     * system DownloadManager.
     */
    static DownloadManager downloadManager;
    private static DownloadDatabase database;
    private static LocalBroadcastManager localBroadcastManager;

    /**
     * Created when the class loads, so it is bound to the looper of the thread that first uses
     * DownloadController; showToast and the delayed removals in the retry and stop tasks run
     * there.
     */
    private static Handler handler = new Handler();

    // Forwards the download service events to the download manager screens
    private static BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, and actions not listed below fall through the
            // switch with no effect.
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.garmerex.android.squeezectrl.download.DownloadService.RUNNING":
                    localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                            .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_RUNNING));
                    break;

                case "com.garmerex.android.squeezectrl.download.DownloadService.STOPPED":
                    localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                            .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_STOPPED));
                    break;

                case "com.garmerex.android.squeezectrl.download.DownloadService.UPDATE":
                    localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                            .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
                    break;

                case "com.garmerex.android.squeezectrl.download.DownloadService.FAILURE": {
                    Intent failure = new Intent(ACTION_STATUS)
                            .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_FAILURE);
                    // The service's extras are copied onto the relayed failure so the screens
                    // receive whatever details the service attached.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        failure.putExtras(extras);
                    }
                    localBroadcastManager.sendBroadcast(failure);
                    break;
                }

                case "com.garmerex.android.squeezectrl.download.DownloadService.SUCCESS":
                    // A per-song toast is shown unless the downloadEachNotify preference is turned
                    // off, which defaults to on; a title extra "Song" yields "Song downloaded".
                    if (preferences.getBoolean("downloadEachNotify", true)) {
                        showToast(intent.getStringExtra("title") + " downloaded");
                    }
                    break;
            }
        }
    };

    /**
     * The receiver is unregistered and localBroadcastManager cleared, so the next init() registers
     * it again.
     */
    public static void release() {
        // The check lets release run twice, or before init, without unregistering a receiver that
        // was never registered.
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(statusReceiver);
            localBroadcastManager = null;
        }

        // The remaining fields are cleared too, so the next init takes that caller's context and
        // server instead of keeping the old ones.
        serverManager = null;
        appContext = null;
        preferences = null;
        downloadManager = null;
        database = null;
    }

    /**
     * Removes every database row and its system download in the background; the UPDATE broadcast
     * follows when the task finishes.
     */
    public static void clearAll() {
        new ClearAllTask().execute();
    }

    public static void clearCompleted() {
        new ClearCompletedTask().execute();
    }

    public static void deleteDownload(long downloadId) {
        new DeleteDownloadTask().execute(downloadId);
    }

    /**
     * A non-negative id resumes that one row; -1 or less starts all queued downloads through
     * StartDownloadsTask, which starts the service only if some row was started.
     */
    public static void resumeDownload(long downloadId) {
        if (downloadId > -1) {
            new ResumeDownloadTask().execute(downloadId);
        } else {
            new StartDownloadsTask().execute();
        }
    }

    /**
     * The first argument is the database row _id and the second the DownloadManager id, in the
     * order RetryDownloadTask reads them; a negative row id resets everything through StopAllTask
     * and ignores downloadId.
     */
    public static void resetDownloads(long currentDownloadId, long downloadId) {
        if (currentDownloadId > -1) {
            new RetryDownloadTask().execute(currentDownloadId, downloadId);
        } else {
            new StopAllTask().execute();
        }
    }

    /**
     * Does nothing before init; the status extra is handed to DownloadService.
     */
    public static void startService() {
        if (appContext != null) {
            appContext.startService(new Intent(appContext, DownloadService.class).putExtra("status", true));
        }
    }

    /**
     * Reads the current playlist from "status", up to 500 entries from offset 0; the category is
     * null, so tracksCallback queues the reply directly however long it is.
     */
    public static void requestPlaylists() {
        // Every request returns without sending when ServerManager has no SqueezeCmd, so nothing
        // is queued and no toast appears.
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            cmd.sendCommandTo(new Object[] { "playlist_loop", null },
                    tracksCallback, "status", 0, 500, TAGS);
        }
    }

    /**
     * The first array element names the reply key tracksCallback reads, and the second is the
     * category it uses when it broadcasts a long list.
     */
    public static void requestPlaylistTracks(int id, String category) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            cmd.sendCommandTo(new Object[] { "playlisttracks_loop", category },
                    tracksCallback, "playlists", "tracks", 0, 500, "playlist_id:" + id, TAGS);
        }
    }

    public static void requestSongInfo(int songId) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            // Replies go to songInfoCallback rather than tracksCallback, and at most 10 entries
            // are requested.
            cmd.sendCommand(songInfoCallback, "songinfo", 0, 10, "track_id:" + songId, TAGS);
        }
    }

    public static void requestArtistTracks(int artistId, String category) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            // Artist and album requests are capped at 200 tracks from offset 0, against 500 for
            // playlists.
            cmd.sendCommandTo(new Object[] { "titles_loop", category },
                    tracksCallback, "tracks", 0, 200, "artist_id:" + artistId, TAGS);
        }
    }

    public static void requestAlbumTracks(int albumId, String category) {
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            cmd.sendCommandTo(new Object[] { "titles_loop", category },
                    tracksCallback, "tracks", 0, 200, "album_id:" + albumId, TAGS);
        }
    }

    /**
     * The songs a menu's download entry names by its downloadParams: a song (requestSongInfo), or
     * the tracks of an album, artist or playlist, whose long lists come back as FETCHED_TRACKS
     * with category.
     */
    public static void requestDownload(Map<String, Object> downloadParams, String category) {
        // An absent or unconvertible downloadId is passed on as the -1 default.
        int id = SqueezeUtils.asInt(downloadParams.get("downloadId"), -1);
        Object type = downloadParams.get("type");
        // The type is compared by identity with the enum constants; null or any other value falls
        // through to requestSongInfo.
        if (type == BaseListFragment.CategoryType.ALBUM) {
            requestAlbumTracks(id, category);
        } else if (type == BaseListFragment.CategoryType.ARTIST) {
            requestArtistTracks(id, category);
        } else if (type == BaseListFragment.CategoryType.PLAYLIST) {
            requestPlaylistTracks(id, category);
        } else {
            requestSongInfo(id);
        }
    }

    /**
     * The download entry for the context menu of an album, artist or playlist: item names it in
     * the parameters the menu's action takes from it (its itemsParams). Null for other items.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> downloadItem(Context context, Map<String, Object> action, Map<String, Object> item) {
        // A null action, item or itemsParams key, or params that are not a map, all lead to a null
        // result.
        Object key = action != null ? action.get("itemsParams") : null;
        Object params = item != null && key != null ? item.get(key) : null;
        if (!(params instanceof Map)) {
            return null;
        }
        // Parallel arrays checked in this order, so the first id present wins: params holding both
        // artist_id 3 and album_id 7 give an album entry with downloadId 7.
        String[] keys = {"album_id", "artist_id", "playlist_id"};
        BaseListFragment.CategoryType[] types = {BaseListFragment.CategoryType.ALBUM,
                BaseListFragment.CategoryType.ARTIST, BaseListFragment.CategoryType.PLAYLIST};
        int[] texts = {R.string.download_album, R.string.download_artist, R.string.download_playlist};
        for (int i = 0; i < keys.length; i++) {
            Object id = ((Map<String, Object>) params).get(keys[i]);
            if (id != null) {
                HashMap<String, Object> downloadParams = new HashMap<>();
                // This map carries the downloadId and type that requestDownload later reads, plus
                // the item's text as the title.
                downloadParams.put("downloadId", SqueezeUtils.asInt(id, -1));
                downloadParams.put("title", item.get("text"));
                downloadParams.put("type", types[i]);
                HashMap<String, Object> downloadItem = new HashMap<>();
                downloadItem.put("downloadParams", downloadParams);
                downloadItem.put("text", context.getString(texts[i]));
                return downloadItem;
            }
        }
        return null;
    }

    /**
     * Each field is set only while it is still null, so the first caller's context and server are
     * kept on later calls. The receiver is registered whenever localBroadcastManager is created,
     * which is once until release() clears it.
     */
    public static void init(Context context, ServerManager server) {
        if (serverManager == null) {
            serverManager = server;
        }
        if (appContext == null) {
            appContext = context;
        }
        if (database == null) {
            database = DownloadDatabase.getInstance(context);
        }
        if (preferences == null) {
            preferences = PreferenceHelper.getPreferences(context);
        }
        if (downloadManager == null) {
            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // The filter takes the service's event category and the five actions statusReceiver
        // switches on; registration happens only alongside creating the manager it is registered
        // with.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter filter = new IntentFilter();
            filter.addCategory("com.garmerex.android.squeezectrl.download.DownloadService.EVENT_DOWNLOAD_SERVICE");
            filter.addAction("com.garmerex.android.squeezectrl.download.DownloadService.RUNNING");
            filter.addAction("com.garmerex.android.squeezectrl.download.DownloadService.STOPPED");
            filter.addAction("com.garmerex.android.squeezectrl.download.DownloadService.UPDATE");
            filter.addAction("com.garmerex.android.squeezectrl.download.DownloadService.FAILURE");
            filter.addAction("com.garmerex.android.squeezectrl.download.DownloadService.SUCCESS");
            localBroadcastManager.registerReceiver(statusReceiver, filter);
        }
    }

    /**
     * Posting to handler lets background tasks and server callbacks ask for a toast; appContext is
     * read when the runnable runs, not when showToast is called.
     */
    public static void showToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static final class ClearAllTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... params) {
            // Ids are read before the rows are deleted, because the delete removes the only record
            // of them; DownloadManager.remove rejects an empty id array, hence the length check.
            long[] list = database.getDownloadIds();
            SQLiteDatabase db = database.openDatabase();
            try {
                db.delete("downloads", null, null);
            } finally {
                // Every task pairs openDatabase with close, and the finally keeps them paired when
                // the database call throws.
                database.close();
            }
            if (list.length > 0) {
                downloadManager.remove(list);
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class ClearCompletedTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected final Void doInBackground(Void... params) {
            SQLiteDatabase db = database.openDatabase();
            try {
                // Only rows whose status column equals 8 are deleted, and no DownloadManager entry
                // is removed here.
                db.delete("downloads", "status = ?", new String[]{"8"});
            } finally {
                database.close();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class DeleteDownloadTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected final Void doInBackground(Long... params) {
            long id = params[0];
            // The row is read first to learn its DownloadManager id; a row id that matches nothing
            // deletes nothing but still triggers the update broadcast.
            DownloadItem item = database.getDownload(id);
            if (item != null) {
                // A negative downloadId skips DownloadManager.remove, so only the database row
                // goes.
                if (item.downloadId > -1) {
                    downloadManager.remove(item.downloadId);
                }
                SQLiteDatabase db = database.openDatabase();
                try {
                    db.delete("downloads", "_id = ?", new String[]{String.valueOf(id)});
                } finally {
                    database.close();
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class ResumeDownloadTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected final Void doInBackground(Long... params) {
            long id = params[0];
            ContentValues values = new ContentValues(1);
            // Status 1 and list_order 0 are written to that one row, and onPostExecute then starts
            // the service without extras.
            values.put("status", 1);
            values.put("list_order", 0);
            SQLiteDatabase db = database.openDatabase();
            try {
                db.update("downloads", values, "_id = ?", new String[]{String.valueOf(id)});
            } finally {
                database.close();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            appContext.startService(new Intent(appContext, DownloadService.class));
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class StartDownloadsTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected final Integer doInBackground(Void... params) {
            // The count from startQueued decides in onPostExecute whether anything happens: 0
            // gives no toast, no service start and no broadcast.
            return database.startQueued();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            if (result > 0) {
                showToast(appContext.getString(R.string.starting_donwload));

                appContext.startService(new Intent(appContext, DownloadService.class));
                localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                        .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
            }
        }
    }

    static final class RetryDownloadTask extends AsyncTask<Long, Void, Long> {
        @Override
        protected final Long doInBackground(Long... params) {
            // params holds the row _id first and the DownloadManager id second, as resetDownloads
            // passes them.
            long id = params[0];
            long downloadId = params[1];
            if (downloadId > -1) {
                downloadManager.remove(downloadId);
            }
            ContentValues values = new ContentValues(3);
            // The row goes back to progress 0, status -1, ticket -1 and list_order 0 whether or
            // not a system download existed.
            values.put("progress", 0);
            values.put("status", -1);
            values.put("ticket", -1);
            values.put("list_order", 0);
            SQLiteDatabase db = database.openDatabase();
            try {
                db.update("downloads", values, "_id = ?", new String[]{String.valueOf(id)});
            } finally {
                database.close();
            }
            // The DownloadManager id is returned so onPostExecute, on the main thread, can
            // schedule the second removal 500 ms later.
            return downloadId;
        }

        @Override
        protected final void onPostExecute(Long result) {
            final long downloadId = result;
            // Remove the download once more after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (downloadId > -1) {
                        downloadManager.remove(downloadId);
                    }
                }
            }, 500);

            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class StopAllTask extends AsyncTask<Void, Void, long[]> {
        @Override
        protected final long[] doInBackground(Void... params) {
            // Every id the database reports is removed from DownloadManager before the rows are
            // reset, and the same array is returned for the delayed second removal.
            long[] list = database.getDownloadIds();
            if (list.length > 0) {
                downloadManager.remove(list);
            }
            ContentValues values = new ContentValues(3);
            values.put("progress", 0);
            values.put("status", -1);
            values.put("ticket", -1);
            values.put("list_order", 0);
            SQLiteDatabase db = database.openDatabase();
            try {
                // Rows with status 8 keep their values; every other row gets the same values
                // RetryDownloadTask writes.
                db.update("downloads", values, "status != 8", null);
            } finally {
                database.close();
            }
            return list;
        }

        @Override
        protected final void onPostExecute(long[] result) {
            final long[] list = result;
            // Remove the downloads once more after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (list.length > 0) {
                        downloadManager.remove(list);
                    }
                }
            }, 500);
            // The service is started with the stopAll extra right after the reset; the delayed
            // removal runs on its own and does not wait for the service.
            appContext.startService(new Intent(appContext, DownloadService.class).putExtra("stopAll", true));
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
        }
    }

    static final class QueueSongTask extends AsyncTask<DownloadItem, Void, String> {
        /**
         * These formats are built when the class is first loaded and read appContext then. init
         * must have run before the first QueueSongTask is created, or loading the class fails.
         */
        private static final String queuedFormat = "%s " + appContext.getString(R.string.queued_for_download);
        private static final String alreadyQueuedFormat = "%s " + appContext.getString(R.string.was_already_queued);

        @Override
        protected String doInBackground(DownloadItem... songs) {
            DownloadItem song = songs[0];
            database.addDownload(song);
            // With downloadQueueNotify off (it defaults to on) the result is null and no toast
            // appears, but the update broadcast and auto start in onPostExecute still run.
            return song != null && preferences.getBoolean("downloadQueueNotify", true) ?
                    song.ticket == -1 ? String.format(alreadyQueuedFormat, song.title) :
                    String.format(queuedFormat, song.title) : null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                showToast(result);
            }
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
            // Auto start is off unless downloadAutoStart is set; when it is, StartDownloadsTask
            // starts whatever startQueued reports.
            if (preferences.getBoolean("downloadAutoStart", false)) {
                new StartDownloadsTask().execute();
            }
        }
    }

    static final class QueueSongsTask extends AsyncTask<ArrayList<DownloadItem>, Void, String> {
        /**
         * Like QueueSongTask, these are built at class load from appContext, so init must come
         * first.
         */
        private static final String queuedCountFormat = "%d " + appContext.getString(R.string.songs_queued_for_download);
        private static final String duplicatesFormat = ", %d " + appContext.getString(R.string.download_songs_were_duplicates);

        @Override
        @SafeVarargs
        protected final String doInBackground(ArrayList<DownloadItem>... songs) {
            ArrayList<DownloadItem> list = songs[0];
            int countAdded = 0;

            // prepareQueue before the adds and close after them frame the whole batch; an item
            // counts as added only when addDownload returns true.
            database.prepareQueue();
            for (DownloadItem item : list) {
                if (database.addDownload(item)) {
                    countAdded++;
                }
            }

            database.close();
            String message = null;
            if (preferences.getBoolean("downloadQueueNotify", true)) {
                message = String.format(queuedCountFormat, countAdded);
                // For 10 items of which 7 are added, the message is "7" plus the queued text, then
                // ", 3" plus the duplicates text; when all are added the second part is left off.
                if (countAdded < list.size()) {
                    message += String.format(duplicatesFormat, list.size() - countAdded);
                }
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                showToast(result);
            }
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS)
                    .addCategory(CATEGORY_DOWNLOAD_MANAGER).putExtra("type", TYPE_UPDATE));
            if (preferences.getBoolean("downloadAutoStart", false)) {
                new StartDownloadsTask().execute();
            }
        }
    }

    public static void queueSongs(ArrayList<HashMap<String, Object>> list) {
        ArrayList<DownloadItem> items = new ArrayList<>(list.size());
        SqueezeCmd cmd = ServerManager.getSqueezeCmd();
        if (cmd != null) {
            String cover, filename, coverId, url, track, album, artist, genre, type;
            String[] parts;
            int mbid, songId;
            float duration;
            boolean compilation;
            // Urls are built from the server base: song id 42 gives base + "/music/42/download",
            // and coverid c gives base + "/music/c/cover.jpg".
            String musicUrl = cmd.getBaseUrl() + "/music/";
            // Built once for the whole list; null when the command has no usable credentials.
            String author = buildAuthHeader(cmd);
            for (HashMap<String, Object> song : list) {
                // Only local files can be downloaded
                if (song.get("url") != null && song.get("url").toString().startsWith("file://")) {
                    parts = splitSongUrl((String)song.get("url"));
                    track = (String)song.get("title");
                    album = (String)song.get("album");
                    // A compilation value of 1 replaces the artist with the various-artists
                    // string; any other or missing value keeps the song's own artist.
                    mbid = SqueezeUtils.asInt(song.get("compilation"), 0);
                    compilation = mbid == 1;
                    artist = compilation ? appContext.getString(R.string.various_artists) : (String)song.get("artist");
                    genre = (String)song.get("genre");
                    type = (String)song.get("type");
                    coverId = (String)song.get("coverid");
                    duration = SqueezeUtils.asFloat(song.get("duration"), 0);

                    if (parts != null) {
                        // A missing id becomes -1, which then appears as -1 in the download url.
                        songId = SqueezeUtils.asInt(song.get("id"), -1);
                        filename = parts[1];
                        url = musicUrl + songId + "/download";
                        cover =  musicUrl + coverId + "/cover.jpg";
                        // parts[1] is the file name and parts[0] the directory path, as
                        // splitSongUrl returns them.
                        items.add(new DownloadItem(filename, track, artist, album, genre, duration, cover, type, url, parts[0], author));
                    }
                }
            }
        }

        // Nothing is queued and no toast is shown when no song qualified or no SqueezeCmd existed.
        if (items.size() > 0) {
            new QueueSongsTask().execute(items);
        }
    }

    private static final SqueezeCmd.ResponseCallback songInfoCallback = new SqueezeCmd.ResponseCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onSuccess(Object response, Object parameters) {
            HashMap<String, Object> map = (HashMap<String, Object>)response;
            HashMap<String, Object> song;
            String[] parts = null;
            String album = null, track = null, artist = null, genre = null, coverId = null, type = null;
            int trackId = -1;
            float duration = 0;
            boolean compilation = false;

            // Each loop entry is read as a map, and only the first key found in the order url,
            // title, album, artist, compilation, id, genre, duration, type, coverid is taken from
            // it; an entry holding both title and album yields only the title, and a later entry
            // with the same key overwrites the earlier value.
            if (map != null && map.containsKey("songinfo_loop")) {
                Object[] songInfoLoop = (Object[])map.get("songinfo_loop");
                for (Object songInfo : songInfoLoop) {
                    song = (HashMap<String, Object>)songInfo;
                    if (song.get("url") != null) {
                        parts = splitSongUrl((String)song.get("url"));
                    } else if (song.get("title") != null) {
                        track = (String) song.get("title");
                    } else if (song.get("album") != null) {
                        album = (String) song.get("album");
                    } else if (song.get("artist") != null) {
                        artist = (String) song.get("artist");
                    } else if (song.get("compilation") != null) {
                        compilation = SqueezeUtils.asInt(song.get("compilation"), 0) == 1;
                    } else if (song.get("id") != null) {
                        trackId = SqueezeUtils.asInt(song.get("id"), -1);
                    } else if (song.get("genre") != null) {
                        genre = (String) song.get("genre");
                    } else if (song.get("duration") != null) {
                        duration = SqueezeUtils.asFloat(song.get("duration"), 0);
                    } else if (song.get("type") != null) {
                        type = (String) song.get("type");
                    } else if (song.get("coverid") != null) {
                        coverId = (String) song.get("coverid");
                    }
                }

                // Only a parsed url makes the song downloadable; fields that never appeared stay
                // null, -1, 0 or false and go into the DownloadItem as they are.
                if (parts != null) {
                    String albumArtist = compilation ? appContext.getString(R.string.various_artists) : artist;
                    SqueezeCmd cmd = ServerManager.getSqueezeCmd();
                    // Without a SqueezeCmd the song is dropped and the method returns without a
                    // toast.
                    if (cmd != null) {
                        String musicUrl = cmd.getBaseUrl() + "/music/";
                        new QueueSongTask().execute(new DownloadItem(parts[1], track, albumArtist, album, genre,
                                duration, musicUrl + coverId + "/cover.jpg", type, musicUrl + trackId + "/download",
                                parts[0], buildAuthHeader(cmd)));
                    }
                    return;
                }
            }

            // Reached when the reply is null, lacks songinfo_loop, or has no url that splitSongUrl
            // accepts.
            showToast(appContext.getString(R.string.error_failed_to_retrieve_song_info));
        }

        @Override
        public final boolean onFailure(Object response, Object parameters) {
            // Shows the same error as an unusable reply, then returns true.
            showToast(appContext.getString(R.string.error_failed_to_retrieve_song_info));
            return true;
        }
    };

    private static final SqueezeCmd.ResponseCallback tracksCallback = new SqueezeCmd.ResponseCallback() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onSuccess(Object response, Object parameters) {
            HashMap<String, Object>	map = (HashMap<String, Object>)response;
            // parameters arrives as the array the request built: element 0 is the reply key to
            // read, element 1 the category or null.
            Object[] params = (Object[])parameters;
            String key= (String)params[0];
            String category = (String)params[1];

            if (map != null && map.containsKey(key)) {
                Object[] list = (Object[])map.get(key);
                ArrayList<HashMap<String, Object>> tracks = new ArrayList<>(list.length);
                for (Object songInfo : list) {
                    tracks.add((HashMap<String, Object>)songInfo);
                }

                // Long lists are handed to the UI first instead of being queued directly
                if (list.length > 20 && category != null) {
                    // More than 20 tracks with a category set are broadcast under both categories;
                    // 20 or fewer, or a null category as from requestPlaylists, go to queueSongs,
                    // so 21 album tracks are broadcast and 20 are queued.
                    Intent intent = new Intent(ACTION_FETCHED_TRACKS)
                            .addCategory(CATEGORY_DOWNLOAD_MANAGER).addCategory(category).putExtra("tracks", tracks);
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    queueSongs(tracks);
                }
            } else {
                // A reply without the key gives the same error toast as a failed request.
                showToast(appContext.getString(R.string.error_failed_to_fetch_song_list));
            }
        }

        @Override
        public final boolean onFailure(Object response, Object parameters) {
            showToast(appContext.getString(R.string.error_failed_to_fetch_song_list));
            return true;
        }
    };

    private static String buildAuthHeader(SqueezeCmd cmd) {
        // Returns the Base64 of "username:password" only when both are non-null and not blank
        // after trimming, otherwise null; user "a" and password "b" encode the text "a:b".
        String username = cmd.username;
        String password = cmd.password;
        return username != null && password != null && !username.trim().isEmpty() && !password.trim().isEmpty() ?
            Base64.encodeToString(String.format("%s:%s", username, password).getBytes(), Base64.DEFAULT) : null;
    }

    // A decoded url segment must name a single entry, not a relative or nested path
    private static boolean isPlainSegment(String segment) {
        // Rejects ".", "..", any slash and any NUL character, so a piece such as "%2E%2E" or
        // "a%2Fb" that decodes to one of these makes splitSongUrl return null.
        return !segment.equals(".") && !segment.equals("..")
                && segment.indexOf('/') < 0 && segment.indexOf('\0') < 0;
    }

    // Splits a file url into the decoded directory path and file name
    private static String[] splitSongUrl(String inputUrl) {
        if (inputUrl != null) {
            String[] parts = inputUrl.split("/");
            // String.split drops trailing empty strings, so a url made only of slashes gives no
            // parts and null, while a url with no slash gives path "/" and itself as the file
            // name.
            if (parts.length > 0) {
                try {
                    StringBuilder path = new StringBuilder();
                    String subPart;
                    for (int i = 0; i < parts.length - 1; i++) {
                        subPart = URLDecoder.decode(parts[i], "UTF-8");
                        if (!isPlainSegment(subPart)) {
                            return null;
                        }
                        if (!subPart.isEmpty() && !subPart.endsWith(":")) {
                            path.append('/').append(subPart);
                        }
                    }
                    // When every directory piece was empty or ended in ':', the root path is used.
                    if (path.length() == 0) {
                        path.append('/');
                    }
                    String fileName = URLDecoder.decode(parts[parts.length - 1], "UTF-8");
                    if (!isPlainSegment(fileName)) {
                        return null;
                    }
                    return new String[]{path.toString(), fileName};
                } catch (Exception e) {
                    Log.e("DownloadManager", "", e);
                }
            }
        }
        return null;
    }
}
