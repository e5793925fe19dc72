/*
 * Adapts a Cursor's rows to a RecyclerView. A subclass draws one row per position through
 * bindItem, which gets the cursor already moved to that row. swapCursor replaces the data and
 * redraws the list, and changeCursor does the same and then closes the cursor it replaced.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Cursor cursor;

    public CursorItemAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
    }

    public abstract void bindItem(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // moveToPosition returns false when the position has no row, so bindItem is skipped and
        // the holder keeps whatever it showed before.
        if (cursor.moveToPosition(position)) {
            bindItem(holder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        // A null cursor counts as an empty list, so onBindViewHolder is never asked for a position
        // while the cursor is null.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Returns the previous cursor without closing it, so the caller then owns it. Passing the
     * current cursor again returns null and skips the redraw.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public void changeCursor(Cursor newCursor) {
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            // The old cursor is closed here, so nothing else may read it after changeCursor.
            oldCursor.close();
        }
    }
}
