/*
 * Shows book rows from a database cursor in a RecyclerView list, with a header row first and no
 * footer. The overrides readItem, onCreateItemViewHolder and onBindItem forward to toItem,
 * inflateViewHolder and bindItem. Each cursor row becomes a BookRecord through
 * BookRecord.fromCursor before it is bound. The same view type selects the layout when a holder is
 * built and decides whether the holder is filled when it is bound.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BookListAdapter extends CursorRecyclerAdapter {
    /**
     * Kept from the constructor because bindItem casts it to Activity; passing a context that is
     * not an Activity makes that cast throw ClassCastException.
     */
    private Context context;

    /**
     * Caches the five TextViews of one row, so binding does not search the view tree again each
     * time the row is reused.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView itemIdView;
        public TextView nameView;
        public TextView authorView;
        public TextView yearView;
        public TextView otherNameView;

        public BookViewHolder(View itemView) {
            super(itemView);

            this.itemIdView = itemView.findViewById(R.id.itemid);
            this.nameView = itemView.findViewById(R.id.bookname);
            this.otherNameView = itemView.findViewById(R.id.othername);
            this.authorView = itemView.findViewById(R.id.author);
            this.yearView = itemView.findViewById(R.id.txtYearOfPublication);
        }

        @Override
        public void onClick(View view) {

        }
    }

    public BookListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,  viewType);
    }

    @Override
    public void onBindItem(RecyclerView.ViewHolder viewHolder, Object item, int viewType) {
        // The casts assume the holder came from inflateViewHolder and the item from readItem; any
        // other type throws ClassCastException here.
        bindItem((BookViewHolder) viewHolder, (BookRecord) item,  viewType);
    }

    public BookRecord toItem(Cursor cursor) {
       return BookRecord.fromCursor(cursor);
    }

    @Override
    public Object readItem(Cursor cursor) {
       return toItem(cursor);
    }

    /**
     * View type 0 inflates the header layout and view type 1 inflates a book row. Both use
     * BookViewHolder, and any other type returns null. A view id that a layout lacks leaves that
     * holder field null, so bindItem checks every field before using it.
     */
    public BookViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        BookViewHolder holder = null;

        switch (viewType) {
            case 1 : {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_book, parent,  false);
                holder = new BookViewHolder(itemView);
                break;
            }
            case 0 : {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_book_header, parent,  false);
                holder = new BookViewHolder(headerView);
                break;
            }
        }
        return holder;
    }

    public void bindItem(BookViewHolder holder, BookRecord entry, int viewType) {
        SharedPreferences sharedPreferences = null;
        Activity activity = (Activity) context;
        if(activity != null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }
        String dateformat = "dd/MM/yyyy";
        if(sharedPreferences != null){
            dateformat = sharedPreferences.getString("dateformat_preference", dateformat);
        }

        // Only view type 1, a book row, is filled; the header row keeps the text from its layout,
        // and a null entry leaves the row as inflated.
        switch(viewType) {
            case 1 : {
                if(entry!=null) {
                    if(holder.itemIdView != null){
                        // The whole record is stored as the view's tag, so code holding this view
                        // can get the BookRecord back with getTag.
                        holder.itemIdView.setTag(entry);
                        holder.itemIdView.setText(String.valueOf(entry.getRecordId()));
                    }

                    // Null strings are skipped rather than set, so a reused row keeps whatever
                    // text it showed for its previous book in that field.
                    if(holder.otherNameView != null && entry.getChineseName() != null) {
                        holder.otherNameView.setText(entry.getChineseName());
                    }

                    if(holder.nameView != null && entry.getBookName() != null) {
                        holder.nameView.setText(entry.getBookName());
                    }

                    if(holder.authorView != null && entry.getAuthor() != null) {
                        holder.authorView.setText(entry.getAuthor());
                    }

                    if(holder.yearView != null) {
                        // The year is converted with String.valueOf and written with no null
                        // check, unlike the name and author fields.
                        holder.yearView.setText(String.valueOf(entry.getYearOfPublication()));
                    }
                }
            } break;
        }
    }

    @Override
    public boolean hasHeader() {
        // True here and false in hasFooter: the list has a header row and no footer row.
        return true;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }
}
