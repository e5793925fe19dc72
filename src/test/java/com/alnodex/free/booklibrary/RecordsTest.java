/*
 * Exercises the all-loans screen and the overdue list against loans written straight into the
 * database. threeLoans seeds two borrowers and three loans through loan. openAllRecords follows
 * the launcher menu and builds the screen from the intent it started, returning the controller so
 * that tests can pause, resume or recreate it. assertRows polls because the rows come from a
 * loader, reading each row below the header through rows, while row and header find the views to
 * tap. The tests cover the return dialog, the header's date and keyword filters, the two floating
 * buttons and the overdue list's links to the borrower and book screens.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.answer;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.find;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.launcher;
import static com.alnodex.free.booklibrary.Screens.layout;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.pickDate;
import static com.alnodex.free.booklibrary.Screens.started;
import static com.alnodex.free.booklibrary.Screens.tapMenu;
import static com.alnodex.free.booklibrary.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** All loans and overdue books, from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * One handle, shared by the seeding helpers and the overdue test.
     */
    private final BookLibraryDatabase db = db();

    /** Ann borrowed Atlas (returned 3 days late), Bob has Birds and Ann has Comets open. */
    private void threeLoans() {
        // Inserted before any loan, so that the loans' contact ids 1 and 2 point at these two
        // borrowers.
        db.insertContact(new Borrower(0, "B1", "Ann Lee", "", "5A"));
        db.insertContact(new Borrower(0, "B2", "Bob Ray", "", "5B"));
        // Atlas comes back three days after it was due, which the details dialog later shows as 3.
        // The other two loans stay open.
        loan(1, 1, 1, "Atlas", "Ann Lee", "2024-01-05 09:00:00", "2024-01-10 10:00:00.000", "2024-01-13 12:00:00.000");
        loan(2, 2, 2, "Birds", "Bob Ray", "2024-02-01 09:00:00", "2024-02-08 10:00:00.000", null);
        loan(3, 1, 3, "Comets", "Ann Lee", "2024-03-01 09:00:00", "2024-03-09 10:00:00.000", null);
    }

    private void loan(int id, int contactId, int bookId, String book, String contact, String created,
                      String due, String returned) {
        // The returned flag follows whether a return date was given. The barcode is "BC" plus the
        // book id, so book 2 gets "BC2".
        BorrowRecord r = new BorrowRecord(id, contactId, bookId, book, contact, due, returned, returned != null, "BC" + bookId);
        // The created date is set apart from the constructor; the created-before filter depends on
        // it.
        r.setCreatedDate(created);
        db.insertBorrowRecord(r);
    }

    @Test
    public void allRecordsReturnsAnOpenLoanAndShowsAReturnedOne() throws Exception {
        threeLoans();
        ActivityController<AllBorrowBookRecordsActivity> screen = openAllRecords();
        AllBorrowBookRecordsActivity records = screen.get();
        // The list shows due and return dates as dd/MM/yy, and open loans show an empty return
        // date.
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|",
                "1|Atlas|Ann Lee|10/01/24|13/01/24");
        // Below the header, each row has the id of its own loan.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) records.findViewById(R.id.borrowbooksview)).getAdapter();
        // Position 0 is the header, so adapter positions 1 to 3 map to loans 3, 2 and 1.
        assertEquals(List.of(3L, 2L, 1L), List.of(adapter.getItemId(1), adapter.getItemId(2), adapter.getItemId(3)));

        // An open loan opens the return dialog; "Return now" returns it.
        row(records, "2").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Birds", text(dialog, R.id.txtBook));
        assertEquals("Bob Ray", text(dialog, R.id.txtContact));
        // The dialog shows the due time in the longer dd/MM/yyyy HH:mm form, while the list shows
        // only dd/MM/yy.
        assertEquals("08/02/2024 10:00", text(dialog, R.id.txtDueDate));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.bookreturned), ShadowToast.getTextOfLatestToast());
        assertEquals("1", column("SELECT Returned FROM BorrowBooksTable WHERE _id=2"));
        // Coming back to the screen reloads the list: the loan shows today as its return date.
        screen.pause().resume();
        // Today's date is computed in the list's format, so the check holds whatever day the test
        // runs.
        String today = new SimpleDateFormat("dd/MM/yy").format(new Date());
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|" + today,
                "1|Atlas|Ann Lee|10/01/24|13/01/24");

        // A returned loan opens its details, with the days it came back late.
        row(records, "1").performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Atlas", text(dialog, R.id.txtBook));
        assertEquals("13/01/2024 12:00", text(dialog, R.id.txtReturnDate));
        // Three days between the due and return dates, as seeded in threeLoans.
        assertEquals("3", text(dialog, R.id.txtDaysOverdue));
    }

    @Test
    public void allRecordsHeaderFiltersByDatesAndKeywords() throws Exception {
        threeLoans();
        ActivityController<AllBorrowBookRecordsActivity> screen = openAllRecords();
        AllBorrowBookRecordsActivity records = screen.get();
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|",
                "1|Atlas|Ann Lee|10/01/24|13/01/24");

        // The open picker keeps its column when the screen is recreated.
        header(records, R.id.duedate).performClick();
        records = screen.recreate().get();
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|",
                "1|Atlas|Ann Lee|10/01/24|13/01/24");
        // Months count from 0, so month 1 with day 8 matches only loan 2's due date.
        pickDate(records, 2024, 1, 8);
        assertRows(records, "2|Birds|Bob Ray|08/02/24|");

        header(records, R.id.returndate).performClick();
        // Month 0 with day 13 matches loan 1's return date, and the open loans have none to match.
        pickDate(records, 2024, 0, 13);
        assertRows(records, "1|Atlas|Ann Lee|10/01/24|13/01/24");

        header(records, R.id.bookname).performClick();
        // A fragment inside the title is enough, so "omet" keeps only Comets.
        answer("omet");
        assertRows(records, "3|Comets|Ann Lee|09/03/24|");

        header(records, R.id.contactname).performClick();
        answer("Bob");
        assertRows(records, "2|Birds|Bob Ray|08/02/24|");
    }

    @Test
    public void allRecordsFabsDeleteReturnedAfterTickAndListCreatedBefore() throws Exception {
        threeLoans();
        AllBorrowBookRecordsActivity records = openAllRecords().get();
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|",
                "1|Atlas|Ann Lee|10/01/24|13/01/24");

        // The second button asks for a date and lists loans created before it. A day in the middle
        // of the second month keeps loans 1 and 2, now in ascending order, and drops loan 3.
        records.findViewById(R.id.fab2).performClick();
        pickDate(records, 2024, 1, 15);
        assertRows(records, "1|Atlas|Ann Lee|10/01/24|13/01/24", "2|Birds|Bob Ray|08/02/24|");

        // Without the tick nothing is deleted; with it, the returned loan goes and the list reloads.
        records.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming without the tick leaves all three loans in place.
        assertEquals("3", column("SELECT COUNT(*) FROM BorrowBooksTable"));
        records.findViewById(R.id.fab).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first CheckBox, found in its view tree, is the tick that allows deleting
        // returned loans.
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Loan 1 was the only returned loan, so it goes; the list reloads without the
        // created-before filter.
        assertRows(records, "3|Comets|Ann Lee|09/03/24|", "2|Birds|Bob Ray|08/02/24|");
        assertEquals("2", column("SELECT COUNT(*) FROM BorrowBooksTable"));
    }

    @Test
    public void dueBooksListsOverdueLoansAndOpensBorrowerAndBook() throws Exception {
        // The row ids returned here are what the borrower and book screens must receive as
        // item_id.
        long contactId = db.insertContact(new Borrower(0, "B1", "Ann Lee", "", "5A"));
        BookRecord book = new BookRecord(0, "Atlas", "");
        book.setBookId("BK1");
        long bookId = db.insertBook(book);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
        // Due five days and two hours ago, so it is more than five whole days late and the dialog
        // shows 5.
        String fiveDaysAgo = f.format(new Date(now - 5 * day - 2 * 3600 * 1000));
        loan(1, (int) contactId, (int) bookId, "Atlas", "Ann Lee", "2024-01-01 09:00:00", fiveDaysAgo, null);
        // Loan 2 falls due tomorrow and loan 3 was returned, so neither is overdue. Their book ids
        // 7 and 8 need no rows.
        loan(2, (int) contactId, 7, "Birds", "Ann Lee", "2024-01-01 09:00:00", f.format(new Date(now + day)), null);
        loan(3, (int) contactId, 8, "Comets", "Ann Lee", "2024-01-01 09:00:00", "2024-01-10 10:00:00.000",
                "2024-01-13 12:00:00.000");

        DueBooksActivity due = open(R.string.menu_bookdue, DueBooksActivity.class);
        RecyclerView list = due.findViewById(R.id.item_list);
        // Laid out so the rows are bound. This list has no header, so its only child is the single
        // overdue loan.
        layout(list);
        assertEquals(1, list.getChildCount());
        assertEquals("Atlas,Ann Lee", text(list.getChildAt(0), R.id.content));

        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5", text(dialog, R.id.txtDaysOverdue));
        // The button starts the borrower screen with the contact's row id as a string extra.
        dialog.findViewById(R.id.btnContact).performClick();
        Intent intent = started(due, ItemDetailActivity.class);
        assertEquals(String.valueOf(contactId), intent.getStringExtra("item_id"));
        // Built from that very intent, the borrower screen must show the borrower's name.
        Activity borrower = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        assertTrue(shows(borrower.getWindow().getDecorView(), "Ann Lee"));

        // The dialog is closed by then, so the row is tapped again for the book button.
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBook).performClick();
        intent = started(due, BookDetailActivity.class);
        assertEquals(String.valueOf(bookId), intent.getStringExtra("item_id"));
        Activity bookScreen = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        assertTrue(shows(bookScreen.getWindow().getDecorView(), "Atlas"));
    }

    // --- the app's own screens ---

    private ActivityController<AllBorrowBookRecordsActivity> openAllRecords() {
        ItemListActivity launcher = launcher();
        tapMenu(launcher, R.id.toolbar, R.string.menu_allrecords);
        // The menu tap only records an intent, and the screen is built from it here.
        return Robolectric.buildActivity(AllBorrowBookRecordsActivity.class,
                started(launcher, AllBorrowBookRecordsActivity.class)).setup();
    }

    /** Waits for the loader, then checks the rows below the header as "id|book|borrower|due|returned". */
    private void assertRows(AllBorrowBookRecordsActivity records, String... expected) throws InterruptedException {
        List<String> rows = rows(records);
        // Up to 300 tries of 10 ms, idling the main looper each time, so that the loader's result
        // gets delivered. The final assert then reports the last rows seen.
        for (int i = 0; i < 300 && !rows.equals(List.of(expected)); i++) {
            Thread.sleep(10);
            idle();
            rows = rows(records);
        }
        assertEquals(List.of(expected), rows);
    }

    private List<String> rows(AllBorrowBookRecordsActivity records) {
        RecyclerView list = records.findViewById(R.id.borrowbooksview);
        layout(list);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            rows.add(text(v, R.id.itemid) + "|" + text(v, R.id.bookname) + "|" + text(v, R.id.contactname)
                    + "|" + text(v, R.id.duedate) + "|" + text(v, R.id.returndate));
        }
        return rows;
    }

    /**
     * The list must already be laid out, as assertRows leaves it, or no row is bound and the
     * AssertionError is thrown.
     */
    private View row(AllBorrowBookRecordsActivity records, String id) {
        RecyclerView list = records.findViewById(R.id.borrowbooksview);
        for (int i = 1; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.itemid).equals(id)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + id);
    }

    private View header(AllBorrowBookRecordsActivity records, int column) {
        RecyclerView list = records.findViewById(R.id.borrowbooksview);
        // Child 0 is the header row, whose column views open the filters.
        return list.getChildAt(0).findViewById(column);
    }

    // --- small helpers ---

    static boolean shows(View v, String s) {
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
            }
        }
        return false;
    }
}
