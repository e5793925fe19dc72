/*
 * Runs a scan-driven lending screen. Each barcode scanned through the ZXing integrator comes back
 * to onActivityResult, which reads the first matching scan as a borrower card and later scans as
 * books. The borrower lookup loads that borrower's active loans into the BorrowReturnFragment and
 * works out how many more books may be lent under the configured limit. Book scans then check that
 * the book is free and record the loan in BookLibraryDatabase. The borrower fields are shared
 * between these two phases and carried across recreation through the saved instance state, and
 * scanning is refused on debuggable builds and on devices that look like emulators.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.alnodex.free.booklibrary.net.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Hosts a single BorrowReturnFragment in item_detail_container, and everything the user sees about
 * a scan goes through that fragment or through toasts.
 */
public class BorrowBookActivity extends android.support.v7.app.AppCompatActivity{

    private com.google.android.gms.ads.AdView adView;
    /**
     * Database row id of the current borrower, or -1 when none is selected or the borrower has
     * reached the loan limit; book scans lend only while it is not -1.
     */
    private int borrowerID = -1;
    /**
     * Decides how the next scan is read: false means a borrower barcode, true means a book
     * barcode. It is set once a borrower row is found and is never cleared in this class, so the
     * session stays in book mode until the activity starts fresh.
     */
    private boolean borrowerFound = false;
    /**
     * Borrower label stored with each loan; it is filled from the fragment, not from the lookup.
     */
    private String borrowerName = "";
    /**
     * Loan limit per borrower, read from the maxBookNO preference.
     */
    private int maxBookCount = 1;
    /**
     * Loans still allowed in this session, set from the limit minus current loans and lowered
     * after each successful borrow.
     */
    private int numberMoreBookAllow = 0;
    /**
     * Global id read with the borrower row and passed unchanged to borrowBook.
     */
    private String globalBorrowerId = "";
    private int orientation =0;
    private int unusedCount = 0;

    /**
     * Always returns 0, so the scan gate depends only on isDebuggable and isRunningOnEmulator.
     */
    public static int getDebugMode(Context context) {
        return 0;
    }

    public static boolean isDebuggable(Context context) {
        // True for builds whose application flags carry the debuggable bit.
        return (0 != (context.getApplicationInfo().flags & 2 /*ApplicationInfo.FLAG_DEBUGGABLE*/));
    }

    /**
     * Combines the manufacturer and model checks; any exception thrown while reading or testing
     * the build values leaves the result false.
     */
    public static boolean isRunningOnEmulator(){
        boolean bResult = false;
        try {
            boolean unkownDevice =  isEmulatorManufacturer(android.os.Build.MANUFACTURER.toString());
            boolean emulatorDevice =  isEmulatorModel(android.os.Build.MODEL.toString());
            bResult = unkownDevice||emulatorDevice;
        }
        catch(Exception e){
            //ignore
        }
        return bResult;
    }

    public static boolean isEmulatorManufacturer(String sName) {
        // Matches a manufacturer containing Genymotion or one equal to unknown; a null name gives
        // false.
        return sName != null && (sName.contains("Genymotion") || sName.equals("unknown"));
    }

    public static boolean isEmulatorModel(String sName) {
        // google_sdk is tested on its own because it does not start with sdk. Example: a model
        // named sdk_gphone_x86 matches on the prefix.
        return( sName.startsWith("sdk") || "google_sdk".equals( sName ) || sName.contains("Emulator") || sName.contains("Android SDK")) ;
    }

    /**
     * Must run before setContentView, since a theme set later does not restyle views already
     * inflated; onCreate keeps that order. A value other than Small, Medium or Large sets no theme
     * and leaves the activity's existing one.
     */
    private void applyFontTheme(){
        // Apply the theme
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String fontSize = settings.getString("font_preference", "Medium");

        if(fontSize.equals("Small")){
            this.setTheme(R.style.FontSizeSmall);
        }
        if(fontSize.equals("Medium")){
            this.setTheme(R.style.FontSizeMedium);
        }
        if(fontSize.equals("Large")){
            this.setTheme(R.style.FontSizeLarge);
        }
    }

    public void showToast(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Repeats the scan button's gate; when it fails the result is not parsed and only a toast
        // appears.
        if(getDebugMode(getBaseContext()) == 0 &&  !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            // The integrator returns null for a request code it did not issue, which falls through
            // to the no-scan-data toast.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A cancelled scan gives a result with no contents.
            if (scanResult != null && scanResult.getContents() != null) {
                // handle scan result
                String barcode = scanResult.getContents();
                String barcodeFormat = scanResult.getFormatName();

                // Tone play
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                // Plays a short pip on every accepted scan, before it is known whether the barcode
                // matches anything.
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                // Borrower phase: the barcode is looked up as a contact. A barcode with no row
                // leaves borrowerFound false, so the next scan is again read as a borrower card.
                if (borrowerFound == false) {
                    String studentName = "";
                    String studentClass = "";
                    BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());

                    Cursor c = db.queryContactByBarcode(barcode);
                    if (c != null) {
                        try {
                            // If several rows match, the fields of the last one win.
                            while (c.moveToNext()) {
                                studentClass = c.getString(c.getColumnIndex("StuClass"));
                                studentName = c.getString(c.getColumnIndex("Name"));
                                globalBorrowerId = c.getString(c.getColumnIndex("GlobalBorrowerID"));
                                // For a Chinese display language the name is shown alone;
                                // otherwise the class is appended, so a name with StuClass 3B
                                // becomes the name, a space, then 3B.
                                if (java.util.Locale.getDefault().getDisplayLanguage().equals(getResources().getString(R.string.chinese))) {
                                } else {
                                    studentName = studentName + " " + studentClass;
                                }
                                borrowerID = c.getInt(c.getColumnIndex("_id"));
                                borrowerFound = true;

                            }
                        } finally {
                            c.close();
                        }
                    }

                    // Runs only after a row has supplied an id; each stored due date is rewritten
                    // in the dateformat_preference pattern.
                    if (borrowerID != -1) {
                        List<String> dueDateList = new ArrayList<String>();
                        // Date Format Preference
                        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        String dateFormat = mPrefs.getString("dateformat_preference", "dd/MM/yyyy");
                        String bookName = "";

                        // Get Due date from db
                        c = db.queryActiveBorrowsByContact(borrowerID);
                        if (c != null) {
                            try {
                                while (c.moveToNext()) {
                                    bookName = c.getString(c.getColumnIndex("BookName"));
                                    String duedate = c.getString(c.getColumnIndex("DueDate"));
                                    duedate = DateUtils.reformatDate(dateFormat, duedate);
                                    // Each entry reads bookID---name-label:date, and the list size
                                    // is the borrower's current loan count that is checked against
                                    // the limit.
                                    dueDateList.add(c.getInt(c.getColumnIndex("BookID")) + "---" + bookName + "-" + getResources().getString(R.string.duedate) + ":" + duedate);
                                }
                            } finally {
                                c.close();
                            }
                        }

                        // Reaching (or passing) the limit resets borrowerID to -1, so every later
                        // book scan fails the check at the book branch and nothing is lent. With
                        // maxBookCount 3 and 1 active loan, numberMoreBookAllow becomes 2.
                        if (dueDateList.size() >= maxBookCount) {
                            borrowerID = -1;
                            dueDateList.add(getResources().getString(R.string.maxbookreach));
                        } else {
                            numberMoreBookAllow= maxBookCount - dueDateList.size();
                        }
                        // When the fragment is absent the count is still applied but nothing is
                        // shown.
                        BorrowReturnFragment fragment = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                        if (fragment != null) {
                            fragment.setBorrowerName(studentName);
                            fragment.showBorrowedBooks(dueDateList);
                        }
                    }
                    db.close();
                } else {
                    // Book phase: the scanned barcode is looked up as a book.
                    int bookId = -1;
                    String bookCode = "";
                    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean showOtherName = mPrefs.getBoolean("pref_bookviewshowothername", false);

                    BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                    Cursor c = db.queryBookByBookId(barcode);
                    if (c != null) {
                        try {
                            while (c.moveToNext()) {
                                bookId = c.getInt(c.getColumnIndex("_id"));
                                // bookCode is the bracketed BookID followed by the name, such as
                                // [12] and then the title; with several matching rows the last one
                                // sets bookId and bookCode.
                                StringBuilder sb = new StringBuilder();
                                sb.append("[");
                                String bookNo = c.getString(c.getColumnIndex("BookID"));
                                if (bookNo != null && bookNo.length() > 0) {
                                    sb.append(bookNo);
                                }
                                sb.append("]");
                                String bookName = "";
                                // pref_bookviewshowothername switches the label to the ChineseName
                                // column.
                                if (showOtherName)
                                    bookName = c.getString(c.getColumnIndex("ChineseName"));
                                else
                                    bookName = c.getString(c.getColumnIndex("BookName"));
                                if (bookName != null && bookName.length() > 0) {
                                    // Names longer than 24 characters are cut to their first 23,
                                    // while a name of exactly 24 is kept whole; a 30-character
                                    // title becomes 23 characters.
                                    if(bookName.length()>24){
                                        sb.append(bookName.substring(0,23));
                                    }
                                    else{
                                        sb.append(bookName);
                                    }
                                 }
                                bookCode= sb.toString();
                            }
                        } finally {
                            c.close();
                        }
                    }

                    // Lending needs both a matched book and a borrower still under the limit;
                    // otherwise the scan ends here with no message.
                    if (bookId != -1 && borrowerID != -1) {

                        // borrowerName is filled once from the borrower name the fragment shows.
                        // It is then stored with each loan and written back to the fragment after
                        // a successful borrow.
                        if(borrowerName == null || borrowerName.length() == 0) {
                            BorrowReturnFragment fragment = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                            if (fragment != null) {
                                borrowerName = fragment.getBorrowerName();
                            }
                        }

                        // Counts the book's active loans by walking the cursor; any row means
                        // someone else holds it.
                        int count = 0;
                        c = db.queryActiveBorrowsByBook(bookId);
                        if (c != null) {
                            while (c.moveToNext()) {
                                count++;
                            }
                            c.close();
                        }
                        if(count == 0) {
                            // Get Number of Days
                            int numberOfDays = 3;
                            boolean roundDueDay = false;
                            String dateFormat = "dd/MM/yyyy";
                            try {
                                try {
                                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                    // The default is an empty string, which Integer.valueOf
                                    // rejects. The catch then keeps 3 days; roundDueDay and
                                    // dateFormat are read before the parse, so they still apply.
                                    roundDueDay = settings.getBoolean("pref_rounddueday", false);
                                    dateFormat = settings.getString("dateformat_preference", "dd/MM/yyyy");
                                    numberOfDays = Integer.valueOf(settings.getString("numberofdays", ""));
                                } catch (NumberFormatException nfe) {
                                    // keep the defaults
                                }
                                // With numberMoreBookAllow at zero the scan does nothing and shows
                                // no message.
                                if(numberMoreBookAllow > 0 ) {
                                    // Both the bookCode label and the raw barcode are stored with
                                    // the loan; on failure a rescan toast appears and the
                                    // remaining count is kept.
                                    boolean success = db.borrowBook(borrowerID, bookId, numberOfDays, bookCode, barcode, borrowerName, roundDueDay, globalBorrowerId);
                                    if (!success) {
                                        showToast(getResources().getString(R.string.error_scan_again));
                                    } else {
                                        // Example: with a limit of 3 and 1 active loan, two
                                        // successful borrows take this from 2 to 0, after which
                                        // further book scans are skipped.
                                        numberMoreBookAllow--;
                                        BorrowReturnFragment fragment = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                                        if (fragment != null) {
                                            fragment.setBorrowerName(borrowerName);
                                            // play a tone
                                            ToneGenerator toneGen1 = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                            toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, 150);

                                            // The due date shown is today plus numberOfDays in the
                                            // chosen pattern, worked out here rather than read
                                            // back from the database, and roundDueDay is not
                                            // applied to it.
                                            Calendar calendar = Calendar.getInstance();
                                            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                                            calendar.setTime(new Date());
                                            calendar.add(Calendar.DAY_OF_YEAR, numberOfDays);
                                            String output = sdf.format(calendar.getTime());

                                            fragment.appendScannedBarcode(bookCode + getResources().getString(R.string.duedate) + ":" + output);
                                        }
                                    }
                                }

                            } catch (Exception exc) {
                                // Any exception in the borrow path, including an invalid date
                                // pattern rejected by SimpleDateFormat, ends as a toast of its
                                // message.
                                showToast(exc.getMessage());
                            }
                        }
                        else{
                            BorrowReturnFragment fragment = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                            if (fragment != null) {
                                // The note goes into the fragment's scanned list in place of a
                                // loan.
                                fragment.appendScannedBarcode(getResources().getString(R.string.manual_borrower_thebookisalreadyborrowedbyothers));
                            }
                        }
                    }
                    db.close();
                }
            } else {
                // Covers a cancelled scan and a result from another request.
                showToast(getResources().getString(R.string.noscandata));
            }
        }
        else{
            showToast(getResources().getString(R.string.debugmodenotallow));
        }
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme Font Size
        applyFontTheme();

        setContentView(R.layout.activity_borrow_book);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Only fab2 is used here; it starts the ZXing scan, whose result returns to
        // onActivityResult.
        fab.setVisibility(View.GONE);
        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getDebugMode(getBaseContext()) == 0 &&  !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
                    // The view's context is this activity, so the integrator launches the scan
                    // from it and the result is delivered back here.
                    Activity activity = (Activity) view.getContext();
                    IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
                    scanIntegrator.initiateScan();
                }
                else{
                    Snackbar.make(view, getResources().getString(R.string.debugmodenotallow), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }
        });

        // Read Preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as a string preference; a non-numeric value makes the parse throw, and
        // maxBookCount stays 1.
        String strMaxBook = settings.getString("maxBookNO", "1");
        try {
            maxBookCount = Integer.valueOf(strMaxBook);
        } catch (Exception ex) {
            // keep the default
        }

        // AdView
        adView = (AdView) this.findViewById(R.id.ad_view);

        // Request for Ads
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

        // Show the Up button in the action bar.
        android.support.v7.app.ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            BorrowReturnFragment fragment = new BorrowReturnFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();

        }
    }


    @Override
    protected void onDestroy() {
        // Resets the requested orientation to follow the sensor before the activity goes away.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The ad view's lifecycle is forwarded in onPause, onResume and here.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the saved maxBookCount replaces the value just read from
        // preferences. borrowerName is not among the saved fields; it starts empty and is refilled
        // from the fragment on the next book scan.
        borrowerFound = savedInstanceState.getBoolean("borrowerFound");
        borrowerID = savedInstanceState.getInt("borrowerID");
        maxBookCount = savedInstanceState.getInt("intMaxBook");
        numberMoreBookAllow = savedInstanceState.getInt("numberMoreBookAllow");
        globalBorrowerId = savedInstanceState.getString("globalBorrowerId");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState; keeping borrowerFound and
        // borrowerID lets a rotation continue the same borrower session.
        outState.putInt("borrowerID", borrowerID);
        outState.putBoolean("borrowerFound", borrowerFound);
        outState.putInt("intMaxBook", maxBookCount);
        outState.putInt("numberMoreBookAllow", numberMoreBookAllow);
        outState.putString("globalBorrowerId", globalBorrowerId);
    }

}
