/*
 * Runs the detail screen for one borrower record. onCreate picks a font-size theme from
 * preferences, inflates the layout and wires the floating buttons. When there is no saved state,
 * it adds a BorrowerDetailFragment to item_detail_container and passes on the launching intent's
 * "item_id" extra. The buttons save the fragment's record after a barcode uniqueness check, start
 * a barcode scan whose result returns through onActivityResult into the fragment, and open
 * BorrowBook2Activity for the record's borrowed books. Each button action and each scan result
 * first passes one gate, which refuses with a toast when the build is debuggable or the device
 * looks like an emulator. The "pref_disableEditMode" preference hides the save and scan buttons
 * and makes the fragment read-only.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity representing a single Item detail screen.
 */
public class ItemDetailActivity extends AppCompatActivity {

    /**
     * Set in onCreate from R.id.ad_view; onPause, onResume and onDestroy forward to it only when
     * it is non-null.
     */
    private AdView adView;

    /**
     * Returns 0 for every context, so the first test in each gate never blocks by itself and the
     * gate rests on isDebuggable and isEmulator.
     */
    public static int getDebugStatus(Context context) {
        return 0;
    }

    /**
     * True when either the manufacturer or the model matches an emulator pattern; any exception
     * thrown during the checks, such as a null model reaching isEmulatorModel, yields false
     * instead.
     */
    public static boolean isEmulator() {
        try {
            boolean manufacturerMatch = isEmulatorManufacturer(Build.MANUFACTURER.toString());
            boolean modelMatch = isEmulatorModel(Build.MODEL.toString());

            if (manufacturerMatch || modelMatch) {
                return true;
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * A null manufacturer gives false; for example "Genymotion" sets result true at the first test
     * and the |= keeps it true, while "unknown" is matched only exactly.
     */
    public static boolean isEmulatorManufacturer(String manufacturer)
    {
        try {
            boolean result = manufacturer != null && manufacturer.contains("Genymotion");
            result |= manufacturer != null && manufacturer.equals("unknown");

            return result;
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Matches a model starting with "sdk", equal to "google_sdk", or containing "Emulator" or
     * "Android SDK"; for example "Android SDK built for x86" matches the last test, and a null
     * model throws here rather than returning false.
     */
    public static boolean isEmulatorModel(String model)
    {
        return model.startsWith("sdk") ||
                "google_sdk".equals(model) ||
                model.contains("Emulator") ||
                model.contains("Android SDK");
    }

    /**
     * Reads "font_preference", defaulting to "Medium", and applies the matching style; any other
     * stored value leaves the current theme unchanged, and onCreate calls this before
     * setContentView so the style reaches the inflated views.
     */
    private void applyFontSizeTheme()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fontSize = prefs.getString("font_preference", "Medium");

        if(fontSize.equals("Small"))  setTheme(R.style.FontSizeSmall);
        if(fontSize.equals("Medium")) setTheme(R.style.FontSizeMedium);
        if(fontSize.equals("Large"))  setTheme(R.style.FontSizeLarge);
    }

    public static boolean isDebuggable(Context context)
    {
        // Tests the FLAG_DEBUGGABLE bit of the application's flags, which is set when the
        // installed build is marked debuggable.
        return ( 0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }

    /**
     * Show a long toast message.
     */
    private void showToast(String text) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(ItemDetailActivity.this, text, duration);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the gate trips, the scan result is dropped with a toast and nothing reaches the
        // fragment.
        if (getDebugStatus(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
            showToast(getResources().getString(R.string.debugmodenotallow));
            return;
        }
        // Obtain the Contents of the scan.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A null result, or a cancelled scan's result with no contents, means no scan data;
            // the else branch reports that.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (null != scanResult && null != scanResult.getContents()) {

                String barcode = scanResult.getContents();
                scanResult.getFormatName();

                // The fragment is looked up by container id when the result arrives, so the
                // instance re-added after a configuration change is the one found; if none is
                // found the barcode is discarded silently.
                BorrowerDetailFragment fragmentDetail =
                        (BorrowerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

                if (null != fragmentDetail) {
                    fragmentDetail.setBarcode(barcode);
                }
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.noscandata), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyFontSizeTheme();

        setContentView(R.layout.activity_item_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When true, the save and scan buttons are hidden, the borrow button is re-anchored, and
        // the fragment is created with "use_readonly".
        boolean disableEditMode = sharedPref.getBoolean("pref_disableEditMode", false);

        // Keeps the soft keyboard hidden when the screen opens, even if a field in the fragment
        // takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (disableEditMode) {
            fab.setVisibility(View.GONE);
        }
        else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDebugStatus(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
                        showToast(getResources().getString(R.string.debugmodenotallow));
                        return;
                    }
                    BorrowerDetailFragment fragmentDetail =
                            (BorrowerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

                    if (null != fragmentDetail) {

                        // A null record means the fragment could not build one; nothing is saved
                        // and this method shows no toast.
                        Borrower rec = fragmentDetail.buildBorrower();
                        if (null == rec) {
                            return;
                        }

                        // Opened for each click and closed in the outer finally on the update path
                        // and on the duplicate-barcode path alike.
                        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());

                        List<Integer> lInt = new ArrayList<Integer>();

                        try {
                            // Collects the _id of every row that has the record's barcode, so the
                            // checks below can tell whether the barcode is free for this record.
                            Cursor cursor = db.queryContactByBarcode(rec.getBarcode());
                            if (cursor != null) {
                                try {
                                    while (cursor.moveToNext()) {
                                        int iID = cursor.getInt(cursor.getColumnIndex("_id"));
                                        lInt.add(iID);
                                    }
                                }
                                catch (Exception ex) {
                                    // Read errors are ignored; the ids read so far are used
                                }
                                finally {
                                    cursor.close();
                                }
                            }

                            // No match means the barcode is unused, so the record is saved;
                            // exactly one match equal to this record's own id means the barcode
                            // already belongs to it, so saving is also allowed.
                            if (lInt.size() == 0) {
                                db.updateContact(rec);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.contact_updated), Toast.LENGTH_LONG).show();
                            }
                            else if (lInt.size() == 1 && lInt.contains(rec.getId())) {
                                db.updateContact(rec);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.contact_updated), Toast.LENGTH_LONG).show();
                            }
                            else {
                                // Any other case, such as one match with a different id or two or
                                // more matches, is reported as a duplicate barcode and nothing is
                                // written.
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_contact_barcode_exist), Toast.LENGTH_LONG).show();
                            }
                        }
                        finally {
                            db.close();
                        }
                    }
                }
            });
        }

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        if (disableEditMode) {
            fab2.setVisibility(View.GONE);
        }
        else {
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDebugStatus(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
                        showToast(getResources().getString(R.string.debugmodenotallow));
                        return;
                    }

                    // The clicked view's context is cast to the hosting Activity, which
                    // IntentIntegrator uses to start the scan so the result returns to this
                    // activity.
                    Activity activity = (Activity) view.getContext();
                    IntentIntegrator integrator = new IntentIntegrator(activity);
                    // The scan result comes back through onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    integrator.initiateScan();
                }
            });
        }

        FloatingActionButton fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        // The third button is hidden in every mode.
        fab3.setVisibility(View.GONE);

        FloatingActionButton fabBorrowBooks = (FloatingActionButton) findViewById(R.id.fabBorrowBooks);
        if (null != fabBorrowBooks) {
            if (disableEditMode) {
                // With edit mode off the other two buttons are gone, so this one is anchored to
                // the top end of the detail container; the cast requires the button's parent to be
                // a CoordinatorLayout.
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabBorrowBooks.getLayoutParams();
                params.setAnchorId(R.id.item_detail_container);
                params.anchorGravity = Gravity.END | Gravity.TOP | Gravity.RIGHT;
                fabBorrowBooks.setLayoutParams(params);
            }

            fabBorrowBooks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDebugStatus(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
                        showToast(getResources().getString(R.string.debugmodenotallow));
                        return;
                    }

                    BorrowerDetailFragment fragmentDetail =
                            (BorrowerDetailFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

                    if (null != fragmentDetail) {
                        // A null or empty id means the fragment has no stored record, so there are
                        // no borrowed books to list and the click ends with a toast.
                        String strContactID = fragmentDetail.getItemId();
                        if (null == strContactID || strContactID.length() <= 0) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_contact_found_by_id), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Retrieve contact's borrowed books

                        Activity activity = (Activity) view.getContext();
                        Context context = view.getContext();
                        Intent intent = new Intent(context,BorrowBook2Activity.class);
                        Bundle b = new Bundle();
                        // The record id goes to BorrowBook2Activity under the key "contact_id".
                        b.putString("contact_id", strContactID);
                        intent.putExtras(b);
                        context.startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_detail_fragment_found), Toast.LENGTH_SHORT).show();
                    }


                }
            });
        }

        adView = (AdView) this.findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // Loads the banner with a default request containing no targeting options.
        adView.loadAd(adRequest);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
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
            // getStringExtra gives null when the launching intent has no "item_id" extra, and that
            // null is passed to the fragment as is.
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            if (disableEditMode) {
                // The flag is passed as the string "true", not as a boolean.
                arguments.putString("use_readonly", "true");
            }
            BorrowerDetailFragment fragment = new BorrowerDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // The ad is destroyed before the superclass teardown so it releases its resources
            // while the activity still exists.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.
            NavUtils.navigateUpTo(this, new Intent(this, ItemListActivity.class));
            // Returning true marks the Up press as handled; every other item falls through to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // The ad is paused before super.onPause and resumed after super.onResume, so it runs
            // only while the activity is in the foreground.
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
