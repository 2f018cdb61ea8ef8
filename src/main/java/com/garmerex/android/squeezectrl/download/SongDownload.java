/*
 * Shows the downloads table in a RecyclerView and turns taps and menu choices into
 * DownloadController calls. The table is changed by the controller and the service, and the screen
 * queries it again on every status broadcast while resumed and once on each resume. The
 * SQLiteDatabase opened in onCreate serves every query until onDestroy closes it.
 */
package com.garmerex.android.squeezectrl.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.android.squeezectrl.R;

/**
 * The download manager screen: the queued, running and completed downloads with their start and
 * stop buttons and row menu, and menu entries to start, stop or clear them all.
 */
public final class SongDownload extends AppCompatActivity implements View.OnClickListener,
        DownloadAdapter.DownloadMenuListener {
    /**
     * Menu item ids chosen by this class and matched again in onOptionsItemSelected.
     */
    private static final int START_ALL = 1, STOP_ALL = 2, CLEAR_COMPLETED = 3, CLEAR_ALL = 4;

    private DownloadAdapter adapter;
    private DownloadDatabase database;
    /**
     * Kept open for the activity's whole life; refresh queries it directly.
     */
    private SQLiteDatabase db;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast only triggers a fresh query; its extras are not read.
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = DownloadDatabase.getInstance(this);
        db = database.openDatabase();
        adapter = new DownloadAdapter(this);
        adapter.onClickListener = this;
        adapter.menuListener = this;
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.garmerex.android.squeezectrl.download.SongDownloadManager.STATUS");
        filter.addCategory("com.garmerex.android.squeezectrl.download.SongDownloadManager.EVENT_DOWNLOAD_MANAGER");
        // The receiver is registered only while resumed, and the refresh right after catches what
        // changed while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        refresh();
        DownloadController.startService();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The cursor is released before the database closes, so the adapter is never left holding
        // a cursor of a closed database.
        adapter.swapCursor(null);
        database.close();
        super.onDestroy();
    }

    private void refresh() {
        // Rows come in list_order, then by _id for equal orders; each refresh hands the adapter a
        // new cursor through swapCursor.
        adapter.swapCursor(db.query("downloads", new String[]{"_id", "title", "progress", "ticket", "status"},
                null, null, null, null, "list_order, _id"));
    }

    /**
     * The start or stop button of a row.
     */
    @Override
    public void onClick(View v) {
        // The row id, button kind and ticket come from the view's tags; a missing tag fails the
        // unboxing with a NullPointerException.
        long rowId = (Long) v.getTag(R.id.download_rowid);
        if (((Integer) v.getTag(R.id.download_button_type)) == R.id.download_start) {
            DownloadController.resumeDownload(rowId);
        } else {
            // Any button other than start is taken as stop, which passes the row's ticket along
            // with its id.
            DownloadController.resetDownloads(rowId, (Long) v.getTag(R.id.download_ticket));
        }
    }

    @Override
    public void onMenuAction(MenuItem item, long downloadRowId) {
        if (item.getItemId() == R.id.download_delete) {
            DownloadController.deleteDownload(downloadRowId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, START_ALL, 0, R.string.download_start);
        menu.add(0, STOP_ALL, 0, R.string.download_stop);
        menu.add(0, CLEAR_COMPLETED, 0, R.string.download_clear_completed);
        menu.add(0, CLEAR_ALL, 0, R.string.download_clear_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case START_ALL:
                // -1 names no single row, for the entries that act on every row.
                DownloadController.resumeDownload(-1);
                return true;
            case STOP_ALL:
                DownloadController.resetDownloads(-1, -1);
                return true;
            case CLEAR_COMPLETED:
                DownloadController.clearCompleted();
                return true;
            case CLEAR_ALL:
                DownloadController.clearAll();
                return true;
        }
        // Ids not made here go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
