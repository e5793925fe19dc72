/*
 * Fetches announcements from a SOAP web service in a background task with a 5-second limit and
 * lists them in a RecyclerView. The service's XML is turned into a JSON string, each JSON object
 * becomes an Announcement in the task's own list, and that list joins the activity's shared list
 * on the UI thread before the adapter is notified. Tapping a row opens its details, either in a
 * fragment beside the list when the layout has a detail container, or in
 * AnnouncementDetailActivity otherwise. The options menu maps MenuId values to the app's other
 * screens, and an ad banner follows the activity lifecycle.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.net.BitmapLoader;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity representing a list of Announcements. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link AnnouncementDetailActivity} representing
 * announcement details. On tablets, the activity presents the list of items and
 * announcement details side-by-side using two vertical panes.
 */
public class AnnouncementActivity extends AppCompatActivity {
    /**
     * Log tag used by the fetch task.
     */
    private String logTag = AnnouncementActivity.class.getSimpleName();
    private AnnouncementAdapter adapter;
    /**
     * The same list object the adapter reads, and it grows only in onFetchFinished.
     */
    private ArrayList<Announcement> announcements = new ArrayList<>();
    /**
     * Endpoint passed to BookSoapClient.getAnnouncementsFree.
     */
    private static String serviceUrl = "http://www.announcements.example/PublicWeb.asmx";
    /**
     * Created in onTaskStart and dismissed by onFetchFinished, by onTimeout, or in onDestroy if it
     * is still showing.
     */
    private ProgressDialog progressDialog;

    private Context context;
    /**
     * A flag to indicate whether this activity was launched on
     * a device with a large screen or with a one-pane-at-a-time
     * interface.
     */
    private boolean isTwoPane;

    /**
     * The adapter gets the announcements list itself rather than a copy, so rows added later
     * appear once notifyDataSetChanged is called.
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        adapter = new AnnouncementAdapter(announcements);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The adapter is set up before the fetch starts, because onFetchFinished calls
     * notifyDataSetChanged on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement);
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);
        // The 5-second limit goes to TimeoutAsyncTask. If onTimeout fires, it only closes the
        // progress dialog, and the list is left as it was.
        FetchAnnouncementsTask fetchTask = new FetchAnnouncementsTask(this, 5, TimeUnit.SECONDS);
        fetchTask.execute();

        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        if (findViewById(R.id.item_detail_container) != null) {
            // The detail container view is present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            isTwoPane = true;
        }
    }

    private AdView mAdView;

    /**
     * Adds 14 items whose ids come from MenuId, so they match the checks in onOptionsItemSelected.
     * The first five use SHOW_AS_ACTION_ALWAYS and the rest use
     * SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW. Returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the navigation items to the action bar and the overflow menu.

        menu.add(Menu.NONE, MenuId.CONTACTS.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_contact)).setIcon(R.drawable.ic_account_circle_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.BOOKS.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_books)).setIcon(R.drawable.ic_chrome_reader_mode_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.BorrowBooks.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_borrowbooks)).setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.ReturnBooks.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_returnbooks)).setIcon(R.drawable.ic_move_to_inbox_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.DueBooks.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_bookdue)).setIcon(R.drawable.ic_access_alarm_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, MenuId.Category.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_categories)).setIcon(R.drawable.ic_create_new_folder_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Maintenance.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_maintenance)).setIcon(R.drawable.ic_next_week_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Preferences.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_pref)).setIcon(android.R.drawable.ic_menu_preferences)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.ManualBorrow.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_manualborrow)).setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.AllRecords.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_allrecords)).setIcon(R.drawable.ic_recent_actors_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.About.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_about)).setIcon(android.R.drawable.ic_dialog_info)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.Help.getMenuId(),
                Menu.NONE, getResources().getString(R.string.menu_help)).setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);


        menu.add(Menu.NONE, MenuId.Announcements.getMenuId(),
                Menu.NONE, getResources().getString(R.string.announcements)).setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(Menu.NONE, MenuId.SearchBook.getMenuId(),
                Menu.NONE, getResources().getString(R.string.global_search)).setIcon(android.R.drawable.ic_menu_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);


        return true;
    }

    /**
     * Closing a dialog that is still showing keeps it from outliving the activity window, for
     * example when the activity is destroyed mid-fetch.
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Log.i("MAINACT", "onDestroy!");
        super.onDestroy();
    }

    /**
     * Compares the item id against each MenuId value in turn and starts the matching activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == MenuId.CONTACTS.getMenuId()) {
            startActivity(new Intent(this, ItemListActivity.class));
        } else if (id == MenuId.BOOKS.getMenuId()) {
            startActivity(new Intent(this, BookListActivity.class));
        } else if (id == MenuId.BorrowBooks.getMenuId()) {
            startActivity(new Intent(this, BorrowBookActivity.class));
        } else if (id == MenuId.ReturnBooks.getMenuId()) {
            Intent returnIntent = new Intent(this, ReturnBooksActivity.class);
            // ReturnBooksActivity receives the extra "Return" with the value "Return".
            returnIntent.putExtra("Return", "Return");
            startActivity(returnIntent);
        } else if (id == MenuId.Category.getMenuId()) {
            startActivity(new Intent(this, CategoryActivity.class));
        } else if (id == MenuId.Maintenance.getMenuId()) {
            startActivity(new Intent(this, MaintenanceActivity.class));
        } else if (id == MenuId.DueBooks.getMenuId()) {
            startActivity(new Intent(this, DueBooksActivity.class));
        } else if (id == MenuId.ManualBorrow.getMenuId()) {
            startActivity(new Intent(this, ManualBorrowBookActivity.class));
        } else if (id == MenuId.AllRecords.getMenuId()) {
            startActivity(new Intent(this, AllBorrowBookRecordsActivity.class));
        } else if (id == MenuId.About.getMenuId()) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == MenuId.Preferences.getMenuId()) {
            startActivity(new Intent(this, PreferencesActivity.class));
        } else if (id == MenuId.Help.getMenuId()) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == MenuId.Announcements.getMenuId()) {
            // Starts a new instance of this activity, which runs its own fetch.
            startActivity(new Intent(this, AnnouncementActivity.class));
        } else if (id == MenuId.Messaging.getMenuId()) {
            startActivity(new Intent(this, ChatBoxActivity.class));
        } else if (id == MenuId.Login.getMenuId()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else
            if (id == MenuId.SearchBook.getMenuId()) {
                startActivity(new Intent(this, SearchBookActivity.class));
            }

        // Returns true for every id, including ids that match no branch.
        return true;
    }

    /**
     * The ad is paused before the activity's own pause.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * The ad resumes only after the activity's own resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * Binds announcements to rows, and each row's click opens its details.
     */
    public class AnnouncementAdapter
            extends RecyclerView.Adapter {

        private ArrayList<Announcement> items = new ArrayList<>();

        public AnnouncementAdapter(ArrayList<Announcement> announcementsForAdapter) {
            // Keeps the reference it is given, so items and the activity's announcements list are
            // the same object.
            items = announcementsForAdapter;
        }

        /**
         * Inflates with attachToRoot set to false, because RecyclerView attaches the row itself.
         */
        public AnnouncementViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.announcement_list_item, parent, false);
            return new AnnouncementViewHolder(view);
        }

        /**
         * Stores the announcement in the holder, fills the title and message, and starts an image
         * load when a URL is present. In two-pane mode it then hides the image and message views.
         */
        public void bindHolder(final AnnouncementViewHolder holder, int position) {
            holder.announcement = items.get(position);

            // String.valueOf turns a null title into the text "null".
            holder.titleView.setText(String.valueOf(items.get(position).getTitle()));
            // A null message leaves the builder empty, so the message view shows an empty string.
            StringBuilder message = new StringBuilder();
            if (items.get(position).getMessage() != null) {
                message.append(items.get(position).getMessage());
            }
            if (items.get(position).hasImage()) {
            }
            // A recycled row drops the image of the announcement it showed before.
            if (holder.imageView != null) {
                holder.imageView.setImageDrawable(null);
            }
            if (items.get(position).getImageUrl() != null && items.get(position).getImageUrl().length() > 0) {
                String url = "http://www.announcements.example" + items.get(position).getImageUrl();
                if (holder.imageView != null) {
                    final Announcement bound = holder.announcement;
                    BitmapLoader loader = new BitmapLoader(holder.imageView) {
                        @Override
                        protected void showBitmap(Bitmap bitmap) {
                            // An image that arrives after the row was bound to another announcement
                            // is not shown.
                            if (holder.announcement == bound) {
                                super.showBitmap(bitmap);
                            }
                        }
                    };
                    loader.execute(url);
                }
            }
            holder.messageView.setText(message.toString());
            // In two-pane mode, the image and message views in each row are hidden.
            if (isTwoPane) {
                if (holder.imageView != null) {
                    holder.imageView.setVisibility(View.GONE);
                }
                if (holder.messageView != null) {
                    holder.messageView.setVisibility(View.GONE);
                }
            }

            // Both branches pass the same four keys, with the id turned into a String. In two-pane
            // mode the detail fragment replaces whatever is in item_detail_container.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isTwoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", String.valueOf(holder.announcement.getId()));
                        arguments.putString("item_title", holder.announcement.getTitle());
                        arguments.putString("item_message", holder.announcement.getMessage());
                        arguments.putString("item_imageurl", holder.announcement.getImageUrl());
                        AnnouncementDetailFragment fragment = new AnnouncementDetailFragment();
                        fragment.setArguments(arguments);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit();
                    } else {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, AnnouncementDetailActivity.class);
                        intent.putExtra("item_id", String.valueOf(holder.announcement.getId()));
                        intent.putExtra("item_title", holder.announcement.getTitle());
                        intent.putExtra("item_message", holder.announcement.getMessage());
                        intent.putExtra("item_imageurl", holder.announcement.getImageUrl());

                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((AnnouncementViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Looks up the row's views once, and any of them can be null if the layout lacks that id,
         * which bindHolder checks for imageView and messageView.
         */
        public class AnnouncementViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final TextView titleView;
            public final TextView messageView;
            public final ImageView imageView;
            /**
             * Reassigned on every bind, and read by the click listener and by the image-load
             * check.
             */
            public Announcement announcement;

            public AnnouncementViewHolder(View view) {
                super(view);
                rootView = view;
                titleView = (TextView) view.findViewById(R.id.name);
                messageView = (TextView) view.findViewById(R.id.email);
                imageView = (ImageView) view.findViewById(R.id.annoucementImage);
            }

            /**
             * Adds the message text to the default description, for use in logs.
             */
            @Override
            public String toString() {
                return super.toString() + " '" + messageView.getText() + "'";
            }
        }
    }

    /**
     * Builds results in its own fetched list, and onFetchFinished moves them into the shared
     * announcements list on the UI thread.
     */
    private class FetchAnnouncementsTask extends TimeoutAsyncTask<Void, Void, Void> {
        /**
         * Filled during the fetch and copied into announcements once it finishes.
         */
        private ArrayList<Announcement> fetched = new ArrayList<>();

        public FetchAnnouncementsTask(Activity activity, long timeout, TimeUnit unit) {
            super(activity, timeout, unit);
        }

        @Override
        protected Void runInBackground(Void... params) {
            return fetchAnnouncements(params);
        }

        /**
         * Returns null in every case. Results and errors are reported only through fetched and
         * toasts.
         */
        protected Void fetchAnnouncements(Void... params) {
            BookSoapClient client = new BookSoapClient();
            // A null response means nothing came back from the service and leads to the
            // connect-error toast.
            String xml = client.getAnnouncementsFree(serviceUrl);
            Log.e(logTag, "Response from url: " + xml);
            if (xml != null) {
                try {
                    XmlResponseParser parser = new XmlResponseParser();
                    // The parser turns the UTF-8 encoded XML into a JSON string, so a null result
                    // fails at equalsIgnoreCase and is handled by the general catch below.
                    String jsonAnnouncements = parser.parseAnnouncementsResult(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
                    Log.e(logTag, "Response json: " + jsonAnnouncements);
                    // The text "no record found!", in any letter case, means no rows: nothing is
                    // added and no error is shown.
                    if (!jsonAnnouncements.equalsIgnoreCase("no record found!")) {
                        JSONArray jsonArray = new JSONArray(jsonAnnouncements);
                        // Each object must carry id, Title, Message, hasImage, ImageUrl and
                        // ImageId. A missing key throws JSONException, which ends the loop, and
                        // rows added before that point stay in fetched.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // get a JSON object representing each article
                            JSONObject article = jsonArray.getJSONObject(i);
                            int id = article.getInt("id");
                            String title = article.getString("Title");
                            String message = article.getString("Message");
                            boolean hasImage = article.getBoolean("hasImage");
                            String imageUrl = article.getString("ImageUrl");
                            // Stays -1 unless ImageId parses as an integer. For example, "42"
                            // gives 42, while "abc" throws, is caught, and leaves -1.
                            int imageId = -1;
                            String imageIdString = article.getString("ImageId");
                            if (imageIdString != null && imageIdString != "null") {
                                try {
                                    imageId = Integer.parseInt(imageIdString);
                                } catch (Exception ex) {

                                }
                            }
                            Announcement announcement = new Announcement(id, title, message, hasImage, imageUrl, imageId);
                            fetched.add(announcement);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(logTag, "Json parsing error: " + e.getMessage());
                    // The toast is posted with runOnUiThread so that it is made on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.parse_error),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                } catch (Exception ex) {
                    Log.e(logTag, "error: " + ex.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.parse_error),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            } else {
                // The toast here uses connect_server_error, while parse failures above use
                // parse_error.
                Log.e(logTag, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_server_error),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
            return null;
        }


        /**
         * Not cancelable, so the user cannot dismiss it while the fetch runs.
         */
        @Override
        protected void onTaskStart() {
            super.onTaskStart();
            progressDialog = new ProgressDialog(AnnouncementActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            // Not cancelable, so the dialog stays until onFetchFinished or onTimeout dismisses it.
            progressDialog.show();
        }

        /**
         * Here super.onPostExecute reaches the parent's method rather than the override below, so
         * there is no loop back into this method.
         */
        protected void onFetchFinished(Void data) {
            super.onPostExecute(data);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The fetched rows join the shared list here, on the UI thread, and the adapter is told.
            announcements.addAll(fetched);
            adapter.notifyDataSetChanged();
        }

        /**
         * Only the dialog is closed here. Nothing from fetched is added to the list, and the
         * adapter is not notified.
         */
        @Override
        protected void onTimeout() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Sends the normal completion to onFetchFinished.
         */
        @Override
        protected void onPostExecute(Void data) {
            onFetchFinished(data);
        }
    }

    /**
     * Constants are listed in a fixed order, and their positions give the menu item ids, so
     * reordering them changes every id.
     */
    private enum MenuId {
        CONTACTS, BOOKS, BorrowBooks, ReturnBooks, DueBooks, Maintenance, Preferences, Category,
        ManualBorrow, AllRecords, Announcements, Messaging, About, Help, SearchBook, Login;

        /**
         * Adding 1 keeps ids away from Menu.NONE, which is 0. For example, CONTACTS is 1,
         * SearchBook (ordinal 14) is 15, and Login is 16.
         */
        public int getMenuId() {
            return this.ordinal() + 1;
        }
    }
}
