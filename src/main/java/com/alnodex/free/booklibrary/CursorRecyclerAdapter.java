package com.alnodex.free.booklibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 *
 * Base class for all cursor-based RecyclerView adapters.
 *
 */
public abstract class CursorRecyclerAdapter<U, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    //Attributes
    private boolean dataValid;
    /**
     * Index of the "_id" column, or -1 without a cursor. getItemId reads from it.
     */
    private int idColumn;
    private Cursor cursor;
    private Context context;
    private DataSetObserver observer;

    /**
     * Always enables stable ids, whatever the argument.
     *
     * @param hasStableIds
     *            ignored
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * Keeps dataValid in step with the cursor's change and invalidation events, and refreshes the
     * whole list each time.
     */
    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Instantiates a new cursor recycler adapter.
     * @param context
     *            the context
     * @param cursor
     *            the cursor
     */
    public CursorRecyclerAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
        // The constructor uses getColumnIndex, which gives -1 if "_id" is missing. swapCursor
        // instead uses getColumnIndexOrThrow.
        this.dataValid = (cursor != null);
        this.idColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        // register with cursor
        this.observer = new ChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    public boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    public boolean isFooterPosition(int position) {
        int headerOffset = 0;
        if (hasHeader()) {
            headerOffset = 1;
        }
        if (hasFooter()) {
            return position >= headerOffset + getDataCount();
        } else {
            return false;
        }
    }

    /**
     * Zero when there is no valid cursor, so counts drop to the header and footer after
     * invalidation.
     */
    public final int getDataCount() {
        return !dataValid ? 0 : cursor.getCount();
    }

    public boolean isItemPosition(int position) {
        return !isHeaderPosition(position) && !isFooterPosition(position);
    }

    /**
     * Gets the item.
     * @param position
     *            the position
     * @return the item
     */
    public U getItem(int position) {
        // position is a data row index with the header already removed. A failed move gives null,
        // which onBindItem must accept.
        if (!dataValid || !cursor.moveToPosition(position)) {
            return null;
        }

        return readItem(cursor);
    }

    /**
     * Read item.
     * @param cursor
     *            the cursor
     * @return the u
     */
    public abstract U readItem(Cursor cursor);

    /**
     * Sets the cursor.
     *
     * @param cursor
     *            the new cursor
     */
    public void changeCursor(Cursor cursor) {
        // Closes the replaced cursor. Use swapCursor to keep the old one open.
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Swap cursor.
     *
     * @param newCursor
     *            the new cursor
     * @return the cursor
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null. changeCursor then does not close the
        // cursor still in use.
        if (newCursor == cursor) {
            return null;
        }

        Cursor oldCursor = cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;

        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            // Throws IllegalArgumentException if the new cursor has no "_id" column.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }

        return oldCursor;
    }

    public abstract boolean hasHeader();

    public abstract boolean hasFooter();

    /**
     * On item created.
     * @param parent
     *            the parent
     * @param viewType
     *            the view type
     * @return the v
     */
    public abstract V onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * On bind item.
     * @param holder
     *            the holder
     * @param item
     *            the item
     * @param viewType
     *            the view type
     */
    public abstract void onBindItem(V holder, U item, int viewType);

    public enum ViewType {
        HEADER, ITEM, FOOTER
    }

    @Override
    public final int getItemCount() {

        // Optional header plus optional footer plus data rows. For example, both with 10 rows
        // gives 12.
        int cnt = hasHeader() ? 1 : 0;
        cnt += hasFooter() ? 1 : 0;

        return cnt + getDataCount();
    }

    @Override
    public long getItemId(int position) {
        // Header, footer and positions without a readable row get id -1. With a header, adapter
        // position 1 reads data row 0.
        if (!isItemPosition(position) || !dataValid || cursor == null || !cursor.moveToPosition(hasHeader() ? position - 1 : position)) {
            return -1;
        }
        return cursor.getLong(idColumn);
    }

    @Override
    public final int getItemViewType(int position) {
        return isHeaderPosition(position) ? ViewType.HEADER.ordinal() : isFooterPosition(position) ? ViewType.FOOTER.ordinal() : ViewType.ITEM.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (isItemPosition(position)) {
            // With a header, adapter positions shift by one. For example, position 3 reads data
            // row 2.
            int offset = hasHeader() ? 1 : 0;
            int itemPosition = position - offset;

            onBindItem((V) holder, getItem(itemPosition), getItemViewType(position));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three view types go to onCreateItemViewHolder with their ordinal, so subclasses tell
        // them apart by viewType.
        if (viewType == ViewType.HEADER.ordinal()) {
            return onCreateItemViewHolder(parent, ViewType.HEADER.ordinal());
        } else if (viewType == ViewType.FOOTER.ordinal()) {
            return onCreateItemViewHolder(parent, ViewType.FOOTER.ordinal());
        } else {
            return onCreateItemViewHolder(parent, ViewType.ITEM.ordinal());
        }
    }
}
