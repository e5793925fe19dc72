package com.alnodex.free.booklibrary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows the help list in a single detail container, with an ad banner and an Up button.
 */
public class HelpActivity extends AppCompatActivity {

	private Fragment currentFragment=null;
	private AdView adView;

	/**
	 * Must be called before setContentView. Values other than the three known sizes keep the
	 * manifest theme.
	 */
	private void applyFontSizeTheme() {
		// Determine which theme is chosen and apply the font theme
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String fontSize = prefs.getString("font_preference", "Medium");
		if (fontSize.equals("Small"))
			setTheme(R.style.FontSizeSmall);
		if (fontSize.equals("Medium"))
			setTheme(R.style.FontSizeMedium);
		if (fontSize.equals("Large"))
			setTheme(R.style.FontSizeLarge);
	}

	public void showFragment(Fragment fragment) {
		// Records the fragment being shown. replace drops whatever fragment was in the container.
		currentFragment = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.item_detail_container, fragment).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply font size to be displayed on the page....
		applyFontSizeTheme();

		// Set the content view to be shown on the page....
		setContentView(R.layout.activity_help);
		Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Load the advertisement
		adView = (AdView) this.findViewById(R.id.ad_view);
		AdRequest adRequest;
		adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();

			// Show the correct detail
			HelpListFragment fragment = new HelpListFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.item_detail_container, fragment).commit();
		}
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// Destroyed before the superclass teardown, in line with the pause-then-super order in
			// onPause.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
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
