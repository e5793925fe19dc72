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
 * Shows the about fragment together with an ad banner.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * AdView child View in the About Layout XML
     */
    private AdView adView;

    /**
     * Applies the font size theme that the user chose in the settings
     */
    private void applyFontSizeTheme() {

        // Read the font size preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Matching is case-sensitive. A stored value other than the three below sets no theme and
        // leaves the manifest theme in place.
        String textSize = prefs.getString("font_preference", "Medium");

        if ( textSize.equals("Small") ) {
            setTheme(R.style.FontSizeSmall);
        }
        if (textSize.equals("Medium")) {
            setTheme(R.style.FontSizeMedium);
        }
        if ( textSize.equals("Large") ) {
            setTheme(R.style.FontSizeLarge);
        }
    }

    /**
     * Show Activity UI based on built XML resource, setup the action bar,
     * setup Ads for Ads Poster child view
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The font theme is set after super.onCreate and before setContentView, so the inflated
        // layout picks it up.
        super.onCreate(savedInstanceState);

        // Apply font size theme into UI view
        applyFontSizeTheme();

        // Setup our Activity UI to interact with user
        setContentView(R.layout.activity_about);

        // Find toolbar child view and set into support action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        // Setup back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Find the ads poster view and load an ad
        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // This only runs on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a second one.
        if (savedInstanceState == null) {

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();

            AboutFragment fragment = new AboutFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    /**
     * This method destroys the Ads Poster child view
     */
    @Override
    public void onDestroy() {

        // Find out Ads Poster child view exists or not
        if (adView  != null ) {
            adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * This method pauses the Ads Poster child view
     */
    @Override
    public void onPause() {

        // Find out Ads Poster child view exists or not
        if (adView  != null ) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * This method resumes the Ads Poster child view
     */
    @Override
    public void onResume() {

        super.onResume();

        // Find out Ads Poster child view exists or not
        if (adView  != null ) {
            // adView is called after super.onResume here, while onPause calls it before
            // super.onPause.
            adView.resume();
        }
    }
}
