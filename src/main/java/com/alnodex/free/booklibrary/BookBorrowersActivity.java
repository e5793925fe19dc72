/*
 * Lists who has borrowed one book, whose numeric id is typed into a text field that can be
 * prefilled from the launching intent's "item_id" extra. One button shows only loans still active
 * and the other shows every loan of the book, returned ones included. Each button reads the
 * matching cursor from the library database, reformats its dates with the user's date-format
 * preference, builds one pipe-separated string per row, and replaces the borrowers layout's
 * contents with one TextView per string. Both buttons first pass the same build-flag, debuggable
 * and emulator check and only show a toast when it fails. A banner ad is loaded in onCreate and
 * kept in step with the activity lifecycle.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnodex.free.booklibrary.net.IntegerParser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class BookBorrowersActivity extends Activity
{
    /**
     * Rebuilt on every button click, holding one TextView per borrower row.
     */
    private LinearLayout borrowersLayout;
    private Button getBorrowersButton;
    private Button getAllBorrowersButton;
    private EditText idEditText;

    private boolean isInitialized = false;

    // Returns true when running on an emulator
    public static boolean isEmulator() {
        // Any exception while reading the build fields, such as a null model reaching
        // isEmulatorModel, is caught and reported as not an emulator.
        try {
            boolean genymotion = isGenymotion(android.os.Build.MANUFACTURER.toString());
            boolean emulatorModel = isEmulatorModel(android.os.Build.MODEL.toString());
            return genymotion || emulatorModel;
        } catch (Exception e) {
            return false;
        }
    }

    // Checks the manufacturer for Genymotion or an unknown vendor
    public static boolean isGenymotion(String manufacturer) {
        // A null manufacturer gives false; "Genymotion" matches anywhere in the string, while
        // "unknown" must match exactly.
        return ((manufacturer != null) && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown")));
    }

    // Checks the model name for known emulator images
    public static boolean isEmulatorModel(String model) {
        // "sdk" is a prefix test and "google_sdk" an exact one, the other two match anywhere; a
        // null model throws here, which isEmulator turns into false.
        return model.startsWith("sdk")
                || "google_sdk".equals(model)
                || model.contains("Emulator")
                || model.contains("Android SDK");
    }

    public static boolean isDebuggable(Context context){
        // Tests the single debuggable bit in the application flags, so any build marked debuggable
        // is blocked by the click checks.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getBuildFlag(Context context){
        // Returns 0 for any context, so this term of the click checks never blocks on its own.
        return 0;
    }

    /**
     * Must run after super.onCreate and before setContentView, since the theme has to be in place
     * before the layout is inflated. A missing preference counts as "Medium"; any value other than
     * the three names leaves the activity's current theme unchanged.
     */
    private void applyFontSizeTheme()
    {
        // Get SharedPreferences handler
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);

        // Read data from shared preference
        String fontSizePreference = preferences.getString("font_preference", "Medium");

        // Apply selected size
        if (fontSizePreference.equals("Small")) {
            this.setTheme(R.style.FontSizeSmall);
        }
        if (fontSizePreference.equals("Medium")) {
            this.setTheme(R.style.FontSizeMedium);
        }
        if (fontSizePreference.equals("Large")) {
            this.setTheme(R.style.FontSizeLarge);
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    // Banner ad
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Enable choice to increase font size
        applyFontSizeTheme();

        String keyString = "item_id";
        String keyValue = "";

        // With no extras at all, keyValue stays empty and the field starts blank.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null){
            keyValue=extras.getString(keyString);
        }

        setContentView(R.layout.book_borrowers_list);

        borrowersLayout = (LinearLayout) findViewById(R.id.layoutBorrowers);
        getBorrowersButton = (Button) findViewById(R.id.btnGetBorrowers);
        idEditText = (EditText) findViewById(R.id.editText);
        idEditText.setText(String.valueOf(keyValue));
        getAllBorrowersButton = (Button) findViewById(R.id.btnGetAllBorrowers);

        // Shows the borrowers whose loans of the entered book are still active.
        getBorrowersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refuse to run in debuggable builds or on emulators
                if (getBuildFlag(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator())
                {
                    // Show error message
                    showToast(getResources().getString(R.string.debugmodenotallow));

                } else
                {
                    // Get SharedPreferences handler
                    SharedPreferences preferences
                            = PreferenceManager.getDefaultSharedPreferences(BookBorrowersActivity.this);
                    // Read data from shared preference
                    String dateFormatPreference = preferences.getString("dateformat_preference", "dd/MM/yyyy");

                    // Empty input does nothing. Text that is no int (for example too many
                    // digits) reads as 0, which matches no book, so the list is left empty.
                    if (idEditText.getText().toString().length() > 0)
                    {
                        String id = idEditText.getText().toString();
                        List<String> borrowers = new ArrayList<String>();
                        // A new database helper is opened per click and closed once the cursor has
                        // been read.
                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                        Cursor result = db.queryActiveBorrowsByBook(IntegerParser.parseInteger(id));
                        // A null cursor reads no rows, but the code below still clears the layout,
                        // so the screen ends up empty.
                        if (result != null)
                        {
                            try
                            {
                                String contactName;
                                int contactId;
                                String dueDate;

                                // moveToNext starts before the first row, so the loop visits each
                                // row once and ends after the last.
                                while (result.moveToNext())
                                {
                                    contactName = result.getString(result.getColumnIndex("ContactName"));
                                    contactId = result.getInt(result.getColumnIndex("ContactID"));
                                    dueDate = result.getString(result.getColumnIndex("DueDate"));

                                    // Turns the stored due date into the pattern chosen in
                                    // preferences, "dd/MM/yyyy" when none is stored.
                                    dueDate = com.alnodex.free.booklibrary.net.DateUtils.reformatDate(dateFormatPreference, dueDate);

                                    // Each row becomes "contactId|contactName|dueDate", for
                                    // example contact 7 named Reader gives "7|Reader|" followed by
                                    // the reformatted due date.
                                    borrowers.add(contactId + "|" + contactName + "|" + dueDate);
                                }

                            } finally
                            {
                                // Runs even if a column lookup throws, so the cursor is closed on
                                // every path out of the loop.
                                result.close();
                            }
                        }
                        db.close();

                        // Each click shows only its own result: the earlier rows are cleared
                        // first, and no rows leaves the screen empty.
                        if (borrowersLayout != null)
                            borrowersLayout.removeAllViews();
                        if (borrowers.size() > 0)
                        {
                            if (borrowersLayout != null)
                            {
                                for (String item : borrowers)
                                {
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                    // Built from the layout's own context, so the row is styled
                                    // from the same themed activity as the rest of the screen.
                                    TextView mTextView = new TextView(borrowersLayout.getContext());
                                    mTextView.setText(item);
                                    borrowersLayout.addView(mTextView);
                                }
                            }

                        }
                    }
                }
            }
        });

        // Same steps as the button above, but asks for all loans of the book, returned or not, and
        // can add a fourth field.
        getAllBorrowersButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refuse to run in debuggable builds or on emulators
                if (getBuildFlag(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator())
                {
                    // Show error message
                    showToast(getResources().getString(R.string.debugmodenotallow));

                } else
                {
                    // Get SharedPreferences handler
                    SharedPreferences preferences
                            = PreferenceManager.getDefaultSharedPreferences(BookBorrowersActivity.this);
                    // Read data from shared preference
                    String dateFormatPreference = preferences.getString("dateformat_preference", "dd/MM/yyyy");

                    if (idEditText.getText().toString().length() > 0)
                    {
                        String id = idEditText.getText().toString();
                        List<String> borrowers = new ArrayList<String>();
                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                        Cursor result = db.queryBorrowsByBook(IntegerParser.parseInteger(id));
                        if (result != null)
                        {
                            try
                            {
                                String contactName;
                                int contactId;
                                String dueDate;
                                String returnedDate;

                                while (result.moveToNext())
                                {
                                    contactName = result.getString(result.getColumnIndex("ContactName"));
                                    contactId = result.getInt(result.getColumnIndex("ContactID"));
                                    dueDate = result.getString(result.getColumnIndex("DueDate"));
                                    // Null for a loan that is still out; that null decides the
                                    // row's shape below.
                                    returnedDate = result.getString(result.getColumnIndex("ReturnedDate"));

                                    dueDate = com.alnodex.free.booklibrary.net.DateUtils.reformatDate(dateFormatPreference, dueDate);
                                    // Only a real returned date is reformatted; a null one is kept
                                    // null so the three-field row is chosen.
                                    if (returnedDate != null)
                                        returnedDate = com.alnodex.free.booklibrary.net.DateUtils.reformatDate(dateFormatPreference, returnedDate);

                                    // A loan not yet returned (no returned date) gives a row of
                                    // three fields. Otherwise a fourth field holds the returned
                                    // date.
                                    if (returnedDate == null)
                                    {
                                        borrowers.add(contactId + "|" + contactName + "|" + dueDate);
                                    } else
                                    {
                                        borrowers.add(contactId + "|" + contactName + "|" + dueDate + "|" + returnedDate);
                                    }

                                }

                            } finally
                            {
                                result.close();
                            }
                        }
                        db.close();

                        // As with the other button, rows from an earlier click are removed before
                        // the new ones are added.
                        if (borrowersLayout != null)
                            borrowersLayout.removeAllViews();
                        if (borrowers.size() > 0)
                        {
                            if (borrowersLayout != null)
                            {
                                for (String item : borrowers)
                                {
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);

                                    TextView mTextView = new TextView(borrowersLayout.getContext());
                                    mTextView.setText(item);
                                    borrowersLayout.addView(mTextView);
                                }
                            }

                        }
                    }
                }
            }
        });


        // One ad request per creation of the activity; the three lifecycle methods below pause,
        // resume and release this same view.
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    public void onDestroy() {
        // The ad view is released before super.onDestroy so its resources are freed while the
        // activity is still being torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Paused before super.onPause and resumed after super.onResume, so the ad only runs
            // while the activity is in the foreground.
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
}
