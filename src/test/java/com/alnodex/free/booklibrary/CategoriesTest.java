/*
 * Checks the category screen in a large landscape configuration, where a category's books open in
 * a pane beside the category list. One test seeds a category and two books, then adds a category
 * through the fab prompt, reloads after a direct insert with fab2, and renames a category through
 * fab3 and a row click. It finally lists one category's books and checks both the screen and the
 * stored book.
 */
package com.alnodex.free.booklibrary;

import static com.alnodex.free.booklibrary.Screens.addBook;
import static com.alnodex.free.booklibrary.Screens.answer;
import static com.alnodex.free.booklibrary.Screens.column;
import static com.alnodex.free.booklibrary.Screens.db;
import static com.alnodex.free.booklibrary.Screens.idle;
import static com.alnodex.free.booklibrary.Screens.list;
import static com.alnodex.free.booklibrary.Screens.open;
import static com.alnodex.free.booklibrary.Screens.stored;
import static com.alnodex.free.booklibrary.Screens.text;
import static com.alnodex.free.booklibrary.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Categories, on a large screen where a category's books show beside the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h700dp-land")
public class CategoriesTest {

    @Test
    public void b6_listAddRefreshRenameAndBooksOfCategory() throws Exception {
        BookLibraryDatabase db = db();
        db.insertBookCategory("Poetry");
        db.close();
        // At this point History is only the category of a book, not a stored category, so the
        // first list shows Poetry alone.
        long book = addBook("Ocean Tales", "B-001", "Poetry");
        addBook("Mountain Songs", "B-002", "History");

        CategoryActivity categories = open(R.string.menu_categories, CategoryActivity.class);
        View root = categories.getWindow().getDecorView();
        assertEquals(List.of("Poetry"), column(list(root, R.id.item_list), R.id.content));

        categories.findViewById(R.id.fab).performClick();
        idle();
        answer("History");
        assertEquals(text(R.string.category_newone_created), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("History", "Poetry"), column(list(root, R.id.item_list), R.id.content));

        db = db();
        db.insertBookCategory("Art");
        db.close();
        categories.findViewById(R.id.fab2).performClick();
        idle();
        assertEquals(List.of("Art", "History", "Poetry"), column(list(root, R.id.item_list), R.id.content));

        // After fab3, a row click asks for a new name; row 2 of the sorted list is Poetry, and the
        // rename also rewrites the category of the book filed under it.
        categories.findViewById(R.id.fab3).performClick();
        list(root, R.id.item_list).getChildAt(2).performClick();
        idle();
        answer("Verse");
        assertEquals(List.of("Art", "History", "Verse"), column(list(root, R.id.item_list), R.id.content));
        assertEquals("Verse", stored("category", book));

        // Pressing fab3 again and clicking Verse, which is now row 2, is expected to fill the
        // bookview pane with that category's books.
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
