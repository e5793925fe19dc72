package com.alnodex.free.booklibrary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows one announcement in a detail fragment under a toolbar, with a banner ad below.
 */
public class AnnouncementDetailActivity extends AppCompatActivity
{
    private AdView adView;

    /**
     * Values other than Small, Medium or Large set no theme and keep the manifest theme. A missing
     * preference counts as Medium.
     */
    private void applyFontSizeTheme()
    {
        // Get SharedPreferences handler
        SharedPreferences preferences
                = PreferenceManager.getDefaultSharedPreferences(this);

        // Read data from shared preference
        String fontSizePreference = preferences.getString("font_preference", "Medium");

        // Apply selected size
        if (fontSizePreference.equals("Small")) {
            this.setTheme(R.style.FontSizeSmall);
        }
        if (fontSizePreference.equals("Medium")) {
            this.setTheme(R.style.FontSizeMedium);
        }
        if (fontSizePreference.equals("Large")) {
            this.setTheme(R.style.FontSizeLarge);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The font theme is applied after super.onCreate but before setContentView, because a
        // theme only affects views inflated after it is set.
        super.onCreate(savedInstanceState);

        // Enable choice to increase font size
        applyFontSizeTheme();

        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // show the up button in the action bar for this activity
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Load an ad into the banner
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // Each intent extra is copied under the same key. A missing extra is stored as null in
            // the fragment arguments.
            arguments.putString("item_id",
                    this.getIntent().getStringExtra("item_id"));

            arguments.putString("item_title",
                    this.getIntent().getStringExtra("item_title"));

            arguments.putString("item_message",
                    this.getIntent().getStringExtra("item_message"));

            arguments.putString("item_imageurl",
                    this.getIntent().getStringExtra("item_imageurl"));

            AnnouncementDetailFragment fragment = new AnnouncementDetailFragment();
            fragment.setArguments(arguments);
            // This runs only on a fresh start. After recreation the restored fragment is already
            // in the container, and adding it again would stack two copies.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super.onDestroy so it is released while the activity is still
        // valid.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad pauses before the activity pauses and resumes after it resumes. This way it only
        // runs while the activity is in the foreground.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
