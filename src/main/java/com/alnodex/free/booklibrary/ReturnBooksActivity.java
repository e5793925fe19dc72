/*
 * Lets the user return borrowed books by scanning their barcodes. The second floating button
 * starts a ZXing scan only when getDebugState is 0, the app is not debuggable and the device does
 * not look like an emulator, and onActivityResult repeats that check on the returned scan. For a
 * scanned code it lists each active borrow found in BookLibraryDatabase on the
 * BorrowReturnFragment in item_detail_container, then, if any were found, marks them returned and
 * shows the outcome on the same fragment. The fragment is added once in onCreate with the intent's
 * "Return" extra, and the banner ad follows the activity lifecycle.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ReturnBooksActivity extends AppCompatActivity {

    private AdView adView;
	private int bookCount = 0;

	/**
	 * Must run before setContentView for the chosen font theme to apply. "Medium" is the default,
	 * and a stored value other than the three names leaves the theme unchanged.
	 */
	private void applyFontTheme(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String val = prefs.getString("font_preference","Medium");

		if(val.equals("Small")){
			this.setTheme(R.style.FontSizeSmall);
		}

		if(val.equals("Medium")){
			this.setTheme(R.style.FontSizeMedium);
		}

		if(val.equals("Large")){
			this.setTheme(R.style.FontSizeLarge);
		}
	}

	public static boolean isDebuggable(Context context)
	{
		return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
	}

	public static boolean isGenymotion(String ManufacturerName)
	{
		return ManufacturerName != null && (ManufacturerName.contains("Genymotion") || ManufacturerName.equals("unknown"));
	}

	public static boolean isEmulatorModel(String ModelName)
	{
		return ModelName.startsWith("sdk") || "google_sdk".equals(ModelName) || ModelName.contains("Emulator") || ModelName.contains("Android SDK");
	}

	/**
	 * Same checks as isGenymotion and isEmulatorModel; an exception reading Build fields yields
	 * false.
	 */
	public static boolean isRunningOnEmulator() {
		try {
			boolean isGenymotion = isGenymotion(Build.MANUFACTURER.toString());
			boolean isEmuModel = isEmulatorModel(Build.MODEL.toString());

			if (isGenymotion || isEmuModel)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			// Handle
		}

		return false;
	}

	/**
	 * Returns 0 for every context.
	 */
	public static int getDebugState(Context context) {
		return(0);
	}

	private void showLongToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void showShortToast(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if(getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
			// parseActivityResult returns null when this result did not come from the scanner, and
			// a cancelled scan gives a result with no contents.
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result != null && result.getContents() != null) {
				String contents = result.getContents();
				result.getFormatName();

				// Looked up for the listing loop, which skips appending when no fragment is
				// attached.
				BorrowReturnFragment borrowFragment = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);

				int countGoodReturns = 0;
				BookLibraryDatabase bookLibraryDatabase = new BookLibraryDatabase(getBaseContext());
				long retVal = 0;


				/**** Check for book name and contactName  */
				Cursor activeBorrowByBarcodeCursor = bookLibraryDatabase.queryActiveBorrowByBarcode(contents);
				String borrowerName = "";
				if(activeBorrowByBarcodeCursor !=null){
					try {

						// Each active borrow for the barcode becomes a line such as
						// "[7]-Dune--Reader" for _id 7, BookName Dune and ContactName Reader, and
						// countGoodReturns counts the rows.
						while (activeBorrowByBarcodeCursor.moveToNext()) {

							String borrowBookName = activeBorrowByBarcodeCursor.getString(activeBorrowByBarcodeCursor.getColumnIndex("BookName"));
							borrowerName = activeBorrowByBarcodeCursor.getString(activeBorrowByBarcodeCursor.getColumnIndex("ContactName"));
							int id = activeBorrowByBarcodeCursor.getInt(activeBorrowByBarcodeCursor.getColumnIndex("_id"));

							StringBuilder builder = new StringBuilder();
							builder.append("[" + String.valueOf(id));
							builder.append("]-");
							builder.append(borrowBookName);
							builder.append("--" + borrowerName);

							if (borrowFragment != null) {

								borrowFragment.appendScannedBarcode(builder.toString());
							}

							countGoodReturns++;
						}
					}finally {
						// The cursor is closed in finally, even if a column lookup throws.
						activeBorrowByBarcodeCursor.close();
						activeBorrowByBarcodeCursor = null;
					}
				}


				// The return is attempted only when at least one active borrow matched the
				// barcode; with none, the database is left unchanged.
				if(countGoodReturns>0){
					//process return
					try {
						// A positive retVal is shown before the success text, so 2 appears as "2"
						// followed by the borrowbookrecordsuccess string; 0 or less shows the
						// failure text. Any exception message is shown as a short toast.
						retVal = bookLibraryDatabase.returnBookByBarcode(contents);

						if(retVal>0){
							BorrowReturnFragment f = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
							f.setBorrowerName(String.valueOf(retVal) + getResources().getString(R.string.borrowbookrecordsuccess) );
						}
						else
						{
							BorrowReturnFragment f = (BorrowReturnFragment) getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
							f.setBorrowerName(getResources().getString(R.string.returnbook_failed) );
						}
					}
					catch (Exception ex){
						showShortToast(ex.getMessage());
					}
				}

				// Closed whether or not a return was attempted.
				bookLibraryDatabase.close();
			} else {
				// Handle cancel
				showShortToast(getResources().getString(R.string.noscandata));
			}
		}else{
			showShortToast(getResources().getString(R.string.debugmodenotallow));
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyFontTheme();
        setContentView(R.layout.activity_borrow_book);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The first button is hidden, so only fab2 starts scanning.
        fab.setVisibility(View.GONE);
         /************ SEARCH BOOK BY CODE */
        fab = (FloatingActionButton) findViewById(R.id.fab2);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 if(getDebugState(getBaseContext()) == 0 && !isDebuggable(getBaseContext()) && !isRunningOnEmulator()) {
					 // The view's context is cast to Activity so IntentIntegrator starts the scan
					 // from it and the result arrives in onActivityResult.
					 Activity activity = (Activity) view.getContext();
					 IntentIntegrator mScanner = new IntentIntegrator(activity);
					 mScanner.initiateScan();
                 }
                 else{
					 showLongToast(getResources().getString(R.string.debugmodenotallow));
                 }
            }
        });

        adView = (AdView) findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

			Bundle arguments = new Bundle();
			// The "Return" extra from the launching intent is passed to the fragment under the
			// same key.
			arguments.putString("Return", getIntent().getStringExtra("Return"));

            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            BorrowReturnFragment fragment = new BorrowReturnFragment();

			fragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
        }

    }



	/** Called before the activity is destroyed. */
	@Override
	public void onDestroy() {

		// Releases the ad before the activity is torn down; onResume and onPause forward the other
		// lifecycle steps.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
}
