/*
 * Shows the borrow records that the library content provider returns, newest first, in a
 * RecyclerView fed by a CursorLoader with id 1. The loader is started in onCreate and restarted on
 * every resume and after returned records are cleared, and each result replaces the adapter's
 * cursor. The filter methods query BookLibraryDatabase directly and put their cursor straight into
 * the same adapter. Two floating buttons, one to clear returned records after a checkbox
 * confirmation and one to open a date picker, act only on a non-debuggable build off an emulator.
 * An ad banner is paused, resumed and destroyed along with the activity.
 */
package com.alnodex.free.booklibrary;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AllBorrowBookRecordsActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks {

    /**
     * Returns 0 for any context, so the "debugLevel == 0" test in both button handlers always
     * holds and the gate rests on isDebuggable and isEmulator alone.
     */
    public static int getDebugLevel(Context context) {
        int debugLevel = 0;
        return debugLevel;
    }

    /**
     * Combines the manufacturer and model tests below. Any exception thrown while reading or
     * testing the Build fields yields false, so a failure counts as a real device. For example,
     * manufacturer "unknown" gives true whatever the model is.
     */
    @SuppressWarnings("deprecation")
    public static boolean isEmulator() {
        try {
            String manufacturer = Build.MANUFACTURER.toString();
            String model = Build.MODEL.toString();

            boolean is_genymotionEmulator = isGenymotion(manufacturer);

            boolean isEmu = (is_genymotionEmulator || isEmulatorModel(model));

            if (isEmu) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null manufacturer gives false. Otherwise "Genymotion" may appear anywhere, but "unknown"
     * must match exactly and case-sensitively, so "Genymotion Ltd" gives true and "Unknown" gives
     * false.
     */
    public static boolean isGenymotion(String manufacturer) {
        return manufacturer != null && (manufacturer.contains("Genymotion") ||
                manufacturer.equals("unknown"));
    }

    /**
     * Masks the application flags with FLAG_DEBUGGABLE, and any nonzero result means the installed
     * build is marked debuggable.
     */
    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * The model must not be null, since startsWith is called on it first. "sdk_phone" matches by
     * prefix, "google_sdk" needs its own equality test because it does not start with "sdk", and a
     * model such as "Pixel" matches none of the four tests.
     */
    public static boolean isEmulatorModel(String model) {
        return model.startsWith("sdk") || "google_sdk".equals(model) ||
                model.contains("Emulator") ||
                model.contains("Android SDK");
    }

    /**
     * Called in onCreate before setContentView, so the chosen style is in place when the layout is
     * inflated. A missing preference reads as "Medium". A stored value other than the three names
     * calls no setTheme, which leaves the activity's declared theme.
     */
    private void applyFontSizeTheme() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String fontPreference = pref.getString("font_preference", "Medium");
        if(fontPreference.equals("Small")) {
            this.setTheme(R.style.FontSizeSmall);
        }
        if(fontPreference.equals("Medium")) {
            this.setTheme(R.style.FontSizeMedium);
        }
        if(fontPreference.equals("Large")) {
            this.setTheme(R.style.FontSizeLarge);
        }
    }

    private void showToast(final String msg) {
        Toast.makeText(this, msg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Receives every loader result via onLoadFinished, but only loader id 1 replaces the adapter's
     * cursor, and results for any other id are dropped.
     */
    public void onBorrowCursorLoaded(Loader<Cursor> cursorLoader, Cursor borrowCursor) {
        switch (cursorLoader.getId()) {
            case 1:
                adapter.changeCursor(borrowCursor);
                break;
        }
    }

    /**
     * Pick mode 1 is set before showing. This method and showReturnDatePicker share the fragment
     * tag "datePicker".
     */
    public void showDueDatePicker() {
        DueDatePickerFragment dueDatePicker = new DueDatePickerFragment();
        dueDatePicker.setPickMode(1);
        dueDatePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Same as showDueDatePicker except that the pick mode is 2.
     */
    public void showReturnDatePicker() {
        DueDatePickerFragment returnDatePicker = new DueDatePickerFragment();
        returnDatePicker.setPickMode(2);
        returnDatePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Wraps the value in single quotes before the query, so "abc" is passed as "'abc'" and is also
     * kept in filter. Like the other filter methods, this bypasses the loader, so the next loader
     * result, from onResume or after clearing records, replaces the filtered rows. A null cursor
     * leaves the current list shown.
     */
    public void filterByCreatedBefore(String filterString) {
        filter = "'" + filterString + "'";
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsCreatedBefore(filter);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Passes filterString unquoted, unlike filterByCreatedBefore, and keeps the current list when
     * the query returns null.
     */
    public void filterByDueDate(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsDueOn(filterString);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Same pattern with the return-date query, and a null cursor keeps the current list.
     */
    public void filterByReturnDate(String filterString) {

        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsReturnedOn(filterString);

        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Passes filterString unchanged to the contact-name query, and a null cursor keeps the current
     * list.
     */
    public void filterByContactName(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByContactNameLike(filterString);

        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Passes filterString unchanged to the book-name query, and a null cursor keeps the current
     * list.
     */
    public void filterByBookName(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByBookNameLike(filterString);

        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Looked up and loaded in onCreate, then driven by onPause, onResume and onDestroy.
     */
    private AdView mAdView;

    /**
     * Created with a null cursor, then fed by both onBorrowCursorLoaded and the filter methods.
     */
    private BorrowRecordAdapter adapter;
    /**
     * Holds this activity so that the dialog's click listener can restart the loader, because
     * inside the anonymous listener "this" is the listener itself.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
    /**
     * Read by onCreateLoader, so it must be set before initLoader runs in onCreate.
     */
    private Uri uri = null;
    /**
     * Starts as "all" and is written only by filterByCreatedBefore.
     */
    private String filter = "all";

    /**
     * Order matters here: the theme is applied before setContentView, and both uri and mCallbacks
     * are set before initLoader, which calls onCreateLoader.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFontSizeTheme();
        uri = LibraryContentProvider.BOOK_BORROWERS_URI;
        setContentView(R.layout.activity_listview_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        RecyclerView myList = (RecyclerView) findViewById(R.id.borrowbooksview);
        myList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new BorrowRecordAdapter(this, null);
        myList.setAdapter(adapter);
        mCallbacks = this;
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is shown only when the build is not debuggable and not running on
                    // an emulator, and every other case shows the same toast instead.
                    int debugLevel = getDebugLevel(getBaseContext());
                    boolean isEmulator = isEmulator();
                    boolean isDebuggable = isDebuggable(getBaseContext());

                    if ((debugLevel == 0 && !isDebuggable)) {//real cases.
                        if (!isEmulator) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AllBorrowBookRecordsActivity.this);
                            alertDialogBuilder.setTitle(getResources().getString(R.string.allborrowrecord_cleanallreturnrecord));
                            alertDialogBuilder.setMessage(getResources().getString(R.string.allborrowrecord_cleanallreturnrecord_message));
                            final FrameLayout frameView = new FrameLayout(AllBorrowBookRecordsActivity.this);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            int leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                            params.leftMargin = leftMargin;
                            final CheckBox checkBox = new CheckBox(AllBorrowBookRecordsActivity.this);
                            checkBox.setText(getResources().getString(R.string.allborrowrecord_confirm));
                            checkBox.setLayoutParams(params);
                            frameView.addView(checkBox);
                            alertDialogBuilder.setView(frameView);
                            // The delete runs only when the checkbox is ticked, so pressing the
                            // positive button with it unticked just closes the dialog and removes
                            // nothing.
                            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.category_update), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (checkBox.isChecked()) {
                                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                                        db.deleteReturnedBorrows();
                                        // Reruns the provider query for loader 1 so that the
                                        // deleted rows disappear from the list.
                                        getLoaderManager().restartLoader(1, null, mCallbacks);
                                    }
                                }
                            });
                            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } else {
                            showToast(getResources().getString(R.string.debugmodenotallow));
                        }
                    } else {
                        showToast(getResources().getString(R.string.debugmodenotallow));
                    }
                }
            });
        }

        // Guarded by the same debuggable and emulator check as the first button.
        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        if (fab2 != null) {
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int debugLevel = getDebugLevel(getBaseContext());
                    boolean isDebuggable = isDebuggable(getBaseContext());
                    boolean isEmulator = isEmulator();
                    if ((debugLevel == 0 && !isDebuggable)) {//real cases.
                        if (!isEmulator) {
                            // No pick mode is set here, unlike showDueDatePicker (1) and
                            // showReturnDatePicker (2), so the fragment keeps its default.
                            DueDatePickerFragment createdBeforePicker = new DueDatePickerFragment();
                            createdBeforePicker.show(getSupportFragmentManager(), "datePicker");
                        } else {
                            showToast(getResources().getString(R.string.debugmodenotallow));
                        }
                    } else {
                        showToast(getResources().getString(R.string.debugmodenotallow));
                    }
                }
            });
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        LoaderManager lm = getLoaderManager();
        // Starts the provider query, and its cursor arrives later through onLoadFinished.
        lm.initLoader(1, null, mCallbacks);
    }

    /**
     * Builds the same query for any id and args: all columns, no selection, and rows ordered by
     * CreatedDate with the newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, uri, null, null, null, "CreatedDate  DESC");
    }

    /**
     * The ad view is destroyed before the activity's own teardown.
     */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Because the callbacks interface is raw, the data arrives as Object and is cast to Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onBorrowCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Clears the adapter's cursor so it stops reading one that the loader is releasing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Restarting loader 1 on every resume reloads the full list, which shows changes made in other
     * screens and discards any filtered view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
