/*
 * Binds RecyclerView rows to the rows of a database Cursor that has an _id column. swapCursor
 * installs a cursor and closes the one it replaces. getItemCount and getItemId read from the
 * current cursor. onBindViewHolder moves the cursor to the row's position before handing it to the
 * subclass's bindView.
 */
package com.garmerex.android.squeezectrl.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Cursor cursor;
    private Context context;

    private int idColumn;

    private boolean cursorValid;

    public CursorAdapter( Context context) {
        super.setHasStableIds(true);
        cursor = null;
        cursorValid = false;
        this.context = context;
        idColumn = -1;
    }

    /**
     * Passing the cursor already held changes and closes nothing. Any other value replaces it and
     * closes the old one after the refresh. A non-null cursor without an _id column throws here.
     */
    public final void swapCursor( Cursor newCursor) {
        Cursor oldCursor = cursor;
        if (newCursor == oldCursor) {
            oldCursor = null;
        } else {
            cursor = newCursor;
            if (newCursor != null) {
                idColumn = newCursor.getColumnIndexOrThrow("_id");
                cursorValid = true;
            } else {
                idColumn = -1;
                cursorValid = false;
            }
            notifyDataSetChanged();
        }
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    abstract public void bindView( RecyclerView.ViewHolder holder,  Context context,  Cursor cursor);

    @Override
    public final void onBindViewHolder( RecyclerView.ViewHolder holder,  int position) {
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindView(holder, context, cursor);
    }

    @Override
    public final void setHasStableIds( boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        if (cursorValid && cursor != null && !cursor.isClosed()) {
            try {
                return cursor.getCount();
            }
            catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public final long getItemId( int position) {
        // Falls back to id 0 when there is no valid cursor or the position is outside its rows.
        if (cursorValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            return 0;
        }
    }
}
