package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * Shows the add contact fragment with buttons to save the contact and scan a barcode.
 */
public class AddContactActivity extends AppCompatActivity {

    /**
     * AdView child View in Add Contact Layout XML
     */
    private AdView adView;

    /**
     * This function return debug flag of application
     * @param context : Application context
     * @return int : application debug flag
     */
    public static int getDebugFlag(Context context) {
        // The context is ignored and 0 is always returned, so the gates depend only on
        // isDebuggable and isEmulator.
        return (int)0;
    }

    /**
     * Any exception, including a null Build field, is swallowed and reported as not an emulator.
     */
    public static boolean isEmulator() {

        // Result of the emulator check
        boolean check = false;

        try {

            // Check whether the manufacturer looks like a Genymotion device
            boolean isGenyMotionDevice = isGenymotionDevice(android.os.Build.MANUFACTURER.toString());

            // Check the model value of build Android version is look like emulator
            boolean isEmulator = isEmulatorModel(android.os.Build.MODEL.toString());

            // Make decision of the check flag value
            if (isGenyMotionDevice || isEmulator) {
                check = true;
            }
        }
        catch (Exception e) {
            // Silent catch, do nothing
        }

        return check;
    }

    public static boolean isGenymotionDevice(String manufacturer) {
        // A manufacturer of exactly "unknown" also counts. A null manufacturer counts as not
        // Genymotion.
        return (manufacturer != null) && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown"));
    }

    /**
     * Applies the font size theme that the user chose in the settings
     */
    private void applyFontSizeTheme() {

        // Read the font size preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Matching is case-sensitive. A stored value other than the three below sets no theme and
        // keeps the manifest theme.
        String textSize = prefs.getString("font_preference", "Medium");

        if ( textSize.equals("Small") ) {
            setTheme(R.style.FontSizeSmall);
        }
        if (textSize.equals("Medium")) {
            setTheme(R.style.FontSizeMedium);
        }
        if ( textSize.equals("Large") ) {
            setTheme(R.style.FontSizeLarge);
        }
    }

    public static boolean isDebuggable(Context context)
    {
        // True when the FLAG_DEBUGGABLE bit is set in this app's ApplicationInfo flags.
        return 0 != ( context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isEmulatorModel(String modelName) {
        // modelName must not be null. isEmulator's catch is what absorbs that case.
        return modelName.startsWith("sdk")
                || "google_sdk".equals(modelName)
                || modelName.contains("Emulator")
                || modelName.contains("Android SDK");
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Function to get result from the barcode scanner
     *
     * @param requestCode : request type
     * @param resultCode : status code
     * @param data : result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On debuggable builds or emulators, scan results are dropped and only a toast is shown.
        if(getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {

            if (requestCode == IntentIntegrator.REQUEST_CODE) {

                // Retrieve barcode scan result data from activity result data field
                IntentResult objResult  = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                // A cancelled scan gives a result with no contents.
                if (null != objResult && null != objResult.getContents()) {
                    // Fetch the barcode field from the result data
                    String stringBarcode;
                    stringBarcode = objResult.getContents();

                    // The value returned here is not used.
                    objResult.getFormatName();

                    // Get the current container fragment when user scan the barcode
                    AddContactFragment objFragment = (AddContactFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                    // The cast assumes the container holds the AddContactFragment added in
                    // onCreate.
                    if (null != objFragment) {


                        objFragment.setBarcode(stringBarcode);
                    }

                } else {
                    // Warning at application failure due to blank barcode
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noscandata), Toast.LENGTH_SHORT).show();
                }
            }

        } else {

            // If debug application mode enable, show notification
            showToast(getResources().getString(R.string.debugmodenotallow));
        }
    }

    /**
     * Sets up the UI, the buttons, the ad banner and the add contact fragment
     * @param savedInstanceState : save application state while pause or rotate device
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Apply font size theme into UI view
        applyFontSizeTheme();

        // Setup our Activity UI to interact with user
        setContentView(R.layout.activity_item_detail);

        // Find toolbar child view and set into support action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Save button
        FloatingActionButton fab;

        // Find the add contact save button control UI
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Regsiter an action handler to receive the UI event
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {

                    // Get the current container fragment holding the contact details
                    AddContactFragment objFragment = (AddContactFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                    if (null != objFragment) {

                        boolean addedNewContact = false;

                        // Extract user data from UI component
                        Borrower objContact = objFragment.getContactDetails();

                        // The contact must have a name
                        String stringFirstName = objContact.getName();
                        // A null name and an empty name get the same warning, and nothing is
                        // written.
                        if (stringFirstName != null) {

                            // Make sure the name is not empty
                            if (stringFirstName.length() > 0)
                            {
                                // Create a new database if not exist
                                BookLibraryDatabase objDatabase = new BookLibraryDatabase(getBaseContext());

                                ArrayList<Integer> arrayId = new ArrayList<Integer>();

                                try
                                {
                                    //Check for duplicate barcode before adding
                                    //Return list of IDs, if contact with same barcode exist
                                    Cursor cursor = objDatabase.queryContactByBarcode(objContact.getBarcode());
                                    //Iterate through all records under same barcode
                                    if (cursor != null) {
                                        try {
                                            while (cursor.moveToNext()) {
                                                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                                                arrayId.add(id);
                                            }
                                        } catch (Exception ignored) {
                                            //Do nothing
                                        } finally {
                                            //close cursor
                                            cursor.close();
                                        }
                                    }

                                    // One existing contact with the same barcode is enough to
                                    // refuse the insert.
                                    if (arrayId.size() == 0) {

                                        //populate table
                                        objDatabase.insertContact(objContact);

                                        addedNewContact = true;

                                        //Shows a toast that the contact was added
                                        showToast(getResources().getString(R.string.contact_added));
                                    }
                                    else
                                    {
                                        showToast(getResources().getString(R.string.error_contact_barcode_exist));
                                    }
                                }
                                finally
                                {
                                    // Anyway, close user database
                                    objDatabase.close();
                                }

                                // If insert new contact successfully, close this activity
                                if (true == addedNewContact) {
                                    // finish runs after the finally, so the database is already
                                    // closed. On a duplicate barcode the screen stays open.
                                    finish();
                                }

                            } else {
                                // Show a warning while the contact name is missing
                                showToast(getResources().getString(R.string.contact_must_have_names));
                            }
                        } else {
                            // Show a warning while the contact name is missing
                            showToast(getResources().getString(R.string.contact_must_have_names));
                        }
                    }
                } else {

                    // If debug application mode enable, show notification
                    showToast(getResources().getString(R.string.debugmodenotallow));
                }
            }
        });

        //Barcode scan button
        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);

        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {

                    // The view's context must be an Activity. The result returns through
                    // onActivityResult with IntentIntegrator.REQUEST_CODE.
                    Activity activity = (Activity) view.getContext();
                    IntentIntegrator integrator = new IntentIntegrator(activity);
                    integrator.initiateScan();
                }
                else {

                    // If debug application mode enable, show notification
                    showToast(getResources().getString(R.string.debugmodenotallow));
                }
            }
        });

        FloatingActionButton fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        // There is no null check here, so activity_item_detail must contain fab3.
        fab3.setVisibility(View.GONE);

        FloatingActionButton fabBorrowBooks = (FloatingActionButton) findViewById(R.id.fabBorrowBooks);
        // The layout may lack fabBorrowBooks, hence the null check.
        if(fabBorrowBooks != null)
        {
            fabBorrowBooks.setVisibility(View.GONE);
        }

        // Setup back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Find the ads poster view and load an ad
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // This only runs on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();

            AddContactFragment fragment = new AddContactFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    /**
     * This method destroys the Add Contact Ads Poster child view
     */
    @Override
    public void onDestroy() {

        // Find out Ads Poster exists or not
        if (null != adView ) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * This method pauses the Add Contact Ads Poster child view
     */
    @Override
    public void onPause() {

        // Find out Ads Poster exists or not
        if (null != adView ) {
            // adView is called before super.onPause here, while onResume calls it after
            // super.onResume.
            adView.pause();
        }

        super.onPause();
    }
    /**
     * This method resumes the Add Contact Ads Poster child view
     */
    @Override
    public void onResume() {
        super.onResume();

        // Find out Ads Poster exists or not
        if (null != adView ) {
            adView.resume();
        }
    }
}
