package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.BooksTest.addBook;
import static com.alnodex.free.booklibrary.BooksTest.column;
import static com.alnodex.free.booklibrary.BooksTest.find;
import static com.alnodex.free.booklibrary.BooksTest.follow;
import static com.alnodex.free.booklibrary.BooksTest.idle;
import static com.alnodex.free.booklibrary.BooksTest.list;
import static com.alnodex.free.booklibrary.BooksTest.stored;
import static com.alnodex.free.booklibrary.BooksTest.tapMenu;
import static com.alnodex.free.booklibrary.BooksTest.text;
import static com.alnodex.free.booklibrary.BooksTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job B6: categories, on a large screen where a category's books show beside the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h700dp-land")
public class CategoriesTest {

    static void answer(String typed) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(typed);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void b6_listAddRefreshRenameAndBooksOfCategory() throws Exception {
        BookLibraryDatabase db = new BookLibraryDatabase(RuntimeEnvironment.getApplication());
        db.insertBookCategory("Poetry");
        db.close();
        long book = addBook("Ocean Tales", "B-001", "Poetry");
        addBook("Mountain Songs", "B-002", "History");

        ItemListActivity launcher = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        tapMenu(launcher, R.id.toolbar, R.string.menu_categories);
        CategoryActivity categories = follow(launcher, CategoryActivity.class);
        View root = categories.getWindow().getDecorView();
        assertEquals(List.of("Poetry"), column(list(root, R.id.item_list), R.id.content));

        categories.findViewById(R.id.fab).performClick();
        idle();
        answer("History");
        assertEquals(text(R.string.category_newone_created), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("History", "Poetry"), column(list(root, R.id.item_list), R.id.content));

        db = new BookLibraryDatabase(RuntimeEnvironment.getApplication());
        db.insertBookCategory("Art");
        db.close();
        categories.findViewById(R.id.fab2).performClick();
        idle();
        assertEquals(List.of("Art", "History", "Poetry"), column(list(root, R.id.item_list), R.id.content));

        categories.findViewById(R.id.fab3).performClick();
        list(root, R.id.item_list).getChildAt(2).performClick();
        idle();
        answer("Verse");
        assertEquals(List.of("Art", "History", "Verse"), column(list(root, R.id.item_list), R.id.content));
        assertEquals("Verse", stored("category", book));

        categories.findViewById(R.id.fab3).performClick();
        list(root, R.id.item_list).getChildAt(2).performClick();
        idle();
        // Header row with the column titles, then the one book of the category.
        waitFor(() -> list(root, R.id.bookview).getChildCount() == 2);
        RecyclerView books = list(root, R.id.bookview);
        assertEquals(List.of(text(R.string.hint_book_name), "Ocean Tales"), column(books, R.id.bookname));
        assertEquals(List.of(text(R.string.hint_book_author), ""), column(books, R.id.author));
    }
}
