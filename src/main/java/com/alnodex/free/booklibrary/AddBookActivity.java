package com.alnodex.free.booklibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the add book fragment with buttons to save the book, scan a barcode
 * and take a photo of the book.
 */
public class AddBookActivity extends AppCompatActivity {

    /**
     * AdView child View in Add Book Layout XML
     */
    private AdView adView;

    /**
     * Variable to detect debug mode
     */
    public static int debugFlag = 0;

    /**
     * constant for capture request
     */
    private final int captureRequestCode = 100;

    /**
     * Define permission request code
     */
    private final int permissionRequestCode = 321;

    /**
     * global variable lastPhotoName to retrieve last photo name
     */
    private String lastPhotoName;

    /**
     * This function return debug flag of application
     * @param context : Application context
     * @return int : application debug flag
     */
    public static int getDebugFlag(Context context) {
        // The context is ignored and 0 is always returned, so every gate below depends only on
        // isDebuggable and isEmulator.
        return (int)0;
    }

    /**
     * Any exception, including a null Build field, is swallowed, and the device is then reported
     * as not an emulator.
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

    private boolean hasCameraPermissions() {
        // Both permissions must be granted. The loop returns false at the first one that is
        // missing.
        String[] permissions  = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean isDebuggable(Context context)
    {
        // True when the FLAG_DEBUGGABLE bit is set in this app's ApplicationInfo flags.
        return 0 != ( context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public static boolean isEmulatorModel(String modelName) {
        // modelName must not be null. When it comes from isEmulator, that method's catch absorbs
        // the resulting exception.
        return modelName.startsWith("sdk")
                || "google_sdk".equals(modelName)
                || modelName.contains("Emulator")
                || modelName.contains("Android SDK");
    }

    private void requestCameraPermissions() {
        String[] permissions  = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Runtime requests exist only from API 23. Below that nothing is requested, and
        // onRequestPermissionsResult is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(permissions, permissionRequestCode);
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Nothing happens, not even a toast, when no app can handle ACTION_IMAGE_CAPTURE.
     */
    private void launchCamera() {

        // create a file to save the image
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // create folder bookfolder if not exist to store all book photos
            String imageFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bookfolder/";
            File dir = new File(imageFolderPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The number is stored before the camera opens, so a cancelled shot still uses it up.
            // Example: a last number of 7 gives 8.jpg now and 9.jpg next time.
            BookLibraryDatabase objDatabase = new BookLibraryDatabase(getBaseContext());
            int imageNo;
            try {
                // Retreive last image number from database
                imageNo = objDatabase.getLastImageNo() + 1;

                // Save booked photo name into database
                objDatabase.insertImageNo(imageNo);
            } finally {
                // The finally closes the database even on an error; the exception still propagates
                // and the camera is not started.
                objDatabase.close();
            }

            // file for save the image
            String imageFilePath = imageFolderPath + imageNo + ".jpg";
            // Example: number 8 gives <Pictures>/bookfolder/8.jpg. onActivityResult rebuilds this
            // path from the same folder and lastPhotoName, so the two must stay in step.
            File photoFile = new File(imageFilePath);

            try {
                photoFile.createNewFile();
            } catch (IOException e) {
                // Ignored, the camera app creates the image file itself
            }

            // Save file name to global variable
            lastPhotoName = imageNo + ".jpg";

            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
                imageUri = FileProvider.getUriForFile(this , "com.alnodex.free.booklibrary.provider", photoFile);
            } else  {
                imageUri = Uri.fromFile(photoFile);
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri );
            // Start the camera and wait for user to take photo
            startActivityForResult(takePictureIntent, captureRequestCode);
        }
    }

    /**
     * Applies the font size theme that the user chose in the settings
     */
    private void applyFontSizeTheme() {

        // Read the font size preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Matching is case-sensitive. Unknown values set no theme.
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

    /**
     * Function to get result from the camera or the barcode scanner
     *
     * @param requestCode : request type
     * @param resultCode : status code
     * @param data : result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Declare local variable only use here
        String imageFolderPath;
        String fullPath;
        File objFile;

        // On debuggable builds or emulators, results are dropped and only a toast is shown.
        if(getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {

            // if user take a photo
            if (requestCode == captureRequestCode) {
                if (resultCode == RESULT_OK) {
                    // Path to the book photo folder
                    imageFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bookfolder/";
                    fullPath = imageFolderPath + lastPhotoName;

                    // Check if the file exists
                    objFile = new File(fullPath);
                    // The photo name reaches the fragment only when a file exists at the rebuilt
                    // path.
                    if (objFile.exists()) {
                        // Get the current container fragment to pass the photo name
                        AddBookFragment objFragment = (AddBookFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                        if (null != objFragment) {
                            objFragment.setFileName(lastPhotoName);
                        }

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.photo_not_saved), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            if (requestCode == IntentIntegrator.REQUEST_CODE) {

                // Retrieve barcode scan result data from activity result data field
                IntentResult objResult  = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                // A cancelled scan gives a result with no contents.
                if (null != objResult && null != objResult.getContents()) {
                    // Fetch the barcode field from the result data
                    String stringBarcode;
                    stringBarcode = objResult.getContents();

                    // Fetch the format type from the result data
                    String stringFormat = objResult.getFormatName();

                    // Get the current container fragment when user scan the barcode
                    AddBookFragment objFragment = (AddBookFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                    if (null != objFragment) {
                        objFragment.setBookId(stringBarcode);
                    }

                    // Default showing the debug toast message
                    Toast.makeText(getApplicationContext(), "FORMAT: " + stringFormat + " CONTENT: " + stringBarcode, Toast.LENGTH_SHORT).show();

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
     * Sets up the UI, the buttons, the ad banner and the add book fragment
     * @param savedInstanceState : save application state while pause or rotate device
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The camera may still be in front while the activity is rebuilt
        if (savedInstanceState != null) {
            lastPhotoName = savedInstanceState.getString("lastPhotoName");
        }

        // Apply font size theme into UI view
        applyFontSizeTheme();

        // Setup our Activity UI to interact with user
        setContentView(R.layout.activity_add_book);

        // Find toolbar child view and set into support action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Save button
        FloatingActionButton fab;

        // Find the add book save button control UI
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // Regsiter an action handler to receive the UI event
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is the same gate as in onActivityResult, and each button repeats it.
                if(getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {

                    // Get the current container fragment holding the book details
                    AddBookFragment objFragment = (AddBookFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
                    if (null != objFragment) {

                        // Extract the book details from the fragment UI
                        BookRecord objBook = objFragment.getBookDetails();

                        String bookname = objBook.getBookName();
                        // A null name and an empty name get the same warning, and nothing is
                        // written.
                        if (bookname != null) {

                            if (bookname.length() > 0) {

                                // Create a new database if not exist
                                BookLibraryDatabase objDatabase = new BookLibraryDatabase(getBaseContext());

                                ArrayList<Integer> arrayId = new ArrayList<Integer>();

                                try {
                                    //Check for duplicate barcode before adding
                                    //Return list of IDs, if book with same barcode exist
                                    Cursor cursor = objDatabase.queryBookByBookId(objBook.getBookId());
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

                                    // One existing row with the same book id is enough to refuse
                                    // the insert.
                                    if (arrayId.size() == 0) {
                                        //Add book if there is no other book with same barcode
                                        objDatabase.insertBook(objBook);
                                        objDatabase.close();

                                        //Shows a toast that the book was added
                                        showToast(getResources().getString(R.string.addednewbook));

                                        //Redirects to the book list
                                        Intent intent = new Intent(view.getContext(), BookListActivity.class);
                                        // The list activity opens on top of this one, which is not
                                        // finished.
                                        startActivity(intent);
                                    } else {
                                        // Show a warning when a book with the same barcode exists
                                        Snackbar.make(view, getResources().getString(R.string.error_book_barcode_exist), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }
                                } finally {
                                    objDatabase.close();
                                }
                            } else {
                                // Show a warning while the book name is missing
                                showToast(getResources().getString(R.string.please_enter_bookname));
                            }
                        } else {
                            // Show a warning while the book name is missing
                            showToast(getResources().getString(R.string.please_enter_bookname));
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
                    // The view's context must be an Activity. The scan result comes back through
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

        //Book photo camera
        FloatingActionButton fab3 = (FloatingActionButton) findViewById(R.id.fab3);
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( getDebugFlag(getBaseContext()) == 0 && (!isDebuggable(getBaseContext())) && (!isEmulator())) {


                    // Check if the device has a camera
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                        // When permissions are missing the camera is not opened now.
                        // onRequestPermissionsResult opens it once everything is granted.
                        if (!hasCameraPermissions()) {
                            requestCameraPermissions();
                        } else {
                            launchCamera();
                        }
                    } else {
                        Toast.makeText(AddBookActivity.this, getResources().getString(R.string.cameranotsupport), Toast.LENGTH_LONG).show();
                    }


                } else {

                    // If debug application mode enable, show notification
                    showToast(getResources().getString(R.string.debugmodenotallow));
                }
            }
        });

        // Find the ads poster view and load an ad
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Setup back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // This only runs on a fresh start. A restored fragment must not be added a second time.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            AddBookFragment fragment = new AddBookFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("lastPhotoName", lastPhotoName);
    }

    /**
     * This method destroys the Add Book Ads Poster child view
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
     * This method pauses the Add Book Ads Poster child view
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean fullPermissionGranted = false;
        // This case compiles only because permissionRequestCode is final with a constant
        // initializer. Any other request code leaves the flag false.
        switch (requestCode) {
            case permissionRequestCode:
                // An empty result, as an interrupted request gives, grants nothing.
                fullPermissionGranted = grantResults.length > 0;
                // Every entry must be PERMISSION_GRANTED. Once one is denied the flag stays false.
                for (int grantResult : grantResults) {
                    if (fullPermissionGranted && grantResult == PackageManager.PERMISSION_GRANTED) {
                        fullPermissionGranted = true;
                    } else {
                        fullPermissionGranted = false;
                    }
                }
                break;
        }
        if (fullPermissionGranted) {
            launchCamera();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // shouldShowRequestPermissionRationale returns false after the user chose not to
                // be asked again, so no toast appears in that case.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, getResources().getString(R.string.camerapermdenied), Toast.LENGTH_SHORT).show();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, getResources().getString(R.string.storagepermdenied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * This method resumes the Add Book Ads Poster child view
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
