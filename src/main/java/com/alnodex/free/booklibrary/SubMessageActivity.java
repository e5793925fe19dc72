/*
 * Shows the replies under one parent message from a local database through a cursor loader, and
 * lets the user post new replies to a remote web service. onCreate reads the parent id and auth
 * token from the launching intent, starts loader 1 on the sub-message URI and, when the device
 * checks pass, runs SyncMessagesTask. The sync stores server replies that have no local id and
 * records server-to-local id pairs in idMap; if any were recorded, ResendTask reports them back
 * and empties the map. A new reply is inserted locally first, then SendMessageTask posts it and
 * marks its row sent or unsent through currentMessage.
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
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.adapter.MessageAdapter;
import com.alnodex.free.booklibrary.callback.ResultListener;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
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
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before binding.
 */
public class SubMessageActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    private String logTag = SubMessageActivity.class.getSimpleName();
    /**
     * Set in onCreate from the sub-messages URI plus the parent sid, and queried by
     * onCreateLoader, so it must be set before initLoader runs.
     */
    private Uri itemUri = null;
    private MessageAdapter messageAdapter;
    private String pendingMessage;
    private EditText messageInput;
    private AdView adView;
    private ProgressDialog loadingDialog;
    /**
     * Maps a server message id to the local row id, both as strings. Filled on the background
     * thread by SyncMessagesTask, read by ResendTask, and replaced with a new map at the start of
     * each sync and after each resend.
     */
    private Hashtable<String, String> idMap = new Hashtable<>();
    /**
     * Shared by SendMessageTask and ResendTask; whichever task starts last owns the reference that
     * the dismiss calls use.
     */
    private ProgressDialog sendingDialog;
    /**
     * Taken from the "AuthToken" intent extra and passed unchanged on every service call.
     */
    private String authToken;
    private static String serverUrl = "https://www.library-service.example/PublicWeb.asmx";
    /**
     * Item ids for the context menu built in onCreateContextMenu.
     */
    final int addActionId = 1;
    final int editActionId = 2;
    final int deleteActionId = 3;
    /**
     * The single local row whose send is in flight. The send button and submitMessage set it, and
     * onPostSend writes the result to the database and resets it to null, so a new send replaces
     * any earlier pending one.
     */
    private MessageReply currentMessage;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    /**
     * Converts sp to pixels with the display metrics and truncates toward zero, e.g. 22 sp at a
     * scaled density of 2.0 gives 44.
     */
    public static int toSp(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context
                .getResources().getDisplayMetrics());
    }

    /**
     * Posts a reply that already has a local row, using its parent id, body and local message id
     * with the title "n/a". reloadAfter is false, so the loader is not restarted and the input
     * field is left alone; the outcome goes only to the listener.
     */
    public void submitMessage(MessageReply mr, ResultListener listener) {

        this.currentMessage = mr;
        final SendMessageTask sendTask = new SendMessageTask(this, 5, TimeUnit.SECONDS,
                String.valueOf(mr.getParentId()), "n/a", mr.getBody(), mr.getMessageId(), false, listener);
        sendTask.execute(new Void[0]);
    }

    /**
     * Only loader 1 feeds the adapter; a cursor from any other loader id is ignored.
     */
    public void bindCursor(Loader<Cursor> cursorLoader, Cursor cursor) {

        switch (cursorLoader.getId()) {
            case 1:
                messageAdapter.changeCursor(cursor);
                break;
        }
    }

    /**
     * Returns 0 for every context; callers treat 0 as the first device check passing.
     */
    public static int getDebugFlag(Context context) {

        int result = 0;
        result = 0;
        return result;

    }

    public static boolean isDebuggable(Context context) {

        // True when the FLAG_DEBUGGABLE bit is set in the application flags, as it is for a
        // debuggable build.
        boolean result = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        return result;
    }

    /**
     * True if either the manufacturer or the model check matches; any exception thrown by those
     * checks leaves the result false.
     */
    public static boolean isEmulator() {

        boolean result = false;
        try {
            boolean x = isEmulatorManufacturer(Build.MANUFACTURER.toString());
            boolean y = isEmulatorModel(Build.MODEL.toString());
            result = (x || y);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Matches well-known emulator model strings, e.g. a model "sdk_gphone_x86" matches through the
     * "sdk" prefix.
     */
    public static boolean isEmulatorModel(String model){

        return model.startsWith("sdk") || "google_sdk".equals(model) || model.contains("Emulator") || model.contains("Android SDK");


    }

    /**
     * A null manufacturer is treated as a real device.
     */
    public static boolean isEmulatorManufacturer(String m){

        if (m != null && (m.contains("Genymotion") || m.equals("unknown"))) return true;
        else return false;
    }

    /**
     * Local time in the default locale, stored as the created time of a reply typed on this
     * device.
     */
    private String currentTimestamp() {

        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    // One digit per check, "1" when the check passes
    private String buildDeviceFlags() {

        StringBuilder sb = new StringBuilder();
        boolean debugModeNotAllow = getDebugFlag(getBaseContext()) == 0;
        boolean debuggableModeNotAllow = !isDebuggable(getBaseContext());
        boolean emulatorModeNotAllow = !isEmulator();

        // Digits come in the order debug flag, debuggable build, emulator; a debuggable build on a
        // real device gives "101".
        if (debugModeNotAllow) {

            sb.append("1");
        } else {

            sb.append("0");
        }

        if (debuggableModeNotAllow) {

            sb.append("1");
        } else {

            sb.append("0");
        }

        if (emulatorModeNotAllow) {

            sb.append("1");
        } else {

            sb.append("0");
        }

        return sb.toString();
    }

    private AlertDialog buildDebugWarningDialog(Activity parent) {


        DialogInterface.OnClickListener onButtonClickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }


        };

        // The device-flag digits are appended to the message text so the failing check can be
        // seen; the only button just dismisses the dialog.
        return new AlertDialog.Builder(parent).setTitle(getResources().getString(R.string.error))
                .setMessage(getResources().getString(R.string.debugmodenotallow) + buildDeviceFlags())
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setPositiveButton(getResources().getString(R.string.ok), onButtonClickListener).create();
    }

    /**
     * Turns the long-pressed adapter position into an item id and shows it in a toast, whichever
     * context menu item was chosen. Returns false when the menu info is not an
     * AdapterContextMenuInfo.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        long messageId;
        AdapterView.AdapterContextMenuInfo info;

        //Casting the menuObject to its actual type:
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("", "bad menuInfo", e);
            return false;
        }

        messageId = messageAdapter.getItemId(info.position);
        Log.d("", "id = " + messageId);
        Toast.makeText(this, "id = " + messageId, Toast.LENGTH_SHORT).show();

        return true;
    }

    /**
     * Ids for the options menu; each id is the ordinal plus one, so CONTACTS is 1 and BOOKS is 2,
     * and reordering the constants changes every id after the moved one.
     */
    private enum MenuAction {

        CONTACTS,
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

            return this.ordinal() + 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intent.getStringExtra("item_id");
        // The parent message id as a string; it is appended to the loader URI, sent to the service
        // by the sync, and parsed as an int when a reply is sent.
        final String sid = intent.getStringExtra("item_sid");

        itemUri = Uri.parse(LibraryContentProvider.SUB_MESSAGES_PID_URI + "/" + sid);
        // Handed to the adapter unchanged.
        pendingMessage = intent.getStringExtra("pmessage");
        String ptitle = intent.getStringExtra("ptitle");
        // Must be present before any task runs, since every service call sends it.
        authToken = intent.getStringExtra("AuthToken");

        setContentView(R.layout.activity_messaging);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(ptitle);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String displaySize = prefs.getString("font_preference", "Medium");

        if (displaySize.equals("Small")) {
        }

        if (displaySize.equals("Medium")) {
        }

        if (displaySize.equals("Large")) {
        }

        toSp(22, this);

        // Screen size in pixels and the system density are given to the adapter for its layout.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = Resources.getSystem().getDisplayMetrics().density;

        messageInput = (EditText) findViewById(R.id.msgText);
        ImageView btnSubmit = (ImageView) findViewById(R.id.sendMsg);
        if (btnSubmit != null) {

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The same three device checks gate sending, the options menu and the initial
                    // sync.
                    if (getDebugFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {

                        if (messageInput != null) {

                            String message = messageInput.getText().toString();
                            BookLibraryDatabase db = new BookLibraryDatabase(SubMessageActivity.this);
                            int parentId = Integer.parseInt(sid);
                            // A parent id of -1 inserts nothing and shows the resubmit-topic text
                            // instead.
                            if (parentId != -1) {

                                // The row is stored before the network call so the reply exists
                                // locally even when the post fails; its new row id is read back so
                                // currentMessage holds the full stored record.
                                int localId = (int) db.insertSubMessage(new MessageReply(-1, -1, parentId, message, false,
                                        true, false, currentTimestamp(), "", ""));
                                Cursor reply = db.querySubMessage(localId);

                                if (reply != null) {
                                    try {
                                        // One row is expected; if several came back, the last one
                                        // would win.
                                        while (reply.moveToNext()) {

                                            currentMessage = MessageReply.fromCursor(reply);
                                        }
                                    } finally {
                                        reply.close();
                                    }
                                }

                                // reloadAfter is true here, so after the post the loader restarts
                                // and the input field is cleared whether the post succeeded or
                                // not.
                                if (currentMessage != null) {

                                    final SendMessageTask sendTask = new SendMessageTask(SubMessageActivity.this, 5, TimeUnit.SECONDS,
                                            sid, "n/a", messageInput.getText().toString(), currentMessage.getMessageId(), true, null);
                                    sendTask.execute(new Void[0]);
                                }
                            } else {

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.resubmittopicmessage), Toast.LENGTH_LONG).show();
                            }
                            // Closed on both branches, after the local insert and query are done.
                            db.close();
                        }
                    } else {

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.debugmodenotallow), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }


        // The ad view is paused, resumed and destroyed alongside the activity in onPause, onResume
        // and onDestroy.
        adView = (AdView) this.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        String dateFormat = prefs.getString("dateformat_preference", "dd/MM/yyyy");

        RecyclerView listView = (RecyclerView) this.findViewById(R.id.listView1);

        // Starts with no cursor; rows appear once loader 1 delivers its first cursor to
        // bindCursor.
        messageAdapter = new MessageAdapter(this, null, size.x, size.y, density, pendingMessage, dateFormat);
        listView.setAdapter(messageAdapter);
        loaderCallbacks = this;
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with id 1, e.g. after a configuration change,
        // rather than creating a second one.
        lm.initLoader(1, null, loaderCallbacks);

        // The server sync runs only when all three device checks pass; otherwise only a toast is
        // shown and the list shows whatever is stored locally.
        if (getDebugFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isEmulator()) {

            final SyncMessagesTask syncTask = new SyncMessagesTask(this, 5, TimeUnit.SECONDS, sid);
            syncTask.execute(new Void[0]);
        }else{

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.debugmodenotallow), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Item ids come from the add, edit and delete fields; onContextItemSelected does not
        // branch on them.
        menu.setHeaderTitle("My Context Menu");
        menu.add(0, addActionId, 0, "Add");
        menu.add(0, editActionId, 0, "Edit");
        menu.add(0, deleteActionId, 0, "Delete");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Queries every column of the parent's sub-messages with no selection and the provider's
        // default order.
        return new CursorLoader(this, itemUri,
                null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Every item is in group 0 with its MenuAction id, so onOptionsItemSelected can match on
        // the id alone.
        menu.add(0, MenuAction.CONTACTS.getId(), 0, this.getResources().getString(R.string.menu_contact)).setIcon(R.drawable.ic_account_circle_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MenuAction.BOOKS.getId(), 0, this.getResources().getString(R.string.menu_books)).setIcon(R.drawable.ic_chrome_reader_mode_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MenuAction.BorrowBooks.getId(), 0, this.getResources().getString(R.string.menu_borrowbooks)).setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MenuAction.ReturnBooks.getId(), 0, this.getResources().getString(R.string.menu_returnbooks)).setIcon(R.drawable.ic_move_to_inbox_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MenuAction.DueBooks.getId(), 0, this.getResources().getString(R.string.menu_bookdue)).setIcon(R.drawable.ic_access_alarm_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, MenuAction.Category.getId(), 0, this.getResources().getString(R.string.menu_categories)).setIcon(R.drawable.ic_create_new_folder_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.Maintenance.getId(), 0, this.getResources().getString(R.string.menu_maintenance)).setIcon(R.drawable.ic_next_week_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.Preferences.getId(), 0, this.getResources().getString(R.string.menu_pref)).setIcon(android.R.drawable.ic_menu_preferences).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.ManualBorrow.getId(), 0, this.getResources().getString(R.string.menu_manualborrow)).setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.AllRecords.getId(), 0, this.getResources().getString(R.string.menu_allrecords)).setIcon(R.drawable.ic_recent_actors_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.About.getId(), 0, this.getResources().getString(R.string.menu_about)).setIcon(android.R.drawable.ic_dialog_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.Help.getId(), 0, this.getResources().getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.Announcements.getId(), 0, this.getResources().getString(R.string.announcements)).setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, MenuAction.SearchBook.getId(), 0, this.getResources().getString(R.string.global_search)).setIcon(android.R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public void onDestroy() {

        // Destroy the AdView.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Forwarded to bindCursor, which filters by loader id.
        bindCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

        // Drops the adapter's cursor when the loader is reset.
        messageAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // When any device check fails, every menu item shows the warning dialog instead of
        // navigating; the method returns true in both cases, so the selection is always consumed.
        if (getDebugFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext())
                && !isEmulator()) {

            if (id == MenuAction.CONTACTS.getId()) {

                Intent contactsIntent = new Intent(this, ItemListActivity.class);
                startActivity(contactsIntent);


            } else if (id == MenuAction.BOOKS.getId()) {

                Intent bookIntent = new Intent(this, BookListActivity.class);
                startActivity(bookIntent);

            } else if (id == MenuAction.BorrowBooks.getId()) {

                Intent borrowIntent = new Intent(this, BorrowBookActivity.class);
                startActivity(borrowIntent);

            } else if (id == MenuAction.ReturnBooks.getId()) {

                Intent returnIntent = new Intent(this, ReturnBooksActivity.class);
                // Passes the extra key "Return" with the same string as its value.
                returnIntent.putExtra("Return", "Return");
                startActivity(returnIntent);

            } else if (id == MenuAction.Category.getId()) {

                Intent categoryIntent = new Intent(this, CategoryActivity.class);
                startActivity(categoryIntent);


            } else if (id == MenuAction.Maintenance.getId()) {

                Intent maintenanceIntent = new Intent(this, MaintenanceActivity.class);
                startActivity(maintenanceIntent);
            } else if (id == MenuAction.DueBooks.getId()) {

                Intent dueBooksIntent = new Intent(this, DueBooksActivity.class);
                startActivity(dueBooksIntent);
            } else if (id == MenuAction.ManualBorrow.getId()) {

                Intent manualBorrowIntent = new Intent(this, ManualBorrowBookActivity.class);
                startActivity(manualBorrowIntent);

            } else if (id == MenuAction.AllRecords.getId()) {

                Intent allRecordsIntent = new Intent(this, AllBorrowBookRecordsActivity.class);
                startActivity(allRecordsIntent);

            } else if (id == MenuAction.About.getId()) {

                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);

            } else if (id == MenuAction.Preferences.getId()) {

                Intent prefIntent = new Intent(this, PreferencesActivity.class);
                startActivity(prefIntent);

            } else if (id == MenuAction.Help.getId()) {

                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);

            } else if (id == MenuAction.Announcements.getId()) {

                Intent annIntent = new Intent(this, AnnouncementActivity.class);
                startActivity(annIntent);

            } else if (id == MenuAction.Messaging.getId()) {

                Intent msgIntent = new Intent(this, ChatBoxActivity.class);
                startActivity(msgIntent);

            } else if (id == MenuAction.Login.getId()) {

                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivity(loginIntent);

            } else if (id == MenuAction.SearchBook.getId()) {

                Intent searchIntent = new Intent(this, SearchBookActivity.class);
                startActivity(searchIntent);
            }
        } else {

            AlertDialog debugDetectDialog = buildDebugWarningDialog(this);
            debugDetectDialog.show();
        }
        return true;
    }

    @Override
    public void onPause() {

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }


    /**
     * Fetches the parent's replies from the service, stores any that are new, and then hands the
     * collected id pairs to ResendTask.
     */
    private class SyncMessagesTask extends TimeoutAsyncTask {

        private String itemSid;

        public SyncMessagesTask(Activity activity, long timeout, TimeUnit timeoutUnit, String sid) {
            super(activity, timeout, timeoutUnit);

            this.itemSid = sid;
        }

        @Override
        protected Object runInBackground(java.lang.Object... params) {
            return syncInBackground((Void[]) params);
        }

        protected Void syncInBackground(Void... voidParam) {

            BookSoapClient soap = new BookSoapClient();
            // A null response means no data came back and leads to the connection-error toast
            // below.
            String responseData = soap.getSubLevelMessages(serverUrl, authToken, this.itemSid);
            Log.e(logTag, "Response from url: " + responseData);

            if (responseData != null) {

                try {

                    XmlResponseParser xmlResponseParser = new XmlResponseParser();
                    // The XML envelope is reduced to one string: either a JSON array of replies or
                    // one of two status texts, which are compared ignoring case.
                    responseData = xmlResponseParser.parseSubLevelMessages(new ByteArrayInputStream(responseData.getBytes(Charset.forName("UTF-8"))));
                    Log.e(logTag, "Response json: " + responseData);

                    // No replies on the server leaves the local rows untouched and idMap empty, so
                    // no resend follows.
                    if (responseData.equalsIgnoreCase("no record found!")) {

                    } else if (responseData.equalsIgnoreCase("access denied!")) {

                        // On "access denied!" the stored web users are cleared and the login
                        // screen is opened on the UI thread, since startActivity must not run on
                        // this worker thread.
                        BookLibraryDatabase db = new BookLibraryDatabase(SubMessageActivity.this);
                        db.clearWebUsers();
                        db.close();

                        SubMessageActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent loginPage = new Intent(SubMessageActivity.this, LoginActivity.class);
                                startActivity(loginPage);
                            }
                        });

                    } else {

                        // A fresh map each sync, so only pairs found in this run are reported to
                        // the server.
                        idMap = new Hashtable<String, String>();

                        JSONArray arr = new JSONArray(responseData);

                        for (int i = 0; i < arr.length(); i++) {

                            JSONObject jsonById = arr.getJSONObject(i);
                            // A missing or mistyped key throws JSONException, which ends the loop
                            // and shows the parse-error toast; entries before it stay stored.
                            final int serverId = jsonById.getInt("Id");
                            final String message = jsonById.getString("Message");
                            final String replyBy = jsonById.getString("ReplyBy");
                            final boolean isReply = jsonById.getBoolean("IsReply");
                            final String created = jsonById.getString("created");
                            final int clientId = jsonById.getInt("cId");
                            final int parentId = jsonById.getInt("ParentId");

                            // Rows from the server are built with the tag "sync" and with the
                            // reply author from the response.
                            final MessageReply mr = new MessageReply(clientId, serverId, parentId, message,
                                    true, true,isReply, created, "sync", replyBy);

                            // Only entries whose message id is -1 are stored. The local table is
                            // first searched by server id so a repeat sync does not insert
                            // duplicates; e.g. server id 57 with no local match is inserted as,
                            // say, row 12, and the pair "57" to "12" is recorded.
                            if (mr.getMessageId()== -1) {

                                BookLibraryDatabase db = new BookLibraryDatabase(SubMessageActivity.this);

                                try {

                                    int localId = db.findSubMessageIdByServerId(mr.getServerId());

                                    if (localId == -1) {

                                        localId = (int) db.insertSubMessage(mr);

                                    }

                                    // The pair is recorded whether the row was found or newly
                                    // inserted, so the server learns local ids for both.
                                    idMap.put(String.valueOf(serverId), String.valueOf(localId));

                                } catch (Exception ex) {
                                } finally {

                                    // Errors for a single entry are swallowed so the remaining
                                    // entries are still processed, and the database is closed
                                    // either way.
                                    db.close();
                                }
                            }

                        }
                    }

                }catch(JSONException je){

                    // Toasts are posted to the UI thread because this runs in the background.
                    Log.e(logTag, "Json parsing error: " + je.getMessage());

                    SubMessageActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception ex) {
                    Log.e(logTag, "error: " + ex.getMessage());

                    SubMessageActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else{

                Log.e(logTag, "Couldn't get json from server.");

                SubMessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();

            // Non-cancelable, so it blocks the screen until onPostSync or onTimeout dismisses it.
            loadingDialog = new ProgressDialog(SubMessageActivity.this);
            loadingDialog.setMessage(getResources().getString(R.string.pleasewait));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        /**
         * Runs after the background work: dismisses the dialog, starts ResendTask only when at
         * least one id pair was recorded, and restarts loader 1 so newly stored rows appear.
         */
        protected void onPostSync(Void result) {
            super.onPostExecute(result);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (idMap.size() > 0) {

                final ResendTask resendTask = new ResendTask(SubMessageActivity.this, 5, TimeUnit.SECONDS);
                resendTask.execute(new Void[0]);
            }

            LoaderManager lm = getLoaderManager();
            lm.restartLoader(1, null, SubMessageActivity.this);
        }

        /**
         * Dismisses the dialog and shows the timeout text; the toast is posted through
         * runOnUiThread, so it works from whichever thread the base class calls this on.
         */
        @Override
        protected void onTimeout() {

            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            SubMessageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationtimeout), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected void onPostExecute(java.lang.Object o) {
            // Routes the base class result to onPostSync.
            onPostSync((Void) o);
        }
    }

    /**
     * Posts one reply with its local id, then records the server's answer on the local row held in
     * currentMessage.
     */
    private class SendMessageTask extends TimeoutAsyncTask {

        private String parentId;
        private String title;
        private String message;
        private String response;
        private int clientId;
        /**
         * True only for the send button path, which also restarts the loader and clears the input
         * field after the post.
         */
        private boolean reloadAfter;
        private ResultListener callback = null;

        public SendMessageTask(Activity activity, long timeout, TimeUnit timeoutUnit, String parentId,
                               String title, String message, int clientId, boolean reloadAfter, ResultListener listener) {
            super(activity, timeout, timeoutUnit);

            this.parentId = parentId;
            this.title = title;
            this.message = message;
            this.clientId = clientId;
            this.reloadAfter = reloadAfter;
            this.callback = listener;
        }

        @Override
        protected Object runInBackground(java.lang.Object... params) {
            return sendInBackground((Void[]) params);
        }

        protected Void sendInBackground(Void... voidParam) {

            BookSoapClient soap = new BookSoapClient();
            // The local row id goes with the message so the server can link its record to this
            // device's row.
            String responseData = soap.addNewClientMessage(serverUrl, authToken, this.parentId,
                    this.title, this.message, this.clientId);
            Log.e(logTag, "Response from url: " + responseData);

            if (responseData != null) {

                try {

                    XmlResponseParser xmlResponseParser = new XmlResponseParser();
                    responseData = xmlResponseParser.parseAddClientMessageResult(new ByteArrayInputStream(responseData.getBytes(Charset.forName("UTF-8"))));
                    Log.e(logTag, "Response json: " + responseData);

                    // Stays null when the call or parsing fails, which onPostSend treats as
                    // failure.
                    response = responseData;

                } catch (Exception ex) {
                    Log.e(logTag, "error: " + ex.getMessage());

                    SubMessageActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {

                Log.e(logTag, "Couldn't get json from server.");

                SubMessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();

            sendingDialog = new ProgressDialog(SubMessageActivity.this);
            sendingDialog.setMessage(getResources().getString(R.string.sendingwait));
            sendingDialog.setCancelable(false);
            sendingDialog.show();
        }

        protected void onPostSend(Void result) {
            super.onPostExecute(result);
            if (sendingDialog.isShowing()) {
                sendingDialog.dismiss();
            }

            // Success is a string of the form "Successful:<id>"; e.g. "Successful:57" gives server
            // id 57. A non-numeric remainder is logged and leaves the id at -1, but the row is
            // still marked sent.
            if (response != null && response.startsWith("Successful:")) {

                String serverId = response.replace("Successful:", "");

                int parseServerId = -1;

                try {

                    parseServerId = Integer.parseInt(serverId);
                } catch (Exception e) {

                    Log.e(logTag, "Exception parsing integer: " + e.getMessage() + "|" + serverId);
                }

                // The row is written back with the server id and sent flag, then cleared so a
                // later send starts from its own row.
                if (currentMessage != null) {

                    currentMessage.setServerId(parseServerId);
                    currentMessage.setSent(true);

                    BookLibraryDatabase db = new BookLibraryDatabase(SubMessageActivity.this);
                    db.updateSubMessage(currentMessage);
                    db.close();

                    currentMessage = null;
                }

                if (reloadAfter) {

                    LoaderManager lm = getLoaderManager();
                    lm.restartLoader(1, null, SubMessageActivity.this);
                    messageInput.setText("");
                }

                // The listener receives true only on the success path.
                if (this.callback != null) {

                    callback.onResult(true);
                }

            } else {

                // On failure the row stays stored but is marked unsent.
                if (currentMessage != null) {

                    currentMessage.setSent(false);

                    BookLibraryDatabase db = new BookLibraryDatabase(SubMessageActivity.this);
                    db.updateSubMessage(currentMessage);
                    db.close();

                    currentMessage = null;
                }

                if (reloadAfter) {

                    LoaderManager lm = getLoaderManager();
                    lm.restartLoader(1, null, SubMessageActivity.this);
                    messageInput.setText("");
                }

                if (this.callback != null) {

                    callback.onResult(false);
                }

            }
        }

        /**
         * Dismisses the sending dialog and shows the timeout text; the row's sent flag is not
         * changed on this path.
         */
        @Override
        protected void onTimeout() {

            if (sendingDialog.isShowing()) {
                sendingDialog.dismiss();
            }

            SubMessageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationtimeout), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected void onPostExecute(java.lang.Object o) {
            // Routes the base class result to onPostSend.
            onPostSend((Void) o);
        }
    }

    /**
     * Sends the server-to-local id pairs collected by SyncMessagesTask back to the service in a
     * single call.
     */
    private class ResendTask extends TimeoutAsyncTask {

        private String response;

        public ResendTask(Activity activity, long timeout, TimeUnit timeoutUnit) {
            super(activity, timeout, timeoutUnit);

        }

        @Override
        protected Object runInBackground(java.lang.Object... params) {
            return resendInBackground((Void[]) params);
        }

        protected Void resendInBackground(Void... voidParam) {

            BookSoapClient soap = new BookSoapClient();
            StringBuilder sb = new StringBuilder();

            Enumeration<String> keys = idMap.keys();

            while (keys.hasMoreElements()) {

                String key = keys.nextElement();
                // Builds a comma-separated list of "server:local" pairs, e.g. pairs 57 to 12 and
                // 60 to 13 give "57:12,60:13" or "60:13,57:12", since Hashtable enumeration order
                // does not follow insertion order.
                sb.append(sb.length() > 0 ? "," : "").append(key + ":" + idMap.get(key));
            }

            // The whole list goes in one request, whatever the number of pairs.
            String responseData = soap.updateSubMsgClientId(serverUrl, authToken, sb.toString());
            Log.e(logTag, "Response from url: " + responseData);

            if (responseData != null) {

                try {

                    XmlResponseParser xmlResponseParser = new XmlResponseParser();
                    // The reply is read with the same parser used for adding a message.
                    responseData = xmlResponseParser.parseAddClientMessageResult(new ByteArrayInputStream(responseData.getBytes(Charset.forName("UTF-8"))));
                    Log.e(logTag, "Response json: " + responseData);

                    response = responseData;

                } catch (Exception ex) {
                    Log.e(logTag, "error: " + ex.getMessage());

                    SubMessageActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {

                Log.e(logTag, "Couldn't get json from server.");

                SubMessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        @Override
        protected void onTaskStart() {

            // Uses the same dialog field as SendMessageTask, so its onPostResend and onTimeout
            // dismiss whichever dialog that field holds at that point.
            sendingDialog = new ProgressDialog(SubMessageActivity.this);
            sendingDialog.setMessage(getResources().getString(R.string.sendingwait));
            sendingDialog.setCancelable(false);
            sendingDialog.show();
        }

        protected void onPostResend(Void result) {
            super.onPostExecute(result);
            if (sendingDialog.isShowing()) {
                sendingDialog.dismiss();
            }

            // The map is replaced whether or not the server accepted the pairs, so a failed report
            // is not retried until a later sync records the pairs again.
            idMap = new Hashtable<>();
        }

        /**
         * On timeout only the dialog is dismissed and the timeout text shown; idMap keeps its
         * pairs.
         */
        @Override
        protected void onTimeout() {

            if (sendingDialog.isShowing()) {
                sendingDialog.dismiss();
            }

            SubMessageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.operationtimeout), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected void onPostExecute(java.lang.Object o) {
            // Routes the base class result to onPostResend.
            onPostResend((Void) o);
        }
    }
}
