/*
 * Exercises lending and returning end to end. Loans are either seeded through BookLibraryDatabase
 * or made through the borrow, manual borrow and return screens, and the results are checked both
 * on screen and in BorrowBooksTable. Shared static helpers store books, format dates relative to
 * today for comparing due and return dates, read loan rows back, wait for loan lists to load, and
 * answer a scan as cancelled. BorrowersTest also uses cancelScan().
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.addBorrower;
import static com.alnodex.free.booklibrary.Screens.answer;
import static com.alnodex.free.booklibrary.Screens.app;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.follow;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.installScanner;
import static com.alnodex.free.booklibrary.Screens.launcher;
import static com.alnodex.free.booklibrary.Screens.openDetail;
import static com.alnodex.free.booklibrary.Screens.pickDate;
import static com.alnodex.free.booklibrary.Screens.scan;
import static com.alnodex.free.booklibrary.Screens.setPref;
import static com.alnodex.free.booklibrary.Screens.started;
import static com.alnodex.free.booklibrary.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Loans of a borrower, borrowing, manual borrowing, returns, loan lists. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {

    /**
     * Stores a book with only a name and a Book ID on its own connection and returns the new row
     * id narrowed to int, the form the tests pass to borrowBook() and to the item_id extras.
     */
    static int addBook(String name, String bookId) {
        BookRecord book = new BookRecord();
        book.setBookName(name);
        book.setBookId(bookId);
        BookLibraryDatabase db = db();
        int id = (int) db.insertBook(book);
        db.close();
        return id;
    }

    /**
     * Shifts today by the given number of days with Calendar.add, which carries over month and
     * year ends, and formats the result in the given pattern: dd/MM/yyyy as the borrow screen
     * shows dates, and yyyy-MM-dd as the stored DueDate begins.
     */
    static String day(int daysFromToday, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** DueDate, Returned of each loan of the book with that Book ID. */
    static List<String> loansOf(String bookBarcode) {
        // Each entry reads DueDate|Returned|ContactName, with Returned 0 for an open loan and 1
        // once returned, so tests can check a loan with startsWith, contains("|0|") or endsWith.
        List<String> loans = new ArrayList<>();
        try (BookLibraryDatabase db = db(); Cursor c = db.getWritableDatabase().rawQuery(
                "SELECT DueDate, Returned, ContactName FROM BorrowBooksTable WHERE BookBarCode=?",
                new String[]{bookBarcode})) {
            while (c.moveToNext()) {
                loans.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getString(2));
            }
        }
        return loans;
    }

    /** Book names of the loan rows, sorted, after the loader or a filter has delivered. */
    static List<String> loanRows(RecyclerView list) throws InterruptedException {
        // The first row is taken as the column header, so a count of 1 means nothing has been
        // delivered yet. The loop polls up to 100 times at 20 ms, about two seconds, so an empty
        // result costs the full wait. It then drops the header and sorts the names so the checks
        // do not depend on row order.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 1; i++) {
            Thread.sleep(20);
            idle();
        }
        List<String> names = column(list, R.id.bookname);
        names.remove(0);
        Collections.sort(names);
        return names;
    }

    /** The scanner app's answer to a cancelled scan: RESULT_CANCELED with no data. */
    static void cancelScan(Activity activity) {
        // The fab2 click must have started an activity for result; the captured request is then
        // answered with RESULT_CANCELED and null data, and idle() lets the screen handle the
        // answer.
        activity.findViewById(R.id.fab2).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
    }

    /**
     * Every child of the layout is cast to TextView, so a layout holding any other view fails with
     * ClassCastException.
     */
    static List<String> lines(LinearLayout layout) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /**
     * Bob has one open loan due on a fixed day and one loan returned today; each header tap
     * filters the same list, first by due date, then by return date, then by a keyword in the book
     * name.
     */
    @Test
    public void a6_borrowersLoansWithDateAndKeywordFilters() throws Exception {
        int bob = addBorrower("Bob Brown", "6C", "B2");
        BookLibraryDatabase db = db();
        db.borrowBook(bob, addBook("Moon Tales", "K1"), "15/01/2030", 3, "[K1]Moon Tales", "K1", "Bob Brown 6C", false, "");
        db.borrowBook(bob, addBook("Sea Songs", "K2"), 3, "[K2]Sea Songs", "K2", "Bob Brown 6C", false, "");
        db.returnBookByBarcode("K2");
        db.close();
        ItemDetailActivity detail = openDetail(launcher(), "6C Bob Brown");
        detail.findViewById(R.id.fabBorrowBooks).performClick();
        BorrowBook2Activity loans = follow(detail, BorrowBook2Activity.class);
        RecyclerView list = loans.findViewById(R.id.borrowbooksview);
        assertEquals(List.of("[K1]Moon Tales", "[K2]Sea Songs"), loanRows(list));
        View header = list.getChildAt(0);

        header.findViewById(R.id.duedate).performClick();
        // The month argument 0 means January, since Calendar months count from zero, so this picks
        // the due date 15/01/2030 that was given to borrowBook above.
        pickDate(loans, 2030, 0, 15);
        assertEquals(List.of("[K1]Moon Tales"), loanRows(list));

        header.findViewById(R.id.returndate).performClick();
        // Filtering by return date with today's date leaves only Sea Songs, which was returned
        // during setup.
        Calendar today = Calendar.getInstance();
        pickDate(loans, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        assertEquals(List.of("[K2]Sea Songs"), loanRows(list));

        // The keyword prompt takes "moon" and matches Moon Tales regardless of case.
        header.findViewById(R.id.bookname).performClick();
        idle();
        answer("moon");
        assertEquals(List.of("[K1]Moon Tales"), loanRows(list));
    }

    /**
     * With numberofdays 5, maxBookNO 2 and pref_rounddueday set, Bob scans three books: K3 is
     * already lent to Alice and is refused, K1 and K2 are lent due five days out, and a later
     * session shows that his limit is reached.
     */
    @Test
    public void a7_borrowByScanningUsesLoanDaysAndMaxBooksAndRefusesLentBook() {
        installScanner();
        setPref("numberofdays", "5");
        setPref("maxBookNO", "2");
        setPref("pref_rounddueday", true);
        addBorrower("Bob Brown", "6C", "B2");
        int alice = addBorrower("Alice Green", "5A", "B1");
        addBook("Moon Tales", "K1");
        addBook("Sea Songs", "K2");
        BookLibraryDatabase db = db();
        db.borrowBook(alice, addBook("Star Maps", "K3"), 3, "[K3]Star Maps", "K3", "Alice Green 5A", false, "");
        db.close();
        ItemListActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(3); // Borrow books
        BorrowBookActivity borrow = follow(launcher, BorrowBookActivity.class);

        scan(borrow, R.id.fab2, "B2");
        assertEquals("Bob Brown 6C", text(borrow, R.id.txtBorrower));
        scan(borrow, R.id.fab2, "K3");
        scan(borrow, R.id.fab2, "K1");
        scan(borrow, R.id.fab2, "K2");
        // The expected text starts with the refusal message for K3, then one line per lent book
        // ending in the duedate label, a colon and the date five days from today.
        String due = borrow.getString(R.string.duedate) + ":" + day(5, "dd/MM/yyyy");
        assertEquals(borrow.getString(R.string.manual_borrower_thebookisalreadyborrowedbyothers)
                + "\n[K1]Moon Tales" + due + "\n[K2]Sea Songs" + due, text(borrow, R.id.layoutscanedbooktext));
        // K3 keeps only Alice's loan; the refused scan adds no row.
        assertEquals(1, loansOf("K3").size());
        String loan = loansOf("K1").get(0);
        // The stored due date is five days out at 23:59:59, which the test expects from
        // pref_rounddueday, and the loan is open and names Bob.
        assertTrue(loan, loan.startsWith(day(5, "yyyy-MM-dd") + " 23:59:59."));
        assertTrue(loan, loan.endsWith("|0|Bob Brown 6C"));
        assertEquals(1, loansOf("K2").size());

        // Two loans reach maxBookNO 2: a new session lists them and refuses more.
        shadowOf(launcher).clickMenuItem(3);
        BorrowBookActivity again = follow(launcher, BorrowBookActivity.class);
        scan(again, R.id.fab2, "B2");
        List<String> shown = lines(again.findViewById(R.id.layoutBookBorrowed));
        assertEquals(3, shown.size());
        assertEquals(again.getString(R.string.maxbookreach), shown.get(2));
        addBook("Rain Days", "K4");
        // K4 exists and is not lent, so the reached limit is the only reason it gets no loan.
        scan(again, R.id.fab2, "K4");
        assertEquals(0, loansOf("K4").size());
    }

    /**
     * A cancelled scan only raises the noscandata toast, and a borrower scanned before the
     * activity is recreated must still receive the next book, with his GlobalBorrowerID copied
     * into the loan row.
     */
    @Test
    public void a7_cancelledScanAndRecreatedScreenKeepTheBorrower() {
        installScanner();
        int bob = addBorrower("Bob Brown", "6C", "B2");
        addBook("Moon Tales", "K1");
        // Set directly in ContactTable so that the loan made below can be checked for carrying G7.
        try (BookLibraryDatabase db = db()) {
            db.getWritableDatabase().execSQL("UPDATE ContactTable SET GlobalBorrowerID=? WHERE _id=?", new Object[]{"G7", bob});
        }
        ItemListActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(3); // Borrow books
        // Built through a controller from the intent the launcher's menu started, so that
        // recreate() can rebuild the activity partway through.
        ActivityController<BorrowBookActivity> borrow = Robolectric.buildActivity(BorrowBookActivity.class,
                started(launcher, BorrowBookActivity.class)).setup();

        cancelScan(borrow.get());
        assertEquals(app().getString(R.string.noscandata), ShadowToast.getTextOfLatestToast());
        scan(borrow.get(), R.id.fab2, "B2");
        // Recreating the activity drops its views and instance, so the borrower must survive
        // through saved state for the K1 scan to be lent to Bob.
        borrow.recreate();
        scan(borrow.get(), R.id.fab2, "K1");
        assertEquals("Bob Brown 6C", text(borrow.get(), R.id.txtBorrower));
        try (BookLibraryDatabase db = db(); Cursor c = db.getWritableDatabase().rawQuery(
                "SELECT ContactName, GlobalBorrowerID FROM BorrowBooksTable WHERE BookBarCode=?", new String[]{"K1"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Bob Brown 6C|G7", c.getString(0) + "|" + c.getString(1));
        }
    }

    /**
     * ManualBorrowBookActivity lends by typed IDs: without a picked date the due date falls three
     * days out, a picked date is used as given, and lending the same book again is refused with
     * the status message.
     */
    @Test
    public void a8_manualBorrowWithAndWithoutPickedDueDate() {
        setPref("maxBookNO", "3");
        addBorrower("Bob Brown", "6C", "B2");
        addBook("Moon Tales", "K1");
        addBook("Sea Songs", "K2");
        ItemListActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(9); // Manual borrow
        ManualBorrowBookActivity manual = follow(launcher, ManualBorrowBookActivity.class);
        EditText bookId = manual.findViewById(R.id.txtBookID);
        ((EditText) manual.findViewById(R.id.txtBorrowerID)).setText("B2");

        bookId.setText("K1");
        manual.findViewById(R.id.fab).performClick();
        assertEquals("Bob Brown 6C-->[K1]Moon Tales", text(manual, R.id.txtStatus));
        assertTrue(loansOf("K1").get(0).startsWith(day(3, "yyyy-MM-dd")));

        manual.findViewById(R.id.btnSelectDueDate).performClick();
        // Month 0 is January, so the field reads 15/01/2030 and the K2 loan is stored with a due
        // date starting 2030-01-15.
        pickDate(manual, 2030, 0, 15);
        assertEquals("15/01/2030", text(manual, R.id.txtDueDate));
        bookId.setText("K2");
        manual.findViewById(R.id.fab).performClick();
        assertEquals("Bob Brown 6C-->[K2]Sea Songs", text(manual, R.id.txtStatus));
        assertTrue(loansOf("K2").get(0).startsWith("2030-01-15"));

        // K2 is still in the field and already lent to Bob, and maxBookNO 3 leaves room for a
        // third loan, so the refusal comes from the book being out.
        manual.findViewById(R.id.fab).performClick();
        assertEquals(manual.getString(R.string.manual_borrower_thebookisalreadyborrowedbyothers),
                text(manual, R.id.txtStatus));
    }

    /**
     * ReturnBooksActivity finds a book's open loan by its scanned Book ID and marks it returned,
     * while a cancelled scan leaves the loan open.
     */
    @Test
    public void a9_returnByScanningReturnsTheBooksOpenLoans() {
        installScanner();
        int bob = addBorrower("Bob Brown", "6C", "B2");
        BookLibraryDatabase db = db();
        db.borrowBook(bob, addBook("Moon Tales", "K1"), 3, "[K1]Moon Tales", "K1", "Bob Brown 6C", false, "");
        db.close();
        ItemListActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(4); // Return books
        ReturnBooksActivity returns = follow(launcher, ReturnBooksActivity.class);

        cancelScan(returns);
        assertEquals(returns.getString(R.string.noscandata), ShadowToast.getTextOfLatestToast());
        assertTrue(loansOf("K1").get(0).contains("|0|"));
        scan(returns, R.id.fab2, "K1");
        // The count of returned loans comes before the success text, and each returned loan is
        // listed as [n]-book--borrower.
        assertEquals("1" + returns.getString(R.string.borrowbookrecordsuccess), text(returns, R.id.txtBorrower));
        assertEquals("[1]-[K1]Moon Tales--Bob Brown 6C", text(returns, R.id.layoutscanedbooktext));
        assertTrue(loansOf("K1").get(0).contains("|1|"));
    }

    /**
     * Moon Tales was lent to Bob and returned today, then lent to Alice, and Sea Songs is out with
     * Bob. The current-loan buttons show only open loans, and the all-loan buttons add returned
     * ones with their return date.
     */
    @Test
    public void a10_bookBorrowersAndBorrowersBooksListCurrentAndAllLoans() {
        int bob = addBorrower("Bob Brown", "6C", "B2");
        int alice = addBorrower("Alice Green", "5A", "B1");
        int moon = addBook("Moon Tales", "K1");
        int sea = addBook("Sea Songs", "K2");
        BookLibraryDatabase db = db();
        db.borrowBook(bob, moon, "10/01/2030", 3, "[K1]Moon Tales", "K1", "Bob Brown 6C", false, "");
        db.returnBookByBarcode("K1");
        db.borrowBook(alice, moon, "15/01/2030", 3, "[K1]Moon Tales", "K1", "Alice Green 5A", false, "");
        db.borrowBook(bob, sea, "20/01/2030", 3, "[K2]Sea Songs", "K2", "Bob Brown 6C", false, "");
        db.close();
        // The return date as the book-borrowers screen prints it, dd/MM/yy; it is today because K1
        // is returned during setup.
        String returned = day(0, "dd/MM/yy");

        BookBorrowersActivity book = Robolectric.buildActivity(BookBorrowersActivity.class,
                new Intent(app(), BookBorrowersActivity.class)
                        .putExtra("item_id", String.valueOf(moon))).setup().get();
        // Each line reads borrower id|name and class|due date as dd/MM/yy, and a returned loan
        // gets its return date appended.
        book.findViewById(R.id.btnGetBorrowers).performClick();
        assertEquals(List.of(alice + "|Alice Green 5A|15/01/30"), lines(book.findViewById(R.id.layoutBorrowers)));
        // each press shows only its own result, and a book never lent shows none
        book.findViewById(R.id.btnGetAllBorrowers).performClick();
        assertEquals(List.of(bob + "|Bob Brown 6C|10/01/30|" + returned, alice + "|Alice Green 5A|15/01/30"),
                lines(book.findViewById(R.id.layoutBorrowers)));
        ((EditText) book.findViewById(R.id.editText)).setText(String.valueOf(addBook("Star Maps", "K3")));
        book.findViewById(R.id.btnGetAllBorrowers).performClick();
        assertEquals(List.of(), lines(book.findViewById(R.id.layoutBorrowers)));
        // an id too long for a number matches no book
        ((EditText) book.findViewById(R.id.editText)).setText("12345678901");
        // 12345678901 is above Integer.MAX_VALUE, 2147483647, and both buttons are expected to
        // answer it with no lines rather than fail.
        book.findViewById(R.id.btnGetBorrowers).performClick();
        assertEquals(List.of(), lines(book.findViewById(R.id.layoutBorrowers)));
        book.findViewById(R.id.btnGetAllBorrowers).performClick();
        assertEquals(List.of(), lines(book.findViewById(R.id.layoutBorrowers)));

        // Same pair of buttons for a borrower's books: pressing the current-loans button and then
        // the all-loans button leaves only the second result, Bob's two loans.
        UserBorrowedBooksActivity user = Robolectric.buildActivity(UserBorrowedBooksActivity.class,
                new Intent(app(), UserBorrowedBooksActivity.class)
                        .putExtra("item_id", String.valueOf(bob))).setup().get();
        user.findViewById(R.id.btnGetUserBook).performClick();
        user.findViewById(R.id.btnGetAllUserBook).performClick();
        List<String> shown = lines(user.findViewById(R.id.layoutBorrowedBooks));
        assertEquals(2, shown.size());
        // An all-loans line reads book id|name|due date and time|return date and time, with \S+
        // standing for each time part; Sea Songs is still out and is checked only up to its due
        // day.
        assertTrue(shown.get(0), shown.get(0).matches(moon + "\\|\\[K1\\]Moon Tales\\|2030-01-10 \\S+\\|" + day(0, "yyyy-MM-dd") + " \\S+"));
        assertTrue(shown.get(1), shown.get(1).startsWith(sea + "|[K2]Sea Songs|2030-01-20 "));
        ((EditText) user.findViewById(R.id.editText)).setText(String.valueOf(alice));
        // Alice's only current loan is Moon Tales, due on the date it was lent to her with.
        user.findViewById(R.id.btnGetUserBook).performClick();
        shown = lines(user.findViewById(R.id.layoutBorrowedBooks));
        assertEquals(1, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith(moon + "|[K1]Moon Tales|2030-01-15 "));
        ((EditText) user.findViewById(R.id.editText)).setText("12345678901");
        // The same out-of-range id as for books gets the same empty answer from both buttons.
        user.findViewById(R.id.btnGetUserBook).performClick();
        assertEquals(List.of(), lines(user.findViewById(R.id.layoutBorrowedBooks)));
        user.findViewById(R.id.btnGetAllUserBook).performClick();
        assertEquals(List.of(), lines(user.findViewById(R.id.layoutBorrowedBooks)));
    }
}
