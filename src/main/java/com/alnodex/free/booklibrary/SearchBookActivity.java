/*
 * Lets the user search a remote book web service by ISBN or by title, list the matches, and copy a
 * chosen match into the local library database along with a downloaded cover image. The floating
 * button starts a SearchTask, which calls the SOAP client, pulls a JSON array out of the XML reply
 * and hands the resulting BookRecords to BookAdapter on the UI thread. Tapping a row first makes
 * sure storage permission is held, then opens the detail dialog; its add button inserts the book
 * and starts a DownloadCoverTask. The auth token is re-read from the database in onCreate and
 * onResume, and pendingBook carries the tapped book across the permission request.
 */
package com.alnodex.free.booklibrary;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.customview.YQImageByWSView;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.net.TimeoutAsyncTask;
import com.alnodex.free.booklibrary.net.XmlResponseParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchBookActivity extends AppCompatActivity {
    /**
     * Endpoint that SearchTask passes to both the ISBN and the title searches.
     */
    private static String serviceUrl = "http://www.bookhost.example/PublicWeb.asmx";
    /**
     * Created in onTaskStart and dismissed in finishSearch or onTimeout, so it holds the dialog of
     * the most recently started search.
     */
    private ProgressDialog progressDialog;
    /**
     * Last token stored in the local database, refreshed in onCreate and onResume; it is passed to
     * cover loading in the list and to DownloadCoverTask.
     */
    private String authToken;
    private AdView adView;

    public SearchBookActivity() {
        pendingBook = null;
    }

    @SuppressWarnings("deprecation")
    public static int getLegacyFlag(Context context)
    {
        // Returns the constant 0, so in onCreate the floating-button check passes this part every
        // time and only the debuggable and emulator checks can hide the button.
        return 0;
    }

    /**
     * Builds and shows the detail dialog for one search result; its positive button turns the
     * result into a library entry. The barcode field and the ISBN checkbox decide which id the
     * entry is stored under.
     */
    private void showBookDetailDialog(final Activity activity, final BookRecord book)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_resultbookdetail, null);

        final EditText barcodeInput = (EditText)dialogView.findViewById(R.id.txtBarcode);
        final CheckBox useIsbnCheckBox = (CheckBox)dialogView.findViewById(R.id.chkUseISBNBarcode);

        // The inflated view is wrapped in a FrameLayout so that its layout params, and with them
        // the left margin, take effect inside the dialog.
        final FrameLayout parentLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        dialogView.setLayoutParams(frameLayoutParams);
        parentLayout.addView(dialogView);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.due_activity_detail))
                .setMessage(book.getBookName())
                .setIcon(R.drawable.ic_assignment_black_24dp)
                .setView(parentLayout)
                .setPositiveButton(activity.getResources().getString(R.string.addtomyib), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A new database helper is opened for each click; the finally block below
                        // closes it whichever branch runs.
                        BookLibraryDatabase dataAdapter = new BookLibraryDatabase(SearchBookActivity.this);

                        try
                        {
                            // Picks the stored id. A checked box uses the ISBN; otherwise a
                            // non-empty barcode is used; otherwise the book keeps whatever id it
                            // already had, which may be empty and ends in the no-barcode toast.
                            if(useIsbnCheckBox.isChecked())
                                book.setBookId(book.getIsbn());
                            else
                            {
                                if(barcodeInput.getText().toString().length() > 0)
                                    book.setBookId(barcodeInput.getText().toString());
                            }

                            if(book.getBookId().length() > 0)
                            {
                                // Collects the _id of every row that already has this book id, so
                                // the same barcode is never inserted twice.
                                ArrayList<Integer> sameCodeBooks = new ArrayList<>();
                                Cursor dbCursor = dataAdapter.queryBookByBookId(book.getBookId());
                                if(dbCursor != null)
                                {
                                    try
                                    {
                                        // A failure while reading rows is swallowed, so the list
                                        // may be partial; the cursor is still closed in finally.
                                        while (dbCursor.moveToNext()) {
                                            sameCodeBooks.add(dbCursor.getInt(dbCursor.getColumnIndex("_id")));
                                        }
                                    }
                                    catch (Exception e)
                                    {}
                                    finally {
                                        dbCursor.close();
                                    }
                                }

                                // Only when no row shares the id is the book inserted and its
                                // cover fetched; otherwise the duplicate-barcode toast is shown.
                                if(sameCodeBooks.size() == 0)
                                {
                                    // The server file name is captured before the book's file name
                                    // is replaced below, so the download uses the server name
                                    // while the record holds the local one.
                                    String bookFileID = book.getFileName();
                                    String bookIsbn = book.getIsbn();

                                    // Cuts the ISBN down to a bare value for use as a local file
                                    // name. For example "0123456789.1" becomes "0123456789" and
                                    // "0123456789,x" becomes "0123456789".
                                    if(bookIsbn.indexOf(".") != -1)
                                    {
                                        bookIsbn = bookIsbn.substring(0, bookIsbn.indexOf("."));
                                    }

                                    if(bookIsbn.indexOf(",") != -1)
                                    {
                                        bookIsbn = bookIsbn.substring(0, bookIsbn.indexOf(","));
                                    }

                                    if(bookIsbn.indexOf("(") != -1)
                                    {
                                        // The cut stops one character before the parenthesis,
                                        // which also removes the space in a form such as
                                        // "0123456789 (pbk)", leaving "0123456789".
                                        bookIsbn = bookIsbn.substring(0, bookIsbn.indexOf("(") - 1);
                                    }

                                    // Copies the remote record id into the global id, so the local
                                    // row keeps a link to the server record.
                                    book.setGlobalId(book.getRecordId());

                                    // The file name is replaced only when the book had one and
                                    // also has an ISBN; it then matches the name DownloadCoverTask
                                    // writes, for example "0123456789.png".
                                    if(book.getFileName() != null && book.getFileName().length() > 0)
                                    {
                                        if(book.getIsbn() != null && book.getIsbn().length() > 0)
                                        {
                                            book.setFileName(bookIsbn + ".png");
                                        }
                                    }

                                    long rowId = dataAdapter.insertBook(book);

                                    dataAdapter.close();

                                    // insertBook returns -1 when the insert fails, which shows the
                                    // scan-again toast instead of the success toast.
                                    if(rowId != -1)
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.book_addedtolib), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_scan_again), Toast.LENGTH_LONG).show();

                                    if(book.getIsbn() != null && book.getIsbn().length() > 0)
                                    {
                                        // The trimmed ISBN becomes the local file name and
                                        // bookFileID the remote name to fetch; the task runs even
                                        // if the insert toast reported a failure.
                                        DownloadCoverTask coverTask = new DownloadCoverTask(authToken, bookIsbn);
                                        coverTask.execute(bookFileID);
                                    }
                                }
                                else
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_book_barcode_exist), Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_nobarcode), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {
                            // Any exception in the add flow, including a null id or ISBN, ends in
                            // the scan-again toast rather than leaving the dialog open.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_scan_again), Toast.LENGTH_LONG).show();
                        }
                        finally {
                            dataAdapter.close();
                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The text views are filled after create() and before show(); each null check lets the
        // layout leave out a field without a crash.
        TextView dialog_book_author = (TextView) dialogView.findViewById(R.id.txtAuthor);
        if (dialog_book_author != null) {
            dialog_book_author.setText(book.getAuthor());
        }

        TextView dialog_book_isbn = (TextView) dialogView.findViewById(R.id.txtISBN);
        if (dialog_book_isbn != null) {
            dialog_book_isbn.setText(book.getIsbn());
        }

        TextView dialog_book_summary = (TextView) dialogView.findViewById(R.id.txtDesc);
        if (dialog_book_summary != null) {
            dialog_book_summary.setText(book.getDescription());
        }

        TextView dialog_book_fileid = (TextView) dialogView.findViewById(R.id.txtFileID);
        if (dialog_book_fileid != null) {
            dialog_book_fileid.setText(book.getFileName());
        }

        dialog.show();
    }

    /**
     * The adapter is given the activity's own books list, and setBooks later refills that same
     * list object, so the field and the adapter keep sharing one list.
     */
    private void setupResultList(RecyclerView recyclerView) {
        bookAdapter = new BookAdapter(books);
        recyclerView.setAdapter(bookAdapter);
    }

    private ArrayList<BookRecord> books = new ArrayList<>();
    private BookAdapter bookAdapter = null;
    private String TAG = SearchBookActivity.class.getSimpleName();
    private EditText isbnInput = null;
    private RadioGroup searchTypeGroup;

    //indicates running in an emulator
    @SuppressWarnings("deprecation")
    public static boolean isEmulator() {
        // Combines a manufacturer check and a model check; any exception while reading Build
        // values counts as not an emulator.
        try {
            boolean genymotion = isGenymotionBuild(Build.MANUFACTURER
                    .toString());
            boolean emulatorModel = isEmulatorModel(Build.MODEL.toString());
            return genymotion || emulatorModel;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the manufacturer contains "Genymotion" or is exactly "unknown"; null gives false.
     */
    public static boolean isGenymotionBuild(String param) {
        return param != null
                && (param.contains("Genymotion") || param
                .equals("unknown"));
    }

    public static boolean isDebuggable(Context ctx)
    {
        // Tests the FLAG_DEBUGGABLE bit of the application flags.
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }


    public static boolean isEmulatorModel(String param) {
        // Matches common emulator model strings, for example "sdk_phone_x86" by its prefix or
        // "Android SDK built for x86" by its contained text.
        return param.startsWith("sdk") || "google_sdk".equals(param)
                || param.contains("Emulator")
                || param.contains("Android SDK");
    }

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 321;

    /**
     * Check whether the storage permission is granted.
     * @return true if permissions are already granted
     */
    private boolean hasStoragePermission() {
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        boolean granted = true;
        for (String permission : permissions) {
            // ANDs the result for each permission, so a single missing permission makes the whole
            // check false.
            granted &= checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return granted;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStoragePermission() {
        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Runtime requests exist only from API level M, so below it nothing is requested and no
        // permission callback arrives.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            requestPermissions(permissions, permissionRequestCode);
    }

    /**
     * We need to cache book record when requesting dangerous permission. This
     * will be used to resume flow after permission grant
     */
    private BookRecord pendingBook = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchbook);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getTitle());

        isbnInput = (EditText)findViewById(R.id.txtSearchISBN);
        searchTypeGroup = (RadioGroup)findViewById(R.id.radioBookSearch);

        BookLibraryDatabase dataAdapter = new BookLibraryDatabase(this);
        authToken = dataAdapter.getLastAuthToken();
        Log.d(TAG, "token in DB: " + (authToken != null && authToken.length() > 0 ? "<present>" : "<none>"));
        dataAdapter.close();

        // A missing login only shows a hint here; the screen still opens and searching stays
        // possible.
        if (authToken.length() == 0) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginfirstbeforeop), Toast.LENGTH_LONG).show();
        }

        FloatingActionButton fabLeft = (FloatingActionButton) findViewById(R.id.fab);
        // The search button is shown and wired only on a build that is not debuggable and not on a
        // detected emulator; in every other case it keeps its layout visibility and has no
        // listener.
        if (fabLeft != null && getLegacyFlag(getBaseContext()) == 0 && !isDebuggable(getBaseContext())  && !isEmulator()) {
            fabLeft.setVisibility(View.VISIBLE);
            fabLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty query starts no search.
                    if(isbnInput != null && isbnInput.getText().toString().length() > 0) {
                        int selectedId = searchTypeGroup.getCheckedRadioButtonId();

                        // find the radiobutton by returned id
                        RadioButton radioBookBtn = (RadioButton) findViewById(selectedId);
                        // The search type comes from the checked radio button's text: "isbn" in
                        // any case gives type 0 (ISBN search), and any other text gives type 1
                        // (title search). Each search gets a 10 second timeout.
                        if(radioBookBtn != null)
                        {
                            if(radioBookBtn.getText().toString().equalsIgnoreCase("isbn"))
                                new SearchTask(SearchBookActivity.this, 10, TimeUnit.SECONDS, isbnInput.getText().toString(), 0).execute();
                            else
                                new SearchTask(SearchBookActivity.this, 10, TimeUnit.SECONDS, isbnInput.getText().toString(), 1).execute();
                        }
                    }
                }
            });
        }

        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        // The assert does not stop a null from reaching the cast when assertions are disabled.
        setupResultList((RecyclerView) recyclerView);

        // AdMob ad view.
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad view must exist in the layout, since loadAd is called without a null check.
        adView.loadAd(adRequest);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            // Releases the ad view before the activity is torn down; onPause and onResume pause
            // and resume it to match.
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

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants only when this request code comes back with at least one result and every result
        // is granted; an empty array, as happens when the request is interrupted, counts as
        // denied.
        boolean granted = false;

        switch (requestCode) {
            case permissionRequestCode:
                granted = grantResults.length > 0;
                for (int grantResult : grantResults)
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                break;
            default:
        }

        // After a grant, the flow resumes by opening the dialog for the book saved when the row
        // was tapped.
        if (granted)
            showBookDetailDialog(this, pendingBook);
        else {
            // On denial a toast is shown only when the system says a rationale should be shown;
            // otherwise the denial is silent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    Toast.makeText(this, getResources().getString(R.string.storagepermdenied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        BookLibraryDatabase dataAdapter = new BookLibraryDatabase(this);
        // Re-reads the token so that a login finished in another activity is used by later
        // searches and cover loads.
        authToken = dataAdapter.getLastAuthToken();
        Log.d(TAG, "token in DB: " + (authToken != null && authToken.length() > 0 ? "<present>" : "<none>"));
        dataAdapter.close();

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Runs one search with a timeout, showing a blocking progress dialog while it runs. Parsing
     * and list updates happen in performSearch, which posts every UI change through runOnUiThread.
     */
    private class SearchTask extends TimeoutAsyncTask<Void, Void, Void> {
        private String query;
        /**
         * 0 means ISBN search and 1 means title search, as chosen in onCreate.
         */
        private int searchType = 0;

        public SearchTask(Activity context, long timeout, TimeUnit timeUnit, String query, int searchType) {
            super(context, timeout, timeUnit);
            this.query = query;
            this.searchType = searchType;
        }

        /**
         * Sends the SOAP request, extracts the result element and turns the JSON text into
         * BookRecords. It always returns null; results reach the list only through the posted
         * runnables.
         */
        protected Void performSearch(Void... params) {
            BookSoapClient bookSoapClient = new BookSoapClient();

            String soapResponse = "";
            if(searchType == 0){
                soapResponse = bookSoapClient.searchByIsbn(serviceUrl, query);
            }
            else{
                soapResponse = bookSoapClient.searchByTitle(serviceUrl, query);
            }

            Log.e(TAG, "Response from url: " + soapResponse);

            // A null reply skips parsing and shows the connection error toast.
            if (soapResponse != null) {
                try {
                    XmlResponseParser xmlParser = new XmlResponseParser();
                    // The reply is re-encoded as UTF-8 bytes so the XML parser can read it as a
                    // stream.
                    InputStream inputStream = new ByteArrayInputStream(soapResponse.getBytes(Charset.forName("UTF-8")));
                    String jsonString;
                    // The result element name must match the operation that was called; an ISBN
                    // search reads the ISBN result element and a title search reads the title
                    // result element.
                    if(searchType == 1){
                        jsonString = xmlParser.parseElementByName(inputStream, "searchbytitlefreeresult");
                    }
                    else {
                        jsonString = xmlParser.parseElementByName(inputStream, "searchbyisbnfreeresult");
                    }

                    Log.e(TAG, "Response json: " + jsonString);

                    // When no record is found nothing is posted, so the list keeps its previous
                    // contents.
                    if(jsonString.equalsIgnoreCase("no record found!"))
                    {

                    }
                    else if(jsonString.equalsIgnoreCase("access denied!"))
                    {
                        // Access denied clears the stored web users and opens the login screen so
                        // the user can sign in again.
                        BookLibraryDatabase dataAdapter = new BookLibraryDatabase(SearchBookActivity.this);
                        dataAdapter.clearWebUsers();
                        dataAdapter.close();

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(SearchBookActivity.this, LoginActivity.class));
                            }
                        };
                        runOnUiThread(runnable);
                    }else {
                        final ArrayList<BookRecord> results = new ArrayList<>();

                        // Each element must have every key read below; a missing key throws
                        // JSONException and shows the connection error toast.
                        JSONArray bookArray = new JSONArray(jsonString);
                        for (int j = 0; j < bookArray.length(); j++) {
                            JSONObject bookObject = bookArray.getJSONObject(j);

                            int recordId = bookObject.getInt("Id");
                            String name = bookObject.getString("Title");
                            String author = bookObject.getString("Author");
                            String isbn = bookObject.getString("ISBN");
                            String summary = bookObject.getString("Summary");
                            String bookId = bookObject.getString("fileId");
                            String language = bookObject.getString("Language");
                            String coverfileID = bookObject.getString("ImageFile");

                            // The ISBN is passed twice and the server image file name is passed
                            // last, which later becomes the record's file name.
                            BookRecord bookRecord = new BookRecord(recordId, name, isbn, author, summary, isbn, "", coverfileID);
                            results.add(bookRecord);
                        }

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Replacing the list on the UI thread keeps adapter changes on the
                                // thread that draws the list.
                                bookAdapter.setBooks(results);
                            }
                        };
                        runOnUiThread(runnable);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.connect_server_error),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    };
                    runOnUiThread(runnable);
                }catch (Exception e) {
                    Log.e(TAG, "error: " + e.getMessage());

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.connect_server_error),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    };
                    runOnUiThread(runnable);
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.connect_server_error),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                };
                runOnUiThread(runnable);
            }

            return null;
        }

        @Override
        protected void onTaskStart() {
            super.onTaskStart();
            // The dialog cannot be cancelled by the user, so it closes only through finishSearch
            // or onTimeout.
            progressDialog = new ProgressDialog(SearchBookActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void finishSearch(Void result) {
            super.onPostExecute(result);

            // Guarded by isShowing, since a timeout may already have dismissed the dialog.
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // setBooks has already notified the adapter; this second refresh runs after the task
            // ends.
            bookAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onTimeout() {
            // On timeout only the dialog is closed; no message is shown.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected Void runInBackground(Void... params) {
            // Delegates to performSearch, keeping the search logic apart from the timeout base
            // class hooks.
            return performSearch(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishSearch(result);
        }
    }

    /**
     * Shows search results in the RecyclerView; its list is the activity's books list.
     */
    public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {
        private ArrayList<BookRecord> books = new ArrayList<BookRecord> ();

        public BookAdapter(ArrayList<BookRecord> books) {
            this.books = books;
        }

        public class BookViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final YQImageByWSView coverImage;
            public final TextView contentText;
            /**
             * The record shown by this holder, set on each bind so that click handlers and the
             * cover loader read the current row and not a recycled one.
             */
            public BookRecord book;

            public BookViewHolder(View view) {
                super(view);

                rootView = view;
                contentText = (TextView) view.findViewById(R.id.content);
                coverImage = (YQImageByWSView) view.findViewById(R.id.imageView1);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + contentText.getText() + "'";
            }
        }

        /**
         * Fills one row with the title and cover and sets up its click handling.
         */
        public void bindBook(final BookViewHolder holder, final int position) {
            holder.book = books.get(position);

            StringBuilder bookName = new StringBuilder();
            boolean someNameExits = false;
            // Shows the book name when present and falls back to the Chinese name only when the
            // book name is null; with both null the row is blank.
            if(books.get(position).getBookName() != null)
            {
                someNameExits = true;
                bookName.append(books.get(position).getBookName());
            }

            if(books.get(position).getChineseName() != null && !someNameExits)
            {
                bookName.append(books.get(position).getChineseName());
            }

            holder.contentText.setText(bookName.toString());

            if(holder.coverImage != null) {
                // Loads the cover by the book's file name, passing it both as identifier and as
                // the second argument, together with the current token.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        String fileID = holder.book.getFileName();
                        holder.coverImage.loadImage(authToken, fileID, fileID);
                    }
                };

                // runOnUiThread runs the loader at once when already on the UI thread, which is
                // where binding happens.
                SearchBookActivity.this.runOnUiThread(runnable);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tap without storage permission saves the book and asks for permission;
                    // onRequestPermissionsResult then opens the dialog after a grant.
                    if (!hasStoragePermission()) {
                        // Store the book object and request storage permission. After friendly
                        // response from user, we can proceed
                        pendingBook = holder.book;
                        requestStoragePermission();
                    } else {
                        showBookDetailDialog(SearchBookActivity.this, holder.book);
                    }
                }
            });
        }

        @Override
        public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Inflates the row layout with attachToRoot false, as RecyclerView attaches the view
         * itself.
         */
        public BookViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_list_searchresult, parent, false);

            BookViewHolder holder = new BookViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(BookViewHolder holder, int position) {
            bindBook(holder, position);
        }

        /**
         * Copies into the existing list instead of replacing it, so the activity's books field
         * keeps pointing at the shown data. The argument must be a different list, since clearing
         * first would empty it.
         */
        public void setBooks(ArrayList<BookRecord> books) {
            this.books.clear();
            this.books.addAll(books);

            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return books.size();
        }
    }

    /**
     * Downloads one cover image from the book host and saves it as a PNG in the public Pictures
     * folder under bookfolder. The remote file name is the execute argument, and the local name is
     * given to the constructor.
     */
    private class DownloadCoverTask extends AsyncTask<String, Void, Void> {
        private String authToken;
        /**
         * Local file name without extension; ".png" is appended when saving.
         */
        private String fileName;

        public DownloadCoverTask(String authToken, String fileName) {
            this.authToken = authToken;
            this.fileName = fileName;
        }

        protected Void downloadCover(String... imageFiles) {
            String imageFile = imageFiles[0];

            // Names of 8 characters or fewer are skipped. Longer names pick a subfolder from their
            // first 7 characters; for example "ABCDEFGH12.jpg" is fetched from the bks//ABCDEFG
            // folder.
            if(imageFile.length() > 8)
            {
                try {
                    String imgRootFolder = "bks";
                    String currentSubFolder = imgRootFolder + "//" + imageFiles[0].substring(0, 7);
                    String httpRequest = "http://www.bookhost.example/";
                    URL imageUrl = new URL(httpRequest + "/" + currentSubFolder + "//" + imageFile);

                    InputStream imageStream = imageUrl.openConnection().getInputStream();
                    // decodeStream returns null for data that is not an image, and then nothing is
                    // saved.
                    Bitmap mBitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    if(fileName.length() > 0 && mBitmap != null)
                    {
                        try {
                            FileOutputStream out = null;

                            String filename = fileName;
                            String folderToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/bookfolder/";

                            File directory = new File(folderToSave);
                            // Creates the bookfolder directory on first use, which needs the
                            // storage permission checked before the dialog opened.
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }

                            String outputFileName = folderToSave + filename + ".png";

                            try {
                                out = new FileOutputStream(outputFileName);
                                // Quality 100 is ignored for PNG, since the format is lossless.
                                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        // The stream is closed in finally so a failed compress
                                        // does not leave the file open.
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e) {
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs the download and save through downloadCover.
            return downloadCover(params);
        }
    }
}
