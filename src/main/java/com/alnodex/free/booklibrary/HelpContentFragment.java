/*
 * Shows one help page, choosing which layout to inflate from a title string. A caller sets the
 * title through setTitle, the title is saved with the instance state and read back in onCreate,
 * and onCreateView maps it to a layout. When the host is a HelpActivity, the title is compared
 * with the app's string resources; for any other host it is matched against fixed English titles.
 * The icons page has a separate Chinese layout, and a title that matches nothing gets the add-book
 * page.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

public class HelpContentFragment extends Fragment {
    /**
     * Starts as the empty string, not null, so onCreateView can compare it before any title is
     * set. An empty title matches no branch and falls back to the add-book layout.
     */
    private String title = "";

    /**
     * The title is kept in this field and in the saved state, so a fragment the framework
     * rebuilds after recreation shows the same page.
     * Passing null makes onCreateView throw on the equals or switch.
     */
    public void setTitle(String title){
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The two-argument getString returns the current field value when the bundle has no
            // "title" key, so a missing key leaves the title as it was.
            title = savedInstanceState.getString("title", title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "title" key that onCreate reads back; the two must stay in step or a
        // restored fragment loses its page.
        outState.putString("title", title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null until a branch matches, which lets the check after the branches tell that
        // nothing matched.
        View view = null;
        Activity activity = getActivity();
        // A HelpActivity host gets titles compared with string resources, which follow the current
        // locale. Any other host gets the fixed English titles in the switch below.
        if(activity instanceof HelpActivity) {
            // The branches are tested in order and the first equal string wins. If two of these
            // resources held the same text, only the earlier branch could ever be reached.
            if (title.equals(activity.getResources().getString(R.string.help_title_iconsandmeaning))){
                // The Chinese icons layout is chosen only when the default locale's display
                // language name equals the text of R.string.chinese. A default locale with any
                // other display language gets the plain icons layout.
                if(Locale.getDefault().getDisplayLanguage().equals(getResources().getString(R.string.chinese))){
                    view = inflater.inflate(R.layout.help_iconschinese, container, false);
                }else {
                    view = inflater.inflate(R.layout.help_icons, container, false);
                }
            }else if (title.equals(activity.getResources().getString(R.string.help_quickstart))) {
            view = inflater.inflate(R.layout.help_quickstart, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_addbook))) {
                view = inflater.inflate(R.layout.help_addbook, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_addacontact)) ) {
                view = inflater.inflate(R.layout.help_addcontact, container, false);
            }else if ( title.equals(activity.getResources().getString(R.string.help_title_borrowbooks)) ) {
                view = inflater.inflate(R.layout.help_borrowbooks, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_returnbooks))) {
                view = inflater.inflate(R.layout.help_returnbook, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_duebooks))) {
                view = inflater.inflate(R.layout.help_duebooks, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_editexistingcontact))) {
                view = inflater.inflate(R.layout.help_editcontact, container, false);
            }else if ( title.equals(activity.getResources().getString(R.string.help_title_editbook)) ) {
                view = inflater.inflate(R.layout.help_editbook, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_changesetting))) {
                view = inflater.inflate(R.layout.help_changeappsettings, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_delcontact))) {
                view = inflater.inflate(R.layout.help_deletecontact, container, false);
            }else if ( title.equals(activity.getResources().getString(R.string.help_title_searchcontacts)) ) {
                view = inflater.inflate(R.layout.help_searchcontact, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_searchbooks))  ) {
                view = inflater.inflate(R.layout.help_searchbook, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_addbookcategory))) {
                view = inflater.inflate(R.layout.help_addcategory, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_changebookcategory))) {
                view = inflater.inflate(R.layout.help_changecategory, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_borrowbooksnoscanning))) {
                view = inflater.inflate(R.layout.help_manualborrow, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.help_title_allborrowrecord))) {
                view = inflater.inflate(R.layout.help_allrecords, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.filterallbook_usingduedateandreturndate))) {
                view = inflater.inflate(R.layout.help_filterrecordusingdates, container, false);
            }else if (title.equals(activity.getResources().getString(R.string.filterallbook_usingkeyword))) {
                view = inflater.inflate(R.layout.help_filterrecordusingkeyword, container, false);
            }else if (title.equals(getResources().getString(R.string.raisebug))) {
                view = inflater.inflate(R.layout.help_raisebugs, container, false);
            }else if (title.equals(getResources().getString(R.string.help_globalsearch))) {
                view = inflater.inflate(R.layout.help_globalsearch, container, false);
            }else if (title.equals(getResources().getString(R.string.help_title_usedemo))) {
                view = inflater.inflate(R.layout.help_usedemo, container, false);
            }else if (title.equals(getResources().getString(R.string.help_datatransfer1))) {
                view = inflater.inflate(R.layout.help_datatransfer, container, false);
            }
        }else {
            // A switch on a String uses equals, so matching is exact and case-sensitive. For
            // example, "Quick start" with a lower-case s hits no case and ends up on the add-book
            // page.
            switch (title) {
                case "Quick Start":
                    view = inflater.inflate(R.layout.help_quickstart, container, false);
                    break;
                case "Add a book":
                    view = inflater.inflate(R.layout.help_addbook, container, false);
                    break;
                case "Add a borrower":
                    view = inflater.inflate(R.layout.help_addcontact, container, false);
                    break;
                case "Borrow books":
                    view = inflater.inflate(R.layout.help_borrowbooks, container, false);
                    break;
                case "Return books":
                    view = inflater.inflate(R.layout.help_returnbook, container, false);
                    break;
                case "Due books":
                    view = inflater.inflate(R.layout.help_duebooks, container, false);
                    break;
                case "Edit an existing borrower":
                    view = inflater.inflate(R.layout.help_editcontact, container, false);
                    break;
                case "Edit an existing book info":
                    view = inflater.inflate(R.layout.help_editbook, container, false);
                    break;
                case "Change app setting":
                    view = inflater.inflate(R.layout.help_changeappsettings, container, false);
                    break;
                case "Delete a borrower":
                    view = inflater.inflate(R.layout.help_deletecontact, container, false);
                    break;
                case "Search borrowers":
                    view = inflater.inflate(R.layout.help_searchcontact, container, false);
                    break;
                case "Search books":
                    view = inflater.inflate(R.layout.help_searchbook, container, false);
                    break;
                case "Add a book category":
                    view = inflater.inflate(R.layout.help_addcategory, container, false);
                    break;
                case "Change an existing book category":
                    view = inflater.inflate(R.layout.help_changecategory, container, false);
                    break;
                case "Icons and their meaning":
                    // Uses the same display-language test as the HelpActivity branch, so both
                    // paths pick between the two icons layouts alike.
                    if(Locale.getDefault().getDisplayLanguage().equals(getResources().getString(R.string.chinese))){
                        view = inflater.inflate(R.layout.help_iconschinese, container, false);
                    }else {
                        view = inflater.inflate(R.layout.help_icons, container, false);
                    }
                    break;
                case "Borrow books(NO Scanning)":
                    view = inflater.inflate(R.layout.help_manualborrow, container, false);
                    break;
                case "Show all borrow records and individual record details":
                    view = inflater.inflate(R.layout.help_allrecords, container, false);
                    break;
                case "Filter all borrow records using dates":
                    view = inflater.inflate(R.layout.help_filterrecordusingdates, container, false);
                    break;
                case "Search book name and borrower columns of the all borrow record table":
                    view = inflater.inflate(R.layout.help_filterrecordusingkeyword, container, false);
                    break;
                case "Raise bugs":
                    view = inflater.inflate(R.layout.help_raisebugs, container, false);
                    break;
                case "Global Search":
                    view = inflater.inflate(R.layout.help_globalsearch, container, false);
                    break;
                case "Use demo data":
                    view = inflater.inflate(R.layout.help_usedemo, container, false);
                    break;
                case "Data transfer":
                    view = inflater.inflate(R.layout.help_datatransfer, container, false);
                    break;
            }
        }

        // Every unmatched title, including the empty default and any mismatch in spelling or case,
        // falls back to the add-book page, so onCreateView never returns null.
        if(null == view){
            view = inflater.inflate(R.layout.help_addbook, container, false);
        }
        return view;
    }
}
