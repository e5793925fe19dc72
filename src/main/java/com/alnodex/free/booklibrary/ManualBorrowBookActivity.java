/*
 * Records a loan by hand for the borrower and book whose ids are read from the hosted
 * ManualBorrowFragment. Tapping the floating button looks up the borrower and counts that
 * borrower's active loans against maxBooks, which is read from preferences in onCreate. If the
 * limit allows, it then looks up the book, checks that no one else has it out, and calls
 * BookLibraryDatabase.borrowBook. Every outcome is reported through the fragment's setStatus. A
 * due date given through setDueDate is kept in a field for the next borrow and shown in the
 * fragment in the user's date format. The banner ad follows the activity's pause, resume and
 * destroy calls.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ManualBorrowBookActivity extends AppCompatActivity {
    /**
     * Banner ad loaded in onCreate; the lifecycle overrides at the end forward pause, resume and
     * destroy to it.
     */
    private AdView adView;
    /**
     * Per-borrower loan limit; stays 1 unless the "maxBookNO" preference parses as an integer in
     * onCreate.
     */
    private int maxBooks=1;
    /**
     * Loans the current borrower may still take. It is recomputed on each click that passes the
     * limit check and decremented after each successful borrow, and a borrow is attempted only
     * while it is above zero.
     */
    private int remainingBooks=0;
    /**
     * Unformatted due date from setDueDate. When empty, borrowBook is called without a date and
     * works from the day count instead.
     */
    private String dueDate="";

    /**
     * Always returns 0, so this part of the click handler's gate never blocks a borrow.
     */
    public static int getRestrictionCode(Context context) {
        return 0;
    }

    /**
     * True when either the manufacturer or the model matches an emulator pattern. Any exception
     * thrown while reading or testing the build strings, such as a null model reaching
     * isEmulatorModel, is swallowed and gives false.
     */
    public static boolean isEmulator() {
        try {
            boolean result = isEmulatorManufacturer(Build.MANUFACTURER.toString());

            boolean result2 = isEmulatorModel(Build.MODEL.toString());

            if (result || result2) {

                return true;
            }
        } catch (Exception e) {}
        return false;
    }
    /**
     * Matches "Genymotion" anywhere in the string, or the exact value "unknown"; a null
     * manufacturer gives false.
     */
    public static boolean isEmulatorManufacturer(String manufacturer) {
        if (manufacturer != null) {
            if (manufacturer.contains("Genymotion")) {
                return true;
            }
            return manufacturer.equals("unknown");
        }
        return false;
    }
    /**
     * onCreate must call this before setContentView, or the chosen font-size style would not reach
     * the inflated views. The three checks are independent and at most one matches; any other
     * stored value leaves the manifest theme in place.
     */
    private void applyFontTheme() {
        String mFontSize = PreferenceManager.getDefaultSharedPreferences(this).getString("font_preference", "Medium");

        if (mFontSize.equals("Small"))
            setTheme(R.style.FontSizeSmall);
        if (mFontSize.equals("Medium"))
            setTheme(R.style.FontSizeMedium);
        if (mFontSize.equals("Large"))
            setTheme(R.style.FontSizeLarge);
    }
    /**
     * Tests the FLAG_DEBUGGABLE bit of the application's flags; a nonzero masked value means the
     * build is debuggable.
     */
    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }
    /**
     * Any one test is enough; for example, a model starting with "sdk" matches the first. A null
     * model throws here, and isEmulator turns that into false.
     */
    public static boolean isEmulatorModel(String model) {
        return model.startsWith("sdk") || "google_sdk".equals(model) || model.contains("Emulator") || model.contains("Android SDK");
    }
    /**
     * Keeps the raw value for the next borrow and, if the fragment is already attached, shows it
     * reformatted; with no fragment only the field changes.
     */
    public void setDueDate(String dueDate) {
        this.dueDate=dueDate;
        ManualBorrowFragment fragment = ((ManualBorrowFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
        if (fragment != null) {
            fragment.setDueDate(formatDate(dueDate));
        }
    }
    /**
     * Treats the input as day/month/year split on "/" and reorders it to the
     * "dateformat_preference" pattern. For input "a/b/c", "MM/dd/yyyy" gives "b/a/c" and
     * "yyyy-MM-dd" gives "c-b-a". The default pattern and any unrecognised pattern return the
     * input unchanged. Only the two reordering patterns index the parts, so they need at least
     * three slash-separated pieces.
     */
    public String formatDate(String sDate){
        String sReturnDate=sDate;
        String myFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("dateformat_preference", "dd/MM/yyyy");
        String[] dateArr=sDate.split("/");
        StringBuilder sb =new StringBuilder();
        if (!myFormat.equals("dd/MM/yyyy")) {
            if (myFormat.equals("MM/dd/yyyy")) {
                sb.append(dateArr[1]);
                sb.append("/");
                sb.append(dateArr[0]);
                sb.append("/");
                sb.append(dateArr[2]);
            } else if (myFormat.equals("yyyy-MM-dd")) {
                sb.append(dateArr[2]);
                sb.append("-");
                sb.append(dateArr[1]);
                sb.append("-");
                sb.append(dateArr[0]);
            } else {
                sb.append(sDate);
            }
            sReturnDate = sb.toString();
        }
        return sReturnDate;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the selected font-size theme.
        applyFontTheme();

        setContentView(R.layout.activity_manual_borrow);

        setSupportActionBar((Toolbar) findViewById(R.id.detail_toolbar));

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Each tap runs one complete borrow attempt synchronously on the UI thread, opening and
        // closing its own database helper.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Borrowing goes ahead only when the restriction code is 0 and the app is neither
                // debuggable nor detected as running on an emulator; otherwise the snackbar below
                // is shown.
                if ((getRestrictionCode(getBaseContext()) == 0) && (!isDebuggable(getBaseContext()))&&(!isEmulator())) {

                    // The fragment is looked up at click time rather than cached, so it is the
                    // instance currently attached to the container.
                    ManualBorrowFragment mFragment = (ManualBorrowFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

                    String bookBarcode=mFragment.getBookId();
                    String borrowerBarcode=mFragment.getBorrowerId();

                    // If either id is empty or null, the tap does nothing and shows no status.
                    if (bookBarcode!=null&&bookBarcode.length()>0&&borrowerBarcode!=null&&borrowerBarcode.length()>0) {

                        boolean bGetBorrower = false;
                        // A value of -1 means "not found" or "blocked". Later steps run only while
                        // both ids hold real values.
                        int borrower_id = -1;
                        int book_id = -1;
                        String borrowerName = "";
                        String borrowerGlobalID="";
                        String strTempBookName = "";
                        // A single helper serves every query and the insert in this tap, and the
                        // outer finally closes it.
                        BookLibraryDatabase bdb = new BookLibraryDatabase(getBaseContext());
                        try {
                            Cursor cur = null;
                            Cursor cursorBorrows = null;
                            int max = maxBooks;
                            //check borrower.
                            cur = bdb.queryContactByBarcode(borrowerBarcode);
                            if (cur != null) {
                                try {
                                    // When several contacts share the barcode, the last row's
                                    // values win.
                                    while (cur.moveToNext()) {
                                        borrowerName = cur.getString(cur.getColumnIndex("Name"));
                                        String borrowerClass = cur.getString(cur.getColumnIndex("StuClass"));
                                        String curLocale = Locale.getDefault().getDisplayLanguage();
                                        borrowerGlobalID=cur.getString(cur.getColumnIndex("GlobalBorrowerID"));
                                        // Unless "pref_notshowfirstname" is set, the class is
                                        // appended after a space, giving "Name Class".
                                        if (!PreferenceManager.getDefaultSharedPreferences(ManualBorrowBookActivity.this).getBoolean("pref_notshowfirstname", false)) {
                                            borrowerName = borrowerName + " " + borrowerClass;
                                        }
                                        borrower_id = cur.getInt(cur.getColumnIndex("_id"));
                                        bGetBorrower = true;
                                    }
                                } finally {
                                    cur.close();
                                }
                            }
                            // With no borrower found, only this status is set and none of the
                            // later steps run.
                            if (!bGetBorrower) {
                                mFragment.setStatus(getResources().getString(R.string.manual_borrower_noborrowerfound));
                            } else {
                                if (borrower_id != -1) {
                                    // Each entry is built as "BookID---BookName---DueDate"; the
                                    // list's size is what gets compared with the limit.
                                    List<String> listBorrowed = new ArrayList<String>();
                                    cursorBorrows = bdb.queryActiveBorrowsByContact(borrower_id);
                                    if (cursorBorrows != null) {
                                        try {
                                            while (cursorBorrows.moveToNext()) {
                                                String strBookName = cursorBorrows.getString(cursorBorrows.getColumnIndex("BookName"));
                                                String mDueDate = cursorBorrows.getString(cursorBorrows.getColumnIndex("DueDate"));
                                                String bookid = cursorBorrows.getInt(cursorBorrows.getColumnIndex("BookID")) + "---" + strBookName + "---" + mDueDate;
                                                listBorrowed.add(bookid);
                                            }
                                        } finally {
                                            cursorBorrows.close();
                                        }
                                    }
                                    // Reaching or passing the limit blocks the borrow with the
                                    // max-reached message. With max 3 and 1 active loan,
                                    // remainingBooks becomes 2.
                                    if (listBorrowed.size() >= max) {
                                        // Resetting the id to -1 skips both the book lookup and
                                        // the borrow below.
                                        borrower_id = -1;
                                        listBorrowed.add(getResources().getString(R.string.maxbookreach));
                                        mFragment.setStatus(getResources().getString(R.string.maxbookreach));
                                    } else {
                                        remainingBooks = max - listBorrowed.size();
                                    }
                                }
                                if (borrower_id != -1) {
                                    // When set, the label uses the "ChineseName" column instead of
                                    // "BookName".
                                    boolean showOtherName = PreferenceManager.getDefaultSharedPreferences(ManualBorrowBookActivity.this).getBoolean("pref_bookviewshowothername", false);
                                    int totalCount = 0;
                                    cur = bdb.queryBookByBookId(bookBarcode);
                                    if (cur != null) {
                                        try {
                                            // Builds the label as "[barcode]name". If several rows
                                            // match, the last one supplies book_id and the label.
                                            while (cur.moveToNext()) {
                                                book_id = cur.getInt(cur.getColumnIndex("_id"));
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("[");
                                                String barcode_book = cur.getString(cur.getColumnIndex("BookID"));
                                                if (barcode_book != null && barcode_book.length() > 0) {
                                                    sb.append(barcode_book);
                                                }
                                                sb.append("]");
                                                String bookIDD = cur.getString(cur.getColumnIndex("BookID"));
                                                String bookName = "";
                                                if (showOtherName) {
                                                    bookName = cur.getString(cur.getColumnIndex("ChineseName"));
                                                } else {
                                                    bookName = cur.getString(cur.getColumnIndex("BookName"));
                                                }
                                                if (bookName != null && bookName.length() > 0) {
                                                    //limited the book name length.
                                                    if (bookName.length() > 24) {
                                                        sb.append(bookName.substring(0, 23));
                                                    } else {
                                                        sb.append(bookName);
                                                    }
                                                }
                                                strTempBookName = sb.toString();
                                                totalCount++;
                                            }
                                        } finally {
                                            cur.close();
                                        }
                                    }
                                    // book_id stays -1 here, so the borrow block below is skipped.
                                    if (totalCount == 0) {
                                        mFragment.setStatus(getResources().getString(R.string.manual_borrower_nobookfound));
                                    }
                                }
                                if ((book_id!=-1)&&(borrower_id!=-1)) {
                                    int totalNotReturned=0;
                                    // Any active loan of this book, by anyone, blocks the borrow.
                                    cursorBorrows = bdb.queryActiveBorrowsByBook(book_id);
                                    if (cursorBorrows != null) {
                                        while (cursorBorrows.moveToNext()) {
                                            totalNotReturned++;
                                        }
                                        cursorBorrows.close();
                                    }
                                    if (totalNotReturned==0) {
                                        boolean bSuccess=false;
                                        try {
                                            // Defaults to 3 when "numberofdays" is empty or not a
                                            // number, because the NumberFormatException leaves the
                                            // value untouched.
                                            int numofdays=3;
                                            String numofdaysstr = "";
                                            boolean bRoundDueDay = false;
                                            try {
                                                SharedPreferences sharedPref =PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                                // Read before the parse, so a parse failure keeps
                                                // the rounding choice.
                                                bRoundDueDay = sharedPref.getBoolean("pref_rounddueday", false);
                                                numofdaysstr = sharedPref.getString("numberofdays", "");
                                                numofdays=Integer.valueOf(numofdaysstr);
                                            } catch (NumberFormatException nfe) {
                                            }
                                            if (remainingBooks>0) {
                                                // This is the field set by setDueDate.
                                                if ((dueDate != null) && (dueDate.length() > 0)) {
                                                    // With a stored due date, the overload that takes it
                                                    // is used. Otherwise the other overload gets only
                                                    // the day count and the rounding flag.
                                                    bSuccess = bdb.borrowBook(borrower_id, book_id, dueDate, numofdays, strTempBookName, bookBarcode, borrowerName, bRoundDueDay, borrowerGlobalID);
                                                } else {
                                                    bSuccess = bdb.borrowBook(borrower_id, book_id, numofdays, strTempBookName, bookBarcode,borrowerName, bRoundDueDay, borrowerGlobalID);
                                                }
                                                if (!bSuccess)
                                                {
                                                    mFragment.setStatus(getResources().getString(R.string.error_scan_again));
                                                }else{
                                                    // Successful borrows reduce the remaining allowance
                                                    // for this borrower.
                                                    remainingBooks--;
                                                    // On success the status reads
                                                    // "borrower-->[barcode]name".
                                                    mFragment.setStatus(borrowerName+"-->"+ strTempBookName);
                                                }
                                            }
                                        }catch (Exception e){
                                            // Failures during the preference read or the borrow
                                            // are reported with the exception message, and
                                            // remainingBooks is left unchanged.
                                            mFragment.setStatus(getResources().getString(R.string.manual_borrower_error)+e.getMessage());
                                        }
                                    }else{
                                        mFragment.setStatus(getResources().getString(R.string.manual_borrower_thebookisalreadyborrowedbyothers));
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Catches failures from the lookups. The database is closed in the
                            // finally block whatever happens.
                            mFragment.setStatus(getResources().getString(R.string.manual_borrower_error)+e.getMessage());
                        } finally {
                            bdb.close();
                        }
                    }

                }else{
                    // Shown instead of borrowing when the gate check fails.
                    Snackbar.make(view, ManualBorrowBookActivity.this.getResources().getString(R.string.debugmodenotallow), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });
        SharedPreferences mSharePref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored limit is a string. A value that does not parse leaves maxBooks at 1.
        String maxBookNoStr = mSharePref.getString("maxBookNO", "1");
        try {
            maxBooks=Integer.valueOf(maxBookNoStr);
        }catch (Exception e){}

        adView=(AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);

// Show the Up button in the action bar.
        ActionBar mActionBar = getSupportActionBar();
        // The support action bar may be absent, so the Up button is enabled only when it exists.
        if (mActionBar!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The fragment starts with an empty argument bundle. Its ids and status are read and
            // written through its own methods afterwards.
            ManualBorrowFragment fragment = new ManualBorrowFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
    @Override
    public void onDestroy() {
        // Frees the ad view before the activity is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the ad before the activity pauses.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the ad after the activity has resumed.
        if (adView != null) {
            adView.resume();
        }
    }
}
