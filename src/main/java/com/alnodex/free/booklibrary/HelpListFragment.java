/*
 * Builds the list of help titles and shows them in a RecyclerView through a BookResultAdapter.
 * onCreateView inflates the help layout, fills a list of titles in a fixed order and attaches the
 * adapter. Under a HelpActivity the titles come from string resources; under any other host they
 * are fixed English strings. These are the titles HelpContentFragment compares against when it
 * picks a page layout.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class HelpListFragment extends Fragment {
    // UI variables
    protected RecyclerView recyclerView;
    /**
     * Built anew on each onCreateView call, so it reflects the title set for the current host and
     * locale.
     */
    protected BookResultAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.help, container, false);
        // The cast assumes R.id.item_list in R.layout.help is a RecyclerView; if it were another
        // view type, this line would throw a ClassCastException.
        recyclerView = (RecyclerView) view.findViewById(R.id.item_list);
        // The order of the add calls is the order the titles are handed to the adapter, starting
        // with icons and quick start and ending with demo data and data transfer.
        ArrayList<String> strList = new ArrayList<>();
        Activity activity = getActivity();
        // Resource strings are used here so that titles follow the locale and match the resource
        // comparisons HelpContentFragment makes under a HelpActivity.
        if(activity instanceof HelpActivity) {
            strList.add(activity.getResources().getString(R.string.help_title_iconsandmeaning));
            strList.add(activity.getResources().getString(R.string.help_quickstart));
            strList.add(activity.getResources().getString(R.string.help_title_addacontact));
            strList.add(activity.getResources().getString(R.string.help_title_editexistingcontact));
            strList.add(activity.getResources().getString(R.string.help_title_delcontact));
            strList.add(activity.getResources().getString(R.string.help_title_searchcontacts));
            strList.add(activity.getResources().getString(R.string.help_title_addbook));
            strList.add(activity.getResources().getString(R.string.help_title_editbook));
            strList.add(activity.getResources().getString(R.string.help_title_addbookcategory));
            strList.add(activity.getResources().getString(R.string.help_title_changebookcategory));
            strList.add(activity.getResources().getString(R.string.help_title_searchbooks));
            strList.add(activity.getResources().getString(R.string.help_title_borrowbooks));
            strList.add(activity.getResources().getString(R.string.help_title_borrowbooksnoscanning));
            strList.add(activity.getResources().getString(R.string.help_title_returnbooks));
            strList.add(activity.getResources().getString(R.string.help_title_duebooks));
            strList.add(activity.getResources().getString(R.string.help_title_changesetting));
            strList.add(activity.getResources().getString(R.string.help_title_allborrowrecord));
            strList.add(activity.getResources().getString(R.string.filterallbook_usingduedateandreturndate));
            strList.add(activity.getResources().getString(R.string.filterallbook_usingkeyword));
            strList.add(activity.getResources().getString(R.string.help_globalsearch));
            strList.add(getResources().getString(R.string.raisebug));
            strList.add(getResources().getString(R.string.help_title_usedemo));
            strList.add(getResources().getString(R.string.help_datatransfer1));
        }else {
            // Each string here should equal a case label in HelpContentFragment's switch exactly,
            // including case. Any entry that matches no label leads to the add-book page.
            strList.add("Icons and their meaning");
            strList.add("Quick Start");
            strList.add("Add a borrower");
            strList.add("Edit an existing borrower");
            strList.add("Delete a borrower");
            strList.add("Search borrowers");
            strList.add("Add a book");
            strList.add("Edit an existing book info");
            strList.add("Add a book category");
            strList.add("Change an existing book category");
            strList.add("Search books");
            strList.add("Borrow books");
            strList.add("Borrow books(NO Scanning)");
            strList.add("Return books");
            strList.add("Due books");
            strList.add("Change app setting");
            strList.add("Show all borrow records and individual record details");
            strList.add("Filter all borrow records using dates");
            strList.add("Search book name and borrower columns of the all borrow record table");
            strList.add("Global search");
            strList.add("Raise bugs");
            strList.add("Use demo data");
            strList.add("Data transfer");
        }

        // The adapter receives the title list and the fragment's context. It replaces any adapter
        // set earlier on this RecyclerView.
        adapter = new BookResultAdapter(strList, getContext());
        recyclerView.setAdapter(adapter);
        return view;
    }
}
