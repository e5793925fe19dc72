/*
 * Shows the locally stored top-level messages in a list fed by a CursorLoader with id 1, and lets
 * a signed-in user compose new messages or pull new ones from a SOAP service. The stored auth
 * token decides which floating buttons appear: without one only the login button shows, and with
 * one the compose and sync buttons show. Composing inserts a local row first, then SendMessageTask
 * posts it and, when it finishes, writes the server id and sent flag back through the shared
 * currentMessage field. SyncMessagesTask downloads messages, stores ones not yet linked locally,
 * reports the server-to-local id pairs back, and restarts the loader so the list refreshes. When
 * the app is debuggable or the device looks like an emulator, the login button does nothing,
 * compose and sync show a toast instead, and the automatic sync on creation is skipped.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import com.alnodex.free.booklibrary.adapter.TopMessageAdapter;
import com.alnodex.free.booklibrary.callback.ResultListener;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that has to be
 * cast to Cursor before it reaches handleLoadedCursor.
 */
public class ChatBoxActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    //region Variables declaration
    private ProgressDialog progressDialog, sendDialog;
    /**
     * fab opens the compose dialog, fab2 starts a manual sync and fabOnLine opens LoginActivity;
     * onCreate and onResume show either fabOnLine alone or fab and fab2 together, depending on
     * whether the token is empty.
     */
    private FloatingActionButton fab, fab2, fabOnLine;
    private String logTag = ChatBoxActivity.class.getSimpleName();
    /**
     * Read from the database in onCreate and again in every onResume, and sent with each SOAP
     * request; the visibility checks call length() on it, so the database call is expected to
     * return a non-null string.
     */
    private String token;
    private AdView adView;
    /**
     * Created in onCreate with no cursor; the loader callbacks later hand it each loaded cursor
     * and clear it on reset.
     */
    private TopMessageAdapter adapter = null;
    /**
     * A single slot for the message being sent, filled by sendMessage or by the compose dialog and
     * cleared by whichever SendMessageTask finishes next, which updates whatever the slot holds at
     * that moment.
     */
    private Message currentMessage = null;
    /**
     * Holds this activity; onCreate passes it to initLoader, while later restarts pass the
     * activity directly.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Must be assigned before initLoader runs, because onCreateLoader reads it to build the
     * CursorLoader.
     */
    private Uri contentUri = null;
    //endregion

    //region Constants declaration
    private enum MenuAction {
        /**
         * Menu item ids; both onCreateOptionsMenu and onOptionsItemSelected go through getCode, so
         * reordering the constants changes the ids but keeps the two sides consistent.
         */
        CONTACTS, BOOKS, BorrowBooks, ReturnBooks, DueBooks, Maintenance, Preferences, Category,
        ManualBorrow, AllRecords, Announcements, Messaging, About, Help;

        /**
         * Ordinal plus one, so CONTACTS maps to 1 and Help to 14, and no code equals Menu.NONE,
         * which is 0.
         */
        public int getCode() {
            return this.ordinal() + 1;
        }
    }

    /**
     * Endpoint shared by the sync request, the client-id update and the send request.
     */
    private static String SERVICE_URL = "https://service.example/PublicWeb.asmx";
    //endregion

    //region Private Methods
    // root detection is disabled; always reports 0
    public static int getRootStatus(Context con) {
        int sum = 0;
        return sum;
    }

    /**
     * Reports true when either the manufacturer or the model check matches; any exception thrown
     * along the way, such as a null model, is swallowed and reported as false.
     */
    public static boolean isRunningOnEmulator() {
        try {
            boolean andy = isGenymotion(Build.MANUFACTURER.toString());
            boolean mod = isEmulatorModel(Build.MODEL.toString());
            if (andy || mod) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * A null manufacturer is false; "Genymotion" anywhere in the string or a value exactly equal
     * to "unknown" counts as a match.
     */
    public static boolean isGenymotion(String manufacturor) {
        if (manufacturor != null) {
            if (manufacturor.contains("Genymotion") || manufacturor.equals("unknown")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the application flags, so a debuggable build always
        // blocks the gated actions.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Prefix and substring checks, so a model such as "sdk_phone" matches through startsWith; a
     * null model throws here, and isRunningOnEmulator catches that.
     */
    public static boolean isEmulatorModel(String model) {
        return model.startsWith("sdk")
                || "google_sdk".equals(model)
                || model.contains("Emulator")
                || model.contains("Android SDK");
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private String getCurrentTimestamp() {
        // Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
        // threads; the local time string becomes the timestamp of a newly composed message.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
    //endregion

    //region Methods declaration
    public void handleLoadedCursor(Loader<Cursor> loader, Cursor cursor) {
        // Only loader id 1 is handled; a cursor from any other id is ignored, so a new loader
        // needs its own case here.
        switch (loader.getId()) {
            case 1:
                adapter.changeCursor(cursor);
                break;
        }
    }

    /**
     * Sends with isReply false, so the list is not reloaded afterwards; the caller learns the
     * outcome through callback, and the request runs under a 5-second timeout.
     */
    public void sendMessage(Message message, ResultListener callback) {
        currentMessage = message;
        SendMessageTask sendMessageTask = new SendMessageTask(this, 5, TimeUnit.SECONDS, message.getTitle(), message.getBody(), message.getMessageId(), false, callback);
        sendMessageTask.execute(new Void[0]);
    }

    public String getToken() {
        return this.token;
    }
    //endregion

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Set before initLoader below, since onCreateLoader depends on it.
        contentUri = LibraryContentProvider.TOP_MESSAGES_URI;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(this);
        token = objBookLibraryDatabase.getLastAuthToken();

        // The cursor is closed in finally, so it is released even if building a Message from a row
        // throws.
        Cursor cursor = objBookLibraryDatabase.queryMessage(1);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Message.fromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            // no such message in the database
            Log.d(logTag, "No message found");
        }
        // Logs only whether a token exists, never the token itself.
        Log.d(logTag, "token in DB: " + (token != null && token.length() > 0 ? "present" : "empty"));
        objBookLibraryDatabase.close();

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The ad view is later paused, resumed and destroyed along with this activity's lifecycle.
        adView.loadAd(adRequest);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        fabOnLine = (FloatingActionButton) findViewById(R.id.fabOnLine);
        // Opens LoginActivity; onResume re-reads the token on return, so after a successful login
        // the buttons swap to compose and sync.
        fabOnLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (getRootStatus(getBaseContext()) != 0
                        || isDebuggable(getBaseContext())
                        || isRunningOnEmulator()
                        ) {
                } else {
                    Intent intent = new Intent(ChatBoxActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Same gate as the other buttons; getRootStatus currently never blocks, so
                // debuggable builds and emulators are the only blocking cases.
                if (getRootStatus(getBaseContext()) != 0
                        || isDebuggable(getBaseContext())
                        || isRunningOnEmulator()
                        ) {
                    showToast(getResources().getString(R.string.debugmodenotallow));
                } else {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ChatBoxActivity.this);
                    dialog.setTitle(getResources().getString(R.string.create_new_message));
                    dialog.setMessage(getResources().getString(R.string.entermessage));

                    // Inflated with a null parent, so the root view's XML layout params are
                    // dropped; the params built below replace them.
                    View newMessageDialog = getLayoutInflater().inflate(R.layout.newmessagedialog, null);

                    final EditText titleInput = (EditText) newMessageDialog.findViewById(R.id.txtTitle);
                    final EditText bodyInput = (EditText) newMessageDialog.findViewById(R.id.txtMsg);

                    // Wrapping the inflated view in a FrameLayout lets the left margin take effect
                    // inside the dialog.
                    final FrameLayout container = new FrameLayout(ChatBoxActivity.this);
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT
                            );
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    newMessageDialog.setLayoutParams(params);
                    container.addView(newMessageDialog);
                    dialog.setView(container);

                    dialog.setPositiveButton(getResources().getString(R.string.message_send),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Perform action on click
                                    String title = titleInput.getText().toString();
                                    String body = bodyInput.getText().toString();

                                    // add this new message to local database with -1 as messageId
                                    BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(ChatBoxActivity.this);
                                    // need new message object

                                    Message newMessage = new Message(-1, -1, title, body, false, true, false, getCurrentTimestamp(), "", "");
                                    // insertMessage returns the new row id, which is narrowed to
                                    // int both for the query and for the task's messageId.
                                    long id = objBookLibraryDatabase.insertMessage(newMessage);
                                    // query it out of db
                                    Cursor cursor = objBookLibraryDatabase.queryMessage((int) id);
                                    // Reading the row back fills currentMessage for onPostSend; if
                                    // no row comes back, currentMessage keeps its previous value
                                    // and the send still goes ahead when that value is non-null.
                                    if (cursor != null) {
                                        try {
                                            while (cursor.moveToNext()) {
                                                currentMessage = Message.fromCursor(cursor);
                                            }
                                        } finally {
                                            cursor.close();
                                        }
                                    }
                                    objBookLibraryDatabase.close();

                                    // remove message from currentMessage field of this activity as soon as the message is sent successfully
                                    if (currentMessage != null) {
                                        // isReply is true here, so the list reloads after the send
                                        // finishes; no callback is needed.
                                        SendMessageTask sendMessageTask = new SendMessageTask(ChatBoxActivity.this, 5, TimeUnit.SECONDS, title, body, (int) id, true, null);
                                        sendMessageTask.execute(new Void[0]);
                                    }
                                }
                            });

                    dialog.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling closes the dialog without inserting anything.
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            }
        });

        fab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (getRootStatus(getBaseContext()) != 0
                        || isDebuggable(getBaseContext())
                        || isRunningOnEmulator()
                        ) {
                    showToast(getResources().getString(R.string.debugmodenotallow));
                } else {
                    // Manual sync with the same 5-second timeout as the automatic one.
                    SyncMessagesTask syncMessagesTask = new SyncMessagesTask(ChatBoxActivity.this, 5, TimeUnit.SECONDS);
                    syncMessagesTask.execute(new Void[0]);
                }
            }
        });

        // Same visibility rule as in onResume: an empty token shows only the login button.
        if (token.length() == 0) {
            fab.setVisibility(View.GONE);
            fab2.setVisibility(View.GONE);
            fabOnLine.setVisibility(View.VISIBLE);
        } else {
            fabOnLine.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            fab2.setVisibility(View.VISIBLE);
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The date pattern the user chose in preferences, defaulting to "dd/MM/yyyy", is handed to
        // the adapter for formatting rows.
        String dateformat = sharedPref.getString("dateformat_preference", "dd/MM/yyyy");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.item_list);
        // Starts with a null cursor, so the list stays empty until the loader delivers data.
        adapter = new TopMessageAdapter(this, null, dateformat);
        recyclerView.setAdapter(adapter);

        loaderCallbacks = this;
        // Loader id 1 must match the case in handleLoadedCursor and the restartLoader calls in
        // onResume and both tasks.
        getLoaderManager().initLoader(1, null, loaderCallbacks);

        // initial load messages from server
        if (getRootStatus(getBaseContext()) == 0
                && !isDebuggable(getBaseContext())
                && !isRunningOnEmulator()
                ) {
            SyncMessagesTask syncMessagesTask = new SyncMessagesTask(this, 5, TimeUnit.SECONDS);
            syncMessagesTask.execute(new Void[0]);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Queries every column with no selection or sort order, so row order is whatever the
        // content provider returns by default.
        return new CursorLoader(this, contentUri, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Items are added after inflating R.menu.main, with ids from getCode; the first five
        // always show in the action bar, while the rest have no always or if-room flag and go to
        // the overflow menu.
        MenuItem item = menu.add(Menu.NONE, MenuAction.CONTACTS.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_contact));
        item.setIcon(R.drawable.ic_account_circle_white_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item2 = menu.add(Menu.NONE, MenuAction.BOOKS.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_books));
        item2.setIcon(R.drawable.ic_chrome_reader_mode_white_24dp);
        item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item3 = menu.add(Menu.NONE, MenuAction.BorrowBooks.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_borrowbooks));
        item3.setIcon(R.drawable.ic_recent_actors_white_24dp);
        item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item4 = menu.add(Menu.NONE, MenuAction.ReturnBooks.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_returnbooks));
        item4.setIcon(R.drawable.ic_move_to_inbox_white_24dp);
        item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item5 = menu.add(Menu.NONE, MenuAction.DueBooks.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_bookdue));
        item5.setIcon(R.drawable.ic_access_alarm_white_24dp);
        item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem item8 = menu.add(Menu.NONE, MenuAction.Category.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_categories));
        item8.setIcon(R.drawable.ic_create_new_folder_white_24dp);
        item8.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item10 = menu.add(Menu.NONE, MenuAction.Maintenance.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_maintenance));
        item10.setIcon(R.drawable.ic_next_week_white_24dp);
        item10.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item7 = menu.add(Menu.NONE, MenuAction.Preferences.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_pref));
        item7.setIcon(android.R.drawable.ic_menu_preferences);
        item7.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item9 = menu.add(Menu.NONE, MenuAction.ManualBorrow.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_manualborrow));
        item9.setIcon(R.drawable.ic_recent_actors_white_24dp);
        item9.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item12 = menu.add(Menu.NONE, MenuAction.AllRecords.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_allrecords));
        item12.setIcon(R.drawable.ic_recent_actors_white_24dp);
        item12.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item14 = menu.add(Menu.NONE, MenuAction.About.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_about));
        item14.setIcon(android.R.drawable.ic_dialog_info);
        item14.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item15 = menu.add(Menu.NONE, MenuAction.Help.getCode(), Menu.NONE, this.getResources().getString(R.string.menu_help));
        item15.setIcon(android.R.drawable.ic_menu_help);
        item15.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item16 = menu.add(Menu.NONE, MenuAction.Announcements.getCode(), Menu.NONE, this.getResources().getString(R.string.announcements));
        item16.setIcon(android.R.drawable.ic_menu_help);
        item16.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        MenuItem item17 = menu.add(Menu.NONE, MenuAction.Messaging.getCode(), Menu.NONE, this.getResources().getString(R.string.messaging));
        item17.setIcon(android.R.drawable.ic_menu_help);
        item17.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Cast needed because the raw callback type delivers an Object.
        handleLoadedCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor so it holds no reference to data the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == MenuAction.CONTACTS.getCode()) {
            Intent intent = new Intent(this, ItemListActivity.class);

            startActivity(intent);
        } else if (id == MenuAction.BOOKS.getCode()) {
            Intent intent = new Intent(this, BookListActivity.class);

            startActivity(intent);
        } else if (id == MenuAction.BorrowBooks.getCode()) {
            Intent intent = new Intent(this, BorrowBookActivity.class);

            startActivity(intent);
        } else if (id == MenuAction.ReturnBooks.getCode()) {
            Intent intent = new Intent(this, ReturnBooksActivity.class);
            // ReturnBooksActivity receives the extra "Return" under the key "Return".
            intent.putExtra("Return", "Return");

            startActivity(intent);

        } else if (id == MenuAction.Category.getCode()) {
            Intent intent = new Intent(this, CategoryActivity.class);
            startActivity(intent);

        } else if (id == MenuAction.Maintenance.getCode()) {
            Intent intent = new Intent(this, MaintenanceActivity.class);
            startActivity(intent);

        } else if (id == MenuAction.DueBooks.getCode()) {
            Intent intent = new Intent(this, DueBooksActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.ManualBorrow.getCode()) {
            Intent intent = new Intent(this, ManualBorrowBookActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.AllRecords.getCode()) {
            Intent intent = new Intent(this, AllBorrowBookRecordsActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.About.getCode()) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.Preferences.getCode()) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.Help.getCode()) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == MenuAction.Announcements.getCode()) {
            Intent intent = new Intent(this, AnnouncementActivity.class);
            startActivity(intent);
        }

        // Returns true for every id, whether or not one of the branches above matched it.
        return true;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // Paused here and resumed at the end of onResume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(logTag, "onResume called from ChatBox Activity! ");
        BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(this);
        // Re-reading the token lets the buttons reflect a login or logout done in another
        // activity.
        token = objBookLibraryDatabase.getLastAuthToken();
        objBookLibraryDatabase.close();

        if (token.length() == 0) {
            fab.setVisibility(View.GONE);
            fab2.setVisibility(View.GONE);
            fabOnLine.setVisibility(View.VISIBLE);
        } else {
            fabOnLine.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            fab2.setVisibility(View.VISIBLE);
        }

        // Restarting loader 1 on every resume makes the list re-query rows that other screens may
        // have changed.
        getLoaderManager().restartLoader(1, null, this);

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    //endregion

    //region TimeoutAsyncTask classes
    private class SyncMessagesTask extends TimeoutAsyncTask {

        public SyncMessagesTask(Activity activity, long timeout, TimeUnit timeUnit) {
            // Callers in this activity always pass a 5-second timeout.
            super(activity, timeout, timeUnit);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            // Delegates to fetchAndSyncRecords, whose result is always null; errors are reported
            // through toasts rather than the result.
            return fetchAndSyncRecords((Void[]) params);
        }

        protected Void fetchAndSyncRecords(Void... params) {
            // get json from server
            BookSoapClient objBookSoapClient = new BookSoapClient();
            Log.e(logTag, "Request with token");
            // The token goes with the request; a null response is treated below as a connection
            // failure.
            String xml = objBookSoapClient.getTopLevelMessages(SERVICE_URL, token);

            Log.e(logTag, "Response from url: " + xml);
            if (xml != null) {
                try {
                    XmlResponseParser parser = new XmlResponseParser();
                    // The XML is re-encoded as UTF-8 bytes because the parser reads from a stream.
                    InputStream inputStream = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
                    String json = parser.parseTopLevelMessages(inputStream);
                    Log.e(logTag, "Response json: " + json);

                    // The parser returns plain sentinel strings instead of JSON for some outcomes;
                    // both are compared case-insensitively, and "no record found!" means there is
                    // nothing to store.
                    if (!json.equalsIgnoreCase("no record found!")) {
                        if (json.equalsIgnoreCase("access denied!")) {
                            BookLibraryDatabase myDB = new BookLibraryDatabase(ChatBoxActivity.this);
                            // On "access denied!" the stored web users are cleared and
                            // LoginActivity is started through runOnUiThread, since startActivity
                            // is called from the UI thread.
                            myDB.clearWebUsers();
                            myDB.close();

                            Log.e(logTag, "Clear security token!");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(ChatBoxActivity.this, LoginActivity.class);

                                    startActivity(intent);
                                }
                            });
                        } else {
                            // Parse json-string to access elements inside string
                            JSONArray data_array = new JSONArray(json);

                            boolean addedNewMessage = false;
                            Hashtable hashtable = new Hashtable();
                            // Each JSON object carries the server id, title, message, reply
                            // author, reply flag, creation time and client id.
                            for (int i = 0; i < data_array.length(); i++) {
                                JSONObject jObj = data_array.getJSONObject(i);

                                int messageId = jObj.getInt("Id");

                                String title = jObj.getString("Title");
                                String body = jObj.getString("Message");
                                String replyBy = jObj.getString("ReplyBy");
                                boolean isReply = jObj.getBoolean("IsReply");
                                String timestamp = jObj.getString("created");
                                int clientId = jObj.getInt("cId");

                                // Built with the server's client id and message id; the "sync"
                                // value and the flags differ from those set on a locally composed
                                // message.
                                Message message = new Message(clientId, messageId, title, body, true, false, isReply, timestamp, "sync", replyBy);

                                // a client id of -1 means the message isn't stored locally yet
                                if (message.getMessageId() == -1) {
                                    // don't exist in the db, add the message into db
                                    BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(ChatBoxActivity.this);
                                    try {
                                        // Looking the server id up first reuses an existing local
                                        // row, so a message the server has not yet linked is not
                                        // inserted twice.
                                        int id = objBookLibraryDatabase.findMessageIdByServerId(message.getServerId());
                                        if (id == -1)
                                            id = (int) objBookLibraryDatabase.insertMessage(message);
                                        // Set whether the row was found or inserted, so the server
                                        // still gets the pair when only its client-id link was
                                        // missing.
                                        addedNewMessage = true;

                                        // id is the local id, messageId is the server id
                                        // using messageId:id to update server's clientId column
                                        hashtable.put(String.valueOf(messageId), String.valueOf(id));
                                    } catch (Exception ex) {
                                        // Any failure in the lookup or insert skips just this
                                        // entry: its pair is not recorded, and finally still
                                        // closes the database.
                                        continue;
                                    } finally {
                                        objBookLibraryDatabase.close();
                                    }
                                }
                            }
                            // Builds "server:local" pairs joined by commas, for example server 42
                            // to local 7 and server 43 to local 8 give "42:7,43:8"; Hashtable
                            // enumeration order is unspecified, so the pairs may come out in
                            // another order.
                            if (addedNewMessage) {
                                // update server's idOnClient column
                                StringBuilder stringBuilder = new StringBuilder();
                                for (Enumeration e = hashtable.keys(); e.hasMoreElements(); ) {
                                    String key = (String) e.nextElement();
                                    stringBuilder.append(stringBuilder.length() > 0 ? "," : "").append(key + ":" + (String) hashtable.get(key));
                                }
                                // One request carries every pair; its return value is not checked.
                                objBookSoapClient.updateTopMsgClientId(SERVICE_URL, token, stringBuilder.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.parse_error), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } catch (Exception e2) {
                    Log.e(logTag, "error: " + e2.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.parse_error), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else {
                // Internet connection error
                Log.e(logTag, "Couldn't get json from server.");

                runOnUiThread(new Runnable() {

                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG)
                                .show();
                    }

                });
            }
            return null;
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();
            // Non-cancelable, and assigned to the shared field that onPostSync and onTimeout read,
            // so both rely on this method having run first.
            progressDialog = new ProgressDialog(ChatBoxActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Dismisses the dialog and restarts loader 1, so the list picks up rows the background
         * step inserted.
         */
        protected void onPostSync(Void result) {
            super.onPostExecute(result);
            // progressDialog is the shared field assigned in onTaskStart, so onTaskStart must
            // have run before this line.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // notify chat box view list to update
            getLoaderManager().restartLoader(1, null, ChatBoxActivity.this);
        }

        @Override
        protected void onTimeout() {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Object params) {
            // Bridges the Object-typed callback to onPostSync.
            onPostSync((Void) params);
        }
    }

    /**
     * Posts one message to the server and, once it finishes, marks currentMessage as sent or not,
     * optionally reloads the list and reports the result to an optional listener; its dialog lives
     * in the shared sendDialog field.
     */
    private class SendMessageTask extends TimeoutAsyncTask {
        private String title;
        private String body;
        /**
         * The local id of the message: the inserted row id from the compose dialog, or
         * getMessageId() from sendMessage.
         */
        private int messageId;
        /**
         * Only decides whether the list reloads after sending; the send request does not include
         * it.
         */
        private boolean isReply;
        private ResultListener callback = null;
        /**
         * Written by the background step and read by onPostSend afterwards; it stays null when the
         * request or the parsing fails, which onPostSend treats as a failure.
         */
        private String responseJson;

        public SendMessageTask(Activity activity, long timeout, TimeUnit timeUnit, String title, String body, int messageId, boolean isReply, ResultListener callback) {
            super(activity, timeout, timeUnit);
            this.title = title;
            this.body = body;
            this.messageId = messageId;
            this.isReply = isReply;
            this.callback = callback;
        }

        @Override
        protected Object runInBackground(Object[] params) {
            return sendRequest((Void[]) params);
        }

        protected Void sendRequest(Void... params) {
            // add new message to top level
            BookSoapClient objBookSoapClient = new BookSoapClient();
            // Passes an empty string as the fourth argument together with the local messageId.
            String xml = objBookSoapClient.addNewClientMessage(SERVICE_URL, token, "", title, body, messageId);
            Log.e(logTag, "Response from url: " + xml);
            if (xml != null) {
                try {
                    XmlResponseParser parser = new XmlResponseParser();
                    InputStream inputStream = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
                    String json = parser.parseAddClientMessageResult(inputStream);
                    Log.e(logTag, "Response json: " + json);

                    // saving response data, will be parsed later
                    responseJson = json;
                } catch (Exception e2) {
                    Log.e(logTag, "error: " + e2.getMessage());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // Internet connection error
                Log.e(logTag, "Couldn't get json from server.");

                runOnUiThread(new Runnable() {

                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        // saving response data from server into local db after parsing and so on
        protected void onPostSend(Void result) {
            super.onPostExecute(result);
            // sendDialog was created by onTaskStart, which has to run before this handler.
            if (sendDialog.isShowing())
                sendDialog.dismiss();

            // parsing response json
            if (responseJson != null && responseJson.startsWith("Successful:")) {
                // For example "Successful:57" becomes "57" and then server id 57; a non-numeric
                // remainder is logged and leaves -1, but the message is still marked sent.
                String tmp = responseJson.replace("Successful:", "");

                int serverId = -1;
                try {
                    serverId = Integer.parseInt(tmp);
                } catch (Exception ex) {
                    Log.e(logTag, "Exception parsing integer: " + ex.getMessage() + "|" + tmp);
                }
                // Update message in the database with proper id and status
                // remove message from currentMessage field of this activity
                if (currentMessage != null) {
                    // Writes the server id and sent flag to whatever currentMessage holds when
                    // this task finishes, then stores that row.
                    currentMessage.setServerId(serverId);
                    currentMessage.setSent(true);

                    BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(ChatBoxActivity.this);
                    objBookLibraryDatabase.updateMessage(currentMessage);
                    objBookLibraryDatabase.close();
                    // release message, so it can't be resent
                    currentMessage = null;
                }
                // Only sends started from the compose dialog reload the list here; sendMessage
                // callers get their result through the callback.
                if (isReply) {
                    // notify chat box view list to update
                    getLoaderManager().restartLoader(1, null, ChatBoxActivity.this);
                }
                // Listeners get true only on a "Successful:" response.
                if (callback != null) {
                    callback.onResult(true);
                }
            } else // sending failed, set status to false
            {
                // Update message in the database
                // remove message from currentMessage field of this activity
                if (currentMessage != null) {
                    // Only the sent flag changes; the server id is left as it was.
                    currentMessage.setSent(false);

                    BookLibraryDatabase objBookLibraryDatabase = new BookLibraryDatabase(ChatBoxActivity.this);
                    objBookLibraryDatabase.updateMessage(currentMessage);
                    objBookLibraryDatabase.close();
                    // release message, so the user can't try it one more time
                    currentMessage = null;
                }
                if (isReply) {
                    // notify chat box view list to update
                    getLoaderManager().restartLoader(1, null, ChatBoxActivity.this);
                }
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();
            // Non-cancelable, so it stays up until onPostSend or onTimeout dismisses it.
            sendDialog = new ProgressDialog(ChatBoxActivity.this);
            sendDialog.setMessage(getResources().getString(R.string.sendingwait));
            sendDialog.setCancelable(false);
            sendDialog.show();
        }

        @Override
        protected void onTimeout() {
            // Unlike the sync task, a send timeout also tells the user with a toast, posted
            // through runOnUiThread.
            if (sendDialog.isShowing())
                sendDialog.dismiss();

            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationtimeout), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected void onPostExecute(Object result) {
            // Bridges the Object-typed callback to onPostSend.
            onPostSend((Void) result);
        }
    }
    //endregion
}
