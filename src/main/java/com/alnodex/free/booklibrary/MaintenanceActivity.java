/*
 * Moves library data between the local database and files on storage, and downloads a book list
 * from a web service. Imports read either bundled asset files or an "export" folder that an
 * earlier export wrote; exports write books, borrowers, borrow records, categories, cover images
 * and the latest image number as XML, or borrow records alone as CSV. Each operation first checks
 * a storage permission; when it is missing, a request code is sent and onRequestPermissionsResult
 * maps that code back to the same operation. Options are read from the MaintenanceFragment in
 * item_detail_container when an operation runs. The base folder is the public Pictures directory
 * when pref_usepicforexport is set, otherwise the second external files directory, with "/export"
 * appended.
 */
package com.alnodex.free.booklibrary;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.net.BookLibraryXml;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceActivity extends AppCompatActivity {
    /**
     * Paused, resumed and destroyed in step with the activity's own lifecycle callbacks;
     * null-checked there because those callbacks can run even if onCreate failed before assigning
     * it.
     */
    private AdView adView;
    /**
     * Shared between the activity and BookFetchTask: created and shown in onTaskStart, then
     * dismissed by either handleFetchResult or onTimeout, whichever runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by fetchFromCloud just before BookFetchTask starts and read by fetchBooksFromServer on
     * the background thread; it is only used for a download when it is non-empty.
     */
    private String loginToken;
    /**
     * Request codes for requestPermissions. exportCsvPermissionCode and cloudPermissionCode also
     * serve as menu item ids, so onOptionsItemSelected can pass the item id straight through as
     * the request code. All five values must stay distinct, or onRequestPermissionsResult would
     * run the wrong operation.
     */
    private final int exportPermissionCode = 321;
    private final int exportCsvPermissionCode = 324;
    private final int cloudPermissionCode = 334;
    private final int importPermissionCode = 328;
    private final int readPermissionCode = 101;
    private String tag = "MaintenanceActivity";
    /**
     * Appended to by fetchBooksFromServer on the background thread and read by handleFetchResult
     * afterwards. Nothing in this class clears it, so a second download in the same activity
     * instance adds its books to those already in the list, and the file written then holds both
     * sets.
     */
    private List<BookRecord> fetchedBooks = new ArrayList<BookRecord>();

    /**
     * Returns 0 for any context, so the restriction test in startImport and startExport always
     * passes and only the debuggable and emulator checks decide whether those operations may run.
     */
    public static int getRestrictedFlag(Context c) {
        return 0;
    }

    /**
     * Builds the confirmation dialog for importing from bundled assets. Its positive button
     * imports books from finaldata.xml and contacts from student.xml, then writes two sample
     * barcode PNGs into the public Pictures directory. Any exception from the imports or the file
     * writes stops the remaining steps and shows its message in a toast. The database is closed in
     * finally and the dialog is dismissed in every case.
     */
    private AlertDialog createImportDialog(final Activity activity) {
        AlertDialog importDialog = new AlertDialog.Builder(activity)
                .setTitle(this.getResources().getString(R.string.import_data))
                .setMessage(this.getResources().getString(R.string.import_comfirmation)).setIcon(R.drawable.ic_info_outline_black_24dp)
                .setPositiveButton(this.getResources().getString(R.string.import_import), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        BookLibraryDatabase db = new BookLibraryDatabase(
                                activity.getBaseContext());
                        try {
                            // The counts returned by both imports are kept for the summary toast.
                            // If the contact import throws, the book import has already run, and
                            // the toast shows only the exception message.
                            int importedBooks = db.importBooks(activity.getBaseContext().getAssets().open("finaldata.xml"), true);
                            int importedContacts =db.importContacts(activity.getBaseContext().getAssets().open("student.xml"));
                            // Both PNGs are encoded from the same drawable resource under two file
                            // names. PNG is lossless, so the quality argument of 100 has no effect
                            // on the output.
                            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                            String myPic = path.toString();
                            Bitmap bm2 = BitmapFactory.decodeResource(getResources(), R.drawable.bookbarcodesample);
                            File file2 = new File (myPic , "bookbarcodesample.PNG");
                            FileOutputStream fos2 = new FileOutputStream(file2);
                            bm2.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                            fos2.flush();
                            fos2.close();
                            Bitmap bm3 = BitmapFactory.decodeResource(getResources(), R.drawable.bookbarcodesample);
                            File file3 = new File (myPic , "borrowerbarcodesample.PNG");
                            FileOutputStream fos3 = new FileOutputStream(file3);
                            bm3.compress(Bitmap.CompressFormat.PNG, 100, fos3);
                            fos3.flush();
                            fos3.close();
                            // The toast joins no_records, the book count, a colon, the contact
                            // count and data_imported; for example, 120 books and 35 contacts
                            // appear as "120:35" between the two strings.
                            Toast.makeText(activity, getResources().getString(R.string.no_records) + String.valueOf(importedBooks)+ ":" + String.valueOf(importedContacts) + getResources().getString(R.string.data_imported),Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            Toast.makeText(activity, ex.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        finally {
                            // Runs whether the import succeeded or threw, so the database is
                            // closed before the dialog is dismissed on every path.
                            db.close();
                        }

                        dialog.dismiss();
                    }

                }).setNegativeButton(this.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        return importDialog;
    }

    /**
     * Builds the confirmation dialog for importing from the export folder. The borrow-only flag is
     * captured when the dialog is created, so a change in the fragment after the dialog appears
     * does not reach this import.
     */
    private AlertDialog createSdImportDialog(final Activity activity, final boolean shouldImportBorrowOnly) {
        AlertDialog importDialog = new AlertDialog.Builder(activity)
                .setTitle(this.getResources().getString(R.string.import_data))
                .setMessage(this.getResources().getString(R.string.import_comfirmation_sd)).setIcon(R.drawable.ic_info_outline_black_24dp)
                .setPositiveButton(this.getResources().getString(R.string.import_import), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        // The import runs synchronously on the UI thread inside the click handler,
                        // so the dialog is dismissed only after every file has been processed.
                        importFromSdCard(shouldImportBorrowOnly);
                        dialog.dismiss();
                    }

                }).setNegativeButton(this.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        }).create();
        return importDialog;
    }

    /**
     * Imports an export folder in a fixed order: books, contacts, borrow records, categories, the
     * predefined categories, the latest image number, then cover images. Each step opens its own
     * database and records failure in errorMessage without stopping later steps, and one summary
     * toast follows. Two flags apply. The parameter is passed to importBorrowRecords and enables
     * the predefined categories. The fragment's isOnlyImportBorrowing value skips books, contacts,
     * the image number and covers.
     */
    private void importFromSdCard(boolean shouldImportBorrowRecordOnly) {
        List<String> pathList = new ArrayList<String>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Uses the same folder rule as the export methods, so an import reads from the location
        // the matching export wrote to. The preference defaults to false, meaning removable
        // storage.
        Boolean usePicture = sharedPref.getBoolean("pref_usepicforexport", false);
        if(usePicture) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pathList.add(path.toString());
        }
        else {
            // getExternalFilesDirs returns primary storage at index 0 and secondary volumes after
            // it. With only primary storage the array has one entry, sdField stays empty and
            // pathList stays empty.
            File files[]  = this.getExternalFilesDirs(null);
            String sdField = "";
            if (files!= null && files.length >= 2) {
                sdField = files[1].getAbsolutePath();
                Log.e("SD Path", files[1].getAbsolutePath());
            }
            if (sdField!="") pathList.add(sdField);
        }
        // With no usable location, the import stops here with a toast and touches nothing.
        if (pathList.size() == 0) {
            Toast.makeText(MaintenanceActivity.this,
                    this.getResources().getString(R.string.nosdpathfound), Toast.LENGTH_SHORT).show();
        }
        else {
            String basePath = pathList.get(0) + "/export";

            boolean isSuccessful = true;
            StringBuilder successMessage = new StringBuilder();
            StringBuilder errorMessage = new StringBuilder();

            if (basePath.length() > 0) {
                File dir = new File(basePath);
                // An import needs an existing export folder; unlike the export paths, nothing is
                // created here.
                if(!dir.exists()) {
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.not_existing_path), Toast.LENGTH_LONG).show();
                }
                else {

                    Boolean isBorrowImportOnly = false;
                    // When the fragment is absent, the flag stays false and every file that exists
                    // is imported.
                    MaintenanceFragment fragment = ((MaintenanceFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
                    if (fragment != null) {
                        isBorrowImportOnly = fragment.isOnlyImportBorrowing();
                    }
                    File bookFile = new File(basePath + "/bookdata.xml");
                    // Each file is optional: a missing file is skipped silently and adds nothing
                    // to either message.
                    if (bookFile.exists() && !isBorrowImportOnly) {
                        try {
                            BookLibraryDatabase db = new BookLibraryDatabase(
                                    getBaseContext());
                            int importedBooks = db.importBooks(new FileInputStream(bookFile),false);
                            db.close();
                            // Success messages are appended one after another with no separator
                            // added, so a full import reads like count, books_imported, count,
                            // contacts_imported and so on, spaced only by the resource strings.
                            successMessage.append(String.valueOf(importedBooks) + this.getResources().getString(R.string.books_imported));
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }
                    }
                    File contactsFile = new File(basePath + "/contactsdata.xml");
                    if (contactsFile.exists() && !isBorrowImportOnly) {
                        try {
                            BookLibraryDatabase db = new BookLibraryDatabase(
                                    getBaseContext());
                            int importedContacts = db.importContactRecords(new FileInputStream(contactsFile), false);
                            db.close();
                            successMessage.append(String.valueOf(importedContacts)  + this.getResources().getString(R.string.contacts_imported));
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }
                    }

                    // Borrow records are imported even when isBorrowImportOnly is set; that
                    // fragment flag only skips the other data, while the parameter passed here
                    // changes how importBorrowRecords behaves.
                    File borrowingFile = new File(basePath + "/borrowdata.xml");
                    int importedBorrowings = 0;
                    if (borrowingFile.exists()) {
                        try {
                            BookLibraryDatabase db = new BookLibraryDatabase(
                                    getBaseContext());
                            importedBorrowings = db.importBorrowRecords(new FileInputStream(borrowingFile), shouldImportBorrowRecordOnly);
                            db.close();
                            successMessage.append(String.valueOf(importedBorrowings)  + this.getResources().getString(R.string.borrowbooks_imported));
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }

                    }

                    // Categories from the file are imported regardless of either flag, before the
                    // predefined list below is considered.
                    File categoryFile = new File(basePath + "/categorydata.xml");
                    if (categoryFile.exists()) {
                        try {
                            BookLibraryDatabase db = new BookLibraryDatabase(
                                    getBaseContext());
                            int importedCategories = db.importCategories(new FileInputStream(categoryFile));
                            db.close();
                            successMessage.append(String.valueOf(importedCategories)  + this.getResources().getString(R.string.categories_imported));
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }

                    }

                    // In borrow-only mode, twelve fixed category names are inserted. Only calls
                    // returning a value above 0 are counted, so if 2 of the 12 return 0 the
                    // message reports 10.
                    if (shouldImportBorrowRecordOnly) {
                        BookLibraryDatabase db = new BookLibraryDatabase(
                                getBaseContext());
                        try {
                            List<String> categoryList = Arrays.asList(
                                    "00.Story0-2 故事0-2岁",
                                    "01.Story3-6 故事3-6岁",
                                    "02.Story7-10 故事7-10岁",
                                    "03.Story11-14 故事11-14岁",
                                    "04.Story15andOver 故事15岁或以上",
                                    "05.Vocabulary/Pictorial 识字/绘本",
                                    "06.Textbook/Exam 教科书/备考",
                                    "07.Poet/Essay 诗词歌散文",
                                    "08.Magazine 杂志",
                                    "09.Graft/Games 手工/游戏",
                                    "10.Facts/Reference 知识/参考书",
                                    "11.Comics漫画"
                            );
                            int insertedCategories = 0;
                            for (String category : categoryList) {
                                if (db.insertBookCategory(category) > 0) insertedCategories++;
                            }

                            db.close();
                            successMessage.append(String.valueOf(insertedCategories)  + this.getResources().getString(R.string.categories_imported));
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }
                    }

                    // latestImage.txt is the file exportAllData writes with the database's last
                    // image number; importing it keeps new cover image numbers from restarting
                    // below that value.
                    File lastimagenoFile = new File(basePath + "/latestImage.txt");
                    int latestImageNo =0;
                    if (lastimagenoFile.exists() && !isBorrowImportOnly) {
                        BufferedReader reader = null;
                        StringBuilder text = new StringBuilder();

                        try {
                            reader = new BufferedReader(
                                    new FileReader(lastimagenoFile));

                            String line;

                            // Lines are joined with no separator, so "57" followed by a newline
                            // parses as 57, but a file holding "57" and "58" on two lines becomes
                            // "5758".
                            while ((line = reader.readLine()) != null) {
                                text.append(line);
                            }
                            reader.close();
                        }
                        catch (IOException e) {
                            Toast.makeText(MaintenanceActivity.this,
                                    this.getResources().getString(R.string.lastimagenoerror) + e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        try {
                            // Integer.valueOf does not trim, so " 57" or an empty file fails here.
                            // After any read or parse failure a toast is shown and latestImageNo
                            // stays 0, and 0 is still written by insertImageNo below.
                            latestImageNo = Integer.valueOf(text.toString());
                        } catch(Exception ex) {
                            Toast.makeText(MaintenanceActivity.this,
                                    this.getResources().getString(R.string.errorparseno) + text.toString(), Toast.LENGTH_LONG).show();
                        }
                        // The database is closed in finally, so a throwing insertImageNo still
                        // releases it; that exception is not caught here and would leave the
                        // import before the summary toast.
                        BookLibraryDatabase db = new BookLibraryDatabase(
                                getBaseContext());
                        try {

                            db.insertImageNo(latestImageNo);
                        } finally {
                            db.close();
                        }

                    }

                    String sDir = basePath + "/bookfolder";
                    File imageSrc = new File(sDir);
                    // Cover images are copied when the export's bookfolder exists.
                    if (imageSrc.exists() && !isBorrowImportOnly) {
                        // Covers go to the public Pictures bookfolder. copyFileOrDirectory
                        // overwrites files with the same name there and leaves other existing
                        // files in place.
                        String dDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bookfolder";
                        File imageDst = new File(dDir);
                        if(!imageDst.exists()) imageDst.mkdirs();
                        try {
                            copyFileOrDirectory(imageSrc, imageDst);
                        } catch (Exception ex) {
                            isSuccessful = false;
                            errorMessage.append(ex.getMessage());
                        }
                    }
                }

                // On any failure, the successes are listed first, then a space, then the error
                // texts; with no failures only the successes are shown, which is an empty toast
                // when no file existed.
                if (!isSuccessful) {
                    Toast.makeText(MaintenanceActivity.this, successMessage.toString() + " " + errorMessage.toString(), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(MaintenanceActivity.this,
                            successMessage.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MaintenanceActivity.this,
                        this.getResources().getString(R.string.specify_import_path), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports an emulator when either the manufacturer or the model matches the patterns below.
     * Any exception, such as a null build field throwing on toString, is swallowed and the result
     * is false, meaning a real device.
     */
    public static boolean isRunningOnEmulator() {
        boolean result = false;
        try
        {
            boolean m = isEmulatorManufacturer(Build.MANUFACTURER.toString());
            boolean md = isEmulatorModel(Build.MODEL.toString());
            if(m || md)
                return true;
            else
                return false;
        }
        catch(Exception e){
        }
        return  result; // appears to be a real device
    }

    /**
     * Matching is case-sensitive: true when the manufacturer contains one fixed marker string or
     * equals "unknown" exactly; a null value gives false.
     */
    public static boolean isEmulatorManufacturer(String manufaturer) {
        boolean result = false;
        if(manufaturer!=null)
            if((manufaturer.contains("Genymotion") || manufaturer.equals("unknown")) )
                result= true;

        return  result; // appears to be a real device
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit that the build sets in the application info, so a debuggable
     * build is true whatever device it runs on.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True for a model that starts with "sdk", equals one fixed model name, or contains "Emulator"
     * or "Android SDK"; all tests are case-sensitive, so "sdk_phone" matches but "SDK_phone" does
     * not. A null model throws here, and isRunningOnEmulator catches it.
     */
    public static boolean isEmulatorModel(String deviceModel) {
        boolean result = false;
        if(deviceModel.startsWith("sdk") || "google_sdk".equals( deviceModel )
                || deviceModel.contains("Emulator") || deviceModel.contains("Android SDK"))
            result = true;

        return result;
    }

    /**
     * Uses a short duration; when it is called in a loop, as copyFileOrDirectory does, the toasts
     * queue and are shown one after another.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false at the first permission in the list that is not granted and true only if every
     * one is granted.
     */
    private boolean hasReadStoragePermission() {
        boolean hasPermission = false;
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};


        for (String permission : permissions) {
            int us_or_self_permission = checkCallingOrSelfPermission(permission);
            if (us_or_self_permission != PackageManager.PERMISSION_GRANTED) {
                return hasPermission;
            }
        }
        hasPermission = true;
        return hasPermission;
    }

    /**
     * Runtime permission requests exist only from API 23 on. Below that, nothing is requested and
     * no callback arrives, so the operation waiting on readPermissionCode does not start.
     */
    private void requestReadStoragePermission() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};


        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(
                    permissions,readPermissionCode);
        }
    }

    /**
     * Same check as hasReadStoragePermission, applied to WRITE_EXTERNAL_STORAGE.
     */
    private boolean hasWriteStoragePermission() {
        boolean hasPermission = false;
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};


        for (String permission : permissions) {
            int us_or_self_permission = checkCallingOrSelfPermission(permission);
            if (us_or_self_permission != PackageManager.PERMISSION_GRANTED) {
                return hasPermission;
            }
        }
        hasPermission = true;
        return hasPermission;
    }

    /**
     * Uses exportPermissionCode so that, once the permission is granted,
     * onRequestPermissionsResult calls exportAllData.
     */
    private void requestExportPermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(
                    permissions,exportPermissionCode);
        }
    }

    /**
     * Requests write access under importPermissionCode; when it is granted, the callback shows the
     * asset import dialog.
     */
    private void requestImportPermission() {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(
                    permissions,importPermissionCode);
        }
    }

    /**
     * Downloads the book list on a background thread, bounded by the timeout that TimeoutAsyncTask
     * is given. onTaskStart shows a blocking progress dialog, runInBackground fills fetchedBooks,
     * onPostExecute hands over to handleFetchResult, and onTimeout dismisses the dialog and
     * reports the timeout.
     */
    private class BookFetchTask extends TimeoutAsyncTask {
        public BookFetchTask(Activity activity, long timeout, TimeUnit unit) {
            super(activity, timeout, unit);
        }

        @Override
        protected Object runInBackground(Object[] params) {
            // fetchFromCloud starts the task with an empty Void array, so this cast holds for that
            // caller.
            return fetchBooksFromServer((Void[]) params);
        }

        /**
         * Sends loginToken to the SOAP service and parses the XML reply into a JSON string. That
         * string is handled in one of three ways: "no record found!" does nothing, "access
         * denied!" clears the stored web users and asks the user to log in, and anything else is
         * parsed as an array of books appended to fetchedBooks. Because this runs off the UI
         * thread, every toast goes through runOnUiThread. It always returns null.
         */
        protected Void fetchBooksFromServer(Void... params) {
            BookSoapClient client = new BookSoapClient();
            Log.e(tag, "Request with token");

            String response = client.downloadBookList("https://www.library-service.example/PublicWeb.asmx", loginToken);
            Log.e(tag, "Response from url: " + response);
            String json ="";
            if (response != null) {
                try {
                    XmlResponseParser parser = new XmlResponseParser();
                    json = parser.parseBookListResponse(
                            new ByteArrayInputStream(response.getBytes(Charset.forName("UTF-8")))
                    );
                    Log.e(tag, "Response json: " + json);
                    // Both marker replies are compared ignoring case, so "No Record Found!" is
                    // treated the same way.
                    if (json.equalsIgnoreCase("no record found!")) {

                    }
                    else if (json.equalsIgnoreCase("access denied!")) {
                        BookLibraryDatabase db = new BookLibraryDatabase(MaintenanceActivity.this);
                        // The stored web users are cleared before the login prompt appears.
                        db.clearWebUsers();
                        db.close();
                        Log.e(tag,"Clear security token!");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), MaintenanceActivity.this.getResources().getString(R.string.loginfirst), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    else {
                        Hashtable<String, BookRecord> bookMap = new Hashtable<>();
                        JSONArray jsonArray = new JSONArray(json);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            // Each getter throws JSONException when its key is missing or has the
                            // wrong type, which ends the loop. Books added for earlier elements
                            // stay in fetchedBooks and are still written out later.
                            int clientId = jsonObj.getInt("clientid");
                            String book_name = jsonObj.getString("bookname");
                            String book_id = jsonObj.getString("bookid");
                            String OtherName = jsonObj.getString("OtherName");
                            String ISBN = jsonObj.getString("ISBN");
                            String Author = jsonObj.getString("Author");
                            String Desc = jsonObj.getString("Desc");
                            String Barcode = jsonObj.getString("Barcode");
                            String category = jsonObj.getString("category");
                            String file_name = jsonObj.getString("filename");
                            String publisher = jsonObj.getString("publisher");
                            String translator = jsonObj.getString("translator");
                            boolean isOriginal = jsonObj.getBoolean("isOriginal");
                            String year = jsonObj.getString("yearOfPublication");
                            String edition = jsonObj.getString("edition");
                            String pages = jsonObj.getString("pages");
                            boolean hasCd = jsonObj.getBoolean("withCD");
                            String price = jsonObj.getString("price");
                            String customField1 = jsonObj.getString("customField1");
                            String notes = jsonObj.getString("notes");
                            int bdGlobalBookId = jsonObj.getInt("yqMainBDBookId");

                            // Pages and year arrive as strings: "312" becomes 312, while "" or any
                            // non-numeric text becomes 0 instead of failing the record.
                            int pagesNumber = 0;
                            try { pagesNumber = Integer.parseInt(pages); } catch(Exception ex) {}

                            int yearNumber = 0;
                            try { yearNumber = Integer.parseInt(year); } catch(Exception ex) {}

                            BookRecord bookItem = new BookRecord(book_name, ISBN, Author, Desc, Barcode, category,
                                    file_name, OtherName, publisher, translator, isOriginal,yearNumber, edition, pagesNumber, hasCd,
                                    price, book_id);
                            // The server's clientid becomes the local record id, yqMainBDBookId
                            // becomes the global id, and customField1 is stored through
                            // setReservedBy.
                            bookItem.setRecordId(clientId);
                            bookItem.setNotes(notes);
                            bookItem.setGlobalId(bdGlobalBookId);
                            bookItem.setReservedBy(customField1);
                            fetchedBooks.add(bookItem);
                        }
                    }
                }
                catch (JSONException e) {
                    // A malformed reply and any other exception show the same parse_error toast;
                    // only the log line tells them apart.
                    Log.e(tag, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), MaintenanceActivity.this.getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                catch (Exception ex) {
                    Log.e(tag, "error: " + ex.getMessage());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), MaintenanceActivity.this.getResources().getString(R.string.parse_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // A null reply means the request itself produced nothing, reported as a connection
                // error.
                Log.e(tag, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), MaintenanceActivity.this.getResources().getString(R.string.connect_server_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();
            progressDialog = new ProgressDialog(MaintenanceActivity.this);
            progressDialog.setMessage(MaintenanceActivity.this.getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Closes the progress dialog and, if any books were fetched, writes them to
         * bookdatafromcloud.xml in the export folder using the same folder and rename rule as
         * exportAllData. With an empty list, nothing is written and no message is shown.
         */
        protected void handleFetchResult(Void v) {
            super.onPostExecute(v);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (fetchedBooks.size() > 0) {
                List<String> pathList = new ArrayList<String>();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MaintenanceActivity.this.getBaseContext());
                Boolean usePicture = sharedPref.getBoolean("pref_usepicforexport", false);
                if (usePicture) {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    pathList.add(path.toString());
                } else if (pathList.size() == 0) {
                    pathList = new ArrayList<String>();
                    File files[] = MaintenanceActivity.this.getExternalFilesDirs(null);
                    String sdField = "";
                    if (files != null && files.length >= 2) {
                        sdField = files[1].getAbsolutePath();
                        Log.e("SD Path", files[1].getAbsolutePath());
                    }
                    if (sdField != "") pathList.add(sdField);
                    Toast.makeText(MaintenanceActivity.this, MaintenanceActivity.this.getResources().getString(R.string.pathfound) + sdField, Toast.LENGTH_LONG).show();
                }
                if (pathList.size() == 0) {
                    Toast.makeText(MaintenanceActivity.this,
                            MaintenanceActivity.this.getResources().getString(R.string.nopathfoundabort), Toast.LENGTH_LONG).show();
                } else {
                    // An existing export folder is first renamed with the time appended, then
                    // recreated empty. The pattern gives the day, the month unpadded, a four-digit
                    // year, and the 12-hour hour, minutes and seconds, joined by hyphens and
                    // attached directly after "export". If the rename fails, the old folder stays
                    // and same-named files in it are overwritten.
                    String basePath = pathList.get(0) + "/export";
                    File dir = new File(basePath);
                    if (!dir.exists())
                        dir.mkdir();
                    else {
                        SimpleDateFormat dataFormat = new SimpleDateFormat(
                                "dd-M-yyyy-hh-mm-ss");
                        String date = dataFormat.format(new Date());
                        File toFolder = new File(basePath + date);
                        boolean successrename = dir.renameTo(toFolder);
                        if (successrename) {
                            Toast.makeText(MaintenanceActivity.this,
                                    MaintenanceActivity.this.getResources().getString(R.string.import_export_warning_path_exist) + " export" + date, Toast.LENGTH_LONG).show();
                            File folderNameBack = new File(basePath);
                            if (!folderNameBack.exists()) folderNameBack.mkdir();
                        } else
                            Toast.makeText(MaintenanceActivity.this,
                                    MaintenanceActivity.this.getResources().getString(R.string.import_export_error_path_exist), Toast.LENGTH_LONG).show();

                    }

                    if (basePath.length() > 0) {
                        File dirTemp = new File(basePath);
                        // Reached if mkdir failed, for example because the parent volume is
                        // unavailable.
                        if (!dirTemp.exists()) {
                            Toast.makeText(MaintenanceActivity.this,
                                    MaintenanceActivity.this.getResources().getString(R.string.not_existing_path), Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                BookLibraryXml xml = new BookLibraryXml();
                                // Written as bookdatafromcloud.xml rather than bookdata.xml, so
                                // importFromSdCard, which reads bookdata.xml, does not pick this
                                // file up.
                                String xmlContent = xml.bookItemsToXml(fetchedBooks);

                                MaintenanceActivity.this.writeTextFile(xmlContent, "bookdatafromcloud.xml",
                                        basePath);
                            } catch (Exception ex) {
                                Toast.makeText(MaintenanceActivity.this,
                                        ex.getMessage() + MaintenanceActivity.this.getResources().getString(R.string.plztryagain), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(MaintenanceActivity.this,
                                MaintenanceActivity.this.getResources().getString(R.string.specify_export_path), Toast.LENGTH_LONG).show();
                    }
                }

            }
        }

        @Override
        protected void onTimeout() {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(), MaintenanceActivity.this.getResources().getString(R.string.operationtimeout), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        protected void onPostExecute(Object result) {
            handleFetchResult((Void) result);
        }
    }

    /**
     * Reads the stored login token and starts a download with a five-second timeout only when the
     * token is non-empty. An empty token, which getLoginToken also returns on a database error,
     * gives the loginfirst toast instead. Any exception is shown together with the plztryagain
     * text.
     */
    private void fetchFromCloud() {
        try {

            loginToken = getLoginToken();

            if (loginToken.length() > 0) {
                new BookFetchTask(this, 5, TimeUnit.SECONDS).execute(new Void[0]);
            } else {
                Toast.makeText(MaintenanceActivity.this,
                        this.getResources().getString(R.string.loginfirst), Toast.LENGTH_LONG).show();
            }

        } catch (Exception ex) {
            Toast.makeText(MaintenanceActivity.this,
                    ex.getMessage() + this.getResources().getString(R.string.plztryagain), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same folder selection and rename rule as exportAllData, then writes all borrow
     * records as borrowdata.csv. The file is skipped when there are no records, but all_data_saved
     * is still shown.
     */
    private void exportBorrowDataCsv() {
        List<String> pathList = new ArrayList<String>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Boolean usePicture = sharedPref.getBoolean("pref_usepicforexport", false);
        if(usePicture) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pathList.add(path.toString());
        }
        else if (pathList.size() ==0)
        {
            pathList = new ArrayList<String>();
            File files[]  = this.getExternalFilesDirs(null);
            String sdField = "";
            if (files!= null && files.length >= 2) {
                sdField = files[1].getAbsolutePath();
                Log.e("SD Path", files[1].getAbsolutePath());
            }
            if (sdField!="") pathList.add(sdField);
            Toast.makeText(MaintenanceActivity.this,
                    this.getResources().getString(R.string.pathfound) + sdField, Toast.LENGTH_LONG).show();
        }
        if (pathList.size() ==0) {
            Toast.makeText(MaintenanceActivity.this,
                    this.getResources().getString(R.string.nopathfoundabort), Toast.LENGTH_LONG).show();
        }
        else
        {
            String basePath =  pathList.get(0) + "/export";


            File dir = new File(basePath);
            if(!dir.exists())
                dir.mkdir();
            else {
                SimpleDateFormat dataFormat = new SimpleDateFormat(
                        "dd-M-yyyy-hh-mm-ss");
                String date = dataFormat.format(new Date());
                File toFolder= new File(basePath + date);
                boolean successrename=dir.renameTo(toFolder);
                if (successrename) {
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.import_export_warning_path_exist) + " export" + date, Toast.LENGTH_LONG).show();
                    File folderNameBack =  new File(basePath);
                    if (!folderNameBack.exists()) folderNameBack.mkdir();
                }
                else
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.import_export_error_path_exist), Toast.LENGTH_LONG).show();

            }

            if (basePath.length() > 0) {
                File dirTemp = new File(basePath);
                if(!dirTemp.exists()) {
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.not_existing_path), Toast.LENGTH_LONG).show();
                }
                else {
                    try {
                        BookLibraryXml xml = new BookLibraryXml();
                        List<BorrowRecord> borrowRecords = getBorrowRecords();
                        if (borrowRecords.size() > 0) {
                            String csvContent = xml.borrowRecordsToCsv(
                                    borrowRecords);
                            MaintenanceActivity.this.writeTextFile(csvContent, "borrowdata.csv", basePath);
                        }
                        Toast.makeText(MaintenanceActivity.this,
                                this.getResources().getString(R.string.all_data_saved), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        Toast.makeText(MaintenanceActivity.this,
                                ex.getMessage() + MaintenanceActivity.this.getResources().getString(R.string.plztryagain), Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(MaintenanceActivity.this,
                        this.getResources().getString(R.string.specify_export_path), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exports the selected data sets into a freshly prepared export folder. Selections come from
     * the fragment, and all four are on when it is absent. Each set is written in its own try
     * block so that one failure doesn't stop the rest. Error texts are joined with commas: the
     * first error is written without a leading comma and errorcount marks that one has been added.
     * Covers and latestImage.txt follow, and then a summary toast.
     */
    private void exportAllData() {
        boolean shoudExportBooks = false;
        boolean shoudExportContacts = false;
        boolean shoudExportBorrowingRecords = false;
        boolean shoudExportCategories = false;
        MaintenanceFragment fragment = ((MaintenanceFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
        if (fragment != null) {
            shoudExportBooks = fragment.isExportBooks();
            shoudExportContacts = fragment.isExportBorrowers();
            shoudExportBorrowingRecords = fragment.isExportBorrowingRecords();
            shoudExportCategories = fragment.isExportCategories();
        }
        else {
            shoudExportBooks = true;
            shoudExportContacts = true;
            shoudExportBorrowingRecords = true;
            shoudExportCategories = true;
        }
        List<String> pathList = new ArrayList<String>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        Boolean usePicture = sharedPref.getBoolean("pref_usepicforexport", false);
        if(usePicture) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pathList.add(path.toString());
        }
        else if (pathList.size() ==0)
        {
            pathList = new ArrayList<String>();
            File files[]  = this.getExternalFilesDirs(null);
            String sdField = "";
            if (files!= null && files.length >= 2) {
                sdField = files[1].getAbsolutePath();
                Log.e("SD Path", files[1].getAbsolutePath());
            }
            if (sdField!="") pathList.add(sdField);
            Toast.makeText(MaintenanceActivity.this,
                    this.getResources().getString(R.string.pathfound) + sdField, Toast.LENGTH_LONG).show();
        }

        if (pathList.size() ==0) {
            Toast.makeText(MaintenanceActivity.this,
                    this.getResources().getString(R.string.nopathfoundabort), Toast.LENGTH_LONG).show();
        }
        else
        {
            String basePath =  pathList.get(0) + "/export";


            File dir = new File(basePath);
            if(!dir.exists())
                dir.mkdir();
            else {
                SimpleDateFormat dataFormat = new SimpleDateFormat(
                        "dd-M-yyyy-hh-mm-ss");
                String date = dataFormat.format(new Date());
                File toFolder= new File(basePath + date);
                boolean successrename=dir.renameTo(toFolder);
                if (successrename) {
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.import_export_warning_path_exist) + " export" + date, Toast.LENGTH_LONG).show();
                    File folderNameBack =  new File(basePath);
                    if (!folderNameBack.exists()) folderNameBack.mkdir();
                }
                else
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.import_export_error_path_exist), Toast.LENGTH_LONG).show();

            }

            if (basePath.length() > 0) {


                File dirTemp = new File(basePath);
                if(!dirTemp.exists()) {
                    Toast.makeText(MaintenanceActivity.this,
                            this.getResources().getString(R.string.not_existing_path), Toast.LENGTH_LONG).show();
                }
                else {


                    StringBuilder errorstring = new StringBuilder();
                    BookLibraryXml xml = new BookLibraryXml();
                    int errorcount = 0;
                    // Books are written even when the list is empty, unlike the three sets below,
                    // which skip empty lists; so bookdata.xml exists after any export with books
                    // selected.
                    if (shoudExportBooks) {
                        try {
                            String xmlContent = xml.bookItemsToXml(getBooks());

                            MaintenanceActivity.this.writeTextFile(xmlContent, "bookdata.xml",
                                    basePath);
                        } catch (Exception ex) {
                            errorcount++;
                            errorstring.append("book Export Errors:" + ex.getMessage());
                        }
                    }

                    if (shoudExportContacts) {
                        try {
                            List<Borrower> contacts = getContacts();
                            if (contacts.size() > 0) {
                                String xmlContent = xml.contactItemsToXml(
                                        contacts);
                                MaintenanceActivity.this.writeTextFile(xmlContent, "contactsdata.xml", basePath);
                            }
                        } catch (Exception ex) {
                            // Example: a contact failure followed by a category failure produces
                            // "contact Export Errors:X,category export errors:Y".
                            if (errorcount == 0) {
                                errorstring.append("contact Export Errors:" + ex.getMessage());
                            }
                            else {
                                errorstring.append(",contact Export Errors:" + ex.getMessage());
                            }
                            errorcount++;
                        }
                    }

                    if (shoudExportBorrowingRecords) {
                        try {
                            List<BorrowRecord> borrowRecords = getBorrowRecords();
                            if (borrowRecords.size() > 0) {
                                String xmlContent = xml.borrowRecordsToXml(
                                        borrowRecords);
                                MaintenanceActivity.this.writeTextFile(xmlContent, "borrowdata.xml", basePath);
                            }
                        } catch (Exception ex) {
                            if (errorcount == 0) {
                                errorstring.append("borrowing record export errors:" + ex.getMessage());
                            }
                            else {
                                errorstring.append(",borrowing record export errors:" + ex.getMessage());
                            }
                            errorcount++;
                        }
                    }


                    if (shoudExportCategories) {
                        try {
                            List<NamedItem> categories = getCategories();
                            if (categories.size() > 0) {
                                String xmlContent = xml.categoriesToXml(
                                        categories);
                                MaintenanceActivity.this.writeTextFile(xmlContent, "categorydata.xml", basePath);
                            }
                        } catch (Exception ex) {
                            if (errorcount == 0) {
                                errorstring.append("category export errors:" + ex.getMessage());
                            }
                            else {
                                errorstring.append(",category export errors:" + ex.getMessage());
                            }
                            errorcount++;
                        }
                    }

                    try {
                        String errorString = "";
                        boolean isSuccess = false;
                        // Covers are copied from the public Pictures bookfolder into
                        // export/bookfolder, the reverse direction of the copy in
                        // importFromSdCard.
                        String sDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bookfolder";
                        String dDir = basePath+ "/bookfolder";
                        File imageSrc = new File(sDir);
                        File imageDst = new File(dDir);
                        if(!imageDst.exists()) imageDst.mkdirs();
                        try {
                            // If the Pictures bookfolder does not exist, isDirectory is false, so
                            // the source is treated as a file and opening it throws. That gives
                            // the all_data_saved_no_files toast, but errorcount is not increased,
                            // so the final summary can still report success.
                            copyFileOrDirectory(imageSrc, imageDst);
                            isSuccess = true;

                        } catch (Exception ex) {
                            errorString = ex.getMessage();
                        }

                        if (isSuccess)
                            Toast.makeText(MaintenanceActivity.this,
                                    this.getResources().getString(R.string.all_data_saved), Toast.LENGTH_LONG).show();
                        else {
                            Toast.makeText(MaintenanceActivity.this,
                                    this.getResources().getString(R.string.all_data_saved_no_files) + errorString, Toast.LENGTH_LONG).show();
                        }

                        // latestImage.txt is written whatever the cover copy's outcome. A failure
                        // while writing it or reading the number reaches the outer catch and is
                        // reported under the book covers label.
                        BookLibraryDatabase db = new BookLibraryDatabase(
                                getBaseContext());
                        try {
                            MaintenanceActivity.this.writeTextFile(String.valueOf(db.getLastImageNo()), "latestImage.txt",
                                    basePath);
                        } finally {
                            db.close();
                        }

                    } catch (Exception ex) {
                        if (errorcount == 0) {
                            errorstring.append("book covers export errors:" + ex.getMessage());
                        }
                        else {
                            errorstring.append(",book covers export errors:" + ex.getMessage());
                        }
                        errorcount++;
                    }

                    // With no counted errors this second toast reports success; it follows the
                    // cover toast above, so the user sees two messages.
                    if (errorcount > 0){
                        Toast.makeText(MaintenanceActivity.this,
                                errorstring.toString() + this.getResources().getString(R.string.plztryagain), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(MaintenanceActivity.this,
                                this.getResources().getString(R.string.exportsuccessful), Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                Toast.makeText(MaintenanceActivity.this,
                        this.getResources().getString(R.string.specify_export_path), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Must run before setContentView, since a theme set afterwards does not restyle views already
     * inflated. The default is Medium; any other stored value matches no branch and leaves the
     * manifest theme in place.
     */
    private void applyFontTheme() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String fontSize = sharedPref.getString("font_preference","Medium");
        if(fontSize.equals("Small")) this.setTheme(R.style.FontSizeSmall);
        if (fontSize.equals("Medium")) this.setTheme(R.style.FontSizeMedium);
        if (fontSize.equals("Large")) this.setTheme(R.style.FontSizeLarge);
    }

    /**
     * Copies recursively. Directories are created as needed and files are copied in 1 KB chunks,
     * replacing existing destination files while leaving extra files in the destination untouched.
     * It throws IOException when a directory cannot be created or a file cannot be opened. It runs
     * on the calling thread, which for every caller here is the UI thread.
     */
    public  void copyFileOrDirectory(File src, File dest)
            throws IOException {

        if (src.isDirectory()) {

            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Cannot create dir " + dest.getAbsolutePath());
            }
            // The names are relative, so each child is rebuilt under both the source and the
            // destination directory before the recursive call.
            String list[] = src.list();
            for (int i = 0; i < list.length; i++) {
                copyFileOrDirectory(new File(src, list[i]), new File(dest, list[i]));
                // A toast follows each child, so a subfolder produces toasts for its own files and
                // then one for itself; large folders queue many toasts.
                showToast(list[i] +" file copyed");
            }
        } else {
            File destFile = dest;
            // Only the parent is created here; FileOutputStream then creates or truncates the file
            // itself.
            File parent = destFile.getParentFile();
            if (parent != null) {
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }

            InputStream input = new FileInputStream(src);
            OutputStream output = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the file, which ends the loop; each pass writes only
            // the bytes actually read.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            input.close();
            output.close();
        }
    }

    /**
     * Writes the string into basePath/fileName, replacing any existing content. createNewFile
     * returns false for an existing file, and the FileOutputStream then truncates it. The writer
     * uses the platform default charset, which on Android is UTF-8. Closing the writer also closes
     * the stream underneath it.
     */
    public void writeTextFile(String xmlstring, String fileName, String basePath) throws IOException {
        File xmlExport = new File(basePath, fileName);
        xmlExport.createNewFile();

        FileOutputStream xmlcreator = new FileOutputStream(xmlExport);
        OutputStreamWriter xmlstream = new OutputStreamWriter(xmlcreator);
        xmlstream.append(xmlstring);
        xmlstream.close();

        xmlcreator.flush();
        xmlcreator.close();
    }


    /**
     * Runs only on a non-debuggable build on a real device; otherwise debugmodenotallow is shown.
     * With the embedded database option it needs write permission and then shows the asset import
     * dialog. Otherwise it needs read permission and then shows the folder import dialog, with the
     * fragment's isFeatureDisabled value as the borrow-only flag. When permission is missing, only
     * the request is sent here; the callback continues the flow.
     */
    public void startImport() {

        if (getRestrictedFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            boolean isUsingEmbededDatabase = false;
            boolean isImportBorrowStatusOnly = false;
            MaintenanceFragment fragment = ((MaintenanceFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
            if (fragment != null) {
                isUsingEmbededDatabase =  fragment.isUsingEmbeddedDatabase();
                isImportBorrowStatusOnly = fragment.isFeatureDisabled();
            }
            if (isUsingEmbededDatabase) {
                if (!hasWriteStoragePermission()) {
                    requestImportPermission();
                } else {
                    createImportDialog(MaintenanceActivity.this).show();
                }
            }
            else {
                if (!hasReadStoragePermission()) {
                    requestReadStoragePermission();
                } else {
                    createSdImportDialog(MaintenanceActivity.this, isImportBorrowStatusOnly).show();
                }
            }
        }
        else {
            showToast(this.getResources().getString(R.string.debugmodenotallow));
        }
    }

    /**
     * Uses the same gate as startImport; with write permission it exports at once, and otherwise
     * the permission callback calls exportAllData after the grant.
     */
    public void startExport() {
        if (getRestrictedFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
            if (!hasWriteStoragePermission()) {
                requestExportPermission();
            } else {
                exportAllData();
            }
        }
        else {
            showToast(this.getResources().getString(R.string.debugmodenotallow));
        }
    }

    /**
     * Reads every book row into a list. The cursor is closed in finally and the database after
     * that; a null cursor gives an empty list. getContacts, getCategories and getBorrowRecords
     * follow the same pattern for their own tables.
     */
    public List<BookRecord> getBooks() {
        ArrayList<BookRecord> bookLogs = new ArrayList<>();
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor c = db.queryAllBooks();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    bookLogs.add(BookRecord.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        db.close();
        return bookLogs;
    }

    /**
     * Empty when there are no contacts or the query returns null; exportAllData then skips
     * contactsdata.xml.
     */
    public List<Borrower> getContacts() {
        ArrayList<Borrower> contactLogs = new ArrayList<>();
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor c = db.queryAllContacts();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    contactLogs.add(Borrower.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        db.close();
        return contactLogs;
    }

    /**
     * Returns category names as NamedItem values for categoriesToXml.
     */
    public List<NamedItem> getCategories() {
        ArrayList<NamedItem> itemLogs = new ArrayList<>();
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor c = db.queryCategoryNames();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    itemLogs.add(NamedItem.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        db.close();
        return itemLogs;
    }

    /**
     * Shared by the XML and CSV exports; an empty result makes both skip their file.
     */
    public List<BorrowRecord> getBorrowRecords() {
        ArrayList<BorrowRecord> borrowingRecords = new ArrayList<BorrowRecord>();
        BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());
        Cursor c = db.queryAllBorrows();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    borrowingRecords.add(BorrowRecord.fromCursor(c));
                }
            } finally {
                c.close();
            }
        }
        db.close();
        return borrowingRecords;
    }

    /**
     * Any exception from the database leaves the token empty, which fetchFromCloud treats as not
     * logged in.
     */
    public String getLoginToken() {
        String authToken = "";
        BookLibraryDatabase db = new BookLibraryDatabase(this);
        try {
            authToken = db.getLastAuthToken();
        } catch (Exception ex) {
        } finally {
            db.close();
        }
        return authToken;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font theme is applied before setContentView so the layout is inflated with the
        // chosen text size.
        applyFontTheme();
        setContentView(R.layout.activity_maintenance);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // An ad is requested on every creation, including recreation after rotation.
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            MaintenanceFragment fragment = new MaintenanceFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, exportCsvPermissionCode, 0, R.string.menu_exportcsv);
        menu.add(0, cloudPermissionCode, 0, R.string.menu_downloadbooks);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != exportCsvPermissionCode && item.getItemId() != cloudPermissionCode) {
            return super.onOptionsItemSelected(item);
        }
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(
                    permissions,item.getItemId());
        }
        return true;
    }

    @Override
    public void onDestroy() {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allRequestPermissionsGranted = false;
        switch (requestCode) {
            case importPermissionCode: {
                boolean allPermissionsGranted = true;
                // An empty grantResults array leaves this flag true; the check below counts an empty
                // result, as an interrupted request gives, as denied.
                for (int x : grantResults) {
                    allPermissionsGranted = allPermissionsGranted && (x == PackageManager.PERMISSION_GRANTED);
                }
                allRequestPermissionsGranted = allPermissionsGranted;
                break;
            }
            case cloudPermissionCode: {
                boolean allPermissionsGranted = true;
                for (int x : grantResults) {
                    allPermissionsGranted = allPermissionsGranted && (x == PackageManager.PERMISSION_GRANTED);
                }
                allRequestPermissionsGranted = allPermissionsGranted;
                break;
            }
            case exportCsvPermissionCode: {
                boolean allPermissionsGranted = true;
                for (int x : grantResults) {
                    allPermissionsGranted = allPermissionsGranted && (x == PackageManager.PERMISSION_GRANTED);
                }
                allRequestPermissionsGranted = allPermissionsGranted;
                break;
            }
            case exportPermissionCode: {
                boolean allPermissionsGranted = true;
                for (int x : grantResults) {
                    allPermissionsGranted = allPermissionsGranted && (x == PackageManager.PERMISSION_GRANTED);
                }
                allRequestPermissionsGranted = allPermissionsGranted;
                break;
            }
            case readPermissionCode: {
                boolean allPermissionsGranted = true;
                for (int x : grantResults) {
                    allPermissionsGranted = allPermissionsGranted && (x == PackageManager.PERMISSION_GRANTED);
                }
                allRequestPermissionsGranted = allPermissionsGranted;
                break;
            }
        }
        if (allRequestPermissionsGranted && grantResults.length > 0) {
            switch (requestCode) {
                case importPermissionCode: {
                    // After write permission is granted, the asset import continues through its
                    // confirmation dialog.
                    createImportDialog(MaintenanceActivity.this).show();
                    break;
                }
                case exportPermissionCode: {
                    exportAllData();
                    break;
                }
                case readPermissionCode: {
                    boolean isImportBorrowStatusOnly = false;
                    MaintenanceFragment fragment = ((MaintenanceFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container));
                    if (fragment != null) {
                        isImportBorrowStatusOnly = fragment.isFeatureDisabled();
                    }
                    // Unlike startImport, a read grant starts the folder import directly, with no
                    // confirmation dialog.
                    importFromSdCard(isImportBorrowStatusOnly);
                    break;
                }
                case cloudPermissionCode: {
                    // The cloud download and the CSV export both start only after this grant; both
                    // are reached through the menu.
                    fetchFromCloud();
                    break;
                }
                case exportCsvPermissionCode: {
                    exportBorrowDataCsv();
                    break;
                }
            }
        } else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // shouldShowRequestPermissionRationale is true after an earlier plain denial; once
                // the user has asked not to be asked again it is false and the denial stays
                // silent.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this,this.getResources().getString(R.string.storagereadpermissiondeny), Toast.LENGTH_SHORT).show();
                }

                else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Toast.makeText(this,this.getResources().getString(R.string.storagewritepermissiondeny), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The superclass resumes first, then the ad view, the mirror of onPause.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
