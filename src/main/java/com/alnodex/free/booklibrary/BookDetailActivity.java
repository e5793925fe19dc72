/*
 * Shows one book in a detail fragment and adds editing actions on floating buttons: save the form
 * to the database, scan a barcode into the book-id field, and photograph the book. Saving is
 * refused when the book's barcode already belongs to a different record. The photo path checks
 * camera and storage permissions, reserves the next image number in the database, creates an empty
 * file in a public pictures subfolder and hands its URI to a camera app; onActivityResult then
 * stores the file name in the fragment and the book record. Scan results also arrive in
 * onActivityResult and fill the fragment's id field. A preference can hide all edit buttons and
 * open the fragment read-only.
 */
package com.alnodex.free.booklibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BookDetailActivity extends AppCompatActivity {
    public static int counter = 0;

    // Banner ad
    private AdView adView;

    // Request codes for image capture and for the camera permission request
    private final int imageCaptureRequestCode = 100;
    /**
     * The 321 code must stay a compile-time constant to serve as a case label in
     * onRequestPermissionsResult. Both codes must also differ from IntentIntegrator.REQUEST_CODE,
     * because onActivityResult tests the capture and scan codes in two separate ifs and a shared
     * value would run both branches.
     */
    private final int cameraPermissionRequestCode = 321;
    private boolean isReady = false;

    // Returns true when running on an emulator
    public static boolean isEmulator() {
        // Any exception while reading the build fields, such as a null model, is caught and
        // reported as not an emulator.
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
        // A null manufacturer gives false; "unknown" must match exactly, "Genymotion" anywhere.
        return ((manufacturer != null) && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown")));
    }

    // Checks the model name for known emulator images
    public static boolean isEmulatorModel(String model) {
        // A null model throws here, and isEmulator turns that into false.
        return model.startsWith("sdk")
                || "google_sdk".equals(model)
                || model.contains("Emulator")
                || model.contains("Android SDK");
    }

    public static boolean isDebuggable(Context context){
        // True when the app's flags carry the debuggable bit, which blocks every edit action
        // below.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getBuildFlag(Context context){
        // Returns 0 for any context, so this term of the gates never blocks on its own.
        return 0;
    }


    /**
     * True only when both camera and external-storage write are granted; the loop stops at the
     * first one that is not.
     */
    private boolean hasCameraPermissions()
    {
        String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        for ( String str : permissions)
        {
            if (checkCallingOrSelfPermission ( str ) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    private void requestCameraPermissions()
    {
        String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // Runtime requests exist only from API 23; on older versions nothing is requested and the
        // click has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(permissions, cameraPermissionRequestCode);
        }
    }

    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Lives only in this instance, so after the activity is recreated while the camera runs it is
     * null and onActivityResult falls back to the number in the database.
     */
    private String lastImageName;

    /**
     * Does nothing at all when no installed app handles ACTION_IMAGE_CAPTURE.
     */
    private void captureImage()
    {
        String bookfolder;
        File bookImageFolder;

        Intent takePictureIntent = new Intent ( MediaStore.ACTION_IMAGE_CAPTURE );
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // The path ends in a slash so the image file name can be appended directly.
            bookfolder = Environment.getExternalStoragePublicDirectory ( Environment.DIRECTORY_PICTURES ) +  "/bookfolder/";
            bookImageFolder = new File(bookfolder);
            if (bookImageFolder.exists() == false) {
                bookImageFolder.mkdirs();
            }

            //  Get max ID from database
            int newId = 0;
            BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
            try
            {
                // The next number is the last stored one plus one and is stored at once, before
                // the camera opens. For example a last number of 41 gives "42.jpg" and stores 42,
                // so a cancelled photo still uses up its number.
                newId = db.getLastImageNo();

                // Increment ID and update id for last value
                newId = newId+1;
                db.insertImageNo(newId);

            } finally
            {
                db.close();
            }

            // Build the imageFile
            String imageFileLocation = bookfolder + newId + ".jpg";
            File imageFile = new File(imageFileLocation);
            try
            {
                // The empty file is created before the camera opens; an IOException here is
                // swallowed and the path is still handed to the camera.
                imageFile.createNewFile();
            } catch(IOException e)
            {

            }

            // Store in global to set into field later
            lastImageName = String.valueOf(newId) + ".jpg";

            // Build the uri the camera app writes the picture to
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri =
                        FileProvider.getUriForFile(this,
                                "com.alnodex.free.booklibrary.provider", imageFile);
            } else {
                imageUri = Uri.fromFile (imageFile);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    imageUri);

            // The camera's answer comes back to onActivityResult with request code 100.
            startActivityForResult(takePictureIntent, imageCaptureRequestCode);
        }
    }

    /**
     * Called after super.onCreate and before setContentView so the theme applies to the inflated
     * layout. A missing preference counts as "Medium"; any other unknown value keeps the current
     * theme.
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

    /**
     * Handles the camera result and the barcode scan result. The environment check runs before
     * either, so in a blocked environment every result is dropped with a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Refuse to run in debuggable builds or on emulators
        if ( getBuildFlag(getBaseContext()) !=0 || isDebuggable(getBaseContext()) || isEmulator())
        {
            showToast(getResources().getString(R.string.debugmodenotallow));

        } else
        {
            if ( requestCode == imageCaptureRequestCode && resultCode == RESULT_OK ) {

                // Has to match the folder that captureImage built, or the existence test below
                // looks in the wrong place.
                String bookfolder = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES) +  "/bookfolder/";

                // The number is used without adding one, since captureImage already raised and
                // stored it before opening the camera.
                if (lastImageName == null)
                {
                    //  Get max ID from database
                    int newId = 0;
                    BookLibraryDatabase db = new BookLibraryDatabase(this.getBaseContext());
                    try
                    {
                        newId = db.getLastImageNo();

                    } finally
                    {
                        db.close();
                    }

                    // Build the imageFile
                    lastImageName = String.valueOf(newId) + ".jpg";
                }

                // Build the  image path
                String imageFileLocation = bookfolder + lastImageName;

                // Shows the full path of the expected image as a short toast.
                Toast.makeText(getApplicationContext(), imageFileLocation, Toast.LENGTH_SHORT).show();

                if (new File(imageFileLocation).exists()) {
                    // Get data from fragment for current book & update Activity variable
                    BookDetailFragment fragment = (BookDetailFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.item_detail_container);
                    // With no detail fragment attached, nothing is written to the database, yet
                    // the saved toast still shows.
                    if (fragment != null)
                    {
                        // The name goes into the fragment and into the record read from its form
                        // before updateBook stores it; a null record leaves the database
                        // untouched.
                        fragment.setFileName(lastImageName);

                        //  Update picture field value into stored record
                        BookRecord bookRecord = fragment.readBookFromForm();
                        if (bookRecord != null)
                        {
                            bookRecord.setFileName(lastImageName);
                            BookLibraryDatabase db = new BookLibraryDatabase(this.getBaseContext());
                            try
                            {
                                db.updateBook(bookRecord);
                            } finally {
                                db.close();
                            }
                        }
                    }

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();
                } else {
                    // Even when the file is missing the same name is stored; any exception in this
                    // block is swallowed so the not-saved toast below still shows.
                    try {
                        BookDetailFragment fragment = (BookDetailFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.item_detail_container);
                        if (fragment != null) {
                            fragment.setFileName(lastImageName);

                            //  Update picture field value into stored record
                            BookRecord bookRecord = fragment.readBookFromForm();
                            if (bookRecord != null) {
                                bookRecord.setFileName(lastImageName);
                                BookLibraryDatabase db = new BookLibraryDatabase(this.getBaseContext());
                                try {
                                    db.updateBook(bookRecord);
                                } finally {
                                    db.close();
                                }
                            }
                        }

                    } catch (Exception ex)
                    {
                    }
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
                }
            }

            // Request code used by the barcode scanner integration
            if (requestCode == IntentIntegrator.REQUEST_CODE)
            {

                // The scanner result is parsed from the request code, result code and intent; the
                // code above already restricts this branch to scan requests.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                // A cancelled scan gives a result with no contents.
                if (scanResult != null && scanResult.getContents() != null)
                {
                    String upc = scanResult.getContents();
                    String type = scanResult.getFormatName();

                    // This event to be used only for main book form -- bookdetailfragment
                    BookDetailFragment fragment = (BookDetailFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.item_detail_container);
                    if (fragment != null)
                    {
                        // Only fills the fragment's book-id field; nothing is stored until the
                        // save button is used.
                        fragment.setBookIdText(upc);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.noscandata), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: super first, then the theme, then setContentView, so views are inflated
        // with the chosen font size.
        super.onCreate(savedInstanceState);

        // Enable choice to increase font size
        applyFontSizeTheme();

        setContentView(R.layout.activity_item_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Edit mode can be disabled in preference settings
        boolean disableEditMode = PreferenceManager.getDefaultSharedPreferences ( this ).getBoolean ( "pref_disableEditMode", false );

        // Keep the soft keyboard hidden
        getWindow().setSoftInputMode ( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // The three edit buttons are each hidden or wired based on the same preference, which also
        // makes the fragment read-only below.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (disableEditMode == true)
        {
            // Hide creation button
            fab.setVisibility ( View.GONE );
        } else
        {
            // Set handler
            fab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Refuse to run in debuggable builds or on emulators
                    if ( getBuildFlag(getBaseContext()) !=0 || isDebuggable(getBaseContext()) || isEmulator())
                    {
                        // Show error message
                        showToast(getResources().getString(R.string.debugmodenotallow));

                    } else
                    {
                        // The fragment is found by its container id; if none is attached the click
                        // does nothing.
                        BookDetailFragment fragment = (BookDetailFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.item_detail_container);

                        if (fragment != null)
                        {
                            // A null record skips saving without any message.
                            BookRecord bookRecord = fragment.readBookFromForm();

                            if (bookRecord != null)
                            {
                                // Save book data of current activity

                                boolean insertUpdate = true;
                                BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
                                List<Integer> idLst = new ArrayList<>();

                                try
                                {
                                    //  Book barcode number must not be repeated in DB
                                    Cursor cursor = db.queryBookByBookId(bookRecord.getBookId());
                                    if (cursor != null)
                                    {
                                        try
                                        {
                                            while (cursor.moveToNext())
                                            {
                                                // Collects the _id of each matching row; an
                                                // exception while reading is swallowed and keeps the
                                                // ids gathered so far.
                                                idLst.add ( cursor.getInt(cursor.getColumnIndex("_id")) );
                                            }

                                        } catch (Exception eek)
                                        {
                                        } finally
                                        {
                                            cursor.close();
                                        }
                                    }

                                    // No match, or a single match that is this record's own id,
                                    // allows the save; one match on another record, or several,
                                    // refuses it. For example, barcode found only at _id 5 while
                                    // editing record 5 saves, found at _id 8 shows the
                                    // barcode-exists error.
                                    if (idLst.size() == 0)
                                    {
                                        insertUpdate = true;
                                    } else if (idLst.size() == 1)
                                    {
                                        if ( idLst.contains(bookRecord.getRecordId()) == true )
                                        {
                                            insertUpdate = true;
                                        } else
                                        {
                                            insertUpdate = false;
                                        }

                                    } else
                                    {
                                        insertUpdate = false;
                                    }

                                    if ( insertUpdate == true )
                                    {
                                        // Saves through updateBook only after the barcode check
                                        // passed, then confirms with a long toast.
                                        db.updateBook(bookRecord);
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.book_updated), Toast.LENGTH_LONG).show();
                                    } else
                                    {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_book_barcode_exist), Toast.LENGTH_LONG).show();
                                    }

                                } finally
                                {
                                    // Close database
                                    db.close();
                                }
                            }
                        }
                    }
                }
            });
        }

        FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
        if (disableEditMode == true)
        {
            // Hide creation button
            fab2.setVisibility ( View.GONE );
        } else
        {
            // Set handler
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Refuse to run in debuggable builds or on emulators
                    if (getBuildFlag(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
                        // Show error message
                        showToast(getResources().getString(R.string.debugmodenotallow));
                    } else {

                        // Start the barcode scan; the result arrives in onActivityResult
                        Activity context = (Activity) view.getContext();
                        // The integrator is given the Activity that owns the button; the scan
                        // result returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
                        IntentIntegrator integrator = new IntentIntegrator(context);
                        integrator.initiateScan();
                    }
                }
            });
        }

        // Declared here and only assigned when the banner ad is loaded further down.
        AdRequest adRequest;

        // Take pictures
        final FloatingActionButton fab3 = (FloatingActionButton) findViewById ( R.id.fab3 );
        if ( disableEditMode == true )
        {
            // Hide creation button
            fab3.setVisibility ( View.GONE );
        } else
        {
            // Set handler
            fab3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Refuse to run in debuggable builds or on emulators
                    if (getBuildFlag(getBaseContext()) != 0 || isDebuggable(getBaseContext()) || isEmulator()) {
                        // Show error message
                        showToast(getResources().getString(R.string.debugmodenotallow));
                    } else {

                        // Camera permissions
                        if (getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA )) {

                            // Without both permissions only the request is made; captureImage then
                            // runs from onRequestPermissionsResult once all are granted, so the
                            // user need not tap again.
                            if (!hasCameraPermissions()) {
                                requestCameraPermissions();
                            }
                            else {
                                // Proceed to capturing image and camera
                                captureImage();
                            }
                        } else {
                            Toast.makeText(BookDetailActivity.this, getResources().getString(R.string.cameranotsupport), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

        //  fabBorrowBooks
        final FloatingActionButton fabBorrowBooks = (FloatingActionButton) findViewById ( R.id.fabBorrowBooks );
        // The borrow button is hidden whatever the edit-mode setting; the null check allows
        // layouts that do not contain it.
        if (fabBorrowBooks != null)
        {
            // Hide borrow button
            fabBorrowBooks.setVisibility ( View.GONE );
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // show the up button in the action bar for this activity
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load an ad into the banner
        adView = (AdView) findViewById(R.id.ad_view);
        adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null)
        {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", getIntent().getStringExtra("item_id"));
            if (disableEditMode == true)
            {
                arguments.putString("use_readonly", "true");
            }

            BookDetailFragment fragment = new BookDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The Up button returns to the book list screen instead of the previous screen.
        if (id == android.R.id.home)
        {
            // This ID represents the Home or Up button. Navigate up
            // to the book list.
            NavUtils.navigateUpTo(this, new Intent(this, BookListActivity.class));

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        String msg = "";
        boolean grantPermissionResult = false;

        switch (requestCode) {
            // Grants for any other request code are treated as refused, so only this request can
            // start a capture.
            case cameraPermissionRequestCode: {

                grantPermissionResult = false;

                // All requested permissions must be granted
                boolean verification = grantResults.length > 0;
                // Once any result is not granted, verification stays false. An empty grantResults,
                // as delivered when the request is interrupted, leaves it false.
                for (int flag : grantResults)
                {
                    // Traced: {GRANTED, DENIED} goes true then false; {DENIED, GRANTED} stays
                    // false, because verification is already false when the second result is
                    // checked.
                    if (verification && flag == PackageManager.PERMISSION_GRANTED) {
                        verification = true;
                    } else {
                        verification = false;
                    }
                }

                if (verification == true) {
                    grantPermissionResult = true;
                }
                break;
            }
            default:
                grantPermissionResult = false;
                break;
        }

        // Perform required action
        if (grantPermissionResult)
        {
            // Permission granted
            captureImage();

        }
        else
        {
            // Permission is still denied, tell the user which one
            boolean silent = true;

            // A toast only appears when the system would show a rationale, which it does not once
            // the user chose not to be asked again; camera is checked before storage, and
            // otherwise the refusal stays silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                {
                    silent = false;
                    msg = getResources().getString(R.string.camerapermdenied);

                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    silent = false;
                    msg = getResources().getString(R.string.storagepermdenied);
                }
            }

            if ( silent == false )
            {
                // Display toast message
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            }
        }
    }
    @Override
    public void onResume() {
        // super.onResume runs first so the ad only restarts once the activity is back in the
        // foreground.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
