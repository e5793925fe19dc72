/*
 * Drives the maintenance screen, opened from the launcher menu under Robolectric, and checks each
 * job by reading the app database and the public Pictures folder afterwards. Each test seeds data
 * through makeLibrary or the shared Screens helpers, taps a view or a toolbar item, then passes
 * the storage prompt through grantStorage. That call asserts the request code and replays the
 * grant, so the job under test only runs after it. Results are compared as toasts, as rows
 * flattened to "a|b|c" strings by rows, and as whole-database snapshots taken before and after a
 * backup round trip. The download test also needs the web service to answer.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.addBook;
import static com.alnodex.free.booklibrary.Screens.app;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.readCaptcha;
import static com.alnodex.free.booklibrary.Screens.setPref;
import static com.alnodex.free.booklibrary.Screens.tapMenu;
import static com.alnodex.free.booklibrary.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alnodex.free.booklibrary.net.BookLibraryXml;
import com.alnodex.free.booklibrary.net.BookSoapClient;
import com.alnodex.free.booklibrary.services.SyncService;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sample data, backup, restore, CSV export and the download of my books, from the launcher's Menu "Maintenance". */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {
    /**
     * Sample barcode images, the cover folder, backups and the CSV all live under this public
     * Pictures directory, so every file check resolves against it.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Test
    public void c1_importsBundledSampleData() {
        MaintenanceActivity screen = openMaintenance();
        // Chooses the bundled data before tapping import, so the import that follows loads the
        // sample set rather than a backup folder.
        screen.findViewById(R.id.usingEmbeddedDatabeddedData).performClick();
        screen.findViewById(R.id.imageviewImport).performClick();
        // The confirmation dialog is read only after the grant is replayed, because the import
        // flow shows it at that point.
        grantStorage(screen, 328);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the import work posted to the main looper, so that the toast and the rows exist
        // before they are checked.
        idle();

        assertEquals("Imported 12:12 (books:borrowers) sample records", ShadowToast.getTextOfLatestToast());
        // Spot checks on one borrower and one book prove the sample rows landed with their fields,
        // and the count of 12 matches the toast.
        assertEquals("[Mrs Sarah Lewis|RCS0001]", rows("SELECT Teacher, Barcode FROM ContactTable WHERE Name='Oliver Bennett'").toString());
        assertEquals("[B0001|9781907315411|6.99]", rows("SELECT BookID, ISBN, Price FROM BookTable WHERE BookName='The Lantern by the River'").toString());
        assertEquals(12, rows("SELECT _id FROM BookTable").size());
        // The import also writes both sample barcode pictures, and a non-empty length shows they
        // were really written.
        assertTrue(new File(pictures, "bookbarcodesample.PNG").length() > 0);
        assertTrue(new File(pictures, "borrowerbarcodesample.PNG").length() > 0);
    }

    @Test
    public void c2c3_backupThenRestoreGivesBackTheSameData() throws Exception {
        // The library, with the pictures preference on, gives every table rows to back up.
        makeLibrary();
        // A cover on disk must be copied into the backup and later brought back.
        new File(pictures, "bookfolder").mkdirs();
        Files.write(new File(pictures, "bookfolder/cover7.jpg").toPath(), new byte[]{1, 2, 3});
        // An export folder left from an earlier run checks that a new export moves it aside
        // instead of overwriting it.
        File oldExport = new File(pictures, "export");
        oldExport.mkdirs();
        Files.write(new File(oldExport, "old.txt").toPath(), new byte[]{9});
        // Taken before any export, so the restore below must reproduce exactly this state.
        List<String> saved = snapshot();

        MaintenanceActivity screen = openMaintenance();
        screen.findViewById(R.id.imageviewExport).performClick();
        grantStorage(screen, 321);
        assertEquals("Export successful", ShadowToast.getTextOfLatestToast());
        // Only siblings named "export" plus a suffix count: exactly one must exist, and it must be
        // the old folder with its old.txt inside.
        File[] kept = pictures.listFiles((dir, name) -> name.startsWith("export") && !name.equals("export"));
        assertEquals(1, kept.length);
        assertTrue(new File(kept[0], "old.txt").exists());
        File export = new File(pictures, "export");
        // One XML file per table, the image counter file and the copied cover must all be in the
        // new export.
        for (String name : new String[]{"bookdata.xml", "contactsdata.xml", "borrowdata.xml", "categorydata.xml", "latestImage.txt", "bookfolder/cover7.jpg"}) {
            assertTrue(name, new File(export, name).exists());
        }

        // A new phone: no database and no covers; the export folder is all that is left.
        assertTrue(app().deleteDatabase("contacts_data.db"));
        // The cover is deleted too, so only the backup can bring it back.
        new File(pictures, "bookfolder/cover7.jpg").delete();

        screen = openMaintenance();
        screen.findViewById(R.id.imageviewImport).performClick();
        // Restore asks for storage with a code of its own, different from the export's.
        grantStorage(screen, 101);
        // The counts follow makeLibrary: one book, one borrower, two loans (one open, one
        // returned) and three categories.
        assertEquals("1 books imported. 1 borrowers imported. 2 borrow records imported. 3 categories imported. ",
                ShadowToast.getTextOfLatestToast());
        // Ids, every column except Edited, and the image counter all come back unchanged.
        assertEquals(saved, snapshot());
        assertTrue(new File(pictures, "bookfolder/cover7.jpg").exists());
    }

    @Test
    public void c2c3_coversComeBackFromABackupWithoutLoans() throws Exception {
        // Only a book, with no borrower or loans: the cover still has to travel, because the
        // pictures preference is on.
        setPref("pref_usepicforexport", true);
        addBook("Moon Tales", "B17", "");
        new File(pictures, "bookfolder").mkdirs();
        Files.write(new File(pictures, "bookfolder/cover7.jpg").toPath(), new byte[]{1, 2, 3});
        MaintenanceActivity screen = openMaintenance();
        screen.findViewById(R.id.imageviewExport).performClick();
        grantStorage(screen, 321);
        // With the cover gone, the restore is its only source.
        new File(pictures, "bookfolder/cover7.jpg").delete();

        screen = openMaintenance();
        screen.findViewById(R.id.imageviewImport).performClick();
        grantStorage(screen, 101);
        assertTrue(new File(pictures, "bookfolder/cover7.jpg").exists());
    }

    @Test
    public void c4_exportsLoansAsCsv() throws Exception {
        makeLibrary();
        BookLibraryDatabase db = db();
        // A third loan whose contact name contains a comma, which the CSV writer must quote.
        db.borrowBook(1, 1, 3, "Moon Tales", "B17", "Green, Alice", true, null);
        db.close();
        MaintenanceActivity screen = openMaintenance();
        // The CSV export sits in the toolbar menu and is found by its title.
        tapMenu(screen, R.id.detail_toolbar, R.string.menu_exportcsv);
        grantStorage(screen, 324);

        assertEquals("All data saved", ShadowToast.getTextOfLatestToast());
        // The expected file is built from the table itself: Returned 1 or 0 is spelled true or
        // false, and a null ReturnedDate becomes an empty field.
        List<String> loans = rows("SELECT _id, ContactID, BookID, BookBarCode, BookName, ContactName, DueDate, "
                + "CASE Returned WHEN 1 THEN 'true' ELSE 'false' END, ifnull(ReturnedDate, ''), CreatedDate FROM BorrowBooksTable");
        // A header line, then one line per loan, each ending in a newline. The '|' separators
        // become commas, and only the comma-containing name is wrapped in double quotes, so a row
        // ending "...,B17,Moon Tales,Green, Alice,..." reads "...,Moon Tales,\"Green,
        // Alice\",...".
        String expected = "id,contactid,bookid,bookbarcode,bookname,contactname,duedate,returned,returneddate,created\n"
                + (String.join("\n", loans) + "\n").replace('|', ',').replace("Green, Alice", "\"Green, Alice\"");
        assertEquals(expected, new String(Files.readAllBytes(new File(pictures, "export/borrowdata.csv").toPath()), "UTF-8"));
    }

    /** Needs the web service's stand-in: stubs/server/start.sh. */
    @Test
    public void c5_downloadsMyBooksFromTheWebService() throws Exception {
        // nanoTime makes the address differ on each run, so each run registers a fresh account.
        String email = "c5" + System.nanoTime() + "@school.example";
        String registered = new BookSoapClient().registerAccount("https://www.booklibrary-service.example/PublicWeb.asmx",
                "Reader", "shelf42", email, app().getResources().getStringArray(R.array.cword)[3], 3, 3, "01632 960000");
        // On failure the server's whole reply becomes the assertion message.
        assertTrue(registered, registered.contains(">Registered<"));
        LoginActivity login = open(R.string.menu_login, LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText("shelf42");
        ((EditText) login.findViewById(R.id.input_code)).setText(readCaptcha());
        login.findViewById(R.id.btn_login).performClick();
        // The login runs on a background task, so the test polls until the screen finishes.
        waitUntil("end of the login", login::isFinishing);

        // The book is uploaded by the app's sync service, with the token the login stored.
        makeLibrary();
        // Starts the sync service directly with start id 1, instead of waiting for it to be
        // scheduled.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // A non-null SyncTime shows the service uploaded the book.
        waitUntil("book marked synced", () -> !rows("SELECT _id FROM BookTable WHERE SyncTime IS NOT NULL").isEmpty());

        MaintenanceActivity screen = openMaintenance();
        tapMenu(screen, R.id.detail_toolbar, R.string.menu_downloadbooks);
        grantStorage(screen, 334);
        File cloud = new File(pictures, "export/bookdatafromcloud.xml");
        // The download writes its file from a background task, so the test polls for it.
        waitUntil("downloaded file", cloud::exists);
        BookRecord book = (BookRecord) new BookLibraryXml().parseBookItems(new FileInputStream(cloud)).get(0);
        // Every field parsed from the download matches the record makeLibrary stored, including
        // record id 1, the second name, the reservation and the notes.
        assertEquals("1|Moon Tales|月亮故事|9780000000017|B17|BC-17|Poetry|2nd|120|2015|4.50|Tom|shelf 2",
                book.getRecordId() + "|" + book.getBookName() + "|" + book.getChineseName() + "|" + book.getIsbn() + "|"
                        + book.getBookId() + "|" + book.getBarcode() + "|" + book.getCategory() + "|" + book.getEdition() + "|"
                        + book.getPages() + "|" + book.getYearOfPublication() + "|" + book.getPrice() + "|"
                        + book.getReservedBy() + "|" + book.getNotes());
    }

    /** A book, a borrower, one open and one returned loan, three categories, image counter 7. */
    private void makeLibrary() {
        // The preference is set first, so the export done by callers includes covers.
        setPref("pref_usepicforexport", true);
        BookLibraryDatabase db = db();
        BookRecord book = new BookRecord("Moon Tales", "9780000000017", "Ann Lee", "Short stories", "BC-17", "Poetry",
                "cover7.jpg", "月亮故事", "Pine Press", "Bo Wu", false, 2015, "2nd", 120, true, "4.50", "B17");
        book.setNotes("shelf 2");
        book.setReservedBy("Tom");
        db.insertBook(book);
        db.insertContact(new Borrower("Alice Green", "Mary Green", "1 Hill Rd", "", "", "Leeds", "Yorks", "LS1 1AA",
                "0113 000", "07700 000", "mary@example.org", "RCS0042", 2.5, "5A", "Mr Hall", "hall@example.org"));
        // Two loans of the same book to the same borrower: the first stays open, and the second,
        // given an explicit date, becomes loan 2 and is returned at once.
        db.borrowBook(1, 1, 3, "Moon Tales", "B17", "Alice Green", true, null);
        db.borrowBook(1, 1, "01/02/2024", 3, "Moon Tales", "B17", "Alice Green", false, null);
        db.returnBook(2);
        db.insertBookCategory("Poetry");
        db.insertBookCategory("History");
        db.insertBookCategory("Science");
        // The counter value 7 is what snapshot reads back as "image 7" after a restore.
        db.insertImageNo(7);
        db.close();
    }

    private List<String> snapshot() {
        List<String> all = new ArrayList<>();
        // Each table is ordered by _id so that the comparison does not depend on row order.
        // Categories are compared by name only.
        all.addAll(rows("SELECT * FROM BookTable ORDER BY _id"));
        all.addAll(rows("SELECT * FROM ContactTable ORDER BY _id"));
        all.addAll(rows("SELECT * FROM BorrowBooksTable ORDER BY _id"));
        all.addAll(rows("SELECT Name FROM CategoryTable ORDER BY Name"));
        BookLibraryDatabase db = db();
        all.add("image " + db.getLastImageNo());
        db.close();
        return all;
    }

    /** Rows as "a|b|c"; null reads as "" (as the screens show it); Edited, the time of the last write, is left out. */
    private List<String> rows(String sql) {
        BookLibraryDatabase db = db();
        List<String> rows = new ArrayList<>();
        // The cursor is closed by try-with-resources. The helper opens and closes its own
        // database, so the calls never share a connection.
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Null becomes an empty field, and the Edited column is skipped, so rows
                    // compare equal however recently they were written.
                    if (!c.getColumnName(i).equals("Edited")) row.append(i > 0 ? "|" : "").append(c.isNull(i) ? "" : c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        db.close();
        return rows;
    }

    private MaintenanceActivity openMaintenance() {
        return open(R.string.menu_maintenance, MaintenanceActivity.class);
    }

    /** The user allows the storage permission the screen asked for, and Android reports it back. */
    private void grantStorage(Activity activity, int expectedCode) {
        // The last permission request must carry the code the screen uses for this job, which ties
        // each grant to the job that asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(expectedCode, request.requestCode);
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Lets the work posted by the callback (toasts, dialogs, file jobs) run before the caller
        // checks it.
        idle();
    }
}
