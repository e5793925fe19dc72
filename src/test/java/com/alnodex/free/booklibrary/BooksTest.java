/*
 * Tests the book screens end to end under Robolectric. Each test seeds rows with Screens.addBook
 * or lend, reaches a screen through the taps a user makes, and checks both the shown views and the
 * stored columns. The helpers here stand in for device apps: a camera that answers
 * ACTION_IMAGE_CAPTURE by writing a small JPEG to the file it was asked for, and a barcode scanner
 * installed through Screens. Later helpers build on earlier ones: openFirstBook goes through
 * openBooks, and answerCamera expects the capture intent to be the next activity started for a
 * result.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.LoansTest.cancelScan;
import static com.alnodex.free.booklibrary.Screens.addBook;
import static com.alnodex.free.booklibrary.Screens.answer;
import static com.alnodex.free.booklibrary.Screens.app;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.follow;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.installScanner;
import static com.alnodex.free.booklibrary.Screens.list;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.pickDate;
import static com.alnodex.free.booklibrary.Screens.scan;
import static com.alnodex.free.booklibrary.Screens.setPref;
import static com.alnodex.free.booklibrary.Screens.started;
import static com.alnodex.free.booklibrary.Screens.stored;
import static com.alnodex.free.booklibrary.Screens.text;
import static com.alnodex.free.booklibrary.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The book screens, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    /**
     * Reads the support library's Snackbar text view. It returns null when no snackbar is showing,
     * so a check can tell a missing snackbar from an empty one.
     */
    static String snackbar(Activity activity) {
        TextView t = activity.findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Goes through Screens.open with the books menu string and expects a BookListActivity.
     */
    static BookListActivity openBooks() {
        return open(R.string.menu_books, BookListActivity.class);
    }

    /** Installs a camera app and a barcode scanner app, as on a real device. */
    static void installDeviceApps() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage root (the
        // FileProvider's external-path); Robolectric keeps the two in separate folders, each new
        // per test, while FileProvider keeps the roots of the first test that used it: forget them.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Relies on the support FileProvider holding a private static map named sCache. If that
        // field is renamed, getDeclaredField throws NoSuchFieldException.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageManager pm = app().getPackageManager();
        // Declares a camera feature and one activity for ACTION_IMAGE_CAPTURE, so checks through
        // hasSystemFeature or resolveActivity find a camera.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        installScanner();
    }

    static void answerCamera(Activity activity) throws Exception {
        answerCamera(activity, null);
    }

    /**
     * Answers the camera's request: writes a picture to the EXTRA_OUTPUT it was given. With
     * rebuilt, the screen is rebuilt (as when the device turns) while the camera is in front.
     */
    static void answerCamera(Activity activity, ActivityController<?> rebuilt) throws Exception {
        // Takes the oldest activity started for a result that has not yet been consumed. It must
        // be the capture intent, so any other result request started before it fails the
        // assertion.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider maps "bookfolder" to Pictures/bookfolder in external storage.
        assertEquals("com.alnodex.free.booklibrary.provider", output.getAuthority());
        // The content URI's path begins with the bookfolder segment, so "/bookfolder/1.jpg" maps
        // to Pictures/bookfolder/1.jpg under external storage, the same file picture("1.jpg")
        // names.
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures" + output.getPath());
        try (OutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 bitmap compressed as JPEG gives a non-empty file, which is what the tests
            // check with length() > 0.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (rebuilt == null) {
            // receiveResult hands the result to the same activity. The other branch recreates the
            // activity through its controller and calls onActivityResult on the new instance with
            // the original request code, which tests that the pending photo survives the rebuild.
            shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        } else {
            shadowOf(rebuilt.recreate().get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        }
        // Runs the queued main-looper work, so the result handling, with its toast and field
        // update, finishes before the caller's assertions.
        idle();
    }

    /**
     * Names a file in the public Pictures folder under bookfolder; for example, picture("1.jpg")
     * is Pictures/bookfolder/1.jpg.
     */
    static File picture(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "bookfolder/" + name);
    }

    /**
     * Checks that the list shows books in the order they were added, that the search "mount"
     * narrows it to the matching title despite the case difference, and that the refresh button
     * reloads from the database. After the refresh all three books show even though the search
     * text was set, so the reload does not keep the filter.
     */
    @Test
    public void b1_booksListSearchAndRefresh() {
        addBook("Ocean Tales", "B-001", "");
        addBook("Mountain Songs", "B-002", "");

        BookListActivity books = openBooks();
        assertEquals(List.of("Ocean Tales", "Mountain Songs"),
                column(list(books.getWindow().getDecorView(), R.id.item_list), R.id.content));

        Menu menu = ((Toolbar) books.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("mount", false);
        idle();
        assertEquals(List.of("Mountain Songs"),
                column(list(books.getWindow().getDecorView(), R.id.item_list), R.id.content));

        // This row is inserted while the list is open, so it appears only after the fab2 refresh.
        addBook("River Days", "B-003", "");
        books.findViewById(R.id.fab2).performClick();
        idle();
        assertEquals(List.of("Ocean Tales", "Mountain Songs", "River Days"),
                column(list(books.getWindow().getDecorView(), R.id.item_list), R.id.content));
    }

    @Test
    public void b2_addBookWithScanAndCoverPhoto() throws Exception {
        addBook("Ocean Tales", "B-001", "");
        installDeviceApps();
        BookListActivity books = openBooks();
        books.findViewById(R.id.fab).performClick();
        ActivityController<AddBookActivity> shown =
                Robolectric.buildActivity(AddBookActivity.class, started(books, AddBookActivity.class)).setup();
        AddBookActivity add = shown.get();
        EditText name = add.findViewById(R.id.txtBookname);

        // With an empty name, saving shows a toast and nothing else happens.
        add.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.please_enter_bookname), ShadowToast.getTextOfLatestToast());

        name.setText("Star Maps");
        ((EditText) add.findViewById(R.id.txtBookID)).setText("B-001");
        // B-001 already belongs to the first book. The add screen reports this in a snackbar, not
        // a toast, and starts no activity for a result.
        add.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(text(R.string.error_book_barcode_exist), snackbar(add));
        assertTrue(shadowOf(add).getNextStartedActivityForResult() == null);

        // After scan fills the barcode, cancelScan leads to the noscandata toast while the scanned
        // code stays in the field.
        scan(add, R.id.fab2, "9780000000017");
        cancelScan(add);
        assertEquals(text(R.string.noscandata), ShadowToast.getTextOfLatestToast());
        assertEquals("9780000000017", ((EditText) add.findViewById(R.id.txtBookID)).getText().toString());

        add.findViewById(R.id.fab3).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(add).getLastRequestedPermission();
        // An interrupted request answers with no results: the camera stays closed.
        add.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(add).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        // Once both permissions are granted and reported, the capture intent is sent; answerCamera
        // then checks that it is the next result request.
        add.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        answerCamera(add, shown);
        // The rebuilt activity is a new instance, so the views must be read from shown.get(), not
        // from the destroyed one.
        add = shown.get();
        assertEquals(text(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("1.jpg", ((EditText) add.findViewById(R.id.txtFileName)).getText().toString());
        assertTrue(picture("1.jpg").length() > 0);

        add.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.addednewbook), ShadowToast.getTextOfLatestToast());
        BookListActivity after = follow(add, BookListActivity.class);
        assertEquals(List.of("Ocean Tales", "Star Maps"),
                column(list(after.getWindow().getDecorView(), R.id.item_list), R.id.content));
        // The new book is row 2, after Ocean Tales. It stores the scanned barcode, not B-001 typed
        // earlier, and the picture's file name.
        assertEquals("9780000000017", stored("BookID", 2));
        assertEquals("1.jpg", stored("FileName", 2));
    }

    /** Taps the first row of the books list and opens the book's screen. */
    static BookDetailActivity openFirstBook() {
        BookListActivity books = openBooks();
        list(books.getWindow().getDecorView(), R.id.item_list).getChildAt(0).performClick();
        return follow(books, BookDetailActivity.class);
    }

    @Test
    public void b3_viewEditScanPhotoAndReadOnly() throws Exception {
        long id = addBook("Ocean Tales", "B-001", "");
        addBook("Mountain Songs", "B-002", "");
        installDeviceApps();
        // Both permissions are granted up front, so fab3 goes straight to the camera with no
        // permission request, unlike b2.
        shadowOf(app()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        BookDetailActivity detail = openFirstBook();
        EditText name = detail.findViewById(R.id.txtBookname);
        assertEquals("Ocean Tales", name.getText().toString());

        name.setText("Ocean Tales Revised");
        ((EditText) detail.findViewById(R.id.txtBookID)).setText("B-002");
        detail.findViewById(R.id.fab).performClick();
        // The detail screen reports a duplicate barcode with a toast. Nothing is saved, not even
        // the changed name.
        assertEquals(text(R.string.error_book_barcode_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales", stored("BookName", id));

        // A scan puts a barcode no other book uses, so the next save stores both the new name and
        // that barcode.
        scan(detail, R.id.fab2, "9780000000024");
        cancelScan(detail);
        detail.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.book_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales Revised", stored("BookName", id));
        assertEquals("9780000000024", stored("BookID", id));
        CheckBox original = detail.findViewById(R.id.chkIsOriginal);
        original.setChecked(true);
        detail.findViewById(R.id.fab).performClick();
        // IsOriginal is stored as "1" when checked and "0" when not.
        assertEquals("1", stored("IsOriginal", id));
        original.setChecked(false);
        detail.findViewById(R.id.fab).performClick();
        assertEquals("0", stored("IsOriginal", id));

        detail.findViewById(R.id.fab3).performClick();
        answerCamera(detail);
        assertEquals(text(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        // The file name reaches the row right after the camera answers, with no press on the save
        // button.
        assertEquals("1.jpg", stored("FileName", id));
        assertTrue(picture("1.jpg").length() > 0);

        // With pref_disableEditMode set, the detail screen shows plain TextViews and hides all
        // three buttons. The checkbox shows the stored IsOriginal, which the last save left at 0.
        setPref("pref_disableEditMode", true);
        BookDetailActivity readOnly = openFirstBook();
        TextView shown = readOnly.findViewById(R.id.txtBookname);
        assertFalse(shown instanceof EditText);
        assertEquals("Ocean Tales Revised", shown.getText().toString());
        assertFalse(((CheckBox) readOnly.findViewById(R.id.chkIsOriginal)).isChecked());
        for (int fab : new int[]{R.id.fab, R.id.fab2, R.id.fab3}) {
            assertEquals(View.GONE, readOnly.findViewById(fab).getVisibility());
        }
    }

    @Test
    public void b3_coverFileThatIsNoPictureStillOpens() throws Exception {
        // As on a device, a file that holds no picture decodes to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        long id = addBook("Ocean Tales", "B-001", "");
        // An empty file, as a camera that wrote nothing leaves behind.
        picture("1.jpg").getParentFile().mkdirs();
        assertTrue(picture("1.jpg").createNewFile());
        BookDetailActivity detail = openFirstBook();
        ((EditText) detail.findViewById(R.id.txtFileName)).setText("1.jpg");
        detail.findViewById(R.id.fab).performClick();
        assertEquals("1.jpg", stored("FileName", id));
        // Reopening the book after the save shows that the screen still loads with a cover file
        // that decodes to nothing.
        assertEquals("Ocean Tales", ((EditText) openFirstBook().findViewById(R.id.txtBookname)).getText().toString());
    }

    static void lend(int loanId, long bookId, String bookName, int contactId, String contactName,
                     String due, String returned) {
        // A non-null returned date marks the loan as returned, and the barcode is "BC" followed by
        // the loan id. bookId is cast to int to fit BorrowRecord.
        BorrowRecord loan = new BorrowRecord(loanId, contactId, (int) bookId, bookName, contactName,
                due, returned, returned != null, "BC" + loanId);
        // loanId becomes the last digit of the creation day, so ids 1 to 9 give distinct creation
        // times in id order, and in b5 loan 3 is the newest.
        loan.setCreatedDate("2030-05-0" + loanId + " 09:00:00.000");
        BookLibraryDatabase db = db();
        // Each call opens its own database handle through db() and closes it after the insert.
        db.insertBorrowRecord(loan);
        db.close();
    }

    @Test
    public void b4_deleteRefusedWhileOnLoanElseConfirmed() {
        long lent = addBook("Ocean Tales", "B-001", "");
        long free = addBook("Mountain Songs", "B-002", "");
        // A loan with no returned date is still open, and an open loan blocks deleting its book.
        lend(1, lent, "Ocean Tales", 7, "Alice Green", "2030-05-10 10:00:00.000", null);

        BookDetailActivity detail = openFirstBook();
        detail.findViewById(R.id.btnDel).performClick();
        assertEquals(text(R.string.couldnotdelete_book), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales", stored("BookName", lent));

        BookListActivity books = openBooks();
        // The second row is the book with no loan, so deleting it asks for confirmation instead of
        // refusing.
        list(books.getWindow().getDecorView(), R.id.item_list).getChildAt(1).performClick();
        BookDetailActivity second = follow(books, BookDetailActivity.class);
        second.findViewById(R.id.btnDel).performClick();
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        // stored returns null once the row is gone, while the lent book's row stays.
        assertEquals(null, stored("BookName", free));
        assertEquals("Ocean Tales", stored("BookName", lent));
    }

    /**
     * Seeds two returned loans and one open loan for one book. The loans screen lists a header row
     * and then the loans, newest first. The header's date and borrower cells act as filters: a
     * date picker for each date, and a keyword dialog for the borrower, where "carol" matches
     * regardless of case. Each filter replaces the one before; the loan shown after the
     * returned-date filter does not pass the due-date filter set just before it.
     */
    @Test
    public void b5_bookLoansWithDateAndKeywordFilters() throws Exception {
        long book = addBook("Ocean Tales", "B-001", "");
        lend(1, book, "Ocean Tales", 7, "Alice Green", "2030-05-10 10:00:00.000", "2030-05-09 12:00:00.000");
        lend(2, book, "Ocean Tales", 8, "Bob Stone", "2030-06-20 10:00:00.000", "2030-06-18 12:00:00.000");
        lend(3, book, "Ocean Tales", 9, "Carol Reed", "2030-07-01 10:00:00.000", null);

        BookDetailActivity detail = openFirstBook();
        detail.findViewById(R.id.btnShowBorrower).performClick();
        BorrowBook2Activity loans = follow(detail, BorrowBook2Activity.class);
        View root = loans.getWindow().getDecorView();
        // The loans load asynchronously, so the test waits for four rows: the header and three
        // loans.
        waitFor(() -> list(root, R.id.borrowbooksview).getChildCount() == 4);
        // Header row first, then the loans newest first.
        assertEquals(List.of(text(R.string.loan_col_borrower), "Carol Reed", "Bob Stone", "Alice Green"),
                column(list(root, R.id.borrowbooksview), R.id.contactname));

        // Row 0 is the header, so its cells are the filter controls.
        list(root, R.id.borrowbooksview).getChildAt(0).findViewById(R.id.duedate).performClick();
        pickDate(loans, 2030, 5, 20);
        assertEquals(List.of("Bob Stone"), loanNames(root));

        list(root, R.id.borrowbooksview).getChildAt(0).findViewById(R.id.returndate).performClick();
        pickDate(loans, 2030, 4, 9);
        assertEquals(List.of("Alice Green"), loanNames(root));

        list(root, R.id.borrowbooksview).getChildAt(0).findViewById(R.id.contactname).performClick();
        idle();
        answer("carol");
        assertEquals(List.of("Carol Reed"), loanNames(root));
    }

    /**
     * Leaves out the header row and returns only the borrower names.
     */
    static List<String> loanNames(View root) {
        List<String> names = column(list(root, R.id.borrowbooksview), R.id.contactname);
        return names.subList(1, names.size());
    }

    @Test
    public void b7_searchResultShowsItsExtras() {
        // These extras use the same keys that SearchBookResultFragment reads from its arguments,
        // and each value must reach the matching field.
        Intent intent = new Intent(app(), SearchBookResultActivity.class)
                .putExtra("item_book_title", "Star Maps")
                .putExtra("item_book_author", "Ann Lee")
                .putExtra("item_book_isbn", "9780000000031")
                .putExtra("item_book_summary", "Charts of the night sky")
                .putExtra("item_book_fileid", "9780000000031.png");
        SearchBookResultActivity result = Robolectric.buildActivity(SearchBookResultActivity.class, intent).setup().get();

        assertEquals("Star Maps", ((EditText) result.findViewById(R.id.txtBookname)).getText().toString());
        assertEquals("Ann Lee", ((EditText) result.findViewById(R.id.txtAuthor)).getText().toString());
        assertEquals("9780000000031", ((EditText) result.findViewById(R.id.txtISBN)).getText().toString());
        assertEquals("Charts of the night sky", ((EditText) result.findViewById(R.id.txtDesc)).getText().toString());
        assertEquals("9780000000031.png", ((EditText) result.findViewById(R.id.txtFileName)).getText().toString());
    }
}
