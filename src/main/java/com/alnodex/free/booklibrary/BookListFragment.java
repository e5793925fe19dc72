/*
 * Shows books from the library content provider in a RecyclerView whose layout can be switched
 * from the options menu. onCreate reads the optional category filter and sets the content URI.
 * onViewCreated builds the list with an empty adapter and starts loader 1, and onCreateLoader
 * queries by that category. The load callbacks hand each finished cursor to the adapter or clear
 * it on reset. The recyclerView, adapter and layoutManager fields are set in onViewCreated and
 * must exist before any load callback or menu choice uses them.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class BookListFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    private RecyclerView recyclerView;
    private BookListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Only loader id 1 feeds the list, and results from any other id are ignored. changeCursor
     * swaps in the new cursor and closes the previous one.
     */
    public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:            
                adapter.changeCursor(cursor);
                break;
            default:
                break;

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.bookview);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no cursor, so the list shows nothing until the first load
        // finishes.
        adapter = new BookListAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        loaderCallbacks = this;
        // This loader manager belongs to this fragment, so id 1 is not shared with other fragments
        // and its loader ends with the fragment.
        LoaderManager loaderManager = getLoaderManager();
        int loaderId = 1;
        // initLoader reuses a loader already registered under the same id and redelivers its data.
        // Destroying it first makes onCreateLoader run again, so a fresh query starts each time
        // the view is created.
        loaderManager.destroyLoader(loaderId);
        loaderManager.initLoader(loaderId, null, loaderCallbacks);
    }
    private String filterCategory;
     
        private Uri contentUri=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
         // getArguments() must be non-null here. When the key is absent, filterCategory stays
         // null.
         if (getArguments().containsKey("filter_category")) {
             filterCategory=getArguments().getString("filter_category");
         }
        setHasOptionsMenu(true);
        contentUri = LibraryContentProvider.BOOKS_URI;

    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // With no category argument the selection still applies and matches only rows whose
        // category equals the empty string. Results are sorted by BookName in descending order.
        String filterCategoryLocal =filterCategory!=null?filterCategory:"";
        return new CursorLoader(getActivity(), contentUri, null, "category = ?", new String[]{filterCategoryLocal}, "BookName  DESC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // All three items share order 1. Their ids, 112 to 114, are the ones onOptionsItemSelected
        // switches on.
        menu.add(Menu.NONE, 112, 1, "Linear");
        menu.add(Menu.NONE, 113, 1, "Grid");
        menu.add(Menu.NONE, 114, 1, "Staggered");

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycleview, container, false);
        return view;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        handleLoadFinished(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // The cursor is only detached here and not closed, since the loader that produced it
        // manages it.
        adapter.swapCursor(null);     
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id other than 112 to 114 returns false, so the hosting activity or other fragments
        // can handle it.
        boolean handled =false;
        switch (item.getItemId()) {

            case 112:
               
                // Replaces the vertical list from onViewCreated with a horizontally scrolling one.
                // The other two cases give a 3-column grid and a 3-span vertical staggered grid.
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL,
                        false);
                recyclerView.setLayoutManager(layoutManager);
                handled =true;
                break;
            case 113:
             
                layoutManager = new GridLayoutManager(getActivity(), 3);
                recyclerView.setLayoutManager(layoutManager);
                handled =true;
                break;
            case 114:
             
                layoutManager =
                        new StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                handled =true;
                break;
        }
        return handled;
    }

}
