/*
 * Lists the borrow records of one book or of one borrower. onCreate picks a content URI from the
 * intent extras and starts loader 1, whose cursor fills BorrowRecordAdapter, and the ad view
 * follows the activity lifecycle. The filter methods replace that cursor directly with one from a
 * BookLibraryDatabase query, scoped by bookId or contactId. Date filters go through
 * showDatePicker, which opens the picker only when the debuggable and emulator checks both pass
 * and otherwise shows a toast.
 */
package com.alnodex.free.booklibrary;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Borrow records of one book (extra "book_id") or of one borrower (extra "contact_id"), from
 * loader id 1, newest CreatedDate first. The header of BorrowRecordAdapter filters them: due and
 * return dates through DueDatePickerFragment, and a keyword on the book name (borrower mode) or
 * on the borrower name (book mode).
 */
public class BorrowBook2Activity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Always returns 0, so only the debuggable and emulator checks decide.
     */
    public static int getDebugLevel(Context context) {
        int debugLevel = 0;
        return debugLevel;
    }

    /**
     * Any exception counts as a real device.
     */
    @SuppressWarnings("deprecation")
    public static boolean isEmulator() {
        // Same rules as BookListActivity.isRunningOnEmulator: a manufacturer containing Genymotion
        // or equal to unknown, or a model accepted by isEmulatorModel, counts as an emulator.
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

    public static boolean isGenymotion(String manufacturer) {
        // Null-safe and case-sensitive; a null manufacturer is treated as a real device.
        return manufacturer != null && (manufacturer.contains("Genymotion") ||
                manufacturer.equals("unknown"));
    }

    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isEmulatorModel(String model) {
        // Throws on a null model, which isEmulator catches before returning false. Example:
        // "google_sdk" matches by equality, "sdk_x86" by prefix.
        return model.startsWith("sdk") || "google_sdk".equals(model) ||
                model.contains("Emulator") ||
                model.contains("Android SDK");
    }

    /**
     * Must run before setContentView in onCreate so the chosen font-size style applies; values
     * other than the three names leave the theme as it is.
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

    /**
     * Long toast, used here for the refusal shown when the date picker is blocked.
     */
    private void showToast(final String msg) {
        Toast.makeText(this, msg,
                Toast.LENGTH_LONG).show();
    }

    private AdView mAdView;

    /**
     * Created in onCreate with no cursor; loader results and the filter methods replace its cursor
     * through changeCursor.
     */
    private BorrowRecordAdapter adapter;
    private Uri uri = null;
    /**
     * Set from the "book_id" extra; when it is non-null the screen is in book mode, and it scopes
     * the book-mode filters.
     */
    private String bookId = null;
    /**
     * Set from the "contact_id" extra and used as the scope of the borrower-mode filters.
     */
    private String contactId = null;

    public String getBookId() {
        return bookId;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Opens the date picker in the given mode when the gate passes: mode 0 calls
     * filterContactLoansByDueDate, 1 filterBookLoansByDueDate, 2 filterContactLoansByReturnDate
     * and 3 filterBookLoansByReturnDate.
     */
    private void showDatePicker(int pickMode) {
        // All three checks run up front. Only debugLevel 0 with a non-debuggable build reaches the
        // emulator test, and both refusal paths show the same toast.
        int debugLevel = getDebugLevel(getBaseContext());
        boolean isDebuggable = isDebuggable(getBaseContext());
        boolean isEmulator = isEmulator();
        if ((debugLevel == 0 && !isDebuggable)) {//real cases.
            if (!isEmulator) {
                // The mode is set before show because it decides which filter method the picker
                // calls back.
                DueDatePickerFragment datePicker = new DueDatePickerFragment();
                datePicker.setPickMode(pickMode);
                datePicker.show(getSupportFragmentManager(), "datePicker");
            } else {
                showToast(getResources().getString(R.string.debugmodenotallow));
            }
        } else {
            showToast(getResources().getString(R.string.debugmodenotallow));
        }
    }

    /**
     * Due date, borrower mode.
     */
    public void showContactDueDatePicker() {
        showDatePicker(0);
    }

    /**
     * Due date, book mode.
     */
    public void showBookDueDatePicker() {
        showDatePicker(1);
    }

    /**
     * Return date, borrower mode.
     */
    public void showContactReturnDatePicker() {
        showDatePicker(2);
    }

    /**
     * Return date, book mode.
     */
    public void showBookReturnDatePicker() {
        showDatePicker(3);
    }

    /**
     * Loans of this borrower due on the given "yyyy-MM-dd" date.
     */
    public void filterContactLoansByDueDate(String filterString) {
        // Each filter opens a new database helper and hands the resulting cursor to the adapter; a
        // null cursor keeps the current list.
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByDueDate(filterString, contactId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Loans of this book due on the given "yyyy-MM-dd" date.
     */
    public void filterBookLoansByDueDate(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByDueDateAndBookId(filterString, bookId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Loans of this borrower returned on the given "yyyy-MM-dd" date.
     */
    public void filterContactLoansByReturnDate(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        // Like the other filters, the new cursor replaces whatever the loader or an earlier filter
        // had set, until another filter or loader result replaces it.
        Cursor cursor = db.queryBorrowsByReturnDateAndContact(filterString, contactId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Loans of this book returned on the given "yyyy-MM-dd" date.
     */
    public void filterBookLoansByReturnDate(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByReturnDateAndBook(filterString, bookId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Loans of this borrower whose book name contains the keyword.
     */
    public void filterByBookName(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByBookName(filterString, contactId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    /**
     * Loans of this book whose borrower name contains the keyword.
     */
    public void filterByContactName(String filterString) {
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor cursor = db.queryBorrowsByContactName(filterString, bookId);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFontSizeTheme();
        // bookId takes priority when both extras are present, and the URI then lists the borrowers
        // of that book.
        bookId = getIntent().getStringExtra("book_id");
        contactId = getIntent().getStringExtra("contact_id");
        // Must be set before initLoader, because onCreateLoader reads uri.
        if (bookId != null) {
            // Example: book_id "7" gives BOOK_BORROWERS_URI followed by "/7"; without it,
            // contact_id "7" gives BOOKS_BORROWED_URI followed by "/7".
            uri = Uri.parse(LibraryContentProvider.BOOK_BORROWERS_URI + "/" + bookId);
        } else {
            uri = Uri.parse(LibraryContentProvider.BOOKS_BORROWED_URI + "/" + contactId);
        }
        setContentView(R.layout.activity_listview_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        RecyclerView myList = (RecyclerView) findViewById(R.id.borrowbooksview);
        myList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new BorrowRecordAdapter(this, null);
        myList.setAdapter(adapter);

        // The shared layout may carry two floating buttons; this screen hides any that exist.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        if (fab2 != null) {
            fab2.setVisibility(View.GONE);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mAdView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing loader with id 1, for example after rotation, and delivers
        // its last cursor again through onLoadFinished.
        lm.initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection and selection ask the provider for all its columns and rows under the
        // URI chosen in onCreate.
        return new CursorLoader(this, uri, null, null, null, "CreatedDate  DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only loader id 1 is started, so any other id is ignored.
        switch (loader.getId()) {
            case 1:
                adapter.changeCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called when the loader's cursor is about to be closed, so the adapter is given null
        // instead of keeping that cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy, paused before super.onPause, and
        // resumed after super.onResume.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
