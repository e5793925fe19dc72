/*
 * Checks that a borrower inserted straight into the database shows as the launcher's single list
 * row, reading "5A Alice Green".
 */
package com.alnodex.free.booklibrary;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

    @Test
    public void launcherListsStoredBorrower() {
        BookLibraryDatabase db = new BookLibraryDatabase(RuntimeEnvironment.getApplication());
        db.insertContact(new Borrower(0, "RCS0001", "Alice Green", "", "5A"));
        db.close();

        ItemListActivity activity = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.item_list);
        // The RecyclerView creates its child rows only when it is laid out, so it is measured and
        // laid out by hand at 1000 by 1000 pixels before getChildAt(0) is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        assertEquals(1, list.getAdapter().getItemCount());
        TextView content = list.getChildAt(0).findViewById(R.id.content);
        assertEquals("5A Alice Green", content.getText().toString());
    }
}
