/*
 * Base RecyclerView adapter that reads its rows from a database cursor, with an optional header
 * row at position 0. Subclasses supply the conversion of the current cursor row into an item,
 * holder creation and binding, whether there is a header, and which items are outgoing. This class
 * maps adapter positions to cursor rows by subtracting one when a header exists. A DataSetObserver
 * registered on the current cursor flips cursorValid and refreshes the list when the cursor's data
 * changes or is invalidated.
 */
package com.alnodex.free.booklibrary.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class BaseCursorAdapter<U, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * False when there is no cursor or the observer saw it invalidated. While it is false, the
     * adapter reports no cursor rows and no items.
     */
    private boolean cursorValid;
    private Cursor cursor;
    private int idColumn;
    private DataSetObserver observer;

    public abstract V createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(V holder, U item, int viewType);

    public abstract U toItem(Cursor cursor);

    public abstract boolean hasHeader();

    public abstract boolean isOutgoing(U item);

    public BaseCursorAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        cursorValid = (this.cursor != null);
        // getColumnIndex returns -1 when there is no _id column. swapCursor instead uses
        // getColumnIndexOrThrow and fails on such a cursor.
        idColumn = cursorValid ? this.cursor.getColumnIndex("_id") : -1;
        observer = new ContentChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    public U getItem(int position) {
        // moveToPosition returns false for a row outside the cursor, so an out-of-range position
        // yields null rather than an item.
        if (cursorValid && cursor.moveToPosition(position)) {
            return toItem(cursor);

        }
        return null;
    }

    public Cursor swapCursor(Cursor newCursor) {
        final Cursor oldCursor;
        // Swapping in the current cursor changes nothing and returns null, so changeCursor never
        // closes the cursor still in use.
        if (newCursor == cursor) {
            return null;
        } else {
            oldCursor = cursor;

            if ((oldCursor != null) && (observer != null)) {
                oldCursor.unregisterDataSetObserver(observer);
            }
            cursor = newCursor;
            if (cursor != null) {
                if (observer != null) {
                    cursor.registerDataSetObserver(observer);
                }
                idColumn = newCursor.getColumnIndexOrThrow("_id");
                cursorValid = true;
                notifyDataSetChanged();
            } else {
                idColumn = -1;
                cursorValid = false;
                notifyDataSetChanged();
            }
        }
        // The old cursor is returned still open, and the caller decides whether to close it.
        return oldCursor;
    }

    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public final int getCursorCount() {
        return cursorValid ? cursor.getCount() : 0;
    }

    @Override
    public final int getItemCount() {
        // The header adds one row. For example, 5 cursor rows with a header give 6 items, and an
        // invalid cursor with a header gives 1.
        return (hasHeader() ? 1 : 0) + getCursorCount();
    }

    // Outgoing items use the LEFT layout, all others the RIGHT one
    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return ViewType.HEADER.ordinal();
        }
        // With a header, adapter position 3 reads cursor row 2. An item for which isOutgoing is
        // true gets LEFT, and any other item, including a null one, gets RIGHT.
        U item = getItem(hasHeader() ? position - 1 : position);
        if (isOutgoing(item)) {
            return ViewType.LEFT.ordinal();
        } else {
            return ViewType.RIGHT.ordinal();
        }
    }

    @Override
    public long getItemId(int position) {
        if (isContentPosition(position) && cursorValid && cursor != null) {
            if ((cursor.moveToPosition(hasHeader() ? position - 1 : position))) {
                // Header positions and unreadable cursor rows return -1.
                return cursor.getLong(idColumn);
            }
        }
        return -1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ViewType.HEADER.ordinal()) {
            return createItemHolder(parent, ViewType.HEADER.ordinal());
        }
        if (viewType == ViewType.LEFT.ordinal()) {
            return createItemHolder(parent, ViewType.LEFT.ordinal());
        } else {
            // Any type other than HEADER or LEFT is created as RIGHT.
            return createItemHolder(parent, ViewType.RIGHT.ordinal());
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isContentPosition(position)) {

            bindItem((V) holder, getItem(hasHeader() ? position - 1 : position), getItemViewType(position));
        } else {
            // The header is bound with a null item and the header's view type.
            bindItem((V) holder, null, getItemViewType(0));
        }
    }

    public boolean isHeaderPosition(int position) {
        return hasHeader() && (position == 0);
    }

    public boolean isContentPosition(int position) {
        return !(isHeaderPosition(position));
    }


    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Stable ids are turned on whatever value is passed in.
        super.setHasStableIds(true);
    }

    public enum ViewType {
        HEADER,LEFT,RIGHT

    }

    private class ContentChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            cursorValid = false;
            notifyDataSetChanged();
        }
    }


}
