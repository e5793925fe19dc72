/*
 * Lists plain strings in a RecyclerView. When a row is tapped, it opens a HelpContentFragment
 * titled with that row's text through the hosting HelpActivity. onCreateViewHolder and
 * onBindViewHolder delegate to createHolder and bindHolder, which inflate item_list_content and
 * fill its content text.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BookResultAdapter extends RecyclerView.Adapter {

    private Context context;

    private ArrayList<String> items = new ArrayList<>();
    public BookResultAdapter(ArrayList<String> items,Context context) {
        // The passed list replaces the empty default, so the adapter shows the caller's list
        // directly and sizes itself from it.
        this.items = items;
        this.context=context;
    }

    private void showFragment(Fragment fragment) {
        // When the context is null or is not a HelpActivity, the fragment is not shown and the tap
        // has no effect.
        if (context != null && context instanceof HelpActivity) {
            HelpActivity activity = (HelpActivity) context;
            activity.showFragment(fragment);
        }
    }

    public ResultHolder createHolder(ViewGroup parent,int viewType){
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_content, parent, false);
        return new ResultHolder(view);
    }
    public void bindHolder(ResultHolder holder,int position){
        final String text = items.get(position);
        // The text is stored on the holder so the click handler reads whatever was bound last. A
        // recycled holder then opens the entry it now shows, not one from an earlier binding.
        holder.itemText=text;
        holder.contentView.setText(items.get(position));

        // Clicking an entry opens the help content for its title
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = holder.itemText;
                HelpContentFragment fragment = new HelpContentFragment();
                fragment.setTitle(text);
                showFragment(fragment);
            }
        });
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ResultHolder viewHolder = (ResultHolder) holder;
        bindHolder(viewHolder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
       return createHolder(parent,viewType);
    }

    public class ResultHolder extends RecyclerView.ViewHolder {
        public final TextView idView;
        public final TextView contentView;
        public String itemText;
        public final View itemView ;

        public ResultHolder(View view) {
            super(view);
            itemView=view;
            this.idView = (TextView) view.findViewById(R.id.idl);
            this.contentView = (TextView) view.findViewById(R.id.content);
        }

         @Override
        public String toString() {
            // Appends the shown text in quotes to the default holder description.
            return super.toString() + " '" + contentView.getText() + "'";
        }
    }



}
