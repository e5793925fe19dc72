/*
 * Shows the library's borrowers in a list and acts as the hub that opens every other screen from
 * its options menu. On start it applies the font-size theme, builds the list from the local
 * database, loads an ad and schedules an hourly sync broadcast. Selecting a row opens the
 * borrower's details, either in a side fragment when the layout has a detail container or in a
 * separate activity. The add button, the refresh button, list loading, the search box and the menu
 * all pass one shared check. That check needs a license state of 0, a build that is not debuggable
 * and a device not detected as an emulator. When the check fails, those actions load nothing or
 * show an error dialog whose message encodes which checks passed.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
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
import com.alnodex.free.booklibrary.services.SyncRestarterBroadcastReceiver;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An activity representing a list of Items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ItemDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class ItemListActivity extends AppCompatActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Menu actions whose ids are used both when the menu items are added and when a selection is
     * matched, so the two places stay in step without literal numbers.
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

        public int getId() {
            // Ids start at 1, so CONTACTS is 1 and Login is 16; no id is 0, the value of
            // Menu.NONE.
            return ordinal() + 1;
        }

    }

    private AdView adView;

    private ArrayList<Borrower> contacts = new ArrayList<>();
    /**
     * Set in setupRecyclerView during onCreate; onResume checks it for null, and the buttons and
     * search listener use it directly.
     */
    private ContactAdapter adapter = null;

    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean twoPane;
    private String serviceUrl = "http://library.example/PublicWeb.asmx";

    /**
     * The message is the status string from buildStatusCode, so the dialog shows which of the
     * three checks passed; the single OK button only dismisses it.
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

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The adapter keeps the list that loadContacts returns; later refreshes change that list's
        // contents or replace it.
        adapter = new ContactAdapter(loadContacts());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adapter over a list of Borrower rows; it is an inner class because binding reads twoPane,
     * the fragment manager and the activity's preferences.
     */
    public class ContactAdapter
            extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

        private ArrayList<Borrower> items = new ArrayList<>();

        public ContactAdapter(ArrayList<Borrower> items) {
            // The list is held by reference, so updateContacts clears and refills the caller's
            // list rather than a copy.
            this.items = items;
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView idView;
            public final TextView contentView;
            /**
             * Set on every bind, so a recycled holder's click always opens the borrower now shown
             * in it.
             */
            public Borrower contact;

            public ContactViewHolder(View view) {
                super(view);
                rootView = view;
                idView = view.findViewById(R.id.idl);
                contentView = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                // Appends the displayed text to the default holder description, which makes
                // holders recognisable in log output.
                return super.toString() + " '" + contentView.getText() + "'";
            }
        }

        @Override
        public ContactAdapter.ContactViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                   int viewType) {
            return buildViewHolder(parent, viewType);
        }

        public ContactViewHolder buildViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new ContactViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ContactAdapter.ContactViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        /**
         * Fills one row: the id column shows the borrower id and the content column shows the
         * class and name. The listener is set again on each bind so it follows the holder's
         * current contact.
         */
        public void bindItem(final ContactViewHolder holder, final int position) {
            holder.contact = items.get(position);
            holder.idView.setText(String.valueOf(items.get(position).getId()));
            Locale.getDefault().getDisplayLanguage();

            // The preference is reread on every bind, so changing it takes effect the next time
            // rows are bound (after onResume refreshes the list), with no restart needed.
            SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(ItemListActivity.this);
            boolean isHideFirstName = sharedpreferences.getBoolean("pref_notshowfirstname", false);
            if (isHideFirstName) {
                holder.contentView.setText(items.get(position).getName());
            } else {
                // Class, then a space, then the name: a class of 4B is shown as "4B " followed by
                // the name.
                holder.contentView.setText(items.get(position).getStuClass() + " " + items.get(position).getName());
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // twoPane is read at click time, so the value onCreate sets after the adapter
                    // exists is the one used.
                    if (twoPane) {
                        // Arguments are passed as strings, including the booleans, so the fragment
                        // reads them back as text such as "true".
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", String.valueOf(holder.contact.getId()));
                        arguments.putString("use_horizontal", String.valueOf(true));
                        arguments.putString("use_readonly", "true");

                        BorrowerDetailFragment fragment = new BorrowerDetailFragment();
                        fragment.setArguments(arguments);
                        // Replacing the fragment in the detail container means each click shows
                        // one borrower's details in place of the last.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit();
                    } else {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        // On handsets only the id is passed; the detail activity looks up the rest
                        // itself.
                        intent.putExtra("item_id", String.valueOf(holder.contact.getId()));

                        startActivity(intent);
                    }
                }
            });
        }

        /**
         * Clears and refills the existing list, then redraws every row; there is no per-item
         * animation.
         */
        public void updateContacts(ArrayList<Borrower> contacts) {
            items.clear();
            items.addAll(contacts);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Reads all borrower summaries only when the shared check passes; otherwise it returns an
     * empty list, so the screen shows no rows.
     */
    public ArrayList<Borrower> loadContacts() {
        ArrayList<Borrower> contacts = new ArrayList<>();
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {

            BookLibraryDatabase bookLibraryDatabase = new BookLibraryDatabase(getBaseContext());
            Cursor contactsCursor = bookLibraryDatabase.queryContactSummaries();

            if (contactsCursor != null) {
                try {
                    // Each row yields an _id, Name and StuClass; the two other Borrower fields get
                    // fixed filler strings because the list never shows them.
                    while (contactsCursor.moveToNext()) {
                        String borrowerName = contactsCursor.getString(contactsCursor.getColumnIndex("Name"));
                        String stuClass = contactsCursor.getString(contactsCursor.getColumnIndex("StuClass"));
                        contacts.add(new Borrower(contactsCursor.getInt(contactsCursor.getColumnIndex("_id")), "sss", borrowerName, "ttt", stuClass));
                    }
                } finally {
                    // The finally block closes the cursor even if reading a row throws.
                    contactsCursor.close();
                }
            }


            bookLibraryDatabase.close();
        }
        return contacts;
    }

    /**
     * Same row mapping as loadContacts, but filtered by the database's search query and with no
     * license check; the unused Borrower fields are empty strings.
     */
    public ArrayList<Borrower> searchContacts(String searchText) {
        ArrayList<Borrower> contacts = new ArrayList<>();
        BookLibraryDatabase bookLibraryDatabase = new BookLibraryDatabase(getBaseContext());
        Cursor contactsCursor = bookLibraryDatabase.searchContacts(searchText);

        if (contactsCursor != null) {
            try {
                while (contactsCursor.moveToNext()) {
                    String borrowerName = contactsCursor.getString(contactsCursor.getColumnIndex("Name"));
                    String stuClass = contactsCursor.getString(contactsCursor.getColumnIndex("StuClass"));
                    contacts.add(new Borrower(contactsCursor.getInt(contactsCursor.getColumnIndex("_id")), "", borrowerName, "", stuClass));
                }
            } finally {
                contactsCursor.close();
            }
        }


        bookLibraryDatabase.close();
        return contacts;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme only affects views inflated afterwards, so the font-size theme has to be
        // applied before setContentView.
        applyFontSizeTheme();
        setContentView(R.layout.activity_item_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On success a snackbar confirms the action and the add-contact screen opens; the
                // list is reloaded by onResume when the user returns.
                if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
                    Snackbar.make(view, getResources().getString(R.string.add_a_contact), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                    Context context = view.getContext();
                    Intent intent = new Intent(context, AddContactActivity.class);

                    context.startActivity(intent);
                } else {
                    createErrorDialog(ItemListActivity.this).show();
                }
            }
        });

        FloatingActionButton fab2 = findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
                    Snackbar.make(view, getResources().getString(R.string.refresh_data), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // Rebuilds the list from the database in place through updateContacts.
                    adapter.updateContacts(loadContacts());
                } else {
                    createErrorDialog(ItemListActivity.this).show();
                }
            }
        });
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads an ad into the banner; onPause, onResume and onDestroy forward the matching
        // lifecycle calls to it.
        adView.loadAd(adRequest);

        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);

        // The detail container exists only in the wide layout, so its presence is what selects
        // two-pane mode; twoPane otherwise stays false.
        if (findViewById(R.id.item_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            twoPane = true;
        }

        // Runs on every onCreate, including after rotation; see scheduleSync for why repeats do
        // not add alarms.
        scheduleSync();
    }

    /**
     * Maps the font_preference value to a theme. Unknown values set no theme, and a missing
     * preference falls back to "Medium".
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

    /**
     * Registers a repeating broadcast to SyncRestarterBroadcastReceiver.
     */
    public void scheduleSync() {
        int MY_REQ_CODE = 12345;
        Intent notificationIntent = new Intent(getApplicationContext(), SyncRestarterBroadcastReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a new call replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, MY_REQ_CODE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One hour. The repeat is inexact, so the system may shift or batch the deliveries.
        long UPDATE = AlarmManager.INTERVAL_HOUR;
        long firstTime = System.currentTimeMillis();

        AlarmManager am =
                (AlarmManager) getSystemService(Activity.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device when it fires; the first delivery is due now and later ones
        // about hourly.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, UPDATE,
                pendingIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem;


        // All sixteen MenuAction values get one item each, in the order added since every order
        // value is 0. The first five are always shown in the action bar; the rest use
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW.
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

        menuItem = menu.add(Menu.NONE, MenuAction.Messaging.getId(), 0, getResources().getString(R.string.messaging));
        menuItem.setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menuItem = menu.add(Menu.NONE, MenuAction.Login.getId(), 0, getResources().getString(R.string.menu_login));
        menuItem.setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The search box is connected only when the check passes; otherwise it has no query
        // listener and typing does not filter the list.
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Search swaps in a new list object rather than calling updateContacts; later
                    // refreshes then refill this search result list.
                    adapter.items = searchContacts(newText);
                    adapter.notifyDataSetChanged();
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    adapter.items = searchContacts(query);

                    adapter.notifyDataSetChanged();
                    return true;
                }
            });
        }

        // Returning true makes the menu visible.
        return true;
    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad view's resources before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Returns 0 for every context, so the shared check passes or fails only on the debuggable and
     * emulator tests.
     */
    public static int getLicenseState(Context getBaseContext) {
        return 0;
    }

    /**
     * Reports an emulator if either the manufacturer or the model test matches; any exception
     * leaves the result false.
     */
    public static boolean isRunningOnEmulator() {
        boolean result = false;

        try {
            String build = Build.MANUFACTURER.toString();
            boolean isEmulatorManufacturer = isEmulatorManufacturer(build);

            build = Build.MODEL.toString();
            boolean isEmulatorModel = isEmulatorModel(build);
            if (isEmulatorManufacturer || isEmulatorModel)
                result = true;
        } catch (Exception e) {

        }
        return result;
    }

    public static boolean isEmulatorManufacturer(String build) {
        // Matches a manufacturer containing "Genymotion" or exactly "unknown"; null gives false.
        return (build != null && (build.contains("Genymotion") || build.equals("unknown")));
    }

    public static boolean isDebuggable(Context getBaseContext) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; any nonzero result of the mask
        // means the app is debuggable.
        return ((getBaseContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static boolean isEmulatorModel(String build) {
        // "google_sdk" needs its own test because it does not start with "sdk"; "sdk_phone"
        // matches through the prefix test.
        return build.startsWith("sdk") || "google_sdk".equals(build) || build.contains("Emulator") || build.contains("Android SDK");
    }

    /**
     * Builds one digit per check in the order license, debuggable, emulator, where 1 means the
     * check passed. A debuggable app on a real device with license state 0 gives 1, 0, 1, that is
     * "101".
     */
    private String buildStatusCode(Context getBaseContext) {
        int error[] = new int[]{getLicenseState(getBaseContext()) == 0 ? 1 : 0, isDebuggable(getBaseContext()) ? 0 : 1, isRunningOnEmulator() ? 0 : 1,};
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
        if (adapter != null) {
            // Reloading here picks up borrowers added or changed on other screens when the user
            // comes back.
            adapter.updateContacts(loadContacts());
        }
        if (adView != null) {
            // Resumed after super.onResume; onPause pauses the ad before super.onPause, the mirror
            // order.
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

        // The check runs on every selection; if it fails, any item, including ones with no
        // matching action, shows the error dialog.
        if (getLicenseState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            if (id == MenuAction.CONTACTS.getId()) {
                // Nothing to do for the contacts item.
            } else if (id == MenuAction.BOOKS.getId()) {
                startActivity(new Intent(this, BookListActivity.class));
            } else if (id == MenuAction.BorrowBooks.getId()) {
                PreferenceManager
                        .getDefaultSharedPreferences(this);
                startActivity(new Intent(this, BorrowBookActivity.class));
            } else if (id == MenuAction.ReturnBooks.getId()) {
                Intent returnBooksActivity = new Intent(this, ReturnBooksActivity.class);
                // The "Return" extra is passed to ReturnBooksActivity with each launch from this
                // menu.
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
            createErrorDialog(ItemListActivity.this).show();
        }
        // Returns true for every item, including ids no branch matches, so the selection is always
        // reported as handled here.
        return true;
    }

    /**
     * Nothing is done here; changes such as pref_notshowfirstname are picked up the next time
     * bindItem runs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
    }


}
