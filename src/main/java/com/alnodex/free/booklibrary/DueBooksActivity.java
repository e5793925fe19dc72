/*
 * Shows the library's overdue loans as a clickable list, with the app-wide options menu for moving
 * to the other screens. On creation it applies the saved font theme, inflates the layout, starts
 * the banner ad and fills a RecyclerView from getDueBooks, which reads overdue borrow rows from
 * BookLibraryDatabase into BorrowRecord objects. Both loading the list and menu navigation first
 * pass a gate that combines getStatus, isDebuggable and isEmulator. Tapping a row opens a dialog
 * with the record's details and two buttons that show the borrower or the book. On wide layouts
 * those buttons swap a fragment into the detail pane; otherwise they start a separate detail
 * activity.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.alnodex.free.booklibrary.net.DateUtils;

import java.util.ArrayList;

public class DueBooksActivity extends AppCompatActivity {
	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean isTwoPane;
	private ArrayList<BorrowRecord> records = new ArrayList<BorrowRecord>();
	/**
	 * Created in setupRecyclerView from the result of getDueBooks; it holds whatever list was
	 * loaded once in onCreate.
	 */
	private BookAdapter adapter = null;

	/**
	 * Returns 0 for any context, so the getStatus part of the gates in getDueBooks and
	 * onOptionsItemSelected is satisfied on every call.
	 */
	public static int getStatus(Context context) {
	    return 0;
	}

	/**
	 * Queries the database on the calling thread through getDueBooks before attaching the adapter.
	 */
	private void setupRecyclerView(RecyclerView recyclerView) {
		adapter = new BookAdapter(getDueBooks());
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Any exception from reading or testing the build fields lands in the empty catch and is
	 * reported as false, so a failing check counts as a real device.
	 */
	public static boolean isEmulator() {
		try {
			boolean isGenymotionDevice = isGenymotion(Build.MANUFACTURER.toString());
			boolean isEmulatorDevice = isEmulatorModel(Build.MODEL.toString());
			if (isGenymotionDevice || isEmulatorDevice) {
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * A null manufacturer gives false; the literal "unknown" is also treated as an emulator, so
	 * any build reporting that manufacturer is classed with Genymotion.
	 */
	public static boolean isGenymotion(String manufacturer) {
		return (manufacturer != null) && (manufacturer.contains("Genymotion") || manufacturer.equals("unknown"));
	}

	public static boolean isDebuggable(Context con)

	{
		// Masks the application flags with FLAG_DEBUGGABLE; any non-zero result means the app was
		// built debuggable.
		return (0 != (con.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	public static boolean isEmulatorModel(String model) {
		// A null model throws here; isEmulator catches that and returns false.
		return model.startsWith("sdk") || "google_sdk".equals(model)
				|| model.contains("Emulator") || model.contains("Android SDK");
	}

	/**
	 * Must run before setContentView, because setTheme only affects views inflated afterwards.
	 */
	private void applyFontSizeTheme() {
		// Determine which theme is chosen and apply the font theme
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Defaults to "Medium" when unset; a stored value other than the three names leaves the
		// manifest theme unchanged.
		String fontSize = prefs.getString("font_preference", "Medium");
		if (fontSize.equals("Small"))
			setTheme(R.style.FontSizeSmall);
		if (fontSize.equals("Medium"))
			setTheme(R.style.FontSizeMedium);
		if (fontSize.equals("Large"))
			setTheme(R.style.FontSizeLarge);
	}

	private void showToast(String valueToDisplay) {
		Toast.makeText(this, // context
				valueToDisplay, // text
				Toast.LENGTH_SHORT) // duration Toast.LENGTH_SHORT, Toast.LENGTH_LONG
				.show();
	}

	/**
	 *
	 * @return List of books
	 */
	public ArrayList<BorrowRecord> getDueBooks() {
		// Stays empty and is still returned when the gate fails or the cursor is null, so the list
		// simply shows no rows.
		ArrayList<BorrowRecord> items = new ArrayList<BorrowRecord>();

		// Loads data only when getStatus returns 0, the app is not debuggable and no emulator is
		// detected; otherwise it shows the debugmodenotallow message.
		if (getStatus(getBaseContext()) == 0 && !isDebuggable(getBaseContext())
				&& !isEmulator()) {
			BookLibraryDatabase db = new BookLibraryDatabase(getBaseContext());

			// Get the due books
			Cursor c = db.queryOverdueBorrows();
			// A null cursor skips reading, but the database is still closed below.
			if (c != null) {
				// Iterate through the record
				try {
					// Get the value list to be shown
					while (c.moveToNext()) {
						// Column indexes are looked up by name on every row, so the query must
						// return columns with exactly these names.
						int id = c.getInt(c.getColumnIndex("_id"));
						int bookID = c.getInt(c.getColumnIndex("BookID"));
						String bookName = c.getString(c
								.getColumnIndex("BookName"));
						int contactID = c.getInt(c.getColumnIndex("ContactID"));
						String contactName = c.getString(c
								.getColumnIndex("ContactName"));
						String dueDate = c.getString(c
								.getColumnIndex("DueDate"));
						String returnedDate = c.getString(c
								.getColumnIndex("ReturnedDate"));
						int returned = c.getInt(c.getColumnIndex("Returned"));
						String bookBarCode = c.getString(c
								.getColumnIndex("BookBarCode"));
						String createdDate = c.getString(c
								.getColumnIndex("CreatedDate"));

						// Any positive Returned value counts as returned; 0 or a negative value
						// means not yet returned.
						boolean isReturned = false;
						if (returned > 0) {
							isReturned = true;
						}

						// Add to the list
						BorrowRecord bb = new BorrowRecord(id, contactID, bookID,
								bookName, contactName, dueDate, returnedDate,
								isReturned, bookBarCode);
						// The creation date is not a constructor argument, so it is set afterwards
						// for the dialog's Created field.
						bb.setCreatedDate(createdDate);

						items.add(bb);
					}

				} finally {
					// The finally block closes the cursor even if reading a column throws partway
					// through the rows.
					c.close();
				}
			}
			db.close();
		} else {
			showToast(getResources().getString(R.string.debugmodenotallow));
		}

		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Apply font size to be displayed on the page....
		applyFontSizeTheme();

		// Set the content view to be shown on the page....
		setContentView(R.layout.activity_book_list);
		// The toolbar is installed as the action bar before the title is set, so
		// onCreateOptionsMenu has a bar to fill.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getTitle());

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		// Both floating buttons from the shared list layout are hidden because this screen only
		// reads loans.
		fab.setVisibility(View.GONE);
		FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab2);
		fab2.setVisibility(View.GONE);

		// Load the advertisement
		adView = (AdView) this.findViewById(R.id.ad_view);
		AdRequest adRequest;
		adRequest = new AdRequest.Builder().build();
		// The ad loads before the list is filled; the lifecycle methods below pause, resume and
		// destroy the same view.
		adView.loadAd(adRequest);

		View recyclerView = findViewById(R.id.item_list);
		assert recyclerView != null;
		setupRecyclerView((RecyclerView) recyclerView);

		// isTwoPane is set after the adapter is attached, but the row click handlers only read it
		// when tapped, by which time onCreate has finished.
		if (findViewById(R.id.item_detail_container) != null) {
			// The detail container view will be present only in the
			// large-screen layouts.
			// If this view is present, then the
			// activity should be in two-pane mode.
			isTwoPane = true;
		}
	}

	/**
	 * Builds the menu in code rather than from XML, and returns true so it is shown. Each item's
	 * id comes from MenuId.getId, which is what onOptionsItemSelected compares against.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu items
		MenuItem mnu1 = menu.add(0, MenuId.CONTACTS.getId(), 0, getResources().getString(R.string.menu_contact));
		mnu1.setIcon(R.drawable.ic_account_circle_white_24dp);
		mnu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnu2 = menu.add(0, MenuId.BOOKS.getId(), 0, getResources().getString(R.string.menu_books));
		mnu2.setIcon(R.drawable.ic_chrome_reader_mode_white_24dp);
		mnu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnu3 = menu.add(0, MenuId.BorrowBooks.getId(), 0, getResources().getString(R.string.menu_borrowbooks));
		mnu3.setIcon(R.drawable.ic_recent_actors_white_24dp);
		mnu3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnu4 = menu.add(0, MenuId.ReturnBooks.getId(), 0, getResources().getString(R.string.menu_returnbooks));
		mnu4.setIcon(R.drawable.ic_move_to_inbox_white_24dp);
		mnu4.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnu5 = menu.add(0, MenuId.DueBooks.getId(), 0, getResources().getString(R.string.menu_bookdue));
		mnu5.setIcon(R.drawable.ic_access_alarm_white_24dp);
		mnu5.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem mnu6 = menu.add(0, MenuId.Category.getId(), 0, getResources().getString(R.string.menu_categories));
		mnu6.setIcon(R.drawable.ic_create_new_folder_white_24dp);
		// From here on the items use SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW without an if-room or
		// always flag, so they normally sit in the overflow menu, while the first five always show
		// as icons.
		mnu6.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu7 = menu.add(0, MenuId.Maintenance.getId(), 0, getResources().getString(R.string.menu_maintenance));
		mnu7.setIcon(R.drawable.ic_next_week_white_24dp);
		mnu7.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu10 = menu.add(0, MenuId.Preferences.getId(), 0, getResources().getString(R.string.menu_pref));
		mnu10.setIcon(android.R.drawable.ic_menu_preferences);
		mnu10.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu11 = menu.add(0, MenuId.ManualBorrow.getId(), 0, getResources().getString(R.string.menu_manualborrow));
		mnu11.setIcon(R.drawable.ic_recent_actors_white_24dp);
		mnu11.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu12 = menu.add(0, MenuId.AllRecords.getId(), 0, getResources().getString(R.string.menu_allrecords));
		mnu12.setIcon(R.drawable.ic_recent_actors_white_24dp);
		mnu12.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu14 = menu.add(0, MenuId.About.getId(), 0, getResources().getString(R.string.menu_about));
		mnu14.setIcon(android.R.drawable.ic_dialog_info);
		mnu14.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu15 = menu.add(0, MenuId.Help.getId(), 0, getResources().getString(R.string.menu_help));
		mnu15.setIcon(android.R.drawable.ic_menu_help);
		mnu15.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu16 = menu.add(0, MenuId.Announcements.getId(), 0, getResources().getString(R.string.announcements));
		mnu16.setIcon(android.R.drawable.ic_menu_help);
		mnu16.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem mnu17 = menu.add(0, MenuId.SearchBook.getId(), 0, getResources().getString(R.string.global_search));
		mnu17.setIcon(android.R.drawable.ic_menu_help);
		mnu17.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	// Determine the menu id
	private enum MenuId {
		CONTACTS, BOOKS, BorrowBooks, ReturnBooks,
		DueBooks, Maintenance, Preferences, ManualBorrow,
		Category, AllRecords, About, Help, Announcements, SearchBook;

		public int getId() {
	        // Ids start at Menu.FIRST (1), so CONTACTS is 1 and DueBooks, at ordinal 4, is 5;
	        // reordering the constants changes every id but stays consistent, since both menu
	        // methods use getId.
	        return ordinal() + Menu.FIRST;
	    }
	}

	// Advertisement object
	private AdView adView;

	@Override
	public void onDestroy() {
		// Releases the ad view before the activity itself is torn down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Navigation happens only when the same gate as getDueBooks passes; otherwise the tap is
		// consumed without any action.
		int id = item.getItemId();

		// Check the status of item
		if (getStatus(getBaseContext()) == 0 && !isDebuggable(getBaseContext())
				&& !isEmulator()) {
			// Check contact menu item
			if (id == MenuId.CONTACTS.getId()) {
				Intent intent = new Intent(this, ItemListActivity.class);
				startActivity(intent);
			} else if (id == MenuId.BOOKS.getId()) {
				// Show the activity
				Intent intent = new Intent(this, BookListActivity.class);
				startActivity(intent);
			} else if (id == MenuId.BorrowBooks.getId()) {
				// Show the activity
				Intent intent = new Intent(this, BorrowBookActivity.class);
				startActivity(intent);
			} else if (id == MenuId.ReturnBooks.getId()) {
				// Show the activity
				Intent intent = new Intent(this, ReturnBooksActivity.class);
				// ReturnBooksActivity receives the extra "Return" with the same string as its
				// value.
				intent.putExtra("Return", "Return");
				startActivity(intent);
			}
			else if (id == MenuId.Maintenance.getId()) {
				// Show the activity
				Intent intent = new Intent(this, MaintenanceActivity.class);
				startActivity(intent);
			}
			else if (id == MenuId.Category.getId()) {
				// Show the activity
				Intent intent = new Intent(this, CategoryActivity.class);
				startActivity(intent);
			} else if (id == MenuId.DueBooks.getId()) {
				// Show the activity
				Intent intent = new Intent(this, DueBooksActivity.class);
				// Choosing this screen's own item starts DueBooksActivity again, which reloads the
				// overdue list from the database.
				startActivity(intent);
			} else if (id == MenuId.About.getId()) {
				// Show the activity
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
			} else if (id == MenuId.AllRecords.getId()) {
				// Show the activity
				Intent intent = new Intent(this, AllBorrowBookRecordsActivity.class);
				startActivity(intent);
			} else if (id == MenuId.ManualBorrow.getId()) {
				// Show the activity
				Intent intent = new Intent(this, ManualBorrowBookActivity.class);
				startActivity(intent);
			} else if (id == MenuId.Preferences.getId()) {
				Intent intent = new Intent(this, PreferencesActivity.class);
				startActivity(intent);
			}
			else if (id == MenuId.Help.getId()) {
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
			} else if (id == MenuId.SearchBook.getId()) {
				Intent intent = new Intent(this, SearchBookActivity.class);
				startActivity(intent);
			} else if (id == MenuId.Announcements.getId()) {
				// Start the Activity
				Intent intent = new Intent(this, AnnouncementActivity.class);
				startActivity(intent);
			}
		}

		// Returns true for every item, including unknown ids and gated taps, so the system never
		// falls back to its own handling.
		return true;
	}

	@Override
	public void onPause() {
		// Pausing the ad before super.onPause, and resuming it after super.onResume below, keeps
		// it active only while the activity is in the foreground.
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

	public class BookAdapter extends RecyclerView.Adapter<BookAdapter.ItemViewHolder> {

		private ArrayList<BorrowRecord> items = new ArrayList<BorrowRecord>();

		public BookAdapter(ArrayList<BorrowRecord> items) {
			// Keeps a reference to the list it is given and replaces the empty list from the field
			// initializer.
			this.items = items;
		}

		@Override
		public int getItemCount() {
			// Sized from the list passed in; with nothing loaded the RecyclerView shows no rows.
			return items.size();
		}

		@Override
		public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
			bindItem(itemViewHolder, i);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return inflateViewHolder(viewGroup, i);
		}

		public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_list_content, parent, false);
			return new ItemViewHolder(view);
		}

		public void bindItem(final ItemViewHolder itemViewHolder, final int i) {
			// The holder's book is overwritten on each bind, so the click handlers below always
			// act on the record bound to that row most recently.
			itemViewHolder.book = items.get(i);
			itemViewHolder.idText.setText(String.valueOf(items.get(i).getId()));

			String name = items.get(i).getBookName();
			// The row text joins the book and borrower names with a bare comma, e.g. "Dune" and
			// "Ann" give "Dune,Ann".
			name += ","
					+ items.get(i)
							.getContactName();

			itemViewHolder.contentText.setText(name);
			// A new listener is attached on each bind; every tap inflates a fresh dialog layout,
			// so no dialog state carries over between taps.
			itemViewHolder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get the item view passed
					LayoutInflater factory = getLayoutInflater();
					final View item = factory.inflate(
							R.layout.dialog_borrowrecord_book, null);

					// Add the layout view
					FrameLayout container = new FrameLayout(
							DueBooksActivity.this);
					// Wrapping the inflated view in a FrameLayout with a left margin gives
					// dialog_margin spacing between the dialog edge and the detail fields.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = getResources().getDimensionPixelSize(
							R.dimen.dialog_margin);

					item.setLayoutParams(params);
					container.addView(item);

					// Construct the alert dialog
					final AlertDialog alert = new AlertDialog.Builder(
							DueBooksActivity.this)
							// Show the dialog title
							.setTitle(
									getResources().getString(
											R.string.due_activity_detail))
							// Show the description
							.setMessage(R.string.due_activity_borrowrecorddetail)
							// Set the icon
							.setIcon(R.drawable.ic_assignment_black_24dp)
							// Show the borrow record details
							.setView(container)
							// Close the dialog
							.setPositiveButton(getResources().getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// The OK button only dismisses the dialog; nothing is
											// saved.
											dialog.dismiss();
										};
									}).create();

					// Get the date format
					Context c = DueBooksActivity.this;
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(c);
					// Dates are shown in the user's chosen pattern, and dd/MM/yyyy is used when
					// none is set, e.g. 7 March 2024 appears as 07/03/2024.
					String dateFormat = prefs.getString("dateformat_preference",
							"dd/MM/yyyy");

					// Each TextView is null-checked, so a dialog layout without a given field just
					// omits it.
					TextView tv = (TextView) item.findViewById(R.id.txtId);
					if (tv != null) {
						tv.setText(String.valueOf(itemViewHolder.book.getId()));
					}

					tv = (TextView) item.findViewById(R.id.txtBook);
					if (tv != null) {
						tv.setText(itemViewHolder.book.getBookName());
					}

					tv = (TextView) item.findViewById(R.id.txtContact);
					if (tv != null) {
						tv.setText(itemViewHolder.book.getContactName());
					}

					tv = (TextView) item.findViewById(R.id.txtDueDate);
					if (tv != null) {
						tv.setText(DateUtils.formatDateTime(dateFormat,
								itemViewHolder.book.getDueDate()));
					}

					tv = (TextView) item.findViewById(R.id.txtReturnDate);
					if (tv != null) {
						tv.setText(DateUtils.formatDateTime(dateFormat,
								itemViewHolder.book.getReturnedDate()));
					}

					tv = (TextView) item.findViewById(R.id.txtCreated);
					if (tv != null) {
						tv.setText(DateUtils.formatDateTime(dateFormat,
								itemViewHolder.book.getCreatedDate()));
					}

					// Get the days overdue
					tv = (TextView) item.findViewById(R.id.txtDaysOverdue);
					if (tv != null) {
						// The overdue count comes from BorrowRecord.getOverdueDays and is shown as
						// a plain number.
						tv.setText(String.valueOf(itemViewHolder.book.getOverdueDays()));
					}

					// Button for contact details
					ImageButton contactButton = (ImageButton) item
							.findViewById(R.id.btnContact);
					contactButton
							.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Check if it is two pane or not...

									if (DueBooksActivity.this.isTwoPane) {
										// Fragment arguments carry ids as strings under "item_id",
										// and "use_horizontal" is the string "true".
										Bundle arguments = new Bundle();
										arguments.putString(
												"item_id",
												String.valueOf(itemViewHolder.book
														.getContactId()));
										arguments
												.putString(
														"use_horizontal",
														String.valueOf(true));

										// Show the correct detail
										BorrowerDetailFragment fragment = new BorrowerDetailFragment();
										fragment.setArguments(arguments);
										// In two-pane mode the borrower details replace whatever
										// is in the detail pane, and the dialog stays open.
										getSupportFragmentManager()
												.beginTransaction()
												.replace(
														R.id.item_detail_container,
														fragment).commit();
									} else {
										// On single-pane layouts the dialog is dismissed before
										// the new screen starts.
										alert.dismiss();

										// The intent is started from the base context, not the
										// activity, so FLAG_ACTIVITY_NEW_TASK is set below,
										// because Android requires it for launches from a
										// non-activity context.
										Context context = DueBooksActivity.this
												.getBaseContext();
										// Create an intent for detail....
										Intent detailIntent = new Intent(
												context,
												ItemDetailActivity.class);
										detailIntent
												.putExtra(
														"item_id",
														String.valueOf(itemViewHolder.book
																.getContactId()));

										// Add flag to make it run as new
										// task within this application
										detailIntent
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										// Show the activity
										context.startActivity(detailIntent);
									}
								}
							});

					// Button for book details
					ImageButton bookButton = (ImageButton) item
							.findViewById(R.id.btnBook);
					// Mirrors the contact button, but sends the book id to BookDetailFragment or
					// BookDetailActivity.
					bookButton
							.setOnClickListener(new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Check if it is two pane or not...

									if (DueBooksActivity.this.isTwoPane) {
										Bundle arguments = new Bundle();
										arguments.putString(
												"item_id",
												String.valueOf(itemViewHolder.book
														.getBookId()));

										// Show the correct detail
										BookDetailFragment fragment = new BookDetailFragment();
										fragment.setArguments(arguments);
										getSupportFragmentManager()
												.beginTransaction()
												.replace(
														R.id.item_detail_container,
														fragment).commit();
									} else {
										alert.dismiss();

										Context context = DueBooksActivity.this
												.getBaseContext();
										// Create an intent for detail....
										Intent detailIntent = new Intent(
												context,
												BookDetailActivity.class);
										detailIntent
												.putExtra(
														"item_id",
														String.valueOf(itemViewHolder.book
																.getBookId()));

										// Add flag to make it run as new
										// task within this application
										detailIntent
												.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

										// Show the activity
										context.startActivity(detailIntent);
									}
								}
							});

					// The dialog is shown only after all fields and button listeners are set.
					alert.show();
				}
			});
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {

			/**
			 * Not final because bindItem reassigns it whenever the holder is reused for another
			 * row.
			 */
			public BorrowRecord book;
			public final View root;
			public final TextView idText;
			public final TextView contentText;

			public ItemViewHolder(View itemView) {
				super(itemView);
				root = itemView;
				// Both lookups expect item_list_content to contain views with ids idl and content.
				idText = (TextView) itemView.findViewById(R.id.idl);
				contentText = (TextView) itemView.findViewById(R.id.content);
			}

			@Override
			public String toString() {
				// Adds the row's text in quotes to the default holder description for easier
				// logging.
				return super.toString() + " '" + contentText.getText() + "'";
			}
		}
	}
}
