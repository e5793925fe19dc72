package com.alnodex.free.booklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Jobs B1-B5 and B7: the book screens, started from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loaders query on background threads: let them finish. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static BookLibraryDatabase db() {
        return new BookLibraryDatabase(RuntimeEnvironment.getApplication());
    }

    static long addBook(String name, String bookId, String category) {
        BookLibraryDatabase db = db();
        long id = db.insertBook(new BookRecord(name, "", "", "", "", category, "", "", "", "",
                false, 0, "", 0, false, "", bookId));
        db.close();
        return id;
    }

    static String stored(String column, long id) {
        BookLibraryDatabase db = db();
        Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM BookTable WHERE _id=?", new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    /** Taps the options-menu item with this title in the screen's toolbar. */
    static void tapMenu(Activity activity, int toolbarId, int titleRes) {
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (text(titleRes).contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                idle();
                return;
            }
        }
        fail("no menu item " + text(titleRes));
    }

    /** The activity the screen started, built from that very intent. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // One queue for every start, with or without a result, so device requests come in order.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String snackbar(Activity activity) {
        TextView t = activity.findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    static BookListActivity openBooks() {
        ItemListActivity launcher = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        tapMenu(launcher, R.id.toolbar, R.string.menu_books);
        return follow(launcher, BookListActivity.class);
    }

    /** Installs a camera app and a barcode scanner app, as on a real device. */
    static void installDeviceApps() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage root (the
        // FileProvider's external-path); Robolectric keeps the two in separate folders, each new
        // per test, while FileProvider keeps the roots of the first test that used it: forget them.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String[] app : new String[][]{{MediaStore.ACTION_IMAGE_CAPTURE, "com.example.camera"},
                {"com.google.zxing.client.android.SCAN", "com.google.zxing.client.android"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app[1];
            info.activityInfo.name = app[1] + ".Main";
            shadowOf(pm).addResolveInfoForIntent(new Intent(app[0]), info);
        }
        ResolveInfo scanner = pm.queryIntentActivities(new Intent("com.google.zxing.client.android.SCAN"), 0).get(0);
        shadowOf(pm).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
                .addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    /** Answers the scanner app's request with a scanned code. */
    static void answerScan(Activity activity, String code) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        Intent data = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Answers the camera's request: writes a picture to the EXTRA_OUTPUT it was given. */
    static void answerCamera(Activity activity) throws Exception {
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app's FileProvider maps "bookfolder" to Pictures/bookfolder in external storage.
        assertEquals("com.alnodex.free.booklibrary.provider", output.getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures" + output.getPath());
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
    }

    static File picture(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "bookfolder/" + name);
    }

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
        AddBookActivity add = follow(books, AddBookActivity.class);
        EditText name = add.findViewById(R.id.txtBookname);

        add.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.please_enter_bookname), ShadowToast.getTextOfLatestToast());

        name.setText("Star Maps");
        ((EditText) add.findViewById(R.id.txtBookID)).setText("B-001");
        add.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(text(R.string.error_book_barcode_exist), snackbar(add));
        assertTrue(shadowOf(add).getNextStartedActivityForResult() == null);

        add.findViewById(R.id.fab2).performClick();
        answerScan(add, "9780000000017");
        assertEquals("9780000000017", ((EditText) add.findViewById(R.id.txtBookID)).getText().toString());

        add.findViewById(R.id.fab3).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(add).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        add.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        answerCamera(add);
        assertEquals(text(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("1.jpg", ((EditText) add.findViewById(R.id.txtFileName)).getText().toString());
        assertTrue(picture("1.jpg").length() > 0);

        add.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.addednewbook), ShadowToast.getTextOfLatestToast());
        BookListActivity after = follow(add, BookListActivity.class);
        assertEquals(List.of("Ocean Tales", "Star Maps"),
                column(list(after.getWindow().getDecorView(), R.id.item_list), R.id.content));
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        BookDetailActivity detail = openFirstBook();
        EditText name = detail.findViewById(R.id.txtBookname);
        assertEquals("Ocean Tales", name.getText().toString());

        name.setText("Ocean Tales Revised");
        ((EditText) detail.findViewById(R.id.txtBookID)).setText("B-002");
        detail.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.error_book_barcode_exist), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales", stored("BookName", id));

        detail.findViewById(R.id.fab2).performClick();
        answerScan(detail, "9780000000024");
        detail.findViewById(R.id.fab).performClick();
        assertEquals(text(R.string.book_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales Revised", stored("BookName", id));
        assertEquals("9780000000024", stored("BookID", id));

        detail.findViewById(R.id.fab3).performClick();
        answerCamera(detail);
        assertEquals(text(R.string.photo_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("1.jpg", stored("FileName", id));
        assertTrue(picture("1.jpg").length() > 0);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_disableEditMode", true).commit();
        BookDetailActivity readOnly = openFirstBook();
        TextView shown = readOnly.findViewById(R.id.txtBookname);
        assertFalse(shown instanceof EditText);
        assertEquals("Ocean Tales Revised", shown.getText().toString());
        for (int fab : new int[]{R.id.fab, R.id.fab2, R.id.fab3}) {
            assertEquals(View.GONE, readOnly.findViewById(fab).getVisibility());
        }
    }

    static void lend(int loanId, long bookId, String bookName, int contactId, String contactName,
                     String due, String returned) {
        BookRecord2 loan = new BookRecord2(loanId, contactId, (int) bookId, bookName, contactName,
                due, returned, returned != null, "BC" + loanId);
        loan.setCreatedDate("2030-05-0" + loanId + " 09:00:00.000");
        BookLibraryDatabase db = db();
        db.insertBorrowRecord(loan);
        db.close();
    }

    @Test
    public void b4_deleteRefusedWhileOnLoanElseConfirmed() {
        long lent = addBook("Ocean Tales", "B-001", "");
        long free = addBook("Mountain Songs", "B-002", "");
        lend(1, lent, "Ocean Tales", 7, "Alice Green", "2030-05-10 10:00:00.000", null);

        BookDetailActivity detail = openFirstBook();
        detail.findViewById(R.id.btnDel).performClick();
        assertEquals(text(R.string.couldnotdelete_book), ShadowToast.getTextOfLatestToast());
        assertEquals("Ocean Tales", stored("BookName", lent));

        BookListActivity books = openBooks();
        list(books.getWindow().getDecorView(), R.id.item_list).getChildAt(1).performClick();
        BookDetailActivity second = follow(books, BookDetailActivity.class);
        second.findViewById(R.id.btnDel).performClick();
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
        assertEquals(null, stored("BookName", free));
        assertEquals("Ocean Tales", stored("BookName", lent));
    }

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
        waitFor(() -> list(root, R.id.borrowbooksview).getChildCount() == 4);
        // Header row first, then the loans newest first.
        assertEquals(List.of(text(R.string.loan_col_borrower), "Carol Reed", "Bob Stone", "Alice Green"),
                column(list(root, R.id.borrowbooksview), R.id.contactname));

        pickDate(list(root, R.id.borrowbooksview), R.id.duedate, 2030, 5, 20);
        assertEquals(List.of("Bob Stone"), loanNames(root));

        pickDate(list(root, R.id.borrowbooksview), R.id.returndate, 2030, 4, 9);
        assertEquals(List.of("Alice Green"), loanNames(root));

        list(root, R.id.borrowbooksview).getChildAt(0).findViewById(R.id.contactname).performClick();
        idle();
        Dialog keyword = ShadowDialog.getLatestDialog();
        find(keyword.getWindow().getDecorView(), EditText.class).setText("carol");
        ((android.support.v7.app.AlertDialog) keyword).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Carol Reed"), loanNames(root));
    }

    static void pickDate(RecyclerView loans, int column, int year, int month, int day) {
        loans.getChildAt(0).findViewById(column).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static List<String> loanNames(View root) {
        List<String> names = column(list(root, R.id.borrowbooksview), R.id.contactname);
        return names.subList(1, names.size());
    }

    @Test
    public void b7_searchResultShowsItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchBookResultActivity.class)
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
