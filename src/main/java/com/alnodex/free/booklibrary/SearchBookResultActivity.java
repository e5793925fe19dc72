package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * An activity showing the details of a single book search result.
 */
public class SearchBookResultActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity.
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_book_title",
                    getIntent().getStringExtra("item_book_title"));
            arguments.putString("item_book_author",
                    getIntent().getStringExtra("item_book_author"));
            arguments.putString("item_book_isbn",
                    getIntent().getStringExtra("item_book_isbn"));
            arguments.putString("item_book_summary",
                    getIntent().getStringExtra("item_book_summary"));
            arguments.putString("item_book_fileid",
                    getIntent().getStringExtra("item_book_fileid"));
            SearchBookResultFragment fragment = new SearchBookResultFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }
}
