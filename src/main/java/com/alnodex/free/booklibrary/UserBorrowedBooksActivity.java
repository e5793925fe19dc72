/*
 * Lists the books a contact has borrowed. onCreate applies the font theme, puts the contact id
 * from the intent extras into a text field, wires two buttons and loads a banner ad. The first
 * button lists the contact's active borrows; the second lists all borrows, including return dates.
 * Each button opens the database, turns the rows into pipe-separated strings and replaces the
 * result layout's text views. Both buttons run only when the debug level is 0, the app is not
 * debuggable and no emulator is detected; otherwise they show a message. The ad view follows the
 * activity's pause, resume and destroy.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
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

public class UserBorrowedBooksActivity extends Activity {

    private Button getAllBooksButton;
    private Button getBooksButton;
    private LinearLayout resultsLayout;
    private EditText userIdField;

    /**
     * Reads font_preference with "Medium" as the default. Any value other than the three names
     * sets no theme and keeps the manifest's theme. It must run before setContentView, because the
     * theme applies only to views inflated afterwards.
     */
    private void applyFontTheme(){
        SharedPreferences shardPref = PreferenceManager.getDefaultSharedPreferences(this);
        String fontPref = shardPref.getString("font_preference", "Medium");

        if (fontPref.equals("Small"))
            this.setTheme(R.style.FontSizeSmall);

        if (fontPref.equals("Medium"))
            this.setTheme(R.style.FontSizeMedium);

        if (fontPref.equals("Large"))
            this.setTheme(R.style.FontSizeLarge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFontTheme();

        Bundle extras=getIntent().getExtras();
        String contactId = "";
        if (extras!=null)
            contactId = extras.getString("item_id");
        setContentView(R.layout.user_borrow_books_list);

        resultsLayout = (LinearLayout) findViewById(R.id.layoutBorrowedBooks);
        getBooksButton = (Button)findViewById(R.id.btnGetUserBook);
        userIdField = (EditText)findViewById(R.id.editText);
        userIdField.setText(String.valueOf(contactId));
        getAllBooksButton = (Button)findViewById(R.id.btnGetAllUserBook);
        getBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Check for restricted access
                if (getDebugMode(getBaseContext())==0 && ((!isDebuggable(getBaseContext())) && (! isRunningOnEmulator()))) {
                    String contactRef = "";
                    // An empty field does nothing at all, so any rows from a previous click stay
                    // on screen.
                    if (userIdField.getText().toString().length() > 0) {
                        contactRef = userIdField.getText().toString();
                        List<String> records = new ArrayList<String>();
                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                        // Text that is no decimal int (for example too many digits) reads as 0,
                        // which matches no contact, so the list is left empty.
                        Cursor dataCursor = db.queryActiveBorrowsByContact(IntegerParser.parseInteger(contactRef));
                        if (dataCursor != null) {
                            try {
                                while (dataCursor.moveToNext()) {
                                    String name = dataCursor.getString(dataCursor.getColumnIndex("BookName"));
                                    int id = dataCursor.getInt(dataCursor.getColumnIndex("BookID"));
                                    String dueDate = dataCursor.getString(dataCursor.getColumnIndex("DueDate"));
                                    // For example, BookID 12 with BookName Atlas produces
                                    // "12|Atlas|" followed by the DueDate text.
                                    records.add(String.valueOf(id) + "|" + name + "|" + dueDate);
                                }
                            } finally {
                                dataCursor.close();
                            }
                        }
                        db.close();
                        // The rows of an earlier click are cleared first. Nothing is added when the
                        // query returns no rows or the layout is missing.
                        if (resultsLayout != null)
                            resultsLayout.removeAllViews();
                        if ((records.size()>0) && (resultsLayout != null)) {
                            for (String stringRecord : records) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                TextView tv = new TextView(resultsLayout.getContext());
                                tv.setText((stringRecord));
                                resultsLayout.addView(tv);
                            }
                        }
                    }
                } else {
                    // Shown whenever any of the three checks fails; nothing is queried in that
                    // case.
                    Toast toast = Toast.makeText(UserBorrowedBooksActivity.this, getResources().getString(R.string.debugmodenotallow), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        getAllBooksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check for restricted access
                if (getDebugMode(getBaseContext()) == 0 && ((!isDebuggable(getBaseContext())) && (!isRunningOnEmulator()))) {
                    String contactRef = "";
                    // As with the other button, empty input leaves the earlier results untouched.
                    if (userIdField.getText().toString().length() > 0) {
                        contactRef = userIdField.getText().toString();
                        List<String> records = new ArrayList<String>();
                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                        // Unlike the first button, this uses the query for all borrows of the
                        // contact, not only the active ones.
                        Cursor dataCursor = db.queryBorrowsByContact(IntegerParser.parseInteger(contactRef));
                        if (dataCursor != null) {
                            try {
                                while (dataCursor.moveToNext()) {
                                    String name = dataCursor.getString(dataCursor.getColumnIndex("BookName"));
                                    int id = dataCursor.getInt(dataCursor.getColumnIndex("BookID"));
                                    String dueDate = dataCursor.getString(dataCursor.getColumnIndex("DueDate"));
                                    String returnedDate = dataCursor.getString(dataCursor.getColumnIndex("ReturnedDate"));
                                    // A row whose ReturnedDate is NULL gets the three-part form.
                                    // Any other row gets a fourth part, the returned date.
                                    if (returnedDate == null)
                                        records.add(String.valueOf(id) + "|" + name + "|" + dueDate);
                                    else
                                        records.add(String.valueOf(id) + "|" + name + "|" + dueDate + "|" + returnedDate);
                                }
                            } finally {
                                dataCursor.close();
                            }
                        }
                        db.close();
                        // The old rows are cleared before the new ones are added. An empty result
                        // therefore leaves the list blank.
                        if (resultsLayout != null)
                            resultsLayout.removeAllViews();
                        if ((records.size() > 0) && (resultsLayout != null)) {
                            for (String stringRecord : records) {
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                TextView tv = new TextView(resultsLayout.getContext());
                                tv.setText((stringRecord));
                                resultsLayout.addView(tv);
                            }
                        }
                    }
                } else {
                    // This handler reports the blocked case with a snackbar anchored to the
                    // clicked button, where the first handler uses a toast.
                    Snackbar.make(view, getResources().getString(R.string.debugmodenotallow), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });

        // Load the advertisement
        adView = (AdView) this.findViewById(R.id.ad_view);
        // The layout must contain the ad view, or the load call throws. The field is assigned
        // here, and the lifecycle methods check it for null.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    @Override
    public void onDestroy() {
        // The ad is torn down before the activity is destroyed.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and in onResume it is resumed after
        // super.onResume, so the ad is active only while the activity is.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    private AdView adView;

    // Debug level of the application
    public static int getDebugMode(Context context){
        // Returns 0 for every context, so the click handlers' debug-level test always passes and
        // the gate depends on the other two checks.
        return 0;
    }

    // Check if the application is debuggable which indicated by the debug flag in manifest
    public static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the application flags; any nonzero result means the bit
        // is set.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    // Check if device is Genymotion
    public static boolean isGenymotion(String imei) {

        // True when the text contains "Genymotion" or equals "unknown" exactly. A null argument
        // returns false. The caller passes the build's manufacturer string.
        if (imei != null && (imei.contains("Genymotion") || imei.equals("unknown")) ) {
            return true;
        } else {
            return false;
        }
    }

    // Check the phone is emulator
    public static boolean isEmulatorModel(String phoneModel){
        // For example, a model string "sdk_gphone_x86" matches by its prefix. A null model throws
        // here, and isRunningOnEmulator catches that.
        if (phoneModel.startsWith("sdk") || "google_sdk".equals(phoneModel) || phoneModel.contains("Emulator") || phoneModel.contains("Android SDK"))
        {
            return true;
        } else {
            return false;
        }
    }

    // Check if the device is from emulator
    public static boolean isRunningOnEmulator() {
        // Any exception, for example from a null build string, is swallowed and the device is
        // treated as no emulator.
        try {
            boolean genymotion = isGenymotion(Build.MANUFACTURER.toString());
            boolean emulatorModel = isEmulatorModel(Build.MODEL.toString());
            if( genymotion || emulatorModel ){
                return true;
            }
        } catch (Exception pe) {}
        return false;
    }

}
