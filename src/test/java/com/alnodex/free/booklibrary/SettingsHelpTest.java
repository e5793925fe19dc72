/*
 * Drives the app's settings, about and help screens under Robolectric through the shared Screens
 * helpers. Those helpers open screens, lay out lists and run queued main-thread work. The settings
 * test changes preferences by tapping their rows through the private tap and type helpers. It
 * makes every change first, so the about, records, borrower and book screens opened afterwards are
 * built with the new values. The help test walks all topic rows in order and checks that each
 * opens its own page. It then rebuilds the screen and checks that the last page opened is still
 * shown.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.find;
import static com.alnodex.free.booklibrary.Screens.follow;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.launcher;
import static com.alnodex.free.booklibrary.Screens.layout;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.started;
import static com.alnodex.free.booklibrary.Screens.tapMenu;
import static com.alnodex.free.booklibrary.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** Settings, about and help, from the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    @Test
    public void settingsHoldEveryKeyTheAppReadsAndItsReadersFollowThem() throws Exception {
        PreferencesActivity settings = open(R.string.menu_pref, PreferencesActivity.class);
        // Each pair is a key other screens read and the class its preference must have. If a key
        // is missing, findPreference returns null and the getClass call fails with a
        // NullPointerException instead of a readable assertion.
        Object[][] keys = {
                {"font_preference", ListPreference.class}, {"dateformat_preference", ListPreference.class},
                {"numberofdays", EditTextPreference.class}, {"maxBookNO", EditTextPreference.class},
                {"pref_rounddueday", CheckBoxPreference.class}, {"pref_bookviewshowothername", CheckBoxPreference.class},
                {"pref_notshowfirstname", CheckBoxPreference.class}, {"pref_disableEditMode", CheckBoxPreference.class},
                {"pref_usepicforexport", CheckBoxPreference.class}, {"pref_contact_customfield1", EditTextPreference.class},
                {"pref_contact_customfield2", EditTextPreference.class}, {"pref_book_customfield1", EditTextPreference.class}};
        for (Object[] k : keys) {
            // The key is the failure message, so a wrong class names the preference at fault.
            assertEquals((String) k[0], k[1], settings.findPreference((String) k[0]).getClass());
        }
        // Entry values are what the preference stores, so the screens that read it match on these
        // strings and not on the displayed labels.
        assertArrayEquals(new String[]{"Small", "Medium", "Large"},
                ((ListPreference) settings.findPreference("font_preference")).getEntryValues());
        assertArrayEquals(new String[]{"dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd"},
                ((ListPreference) settings.findPreference("dateformat_preference")).getEntryValues());

        // The screen has its title, and the text settings show their values.
        assertEquals(text(R.string.menu_pref), find(settings.getWindow().getDecorView(), Toolbar.class).getTitle());
        // Before any change, the day-count preference shows its stored value "3" as its summary.
        assertEquals("3", settings.findPreference("numberofdays").getSummary());

        // The user picks a large font and a year-first date format on the screen.
        tap(settings, "font_preference");
        // tap has already run idle, so the latest alert dialog is the list this tap opened. Item 2
        // is the third entry value, Large.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        tap(settings, "dateformat_preference");
        // Item 2 of the date list is the year-first pattern.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // type confirms the dialog, so the text is stored before the later screens read it.
        type(settings, "pref_contact_customfield1", "Tutor");
        type(settings, "pref_book_customfield1", "Lent to");
        // The summary follows the confirmed text at once, without reopening the screen.
        assertEquals("Lent to", settings.findPreference("pref_book_customfield1").getSummary());
        // A checkbox row toggles on its own tap and opens no dialog.
        tap(settings, "pref_bookviewshowothername");

        // Font size: the About text takes the Large theme's 20sp.
        AboutActivity about = open(R.string.menu_about, AboutActivity.class);
        // The fragment's root view is the TextView itself, so the cast holds.
        TextView aboutText = (TextView) about.getSupportFragmentManager()
                .findFragmentById(R.id.item_detail_container).getView();
        // TextView reports its size in pixels, so 20sp is converted with this screen's density;
        // 0.01 allows for float rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                about.getResources().getDisplayMetrics()), aboutText.getTextSize(), 0.01f);

        // Date format: All records shows the due date year first.
        BookLibraryDatabase db = db();
        // The list is checked only once it holds two items, and this record's row is then child 1.
        db.insertBorrowRecord(new BorrowRecord(1, 1, 1, "Atlas", "Ann Lee", "2024-01-10 10:00:00.000", null, false, "BC1"));
        AllBorrowBookRecordsActivity records = open(R.string.menu_allrecords, AllBorrowBookRecordsActivity.class);
        RecyclerView list = records.findViewById(R.id.borrowbooksview);
        // The adapter fills in later, so the loop polls up to 300 times, 10 ms apart (about three
        // seconds), running queued work each round. If the count never reaches 2, it falls through
        // and the check below fails on the missing row.
        for (int i = 0; i < 300 && list.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        // A RecyclerView creates its child views only after a layout pass; without one, getChildAt
        // returns null.
        layout(list);
        assertEquals("24-01-10", text(list.getChildAt(1), R.id.duedate));

        // Custom field labels: the borrower's and the book's screens name their fields as set.
        db.insertContact(new Borrower(0, "B1", "Ann Lee", "", "5A"));
        BookRecord book = new BookRecord(0, "Atlas", "");
        book.setBookId("BK1");
        // The other name that the checkbox tapped above makes the book screen's title show.
        book.setChineseName("Weltatlas");
        db.insertBook(book);
        Activity launcher = launcher();
        list = launcher.findViewById(R.id.item_list);
        layout(list);
        // The click starts the borrower's detail screen; follow builds the activity that was
        // started from the launcher.
        list.getChildAt(0).performClick();
        Activity borrower = follow(launcher, ItemDetailActivity.class);
        assertEquals("Tutor", text(borrower, R.id.lblTeacher));
        Activity books = open(R.string.menu_books, BookListActivity.class);
        list = books.findViewById(R.id.item_list);
        layout(list);
        list.getChildAt(0).performClick();
        Activity bookScreen = follow(books, BookDetailActivity.class);
        assertEquals("Lent to", text(bookScreen, R.id.lblBookCustomField1));
        // Other name: the book screen's title shows the book's other name.
        assertEquals("Weltatlas", ((CollapsingToolbarLayout) bookScreen.findViewById(R.id.toolbar_layout)).getTitle());
    }

    /**
     * Checks the whole About text, so any extra or missing words fail the test.
     */
    @Test
    public void aboutShowsAppNameAndVersion() {
        AboutActivity about = open(R.string.menu_about, AboutActivity.class);
        // The page's root view is the text itself, with no layout around it.
        View page = about.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
        assertEquals("Book Library 1.0", ((TextView) page).getText().toString());
    }

    @Test
    public void helpOpensItsOwnPageForEachOfThe23Topics() {
        ItemListActivity launcher = launcher();
        tapMenu(launcher, R.id.toolbar, R.string.menu_help);
        // tapMenu only records the started intent; the screen is built from it, and the controller
        // is kept so the activity can be recreated at the end.
        ActivityController<HelpActivity> screen =
                Robolectric.buildActivity(HelpActivity.class, started(launcher, HelpActivity.class)).setup();
        HelpActivity help = screen.get();
        // Listed in the adapter's row order: entry i pairs the title of row i with the page text
        // it must open.
        int[][] topics = {
                {R.string.help_title_iconsandmeaning, R.string.helptext_icons},
                {R.string.help_quickstart, R.string.helptext_quickstart},
                {R.string.help_title_addacontact, R.string.helptext_addcontact},
                {R.string.help_title_editexistingcontact, R.string.helptext_editcontact},
                {R.string.help_title_delcontact, R.string.helptext_deletecontact},
                {R.string.help_title_searchcontacts, R.string.helptext_searchcontact},
                {R.string.help_title_addbook, R.string.helptext_addbook},
                {R.string.help_title_editbook, R.string.helptext_editbook},
                {R.string.help_title_addbookcategory, R.string.helptext_addcategory},
                {R.string.help_title_changebookcategory, R.string.helptext_changecategory},
                {R.string.help_title_searchbooks, R.string.helptext_searchbook},
                {R.string.help_title_borrowbooks, R.string.helptext_borrowbooks},
                {R.string.help_title_borrowbooksnoscanning, R.string.helptext_manualborrow},
                {R.string.help_title_returnbooks, R.string.helptext_returnbook},
                {R.string.help_title_duebooks, R.string.helptext_duebooks},
                {R.string.help_title_changesetting, R.string.helptext_changeappsettings},
                {R.string.help_title_allborrowrecord, R.string.helptext_allrecords},
                {R.string.filterallbook_usingduedateandreturndate, R.string.helptext_filterrecordusingdates},
                {R.string.filterallbook_usingkeyword, R.string.helptext_filterrecordusingkeyword},
                {R.string.help_globalsearch, R.string.helptext_globalsearch},
                {R.string.raisebug, R.string.helptext_raisebugs},
                {R.string.help_title_usedemo, R.string.helptext_usedemo},
                {R.string.help_datatransfer1, R.string.helptext_datatransfer}};
        RecyclerView list = help.findViewById(R.id.item_list);
        layout(list);
        // 23 here must match both the table above and the loop bound below.
        assertEquals(23, list.getAdapter().getItemCount());
        Set<String> pages = new HashSet<>();
        for (int i = 0; i < 23; i++) {
            // Rows off screen have no view holder until scrolled to and laid out, so
            // findViewHolderForAdapterPosition would otherwise return null.
            list.scrollToPosition(i);
            layout(list);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(text(topics[i][0]), text(row, R.id.content));
            row.performClick();
            // idle runs the fragment change the click started before the detail container is read.
            idle();
            View page = help.getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
            // A page with no TextView yields an empty string, so the assertion reports the topic's
            // title instead of throwing a NullPointerException.
            String shown = find(page, TextView.class) == null ? "" : find(page, TextView.class).getText().toString();
            assertEquals(text(topics[i][0]), text(topics[i][1]), shown);
            pages.add(shown);
        }
        // 23 distinct texts show that no two topics open the same page.
        assertEquals(23, pages.size());

        // Turning the device rebuilds the screen; the page shown stays.
        View page = screen.recreate().get().getSupportFragmentManager().findFragmentById(R.id.item_detail_container).getView();
        assertEquals(text(R.string.helptext_datatransfer), find(page, TextView.class).getText().toString());
    }

    /** Types a text into this preference's dialog and confirms it. */
    private static void type(PreferencesActivity settings, String key, String value) {
        // The dialog has to be open first; getEditText is the field inside that dialog.
        tap(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
        // The positive button stores the typed text in the preference; idle then runs the work
        // that follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the row of this preference on the settings screen, as the user would. */
    private static void tap(PreferencesActivity settings, String key) {
        // The settings screen's ListView has rows only after layout, and getView below needs a
        // laid-out parent.
        ListView list = settings.getListView();
        layout(list);
        Preference p = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference object, so header and category rows
            // never match.
            if (list.getAdapter().getItem(i) == p) {
                // performItemClick with a freshly built row view delivers the click to the
                // screen's item listener, as a real tap does.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached when no row of this list holds the preference.
        throw new AssertionError("no row " + key);
    }
}
