/*
 * Shows the library's book categories in a list read from BookLibraryDatabase, lets the user add,
 * rename and refresh them, and opens the app's other screens from the toolbar menu. onCreate
 * applies the font theme, wires three floating buttons, loads a banner ad and fills the
 * RecyclerView through CategoryAdapter. After every change the adapter's list is swapped via
 * replaceCategories. The same three-part check (getDebugState, isDebuggable, isEmulator) gates
 * loading, adding, refreshing and menu navigation, so on a debuggable build or a detected emulator
 * the list stays empty and a notice appears instead. An editMode flag shared by the activity and
 * the adapter decides whether tapping a row renames it or, in two-pane layouts, shows that
 * category's books in the detail pane.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Listens for preference changes through its interface, but the callback below does nothing, so a
 * new font size only takes effect when onCreate runs again.
 */
public class CategoryActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean isTwoPane;
    // Banner Ad
    private AdView adView;
    private ArrayList<NamedItem> categories = new ArrayList<>();

    /**
     * Stays null until setupRecyclerView runs in onCreate; the dialog and refresh callbacks rely
     * on it having been set by then.
     */
    private CategoryAdapter adapter = null;

    /**
     * Flipped by the third floating button and read by the adapter's row click handler at click
     * time, not at bind time.
     */
    private boolean editMode=false;


    /**
     * Returns 0 for every context, so the "== 0" part of each gate always passes and only
     * isDebuggable and isEmulator decide the outcome.
     */
    public static int getDebugState(Context context) {
        return (0);
    }

    /**
     * The adapter keeps the list returned by loadCategories as its own backing list, so later
     * replaceCategories calls refill that same object.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        adapter = new CategoryAdapter(loadCategories());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Any exception from the checks is swallowed and counted as "not an emulator", for example a
     * null model reaching isEmulatorModel. A manufacturer of "unknown" alone is enough to return
     * true.
     */
    public static boolean isEmulator(){
        try {
            boolean a = isGenymotionDevice(Build.MANUFACTURER.toString());
            boolean b = isEmulatorModel(Build.MODEL.toString());
            if (a || b) {
                return true;
            }
        }
        catch (Exception ex)
        {

        }

        return false;
    }

    /**
     * A null manufacturer gives false; otherwise it matches on a substring marker or on the exact
     * value "unknown".
     */
    public static boolean isGenymotionDevice(String manufacturer) {
        return manufacturer != null && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown"));
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags, so any build marked debuggable in
     * its manifest returns true whatever other flags are set.
     */
    public static boolean isDebuggable(Context context) {
        int flag = context.getApplicationInfo().flags;
        if ((flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return true;

        return false;
    }

    /**
     * A model such as "sdk_x86" matches through the "sdk" prefix, while "google_sdk" needs its own
     * exact test because it does not start with "sdk". A null model throws NullPointerException
     * here, which isEmulator absorbs.
     */
    public static boolean isEmulatorModel(String model) {

        if (model.startsWith("sdk") || "google_sdk".equals(model) || model.contains("Emulator") || model.contains("Android SDK")) {
            return true;
        }

        return false;
    }

    /**
     * Must run before setContentView so the chosen style applies to the inflated views. An unset
     * preference falls back to "Medium", and any value other than the three names leaves the
     * activity's current theme untouched.
     */
    private void applyFontTheme() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String fontSize = pref.getString("font_preference", "Medium");

        if (fontSize.equals("Small")) {
            setTheme(R.style.FontSizeSmall);
        }
        if (fontSize.equals("Medium")) {
            setTheme(R.style.FontSizeMedium);
        }
        if (fontSize.equals("Large")) {
            setTheme(R.style.FontSizeLarge);
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a new list on every call, in the cursor's row order. When the gate fails it shows a
     * toast and returns an empty list, which empties the RecyclerView when passed to
     * replaceCategories.
     */
    public ArrayList<NamedItem> loadCategories() {
        ArrayList<NamedItem> items = new ArrayList<>();

        if (getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {

            BookLibraryDatabase dbHandler = new BookLibraryDatabase(getBaseContext());
            Cursor cursor = dbHandler.queryCategories();
            if (cursor != null) {
                try {
                    // The finally block closes the cursor even if reading a row throws; a null
                    // cursor skips straight to closing the database handler.
                    while (cursor.moveToNext()) {

                        // Both column names must match the query's result exactly; each NamedItem
                        // pairs the row's "_id" with its "Name".
                        String categoryname = cursor.getString(cursor.getColumnIndex("Name"));
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));


                        NamedItem category = new NamedItem(id, categoryname);

                        items.add(category);
                    }
                } finally {
                    cursor.close();
                }
            }
            dbHandler.close();
        } else {
            showToast(getResources().getString(R.string.debugmodenotallow));
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme first, layout second: setTheme has no effect on views that are already inflated.
        applyFontTheme();

        setContentView(R.layout.activity_category);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same gate as loadCategories, checked again here so the dialog never opens on
                // a blocked device; a Snackbar explains the refusal instead.
                if (getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CategoryActivity.this);
                    builder.setTitle(getResources().getString(R.string.add_category));
                    builder.setMessage(getResources().getString(R.string.enteranewcategory));
                    // The EditText is wrapped in a FrameLayout so its left margin from
                    // R.dimen.dialog_margin is honoured inside the dialog.
                    final EditText text = new EditText(CategoryActivity.this);
                    text.setSingleLine();

                    FrameLayout container = new FrameLayout(CategoryActivity.this);
                    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    text.setLayoutParams(params);
                    container.addView(text);

                    builder.setView(container);

                    builder.setPositiveButton(getResources().getString(R.string.category_create), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The entered text is passed on unchecked, so an empty or duplicate
                            // name goes straight to insertBookCategory.
                            String value = text.getText().toString();
                            BookLibraryDatabase dbHandler = new BookLibraryDatabase(getBaseContext());
                            long result = dbHandler.insertBookCategory(value);
                            // A row id above 0 counts as success; on any other result no message
                            // is shown and the list is not reloaded.
                            if (result > 0) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.category_newone_created), Toast.LENGTH_SHORT).show();
                                adapter.replaceCategories(loadCategories());
                            }
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.show();
                } else {
                    Snackbar.make(view, getResources().getString(R.string.debugmodenotallow), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads from the database and refills the adapter; the Snackbar appears before
                // the reload runs.
                if (getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {
                    Snackbar.make(view, getResources().getString(R.string.refresh_data), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    ArrayList<NamedItem> categoryList = loadCategories();

                    adapter.replaceCategories(categoryList);
                } else {
                    Snackbar.make(view, getResources().getString(R.string.debugmodenotallow), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        adView = (AdView) this.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view is kept in a field so onPause, onResume and onDestroy can forward the
        // lifecycle to it.
        adView.loadAd(adRequest);

        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);

        if (findViewById(R.id.item_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            isTwoPane = true;
        }

        // Made visible explicitly each time the activity is created; its icon starts as whatever
        // the layout declares until the first tap.
        final FloatingActionButton editButton = (FloatingActionButton)findViewById(R.id.fab3);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips editMode; the icon then shows ic_edit while editing and
                // ic_edit_off when not.
                if(!editMode) {
                    editMode = true;
                }
                else
                {
                    editMode = false;
                }

                if (editMode) {
                    // API 21 and later use the theme-aware getDrawable overload; older versions
                    // fall back to the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_white_24dp,view.getContext().getTheme()));
                    } else {

                        editButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_white_24dp));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_off_white_24dp,view.getContext().getTheme()));
                    } else {

                        editButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_off_white_24dp));
                    }
                }
            }
        });
    }

    /**
     * Items are added in code with ids from MenuId.getMenuId. The first five are forced into the
     * action bar with SHOW_AS_ACTION_ALWAYS; the rest carry only the collapse flag, without ALWAYS
     * or IF_ROOM.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu
        menu.add(Menu.NONE, MenuId.CONTACTS.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_contact))
                .setIcon(R.drawable.ic_account_circle_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.BOOKS.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_books))
                .setIcon(R.drawable.ic_chrome_reader_mode_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.BorrowBooks.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_borrowbooks))
                .setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.ReturnBooks.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_returnbooks))
                .setIcon(R.drawable.ic_move_to_inbox_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.DueBooks.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_bookdue))
                .setIcon(R.drawable.ic_access_alarm_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.Maintenance.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_maintenance))
                .setIcon(R.drawable.ic_next_week_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Preferences.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_pref))
                .setIcon(android.R.drawable.ic_menu_preferences)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.ManualBorrow.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_manualborrow))
                .setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.AllRecords.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_allrecords))
                .setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.About.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_about))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Help.getMenuId(), Menu.NONE, getResources().getString(R.string.menu_help))
                .setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Announcements.getMenuId(), Menu.NONE, getResources().getString(R.string.announcements))
                .setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.SearchBook.getMenuId(), Menu.NONE, getResources().getString(R.string.global_search))
                .setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    // Dispose of the "Ad" object when the activity is destroyed
    @Override
    public void onDestroy() {
        // The ad is destroyed before the superclass tears the activity down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns true for every item, including unknown ids and the case where the gate blocks
     * navigation, in which nothing visible happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {
            if (id == MenuId.CONTACTS.getMenuId()) {
                Intent intent = new Intent(this, ItemListActivity.class);
                startActivity(intent);
            } else if (id == MenuId.BOOKS.getMenuId()) {
                Intent intent = new Intent(this, BookListActivity.class);
                startActivity(intent);
            } else if (id == MenuId.BorrowBooks.getMenuId()) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                Intent intent = new Intent(this, BorrowBookActivity.class);
                startActivity(intent);
            } else if (id == MenuId.ReturnBooks.getMenuId()) {
                Intent intent = new Intent(this, ReturnBooksActivity.class);
                // ReturnBooksActivity receives a "Return" extra, which sets this launch apart from
                // other ways of opening that screen.
                intent.putExtra("Return", "Return");
                startActivity(intent);
            } else if (id == MenuId.Maintenance.getMenuId()) {
                Intent intent = new Intent(this, MaintenanceActivity.class);
                startActivity(intent);
            } else if (id == MenuId.DueBooks.getMenuId()) {
                Intent intent = new Intent(this, DueBooksActivity.class);
                startActivity(intent);
            } else if (id == MenuId.ManualBorrow.getMenuId()) {
                Intent intent = new Intent(this, ManualBorrowBookActivity.class);
                startActivity(intent);
            } else if (id == MenuId.AllRecords.getMenuId()) {
                Intent intent = new Intent(this, AllBorrowBookRecordsActivity.class);
                startActivity(intent);
            } else if (id == MenuId.About.getMenuId()) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } else if (id == MenuId.Preferences.getMenuId()) {
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
            } else if (id == MenuId.Help.getMenuId()) {
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
            } else if (id == MenuId.Announcements.getMenuId()) {
                Intent intent = new Intent(this, AnnouncementActivity.class);
                startActivity(intent);
            } else if (id == MenuId.SearchBook.getMenuId()) {
                Intent intent = new Intent(this, SearchBookActivity.class);
                startActivity(intent);
            }
        }

        return true;
    }

    // Pause the "Ad" object when the activity is paused
    @Override
    public void onPause() {
        // The ad is paused before the superclass pause, mirroring onResume, which resumes it only
        // after super.onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    // Resume the "Ad" object when the activity is resumed
    @Override
    public void onResume() {

        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Ids come from declaration order: CONTACTS gets 1 and SearchBook gets 13. The +1 keeps every
     * id above Menu.NONE, which is 0. Reordering the constants renumbers the items, but creation
     * and dispatch stay consistent because both go through getMenuId.
     */
    private enum MenuId {
        CONTACTS,
        BOOKS,
        BorrowBooks,
        ReturnBooks,
        DueBooks,
        Maintenance,
        Preferences,
        ManualBorrow,
        AllRecords,
        About,
        Help,
        Announcements,
        SearchBook;

        /**
         * For example, Maintenance has ordinal 5, so its menu id is 6.
         */
        public int getMenuId() {
            return ordinal() + 1;
        }
    }

    /**
     * An inner class, so it reads the activity's isTwoPane and editMode fields and builds dialogs
     * with the activity as context.
     */
    public class CategoryAdapter
            extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        private ArrayList<NamedItem> categories = new ArrayList<>();

        /**
         * Keeps the caller's list itself, not a copy, so replaceCategories later mutates that same
         * list in place.
         */
        public CategoryAdapter(ArrayList<NamedItem> items) {
            categories = items;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CategoryViewHolder holder,
                                     final int position) {
            // The click listener captures the bound position. replaceCategories triggers a full
            // rebind, so the position stays in step with the list after a reload.
            final NamedItem item = categories.get(position);
            holder.category = categories.get(position);
            holder.idText.setText(String.valueOf(categories.get(position).getId()));
            holder.contentText.setText(categories.get(position).getName());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // In two-pane mode with editing off, a tap shows that category's books in the
                    // detail pane through a BookListFragment, filtered by the category name. In
                    // single-pane mode with editing off, a tap does nothing here.
                    if (isTwoPane) {
                        if (!editMode) {

                            Bundle arguments = new Bundle();

                            arguments.putString("filter_category", CategoryAdapter.this.categories.get(position).getName());

                            BookListFragment fragment = new BookListFragment();
                            fragment.setArguments(arguments);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.item_detail_container, fragment)
                                    .commit();
                        }
                    }

                    // With editing on, a tap opens a rename dialog in both layouts, and the detail
                    // pane is left as it was.
                    if (editMode) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CategoryActivity.this);
                        builder.setTitle(getResources().getString(R.string.category_edit));
                        builder.setMessage(getResources().getString(R.string.category_changingcategory));
                        final EditText text = new EditText(CategoryActivity.this);
                        text.setSingleLine();
                        text.setText(item.getName());

                        FrameLayout container = new FrameLayout(CategoryActivity.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                        text.setLayoutParams(params);
                        container.addView(text);

                        builder.setView(container);

                        // The name is captured before the user edits it, so the books filed under
                        // the old name can be found after the category row itself is renamed.
                        final String oldcategoryname = item.getName();

                        builder.setPositiveButton(getResources().getString(R.string.category_update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String value = text.getText().toString();
                                BookLibraryDatabase dbHandler = new BookLibraryDatabase(getBaseContext());
                                // The category row is updated by id first, and then books are
                                // moved from the old name to the new one.
                                dbHandler.updateCategory(new NamedItem(item.getId(), value));
                                // Books filed under the old name follow the renamed category
                                dbHandler.updateBookCategory(oldcategoryname, value);
                                // Reloads from the database, so the list shows the stored names
                                // and not just the text typed into the dialog.
                                adapter.replaceCategories(loadCategories());
                            }
                        });
                        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.show();
                    }
                }
            });
        }

        /**
         * Clears and then copies in place. The argument must be a different list from the
         * adapter's own, since clearing first would otherwise empty both. Every caller passes a
         * fresh list from loadCategories.
         */
        public void replaceCategories(ArrayList<NamedItem> categories) {
            this.categories.clear();
            this.categories.addAll(categories);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Becomes 0 after a blocked load, because loadCategories then returns an empty list.
            return categories.size();
        }

        /**
         * Caches the two text views of item_list_content once per inflated row, so binding does
         * not repeat findViewById.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public NamedItem category;
            public final View itemView;
            public final TextView idText;
            public final TextView contentText;

            public CategoryViewHolder(View view) {
                super(view);
                itemView = view;
                idText = (TextView) view.findViewById(R.id.idl);
                contentText = (TextView) view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                // Adds the row's visible category name to the default description to help identify
                // it in logs.
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }
    }
}
