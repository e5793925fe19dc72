/*
 * Drives the borrower screens under Robolectric and checks the results on screen, in toasts and in
 * the database. Each test seeds borrowers and loans through the database helpers, launches
 * ItemListActivity, and acts on its views or on activities followed from it. It then reads row
 * texts through rows(), the latest toast through toast() and the stored record through contact().
 * Loans matter here because a borrower who still holds a book cannot be deleted. Scan answers come
 * from the Screens helpers and from LoansTest.cancelScan, and the tests that scan call
 * installScanner() first.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.LoansTest.cancelScan;
import static com.alnodex.free.booklibrary.Screens.addBorrower;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.follow;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.installScanner;
import static com.alnodex.free.booklibrary.Screens.launcher;
import static com.alnodex.free.booklibrary.Screens.list;
import static com.alnodex.free.booklibrary.Screens.openDetail;
import static com.alnodex.free.booklibrary.Screens.scan;
import static com.alnodex.free.booklibrary.Screens.setPref;
import static com.alnodex.free.booklibrary.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The borrowers list, search, add, view/edit and delete, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class BorrowersTest {

    /**
     * Collects the content text of the rows in the launcher's item_list; a row reads class then
     * name, such as "5A Alice Green", and only the name once pref_notshowfirstname is true and the
     * list has been reloaded.
     */
    static List<String> rows(ItemListActivity launcher) {
        return column(list(launcher.getWindow().getDecorView(), R.id.item_list), R.id.content);
    }

    /**
     * Text of the most recent toast, so a check passes only if the expected message was the last
     * one shown.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** "Name|Barcode" of the stored borrower, or null when there is none. */
    static String contact(int id) {
        // try-with-resources closes the cursor and then the database; a deleted or never-stored id
        // leaves the cursor empty, so moveToFirst() fails and null comes back, which a5 uses to
        // prove removal.
        try (BookLibraryDatabase db = db(); Cursor c = db.queryContactById(id)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("Name")) + "|" + c.getString(c.getColumnIndex("Barcode")) : null;
        }
    }

    /**
     * The first load shows the one stored borrower; Bob is added after launch, so he appears only
     * after fab2 reloads the list, and by then the preference makes both rows show the name alone.
     */
    @Test
    public void a1_launcherListsBorrowersAndFab2Reloads() {
        addBorrower("Alice Green", "5A", "B1");
        ItemListActivity launcher = launcher();
        assertEquals(List.of("5A Alice Green"), rows(launcher));

        addBorrower("Bob Brown", "6C", "B2");
        setPref("pref_notshowfirstname", true);
        launcher.findViewById(R.id.fab2).performClick();
        idle();
        assertEquals(List.of("Alice Green", "Bob Brown"), rows(launcher));
    }

    /**
     * Filtering follows the query text without submitting it: the lowercase "bro" keeps only Bob
     * Brown, and clearing the query brings both rows back.
     */
    @Test
    public void a2_searchViewFiltersAsOneTypes() {
        addBorrower("Alice Green", "5A", "B1");
        addBorrower("Bob Brown", "6C", "B2");
        ItemListActivity launcher = launcher();
        idle();
        Toolbar toolbar = launcher.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        search.setQuery("bro", false);
        assertEquals(List.of("6C Bob Brown"), rows(launcher));
        search.setQuery("", false);
        assertEquals(2, rows(launcher).size());
    }

    /**
     * Walks AddContactActivity through its refusals: saving with no name, and then saving with
     * barcode B1, which Alice already holds, each raise a toast and keep the screen open; only the
     * unused barcode C9 saves and finishes it.
     */
    @Test
    public void a3_addBorrowerRefusesEmptyNameAndUsedBarcode() {
        installScanner();
        addBorrower("Alice Green", "5A", "B1");
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        ItemListActivity launcher = controller.get();
        launcher.findViewById(R.id.fab).performClick();
        AddContactActivity add = follow(launcher, AddContactActivity.class);

        add.findViewById(R.id.fab).performClick();
        assertEquals(add.getString(R.string.contact_must_have_names), toast());

        ((EditText) add.findViewById(R.id.txtLastname)).setText("Carol White");
        ((EditText) add.findViewById(R.id.txtClass)).setText("4B");
        // A cancelled scan must not clear the barcode already scanned into the field, so B1 is
        // still there for the duplicate check.
        scan(add, R.id.fab2, "B1");
        cancelScan(add);
        assertEquals("B1", text(add, R.id.txtBarcode));
        add.findViewById(R.id.fab).performClick();
        assertEquals(add.getString(R.string.error_contact_barcode_exist), toast());
        assertFalse(add.isFinishing());

        scan(add, R.id.fab2, "C9");
        add.findViewById(R.id.fab).performClick();
        assertEquals(add.getString(R.string.contact_added), toast());
        assertTrue(add.isFinishing());

        // Pausing and resuming the launcher reloads its list; the expected order follows the
        // names, Alice before Carol, not the classes.
        controller.pause().resume();
        assertEquals(List.of("5A Alice Green", "4B Carol White"), rows(launcher));
    }

    /**
     * Editing a borrower applies the same barcode rule as adding: taking Bob's B2 is refused,
     * while A7, kept through a cancelled scan, saves and reaches the database together with the
     * new name.
     */
    @Test
    public void a4_viewAndEditBorrowerRefusesUsedBarcodeAndReadOnlyHidesSaving() {
        installScanner();
        int alice = addBorrower("Alice Green", "5A", "B1");
        addBorrower("Bob Brown", "6C", "B2");
        ItemListActivity launcher = launcher();
        ItemDetailActivity detail = openDetail(launcher, "5A Alice Green");
        assertEquals("Alice Green", text(detail, R.id.txtLastname));

        ((EditText) detail.findViewById(R.id.txtLastname)).setText("Alice Grey");
        scan(detail, R.id.fab2, "B2");
        detail.findViewById(R.id.fab).performClick();
        assertEquals(detail.getString(R.string.error_contact_barcode_exist), toast());

        scan(detail, R.id.fab2, "A7");
        cancelScan(detail);
        detail.findViewById(R.id.fab).performClick();
        assertEquals(detail.getString(R.string.contact_updated), toast());
        assertEquals("Alice Grey|A7", contact(alice));

        // With pref_disableEditMode set, the detail opens read-only: both buttons are gone and the
        // name is shown in a view that is not an EditText.
        setPref("pref_disableEditMode", true);
        ItemDetailActivity readOnly = openDetail(launcher, "6C Bob Brown");
        assertEquals(View.GONE, readOnly.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, readOnly.findViewById(R.id.fab2).getVisibility());
        assertFalse(readOnly.findViewById(R.id.txtLastname) instanceof EditText);
        assertEquals("Bob Brown", text(readOnly, R.id.txtLastname));
    }

    /**
     * Bob holds a loan and Alice holds none, so the same delete button must refuse Bob with a
     * toast and no dialog, and remove Alice only after the confirmation dialog's positive button.
     */
    @Test
    public void a5_deleteIsRefusedWhileLoansExistElseConfirmedAndRemoved() {
        int alice = addBorrower("Alice Green", "5A", "B1");
        int bob = addBorrower("Bob Brown", "6C", "B2");
        BookLibraryDatabase db = db();
        BookRecord book = new BookRecord();
        book.setBookName("Moon Tales");
        book.setBookId("K1");
        int bookId = (int) db.insertBook(book);
        db.borrowBook(bob, bookId, 3, "[K1]Moon Tales", "K1", "Bob Brown 6C", false, "");
        db.close();
        // Built through a controller so the launcher can be paused and resumed later to reload its
        // list.
        ActivityController<ItemListActivity> controller = Robolectric.buildActivity(ItemListActivity.class).setup();
        ItemListActivity launcher = controller.get();

        // Read-only layout for Bob, editable for Alice: the button acts in both.
        setPref("pref_disableEditMode", true);
        ItemDetailActivity bobDetail = openDetail(launcher, "6C Bob Brown");
        bobDetail.findViewById(R.id.btnDelete).performClick();
        assertEquals(bobDetail.getString(R.string.couldnotdelete_borrower), toast());
        assertNull(ShadowDialog.getLatestDialog());

        setPref("pref_disableEditMode", false);
        ItemDetailActivity aliceDetail = openDetail(launcher, "5A Alice Green");
        aliceDetail.findViewById(R.id.btnDelete).performClick();
        // The latest dialog is the delete confirmation; pressing its positive button deletes the
        // record and finishes the detail screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(aliceDetail.isFinishing());
        assertNull(contact(alice));
        controller.pause().resume();
        assertEquals(List.of("6C Bob Brown"), rows(launcher));
    }

    /**
     * Two-pane: the launcher's row opens item_detail_horizontal_readonly beside the list, and
     * Due books' "borrower" button opens item_detail_horizontal; the delete button acts in both.
     */
    @Test
    @Config(qualifiers = "w900dp")
    public void a5_deleteButtonActsInTwoPaneDetails() {
        // Bob's open loan is what makes each delete attempt below end in the
        // couldnotdelete_borrower toast.
        int bob = addBorrower("Bob Brown", "6C", "B2");
        BookLibraryDatabase db = db();
        db.borrowBook(bob, 1, -3, "[K1]Moon Tales", "K1", "Bob Brown 6C", false, "");
        db.close();
        ItemListActivity launcher = launcher();
        // At w900dp the detail is shown inside the launcher next to the list, so the detail's
        // views are looked up on the launcher itself.
        list(launcher.getWindow().getDecorView(), R.id.item_list).getChildAt(0).performClick();
        idle();
        assertEquals("Bob Brown", text(launcher, R.id.txtLastname));
        launcher.findViewById(R.id.btnDelete).performClick();
        assertEquals(launcher.getString(R.string.couldnotdelete_borrower), toast());

        // Clearing toasts here means the last check can only pass on a toast raised by the Due
        // books screen, not on the earlier one.
        ShadowToast.reset();
        shadowOf(launcher).clickMenuItem(5); // Due books
        DueBooksActivity due = follow(launcher, DueBooksActivity.class);
        list(due.getWindow().getDecorView(), R.id.item_list).getChildAt(0).performClick();
        // Clicking the loan's row opens a dialog; its contact button loads the borrower's editable
        // detail into the Due books screen, where the delete button must refuse too.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnContact).performClick();
        idle();
        assertTrue(due.findViewById(R.id.txtLastname) instanceof EditText);
        due.findViewById(R.id.btnDelete).performClick();
        assertEquals(due.getString(R.string.couldnotdelete_borrower), toast());
    }
}
