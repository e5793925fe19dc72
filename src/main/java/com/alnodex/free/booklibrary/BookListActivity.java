/*
 * Main book list screen: onCreate applies the font theme, wires two floating buttons, loads an ad
 * and fills a RecyclerView through BookAdapter from BookLibraryDatabase rows. Every data action
 * passes the same three-part gate (licence state 0, not debuggable, not an emulator). When the
 * gate fails, loadBooks returns an empty list, and the buttons and menu show an error dialog
 * carrying a three-digit status code. onResume and the refresh button reload the list through
 * updateBooks, while the search view replaces the adapter's list with search results. A tapped row
 * opens the book in a side fragment or in BookDetailActivity, chosen by twoPane.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.app.SearchManager;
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * An activity representing the list of books. On handsets a tapped book opens
 * {@link BookDetailActivity}; on tablets the list and a {@link BookDetailFragment} are shown
 * side-by-side.
 */
public class BookListActivity extends AppCompatActivity {

    /**
     * Ids come from declaration order, so inserting or reordering constants changes the id of
     * every later item. onCreateOptionsMenu and onOptionsItemSelected both compare through getId,
     * which keeps them in step with each other.
     */
    private enum MenuAction {     CONTACTS,
        BOOKS,
        BorrowBooks,
        ReturnBooks,
        DueBooks,
        Maintenance,
        Preferences,
        Category,
        ManualBorrow,
        AllRecords,
        Announcements,
        Messaging,
        About,
        Help,
        SearchBook,
        Login;

        /**
         * Same ids as the menu of ItemListActivity: CONTACTS is 1 and Login is 16.
         */
        public int getId() {
            return ordinal() + 1;
        }

    }

    /**
     * Kept so onPause, onResume and onDestroy can pass the lifecycle on to the ad; each of them
     * checks it for null first.
     */
    private AdView adView;

    /**
     * Null until setupRecyclerView runs in onCreate. onResume skips its reload while it is still
     * null, while the search listener and the refresh button use it without a check.
     */
    private BookAdapter adapter = null;

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean twoPane;

    /**
     * The message is the status code from buildStatusCode, so the digits show which check failed;
     * the OK button only dismisses the dialog.
     */
    private AlertDialog createErrorDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        return builder.setTitle(getResources().getString(R.string.error))
                .setMessage(buildStatusCode(activity.getBaseContext()))
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Reads the books once, subject to the gate in loadBooks, and keeps the adapter in the field
     * so later refreshes reuse it instead of building a new one.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        adapter = new BookAdapter(loadBooks());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows each BookRecord as its record id and book name. The list it holds is the one passed
     * in, not a copy, so the caller's list and the adapter's list are the same object.
     */
    public class BookAdapter
            extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

        /**
         * Replaced by the constructor's argument whenever an adapter is built, so this empty list
         * is never the one shown.
         */
        private ArrayList<BookRecord> items = new ArrayList<>();

        public BookAdapter(ArrayList<BookRecord> items) {
            this.items = items;
        }

        /**
         * Caches the two text views and the bound book so binding does not search the view tree
         * again; book is reassigned on every bind.
         */
        public class BookViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView idView;
            public final TextView contentView;
            public BookRecord book;

            public BookViewHolder(View view) {
                super(view);
                rootView = view;
                idView = view.findViewById(R.id.idl);
                contentView = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + contentView.getText() + "'";
            }
        }

        @Override
        public BookAdapter.BookViewHolder onCreateViewHolder(final ViewGroup parent,
                                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new BookViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BookAdapter.BookViewHolder holder, final int position) {
            // Storing the record on the holder lets the click listener read the book bound at
            // click time, which matters because holders are recycled for other positions.
            holder.book = items.get(position);
            holder.idView.setText(String.valueOf(items.get(position).getRecordId()));
            holder.contentView.setText(items.get(position).getBookName());

            // A new listener is attached on every bind. It reads twoPane only when clicked, so it
            // sees the flag set at the end of onCreate.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (twoPane) {
                        // The fragment gets its id and flags as strings: a record id of 42 is
                        // passed as "42", and both mode flags are passed as "true".
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", String.valueOf(holder.book.getRecordId()));
                        arguments.putString("use_horizontal", String.valueOf(true));
                        arguments.putString("use_readonly", "true");

                        BookDetailFragment fragment = new BookDetailFragment();
                        fragment.setArguments(arguments);
                        // replace swaps out whatever detail fragment is showing, so the container
                        // holds only one book's detail at a time.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit();
                    } else {
                        // The handset path passes only the id extra, without the horizontal or
                        // read-only flags used in two-pane mode.
                        Context context = view.getContext();
                        Intent intent = new Intent(context, BookDetailActivity.class);
                        intent.putExtra("item_id", String.valueOf(holder.book.getRecordId()));

                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Clears and refills the adapter's own list in place. The argument must not be that same
         * list.
         */
        public void updateBooks(ArrayList<BookRecord> books) {
            items.clear();
            items.addAll(books);

            // Signals a full change, so every visible row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * When any part of the gate fails, no database is opened and an empty list is returned, so the
     * screen shows no books rather than an error.
     */
    public ArrayList<BookRecord> loadBooks() {
        ArrayList<BookRecord> books = new ArrayList<>();
        // Rows are read only when the gate passes, as in ItemListActivity.loadContacts.
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {

            BookLibraryDatabase bookLibraryDatabase = new BookLibraryDatabase(getBaseContext());
            Cursor booksCursor = bookLibraryDatabase.queryBookSummaries();

            readBooks(booksCursor, books);

            bookLibraryDatabase.close();
        }
        return books;
    }

    /**
     * Appends one BookRecord per row from the _id and BookName columns. A null cursor leaves the
     * list untouched, and the finally block closes the cursor even if reading a row throws.
     */
    private static void readBooks(Cursor booksCursor, ArrayList<BookRecord> books) {
        if (booksCursor != null) {
            try {
                while (booksCursor.moveToNext()) {
                    String bookName = booksCursor.getString(booksCursor.getColumnIndex("BookName"));
                    books.add(new BookRecord(booksCursor.getInt(booksCursor.getColumnIndex("_id")), bookName, null));
                }
            } finally {
                booksCursor.close();
            }
        }
    }

    /**
     * Unlike loadBooks this has no gate of its own; in this class it is called only from the
     * search listener, which is installed only when the gate passed in onCreateOptionsMenu.
     */
    public ArrayList<BookRecord> searchBooks(String searchText) {
        ArrayList<BookRecord> books = new ArrayList<>();
        BookLibraryDatabase bookLibraryDatabase = new BookLibraryDatabase(getBaseContext());
        Cursor booksCursor = bookLibraryDatabase.searchBooks(searchText);

        readBooks(booksCursor, books);

        bookLibraryDatabase.close();
        return books;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme has to run before setContentView inflates the layout, otherwise the chosen font
        // size would not apply to the views.
        applyFontSizeTheme();
        setContentView(R.layout.activity_book_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        FloatingActionButton fab = findViewById(R.id.fab);
        // Opens AddBookActivity when the gate passes; the new book appears once onResume reloads
        // the list on return.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, AddBookActivity.class);

                    context.startActivity(intent);
                } else {
                    createErrorDialog(BookListActivity.this).show();
                }
            }
        });

        FloatingActionButton fab2 = findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh: shows a notice, then rereads the database into the existing adapter. On
                // gate failure the error dialog shows instead.
                if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
                    Snackbar.make(view, getResources().getString(R.string.refresh_data), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    ArrayList<BookRecord> arrayList = loadBooks();
                    adapter.updateBooks(arrayList);
                } else {
                    createErrorDialog(BookListActivity.this).show();
                }
            }
        });
        // Requests an ad with default settings; the lifecycle overrides below pause, resume and
        // destroy this view.
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);

        // The container only exists in the large-screen layout, so its presence selects two-pane
        // mode.
        if (findViewById(R.id.item_detail_container) != null) {
            twoPane = true;
        }
    }

    /**
     * Maps the saved font_preference value to one of three styles. "Medium" is the default, and
     * any other stored text leaves the theme unchanged.
     */
    private void applyFontSizeTheme() {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
        String prefItemName = pm.getString("font_preference", "Medium");

        if (prefItemName.equals("Small")) {
            setTheme(R.style.FontSizeSmall);
        }
        if (prefItemName.equals("Medium")) {
            setTheme(R.style.FontSizeMedium);
        }
        if (prefItemName.equals("Large")) {
            setTheme(R.style.FontSizeLarge);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem;


        // Every item here uses order 0, so among these the menu keeps the order in which they are
        // added.
        menuItem = menu.add(Menu.NONE, MenuAction.CONTACTS.getId(), 0, getResources().getString(R.string.menu_contact));
        menuItem.setIcon(R.drawable.ic_account_circle_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.add(Menu.NONE, MenuAction.BOOKS.getId(), 0, getResources().getString(R.string.menu_books));
        menuItem.setIcon(R.drawable.ic_chrome_reader_mode_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.add(Menu.NONE, MenuAction.BorrowBooks.getId(), 0, getResources().getString(R.string.menu_borrowbooks));
        menuItem.setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.add(Menu.NONE, MenuAction.ReturnBooks.getId(), 0, getResources().getString(R.string.menu_returnbooks));
        menuItem.setIcon(R.drawable.ic_move_to_inbox_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menuItem = menu.add(Menu.NONE, MenuAction.DueBooks.getId(), 0, getResources().getString(R.string.menu_bookdue));
        menuItem.setIcon(R.drawable.ic_access_alarm_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // From here on items use only SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW, without ALWAYS or
        // IF_ROOM, so the action bar places them in the overflow menu.
        menuItem = menu.add(Menu.NONE, MenuAction.Category.getId(), 0, getResources().getString(R.string.menu_categories));
        menuItem.setIcon(R.drawable.ic_create_new_folder_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.Maintenance.getId(), 0, getResources().getString(R.string.menu_maintenance));
        menuItem.setIcon(R.drawable.ic_next_week_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.Preferences.getId(), 0, getResources().getString(R.string.menu_pref));
        menuItem.setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.ManualBorrow.getId(), 0, getResources().getString(R.string.menu_manualborrow));
        menuItem.setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.AllRecords.getId(), 0, getResources().getString(R.string.menu_allrecords));
        menuItem.setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.About.getId(), 0, getResources().getString(R.string.menu_about));
        menuItem.setIcon(android.R.drawable.ic_dialog_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.Help.getId(), 0, getResources().getString(R.string.menu_help));
        menuItem.setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.Announcements.getId(), 0, getResources().getString(R.string.announcements));
        menuItem.setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.SearchBook.getId(), 0, getResources().getString(R.string.global_search));
        menuItem.setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The search view is wired only when the gate passes. R.menu.main must contain an item
        // with id search whose action view is a support SearchView, or the lookup below fails.
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            // Each change queries the database and assigns a new list to adapter.items. A later
            // updateBooks call then clears and refills that search list.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    adapter.items = searchBooks(newText);
                    adapter.notifyDataSetChanged();
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    adapter.items = searchBooks(query);

                    // Returning true marks the query as handled, so SearchView does not run its
                    // default action, such as launching a search intent on submit.
                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
        }

        return true;
    }


    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy and paused before super.onPause further down,
        // while onResume resumes it after super.onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Returns 0 for every context, so the licence part of each gate always passes.
     */
    public static int getLicenseState(Context getBaseContext) {
        return 0;
    }

    /**
     * Any exception, such as a null Build field, makes this report a real device.
     */
    public static boolean isRunningOnEmulator() {
        boolean result = false;

        try {
            String build = Build.MANUFACTURER.toString();
            boolean isEmulatorManufacturer = isEmulatorManufacturer(build);

            build = Build.MODEL.toString();
            boolean isEmulatorModel = isEmulatorModel(build);
            // Example: manufacturer "unknown" counts as an emulator whatever the model, and a
            // model starting with "sdk" counts whatever the manufacturer.
            if (isEmulatorManufacturer || isEmulatorModel)
                result = true;
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean isEmulatorManufacturer(String build) {
        // Null-safe and case-sensitive: matches a manufacturer that contains Genymotion or equals
        // unknown exactly, and a null string is never an emulator.
        return (build != null && (build.contains("Genymotion") || build.equals("unknown")));
    }

    public static boolean isDebuggable(Context getBaseContext) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags, which is set for debuggable
        // builds.
        return ((getBaseContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static boolean isEmulatorModel(String build) {
        // Has no null check: a null model throws, and isRunningOnEmulator catches that. Example:
        // "Android SDK built for x86" matches the last test.
        return build.startsWith("sdk") || "google_sdk".equals(build) || build.contains("Emulator") || build.contains("Android SDK");
    }

    private String buildStatusCode(Context getBaseContext) {
        // Each digit is 1 when its check passes: licence state 0, not debuggable, not on an
        // emulator, in that order.
        int error[] = new int[]{getLicenseState(getBaseContext()) == 0 ? 1 : 0, isDebuggable(getBaseContext()) ? 0 : 1, isRunningOnEmulator() ? 0 : 1,};
        // Example: a debuggable build on a real phone gives {1, 0, 1} and so the string "101",
        // while passing all three checks gives "111". Since getLicenseState returns 0, the first
        // digit is always 1.
        StringBuilder errorBuilder = new StringBuilder();
        for (int code : error) {
            if (code == 0) {
                errorBuilder.append("0");
            } else {
                errorBuilder.append("1");
            }
        }
        return errorBuilder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the list on return from another screen, such as after adding a book.
        if (adapter != null) {
            ArrayList<BookRecord> arrayList = loadBooks();
            adapter.updateBooks(arrayList);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The gate is checked before any id is matched, so when it fails, every selected item
        // shows the error dialog.
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            if (id == MenuAction.CONTACTS.getId()) {
                startActivity(new Intent(this, ItemListActivity.class));
            } else if (id == MenuAction.BOOKS.getId()) {
                // Nothing to do for the books item.
            } else if (id == MenuAction.BorrowBooks.getId()) {
                startActivity(new Intent(this, BorrowBookActivity.class));
            } else if (id == MenuAction.ReturnBooks.getId()) {
                // ReturnBooksActivity receives the extra named "Return", with the same text as its
                // value.
                Intent returnBooksActivity = new Intent(this, ReturnBooksActivity.class);
                returnBooksActivity.putExtra("Return", "Return");
                startActivity(returnBooksActivity);
            } else if (id == MenuAction.Category.getId()) {
                startActivity(new Intent(this, CategoryActivity.class));
            } else if (id == MenuAction.Maintenance.getId()) {
                startActivity(new Intent(this, MaintenanceActivity.class));
            } else if (id == MenuAction.DueBooks.getId()) {
                startActivity(new Intent(this, DueBooksActivity.class));
            } else if (id == MenuAction.ManualBorrow.getId()) {
                startActivity(new Intent(this, ManualBorrowBookActivity.class));
            } else if (id == MenuAction.AllRecords.getId()) {
                startActivity(new Intent(this, AllBorrowBookRecordsActivity.class));
            } else if (id == MenuAction.About.getId()) {
                startActivity(new Intent(this, AboutActivity.class));
            } else if (id == MenuAction.Preferences.getId()) {
                startActivity(new Intent(this, PreferencesActivity.class));
            } else if (id == MenuAction.Help.getId()) {
                startActivity(new Intent(this, HelpActivity.class));
            } else if (id == MenuAction.Announcements.getId()) {
                startActivity(new Intent(this, AnnouncementActivity.class));
            } else if (id == MenuAction.Messaging.getId()) {
                startActivity(new Intent(this, ChatBoxActivity.class));
            } else if (id == MenuAction.Login.getId()) {
                startActivity(new Intent(this, LoginActivity.class));
            } else if (id == MenuAction.SearchBook.getId()) {
                startActivity(new Intent(this, SearchBookActivity.class));
            }
        } else {
            createErrorDialog(BookListActivity.this).show();
        }
        // Returns true for every item, matched or not, so no selection is passed on to the
        // superclass.
        return true;
    }

}
