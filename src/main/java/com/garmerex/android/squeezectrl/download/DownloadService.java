/*
 * Runs the queued songs one after another as a chain on the main looper. startNext hands the next
 * queued row to the system DownloadManager, and checkProgress polls that download each second and
 * writes its state into the row. On success, complete finishes the file on a worker thread and
 * posts back to startNext. current, mediaFile and playlistUri are the state this chain shares, and
 * current being null means no run is going. A run ends when nothing is queued or a stop comes in,
 * and the service then stops itself.
 */
package com.garmerex.android.squeezectrl.download;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Downloads the queued songs one at a time through the system DownloadManager into the Music
 * folder (under the song's server directory), then completes the file: the MP3 Xing header,
 * missing tags and the cover, a media scan and the "Downloaded ..." playlist of this run. Its
 * state goes out as RUNNING, UPDATE, SUCCESS (with the title), FAILURE and STOPPED. Started with
 * "status" it only reports whether it runs; with "stopAll" it stops.
 */
public final class DownloadService extends Service {
    /**
     * Each broadcast's action is this prefix plus the event name, and it carries the category
     * PREFIX + "EVENT_DOWNLOAD_SERVICE"; a receiver's filter must match both.
     */
    private static final String PREFIX = "com.garmerex.android.squeezectrl.download.DownloadService.";

    private DownloadManager downloadManager;
    private DownloadDatabase database;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Id3Tags tagWriter = new Id3Tags();
    /**
     * The song being downloaded or completed; it is null between runs, which is what the status
     * and start checks test.
     */
    private DownloadItem current;
    private File mediaFile;
    /**
     * The members URI of this run's playlist, made at the first song scanned and reused for the
     * rest.
     */
    private Uri playlistUri;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkProgress();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        database = DownloadDatabase.getInstance(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("stopAll", false)) {
            finishRun();
        } else if (intent != null && intent.getBooleanExtra("status", false)) {
            // With a run going, a status request only answers; when idle, the service also stops
            // itself, so a status query does not leave it running.
            send(current != null ? "RUNNING" : "STOPPED");
            if (current == null) {
                stopSelf();
            }
        } else if (current == null) {
            // a new run, a new playlist; the last scan of a run comes after its end
            playlistUri = null;
            startNext();
        }
        // A plain start while a run is going does nothing, since startNext picks up newly queued
        // rows when the current song ends; START_NOT_STICKY keeps the system from recreating the
        // service after it is killed.
        return START_NOT_STICKY;
    }

    private void send(String event) {
        broadcastManager.sendBroadcast(new Intent(PREFIX + event).addCategory(PREFIX + "EVENT_DOWNLOAD_SERVICE")
                .putExtra("title", current != null ? current.title : null));
    }

    private void update(long rowId, ContentValues values) {
        try {
            // Each update opens the database and closes it in finally, even when the update
            // throws.
            database.openDatabase().update("downloads", values, "_id = ?", new String[]{String.valueOf(rowId)});
        } finally {
            database.close();
        }
    }

    private void startNext() {
        current = database.getNextQueued();
        if (current == null) {
            finishRun();
            return;
        }
        // For example, path "Artist/Album" and filename "01.mp3" give Music/Artist/Album/01.mp3.
        String relative = current.path + "/" + current.filename;
        mediaFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), relative);
        mediaFile.getParentFile().mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(current.url));
        // A null or blank credential adds no header; otherwise the trimmed value follows "Basic "
        // unchanged, so it must already be in the Base64 form that basic auth expects.
        if (current.basicAuth != null && !current.basicAuth.trim().isEmpty()) {
            request.addRequestHeader("Authorization", "Basic " + current.basicAuth.trim());
        }
        request.setTitle(current.title);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, relative);
        current.downloadId = downloadManager.enqueue(request);
        ContentValues values = new ContentValues();
        values.put("status", 2);
        // The system id goes into the row as its ticket, so the failure branch can tell whether
        // the row still belongs to this download.
        values.put("ticket", current.downloadId);
        update(current.rowId, values);
        send("RUNNING");
        handler.postDelayed(poll, 1000);
    }

    private void checkProgress() {
        if (current == null) {
            return;
        }
        // Starts as failed, so a download the query no longer finds counts as failed.
        int status = DownloadManager.STATUS_FAILED;
        float progress = 0;
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(current.downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // The fraction done: 512 of 2048 bytes gives 0.25, and an unknown total of 0 or
                // less gives 0.
                progress = total > 0 ? (float) done / total : 0;
            }
        }
        ContentValues values = new ContentValues();
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            values.put("status", 8);
            values.put("progress", 1);
            values.put("ticket", -1);
            update(current.rowId, values);
            // current and mediaFile change once the next song starts, so the worker gets its own
            // references; no poll is posted here, because the chain goes on from complete.
            final DownloadItem item = current;
            final File file = mediaFile;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    complete(item, file);
                }
            }).start();
        } else if (status == DownloadManager.STATUS_FAILED) {
            // failed, or removed by a stop: the row stays stopped, unless the stop reset it
            // already (a start may have queued it again since)
            values.put("status", -1);
            values.put("ticket", -1);
            try {
                // Only a row whose ticket still equals this download is changed; a row reset or
                // requeued since carries another ticket and keeps its state.
                database.openDatabase().update("downloads", values, "_id = ? AND ticket = ?",
                        new String[]{String.valueOf(current.rowId), String.valueOf(current.downloadId)});
            } finally {
                database.close();
            }
            send("FAILURE");
            startNext();
        } else {
            // Any other status (pending, running or paused) only records the progress and polls
            // again.
            values.put("progress", progress);
            update(current.rowId, values);
            send("UPDATE");
            handler.postDelayed(poll, 1000);
        }
    }

    /**
     * Completes a downloaded file off the main thread, then goes on with the next song.
     */
    private void complete(final DownloadItem item, final File file) {
        try {
            if ("mp3".equalsIgnoreCase(item.type)) {
                DownloadHelper.writeXingHeader(file);
            }
            // When writeTags returns true, the cover is fetched into the song's directory as a
            // second system download, and it is set as album art only if waitFor sees it succeed.
            if (DownloadHelper.writeTags(tagWriter, item, file)) {
                long coverId = downloadManager.enqueue(DownloadHelper.createDownloadRequest(file.getParentFile(), item));
                if (waitFor(coverId)) {
                    DownloadHelper.setAlbumArt(this, downloadManager, tagWriter, coverId, file);
                }
            }
        } catch (Exception e) {
            // Any failure here, an interrupted wait included, is only logged; the scan and the
            // next song still follow.
            Log.w("DownloadService", "Error completing " + file, e);
        }
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, DownloadHelper.AUDIO_MIME_TYPES,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        try {
                            // A null URI means the scan put no media store entry in place, so
                            // nothing is added.
                            if (uri != null) {
                                if (playlistUri == null) {
                                    Uri playlist = DownloadHelper.createPlaylist(getContentResolver());
                                    // If making the playlist gives null, playlistUri stays null
                                    // and the next scanned song of the run tries again.
                                    playlistUri = playlist == null ? null : Uri.withAppendedPath(playlist, "members");
                                }
                                if (playlistUri != null) {
                                    DownloadHelper.addToPlaylist(getContentResolver(), playlistUri, ContentUris.parseId(uri));
                                }
                            }
                        } catch (Exception e) {
                            Log.w("DownloadService", "Error adding " + path + " to the playlist", e);
                        }
                    }
                });
        // SUCCESS and the next start go back to the main thread, where startNext and the poll
        // always run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                send("SUCCESS");
                startNext();
            }
        });
    }

    /**
     * Waits up to a minute for a system download; true when it succeeded.
     */
    private boolean waitFor(long downloadId) throws InterruptedException {
        // 120 rounds of 500 ms make the minute; a download the query can't find gives false at
        // once.
        for (int i = 0; i < 120; i++) {
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor == null || !cursor.moveToFirst()) {
                    return false;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    return status == DownloadManager.STATUS_SUCCESSFUL;
                }
            }
            Thread.sleep(500);
        }
        return false;
    }

    private void finishRun() {
        handler.removeCallbacks(poll);
        // With the poll removed and current cleared, the next plain start begins a new run with a
        // new playlist.
        current = null;
        send("STOPPED");
        stopSelf();
    }
}
