/*
 * Shows borrow records from a database cursor in a RecyclerView list with a header row and item
 * rows, and turns taps on them into dialogs, searches and navigation. buildViewHolder inflates
 * either the header (viewType 0) or a record row (viewType 1). bindRecord fills a row and stores
 * its BorrowRecord as the tag of the id view. The shared row click listener later reads that tag
 * back and opens a return dialog for an open loan or a details dialog for a returned one. Header
 * column taps find the hosting activity through the view's base context and call its date pickers
 * or name filters.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.alnodex.free.booklibrary.net.DateUtils;

/**
 * Adapter whose view types follow one rule, shared by buildViewHolder and bindRecord: 0 is the
 * header row and 1 is a borrow-record row. Any other type builds no holder and binds nothing.
 */
public class BorrowRecordAdapter extends CursorRecyclerAdapter
{
	/**
	 * Constructor context, kept so bindRecord can read the date-format preference; bindRecord
	 * casts it to Activity, so the adapter must be built with an Activity.
	 */
	private Context context2;

	/**
	 * @param context The context.
	 * @param c       The cursor to use.
	 */
	public BorrowRecordAdapter(Context context, Cursor c)
	{
		super(context, c);

		// The same context is also handed to the base adapter; this copy is the one bindRecord
		// uses.
		context2 = context;
	}

	//region Events

	private final View.OnClickListener itemClickListener =
			new View.OnClickListener()
			{
				// One instance serves every item row, because it finds the row's child views from
				// the clicked view on each tap rather than holding a row.
				@Override
				@SuppressWarnings("deprecation")
				public void onClick(View view)
				{
					// These lookups run against the clicked row root, which buildViewHolder
					// inflates from the item layout and registers this listener on.
					TextView txtItemId = (TextView) view.findViewById(R.id.itemid);
					TextView txtBookName = (TextView) view.findViewById(R.id.bookname);
					TextView txtReturnDate = (TextView) view.findViewById(R.id.returndate);
					TextView txtContactName = (TextView) view.findViewById(R.id.contactname);

					// Header rows never get this listener, but the guard keeps a layout without an
					// id view from reaching the tag cast below.
					if (txtItemId != null)
					{
						String id = txtItemId.getText().toString();

						String returnDate = txtReturnDate.getText().toString();
						// bindRecord writes an empty return date for records with no returned
						// date, so an empty string here means the loan is still open and the
						// return dialog is offered; any text means the details dialog is shown
						// instead.
						if (returnDate.equals(""))
						{
							Activity activity = null;
							// The row's context can be the Activity itself or a wrapper around it
							// (for example a themed wrapper), so one level of base context is also
							// checked before giving up.
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								if (context instanceof Activity)
								{
									activity = (Activity) context;
								}
								else
								{
									ContextWrapper context2 = (ContextWrapper) context.getBaseContext();
									if (context2 instanceof Activity)
									{
										activity = (Activity) context2;
									}
								}
							}

							// With no Activity found nothing happens, since both dialogs need an
							// Activity for resources, the inflater and the dialog window.
							if (activity != null)
							{
								// The record is stored as the tag of the id view when binding
								BorrowRecord record = (BorrowRecord) txtItemId.getTag();
								// The tag is the BorrowRecord that bindRecord stored on the id
								// view; a row that was never bound has no tag, and the tap is
								// ignored.
								if (record != null)
								{
									showReturnDialog(activity, record);
								}
							}
						}
						else
						{
							// Same Activity resolution as the branch above, this time leading to
							// the read-only details dialog for a returned loan.
							Activity activity = null;
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								if (context instanceof Activity)
								{
									activity = (Activity) context;
								}
								else
								{
									ContextWrapper context2 = (ContextWrapper) context.getBaseContext();
									if (context2 instanceof Activity)
									{
										activity = (Activity) context2;
									}
								}
							}

							if (activity != null)
							{
								BorrowRecord record = (BorrowRecord) txtItemId.getTag();
								if (record != null)
								{
									showDetailsDialog(activity, record);
								}
							}
						}
					}
				}
			};

	/**
	 * Builds and shows a confirm dialog for returning one book. The dialog is created first, then
	 * the layout's fields are filled from the record and the contact and book shortcut buttons are
	 * wired, and it is shown last. Confirming calls the database and reports the outcome in a
	 * toast.
	 */
	private void showReturnDialog(final Activity activity, final BorrowRecord record)
	{
		Resources res = activity.getResources();

		LayoutInflater inflater = activity.getLayoutInflater();

		// This is null since it is only used to inflate the layout
		final View layout = inflater.inflate(R.layout.dialog_returnbook, null);
		// The layout is wrapped in a FrameLayout so its layout params, and with them the left
		// margin, apply inside the dialog's custom view slot.
		FrameLayout framelayout = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The margin comes from a dimension resource, so it is already converted to pixels for the
		// current screen density.
		int leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		params.leftMargin = leftMargin;

		layout.setLayoutParams(params);
		framelayout.addView(layout);

		// Declared final and created before the buttons are wired, because the contact and book
		// button listeners dismiss this same dialog.
		final AlertDialog dialog =
				new AlertDialog.Builder(activity)
						.setTitle(res.getString(R.string.returnbook))
						.setMessage(res.getString(R.string.isthebookbeingreturned))
						.setIcon(R.drawable.ic_move_to_inbox_black_24dp)
						.setView(framelayout)
						.setPositiveButton(res.getString(R.string.returnnow_label),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										//
										// Announce the returned book
										//
										try
										{
											// A database helper is opened on each confirm using
											// the Activity's base context; the record id is the
											// only input to the return.
											BookLibraryDatabase db = new BookLibraryDatabase(activity.getBaseContext());
											// returnBook reports success as a boolean, and each
											// outcome gets its own toast text; an exception
											// instead shows the generic error text with the
											// exception message appended.
											if(db.returnBook(record.getId()))
											{
												Toast.makeText(activity, activity.getResources().getString(R.string.bookreturned), Toast.LENGTH_SHORT).show();
											}
											else
											{
												Toast.makeText(activity, activity.getResources().getString(R.string.bookreturnederror), Toast.LENGTH_SHORT).show();
											}
										}
										catch(Exception e)
										{
											Toast.makeText(activity, activity.getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_SHORT).show();
										}
										// Dismissed after any outcome, so a failed return still
										// closes the dialog and the user must reopen it to retry.
										dialog.dismiss();
									}
								}
						)
						.setNegativeButton(res.getString(R.string.cancel),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								}
						)
						.create()
			;

		// The pattern defaults to "dd/MM/yyyy" and is replaced by the user's
		// "dateformat_preference" setting when one is stored, the same rule bindRecord uses.
		String strDatePrefFormat = "dd/MM/yyyy";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(prefs != null)
		{
			strDatePrefFormat = prefs.getString("dateformat_preference", "dd/MM/yyyy");
		}

		//
		// Display existing information
		//
		TextView txtId = (TextView) layout.findViewById(R.id.txtId);
		// Each field is filled only if the layout has it, so a layout variant without a field does
		// not stop the others from showing.
		if (txtId != null)
		{
			// The numeric id is shown as plain text, for example a record id of 42 is displayed as
			// "42".
			txtId.setText(String.valueOf(record.getId()));
		}
		TextView txtBook = (TextView) layout.findViewById(R.id.txtBook);
		if (txtBook != null)
		{
			txtBook.setText(record.getBookName());
		}
		TextView txtContact = (TextView) layout.findViewById(R.id.txtContact);
		if (txtContact != null)
		{
			txtContact.setText(record.getContactName());
		}
		TextView txtDueDate = (TextView) layout.findViewById(R.id.txtDueDate);
		if (txtDueDate != null)
		{
			// Dates go through DateUtils.formatDateTime with the chosen pattern, so with the
			// default pattern they read in day/month/year order.
			txtDueDate.setText(DateUtils.formatDateTime(strDatePrefFormat, record.getDueDate()));
		}
		TextView txtCreated = (TextView) layout.findViewById(R.id.txtCreated);
		if (txtCreated != null)
		{
			txtCreated.setText(DateUtils.formatDateTime(strDatePrefFormat, record.getCreatedDate()));
		}

		//
		// Buttons
		//
		ImageButton btnContact = (ImageButton) layout.findViewById(R.id.btnContact);
		// Jumps to the contact's detail screen, closing this dialog first so it is not left behind
		// the new screen.
		btnContact.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Close this dialog
								dialog.dismiss();

								// Go to the Item Detail Activity
								Context context = activity.getBaseContext();
								Intent intent = new Intent(context, ItemDetailActivity.class);
								// The contact id is passed as a string under the "item_id" extra,
								// for example contact id 7 becomes "7".
								intent.putExtra("item_id", String.valueOf(record.getContactId()));
								// The intent is started from the base context, which is not an
								// Activity, and Android requires FLAG_ACTIVITY_NEW_TASK to start
								// an activity from such a context.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
				);
		ImageButton btnBook = (ImageButton) layout.findViewById(R.id.btnBook);
		btnBook.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Close this dialog
								dialog.dismiss();

								// Go to the Book Detail Activity
								Context context = activity.getBaseContext();
								Intent intent = new Intent(context, BookDetailActivity.class);
								// Uses the same "item_id" key as the contact button, but carries
								// the book id and targets the book detail screen.
								intent.putExtra("item_id", String.valueOf(record.getBookId()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
				);

		// Shown only after every field and button is set up, so the user never sees a partly
		// filled dialog.
		dialog.show();
	}

	/**
	 * Read-only counterpart of showReturnDialog for loans that are already returned. It has a
	 * single OK button, adds the return date and days overdue to the same fields, and offers the
	 * same contact and book shortcuts.
	 */
	private void showDetailsDialog(final Activity activity, BorrowRecord record)
	{
		Resources res = activity.getResources();

		LayoutInflater inflater = activity.getLayoutInflater();

		// This is null since it is only used to inflate the layout
		final View layout = inflater.inflate(R.layout.dialog_borrowrecord_details, null);
		FrameLayout framelayout = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
				(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		int leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
		params.leftMargin = leftMargin;
		layout.setLayoutParams(params);
		framelayout.addView(layout);

		final AlertDialog dialog =
				new AlertDialog.Builder(activity)
						.setTitle(res.getString(R.string.due_activity_detail))
						.setMessage(res.getString(R.string.due_activity_borrowrecorddetail))
						.setIcon(R.drawable.ic_assignment_black_24dp)
						.setView(framelayout)
						.setPositiveButton(res.getString(R.string.ok),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.dismiss();
									}
								}
						)
						.create()
			;

		String strDatePrefFormat = "dd/MM/yyyy";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if(prefs != null)
		{
			strDatePrefFormat = prefs.getString("dateformat_preference", "dd/MM/yyyy");
		}

		//
		// Display existing information
		//
		TextView txtId = (TextView) layout.findViewById(R.id.txtId);
		if (txtId != null)
		{
			txtId.setText(String.valueOf(record.getId()));
		}
		TextView txtBook = (TextView) layout.findViewById(R.id.txtBook);
		if (txtBook != null)
		{
			txtBook.setText(record.getBookName());
		}
		TextView txtContact = (TextView) layout.findViewById(R.id.txtContact);
		if (txtContact != null)
		{
			txtContact.setText(record.getContactName());
		}

		TextView txtDueDate = (TextView) layout.findViewById(R.id.txtDueDate);
		if (txtDueDate != null)
		{
			txtDueDate.setText(DateUtils.formatDateTime(strDatePrefFormat, record.getDueDate()));
		}
		TextView txtReturnDate = (TextView) layout.findViewById(R.id.txtReturnDate);
		if (txtReturnDate != null)
		{
			// The return date field stays as the layout defines it when the record has no returned
			// date, since formatting is only attempted on a non-null date.
			if(record.getReturnedDate() != null)
			{
				txtReturnDate.setText(DateUtils.formatDateTime(strDatePrefFormat, record.getReturnedDate()));
			}
		}
		TextView txtCreated = (TextView) layout.findViewById(R.id.txtCreated);
		if (txtCreated != null)
		{
			txtCreated.setText(DateUtils.formatDateTime(strDatePrefFormat, record.getCreatedDate()));
		}

		TextView txtDaysOverdue = (TextView) layout.findViewById(R.id.txtDaysOverdue);
		if (txtDaysOverdue != null)
		{
			// The overdue count is shown as a plain number, for example 3 becomes "3".
			txtDaysOverdue.setText(String.valueOf(record.getOverdueDays()));
		}

		//
		// Buttons
		//
		ImageButton btnContact = (ImageButton) layout.findViewById(R.id.btnContact);
		btnContact.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Close this dialog
								dialog.dismiss();

								// Go to the Item Detail Activity
								Context context = activity.getBaseContext();
								Intent intent = new Intent(context, ItemDetailActivity.class);
								intent.putExtra("item_id", String.valueOf(record.getContactId()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
				);
		ImageButton btnBook = (ImageButton) layout.findViewById(R.id.btnBook);
		btnBook.setOnClickListener
				(
						new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Close this dialog
								dialog.dismiss();

								// Go to the Book Detail Activity
								Context context = activity.getBaseContext();
								Intent intent = new Intent(context, BookDetailActivity.class);
								intent.putExtra("item_id", String.valueOf(record.getBookId()));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
						}
				);

		// As in the return dialog, the dialog is shown after its fields and button listeners are
		// set.
		dialog.show();
	}

	//endregion Events

	//region Adapter Implementation

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
	{
		// All view creation, header and rows alike, is delegated to buildViewHolder.
		return buildViewHolder(parent, viewType);
	}

	@Override
	public void onBindItem(RecyclerView.ViewHolder holder, Object record, int viewType)
	{
		// The item arrives as an Object from the base adapter and is cast back to the BorrowRecord
		// that readItem produced.
		bindRecord((BorrowRecordViewHolder) holder, (BorrowRecord) record, viewType);
	}

	@Override
	public Object readItem(Cursor cursor)
	{
		// Turns the cursor's current row into a BorrowRecord.
		return toRecord(cursor);
	}

	@Override
	public boolean hasFooter()
	{
		// Reports that this list has no footer row.
		return false;
	}

	@Override
	public boolean hasHeader()
	{
		// Reports that this list has a header row; buildViewHolder builds it for viewType 0, and
		// bindRecord leaves it unbound.
		return true;
	}

	public BorrowRecord toRecord(Cursor cursor)
	{
		// Row mapping is left entirely to BorrowRecord.fromCursor, so column changes are handled
		// there and not in this adapter.
		return BorrowRecord.fromCursor(cursor);
	}

	//endregion Adapter Implementation

	//region ViewHolder

	public static class BorrowRecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		/**
		 * The header and item layouts share these ids, so the same holder serves both; any field
		 * is null when its layout lacks that id, which is why every use is null-checked.
		 */
		public TextView itemId;
		public TextView bookName;
		public TextView contactName;
		public TextView dueDate;
		public TextView returnDate;

		public BorrowRecordViewHolder(View view)
		{
			super(view);

			// The views are looked up once per holder here, so binding and header wiring reuse
			// them instead of searching the tree again.
			itemId = (TextView)view.findViewById(R.id.itemid);
			bookName = (TextView)view.findViewById(R.id.bookname);
			contactName = (TextView)view.findViewById(R.id.contactname);
			dueDate = (TextView)view.findViewById(R.id.duedate);
			returnDate = (TextView)view.findViewById(R.id.returndate);
		}

		@Override
		public void onClick(View v)
		{
		}
	}

	//endregion ViewHolder

	//region ViewHolder Creation Utils

	public BorrowRecordViewHolder buildViewHolder(ViewGroup parent, int viewType)
	{
		// Stays null for any viewType other than 0 or 1.
		BorrowRecordViewHolder vh = null;

		switch (viewType)
		{
			// Header
			case 0:
				// Create a new view.
				View vHeader = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_header_list_borrowbookrecord, parent, false);
				// Header cells are the column titles, and each one that exists gets a listener
				// that acts on the hosting activity.
				vh = new BorrowRecordViewHolder(vHeader);

				if (vh.dueDate != null)
				{
					// A tap on the due-date title opens a due-date picker in whichever of the two
					// known host activities is showing the list.
					vh.dueDate.setOnClickListener(new View.OnClickListener()
					{
						@Override
						@SuppressWarnings("deprecation")
						public void onClick(View view)
						{
							Activity activity = null;
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								// Only the base context is checked: the header layout's
								// android:theme wraps the Activity in a ContextThemeWrapper.
								if(context.getBaseContext() instanceof Activity) {
									activity = (Activity) context.getBaseContext();
								}
								if(activity != null) {
									// The host is recognised by its simple class name before the
									// cast, so the cast runs only when the name matches; a host
									// with any other name makes the tap do nothing.
									if(activity.getClass().getSimpleName().equals("AllBorrowBookRecordsActivity")) {
										AllBorrowBookRecordsActivity allBorrowActivity = (AllBorrowBookRecordsActivity) activity;
										if(allBorrowActivity != null) {
											allBorrowActivity.showDueDatePicker();
										}
									}
									if(activity.getClass().getSimpleName().equals("BorrowBook2Activity")) {
										BorrowBook2Activity borrowActivity = (BorrowBook2Activity) activity;
										if(borrowActivity != null) {
											// In BorrowBook2Activity the null id selects the
											// picker: with no book id the contact's picker opens,
											// and with no contact id the book's picker opens. If
											// both are null, both pickers are requested in that
											// order.
											if(borrowActivity.getBookId() == null) {
												borrowActivity.showContactDueDatePicker();
											}
											if(borrowActivity.getContactId() == null) {
												borrowActivity.showBookDueDatePicker();
											}
										}
									}
								}
							}
						}
					});
				}
				if (vh.returnDate != null)
				{
					// Same dispatch as the due-date title, but it opens the return-date pickers.
					vh.returnDate.setOnClickListener(new View.OnClickListener()
					{
						@Override
						@SuppressWarnings("deprecation")
						public void onClick(View view)
						{
							Activity activity = null;
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								if(context.getBaseContext() instanceof Activity) {
									activity = (Activity) context.getBaseContext();
								}
								if(activity != null) {
									if(activity.getClass().getSimpleName().equals("AllBorrowBookRecordsActivity")) {
										AllBorrowBookRecordsActivity allBorrowActivity = (AllBorrowBookRecordsActivity) activity;
										if(allBorrowActivity != null) {
											allBorrowActivity.showReturnDatePicker();
										}
									}
									if(activity.getClass().getSimpleName().equals("BorrowBook2Activity")) {
										BorrowBook2Activity borrowActivity = (BorrowBook2Activity) activity;
										if(borrowActivity != null) {
											if(borrowActivity.getBookId() == null) {
												borrowActivity.showContactReturnDatePicker();
											}
											if(borrowActivity.getContactId() == null) {
												borrowActivity.showBookReturnDatePicker();
											}
										}
									}
								}
							}
						}
					});
				}
				if (vh.bookName != null)
				{
					// A tap on the book title asks for a search keyword and filters the host's
					// list by book name.
					vh.bookName.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Activity activity = null;
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								if(context.getBaseContext() instanceof Activity) {
									activity = (Activity) context.getBaseContext();
								}
								if(activity != null) {
									if(activity.getClass().getSimpleName().equals("AllBorrowBookRecordsActivity")) {
										final AllBorrowBookRecordsActivity allBorrowActivity = (AllBorrowBookRecordsActivity) activity;
										if(allBorrowActivity != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(allBorrowActivity);
											builder.setTitle(activity.getResources().getString(R.string.bookborrowrecordadapter_searchbook));// Sets the title for the dialog
											builder.setMessage(activity.getResources().getString(R.string.bookborrowrecordadapter_enterkeyword));

											// A single-line EditText inside a margined FrameLayout
											// forms the keyword field, using the same margin
											// wrapping as the record dialogs.
											final EditText input = new EditText(allBorrowActivity); // Set an EditText view to get user input
											input.setSingleLine();

											FrameLayout inputLayout = new FrameLayout(allBorrowActivity);

											// Set the input view margin
											FrameLayout.LayoutParams inputParams =
													new FrameLayout.LayoutParams
															(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
											int leftMargin = allBorrowActivity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
											inputParams.leftMargin = leftMargin;
											input.setLayoutParams(inputParams);

											inputLayout.addView(input);

											builder.setView(inputLayout);

											// Sets a positive button and its listener
											builder.setPositiveButton(activity.getResources().getString(R.string.bookborrowrecordadapter_search), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// get the keyword
													String strSearchKey = input.getText().toString();
													// The text is passed through as typed, so an empty
													// keyword is also sent to the filter.
													allBorrowActivity.filterByBookName(strSearchKey);
												}
											});

											// Set a negative button and its listener
											builder.setNegativeButton(allBorrowActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface di, int id)
												{
													// Cancel closes the prompt without changing the
													// current filter.
													di.cancel();
												}
											});

											builder.show();
										}
									}
									if(activity.getClass().getSimpleName().equals("BorrowBook2Activity")) {
										final BorrowBook2Activity borrow2Activity = (BorrowBook2Activity) activity;
										if(borrow2Activity != null) {
											// In BorrowBook2Activity the book search is offered
											// only when no book id is set; otherwise the tap does
											// nothing.
											if(borrow2Activity.getBookId() == null)
											{
												AlertDialog.Builder builder = new AlertDialog.Builder(borrow2Activity);
												builder.setTitle(activity.getResources().getString(R.string.bookborrowrecordadapter_searchbook));// Sets the title for the dialog
												builder.setMessage(activity.getResources().getString(R.string.bookborrowrecordadapter_enterkeyword));

												final EditText input = new EditText(borrow2Activity); // Set an EditText view to get user input
												input.setSingleLine();

												FrameLayout inputLayout = new FrameLayout(borrow2Activity);

												// Set the input view margin
												FrameLayout.LayoutParams inputParams =
														new FrameLayout.LayoutParams
																(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
												int leftMargin = borrow2Activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
												inputParams.leftMargin = leftMargin;
												input.setLayoutParams(inputParams);

												inputLayout.addView(input);

												builder.setView(inputLayout);

												// Sets a positive button and its listener
												builder.setPositiveButton(activity.getResources().getString(R.string.bookborrowrecordadapter_search), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														// get the keyword
														String strSearchKey = input.getText().toString();
														borrow2Activity.filterByBookName(strSearchKey);
													}
												});

												// Set a negative button and its listener
												builder.setNegativeButton(borrow2Activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface di, int id)
													{
														di.cancel();
													}
												});

												builder.show();
											}
										}
									}
								}
							}
						}
					});
				}
				if (vh.contactName != null)
				{
					// Mirrors the book title handler, but it filters by contact name.
					vh.contactName.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							Activity activity = null;
							ContextWrapper context = (ContextWrapper) view.getContext();
							if (context != null)
							{
								if(context.getBaseContext() instanceof Activity) {
									activity = (Activity) context.getBaseContext();
								}
								if(activity != null) {
									if(activity.getClass().getSimpleName().equals("AllBorrowBookRecordsActivity")) {
										final AllBorrowBookRecordsActivity allBorrowActivity = (AllBorrowBookRecordsActivity) activity;
										if(allBorrowActivity != null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(allBorrowActivity);
											builder.setTitle(activity.getResources().getString(R.string.bookborrowrecordadapter_searchcontact));// Sets the title for the dialog
											builder.setMessage(activity.getResources().getString(R.string.bookborrowrecordadapter_enterkeyword));

											final EditText input = new EditText(allBorrowActivity); // Set an EditText view to get user input
											input.setSingleLine();

											FrameLayout inputLayout = new FrameLayout(allBorrowActivity);

											// Set the input view margin
											FrameLayout.LayoutParams inputParams =
													new FrameLayout.LayoutParams
															(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
											int leftMargin = allBorrowActivity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
											inputParams.leftMargin = leftMargin;
											input.setLayoutParams(inputParams);

											inputLayout.addView(input);

											builder.setView(inputLayout);

											// Sets a positive button and its listener
											builder.setPositiveButton(activity.getResources().getString(R.string.bookborrowrecordadapter_search), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// get the keyword
													String strSearchKey = input.getText().toString();
													allBorrowActivity.filterByContactName(strSearchKey);
												}
											});

											// Set a negative button and its listener
											builder.setNegativeButton(allBorrowActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface di, int id)
												{
													di.cancel();
												}
											});

											builder.show();
										}
									}
									if(activity.getClass().getSimpleName().equals("BorrowBook2Activity")) {
										final BorrowBook2Activity borrow2Activity = (BorrowBook2Activity) activity;
										if(borrow2Activity != null) {
											// The contact search is offered only when no contact
											// id is set.
											if(borrow2Activity.getContactId() == null)
											{
												AlertDialog.Builder builder = new AlertDialog.Builder(borrow2Activity);
												builder.setTitle(activity.getResources().getString(R.string.bookborrowrecordadapter_searchcontact));// Sets the title for the dialog
												builder.setMessage(activity.getResources().getString(R.string.bookborrowrecordadapter_enterkeyword));

												final EditText input = new EditText(borrow2Activity); // Set an EditText view to get user input
												input.setSingleLine();

												FrameLayout inputLayout = new FrameLayout(borrow2Activity);

												// Set the input view margin
												FrameLayout.LayoutParams inputParams =
														new FrameLayout.LayoutParams
																(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
												int leftMargin = borrow2Activity.getResources().getDimensionPixelSize(R.dimen.dialog_margin);
												inputParams.leftMargin = leftMargin;
												input.setLayoutParams(inputParams);

												inputLayout.addView(input);

												builder.setView(inputLayout);

												// Sets a positive button and its listener
												builder.setPositiveButton(activity.getResources().getString(R.string.bookborrowrecordadapter_search), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														// get the keyword
														String strSearchKey = input.getText().toString();
														borrow2Activity.filterByContactName(strSearchKey);
													}
												});

												// Set a negative button and its listener
												builder.setNegativeButton(borrow2Activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface di, int id)
													{
														di.cancel();
													}
												});

												builder.show();
											}
										}
									}
								}
							}
						}
					});
				}
				// The header holder is returned without bound data, because bindRecord only fills
				// viewType 1.
				break;
			// Item
			case 1:
				// Create a new view.
				View vItem = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.item_list_borrowbookrecord, parent, false);
				// Attaching the shared listener to the row root makes a tap anywhere on the row
				// open the return or details dialog.
				vItem.setOnClickListener(itemClickListener);
				vh = new BorrowRecordViewHolder(vItem);
				break;
			// An unknown viewType falls through, and the method returns null.
			default:
				break;
		}

		return vh;
	}

	//endregion ViewHolder Creation Utils

	//region ViewHolder Binding Utils

	public void bindRecord(BorrowRecordViewHolder vh, BorrowRecord record, int viewType)
	{
		// date format
		String strDatePrefFormat = "dd/MM/yyyy";
		// The cast assumes the constructor received an Activity; the preference lookup below uses
		// it to find the default shared preferences.
		final Activity activity = (Activity) context2;
		if (activity != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if(prefs != null)
			{
				strDatePrefFormat = prefs.getString("dateformat_preference", "dd/MM/yyyy");
			}
		}

		// Only record rows are bound; the header keeps the text from its layout.
		switch (viewType)
		{
			// Item
			case 1:
				if (record != null)
				{
					if (vh.itemId != null)
					{
						// The record is stored as the id view's tag first, so the row click
						// listener can get it back without reading the cursor again.
						vh.itemId.setTag(record);
						vh.itemId.setText(String.valueOf(record.getId()));
					}
					if (vh.contactName != null)
					{
						if(record.getContactName() != null) {
							vh.contactName.setText(record.getContactName());
						}
					}
					if (vh.bookName != null)
					{
						if(record.getBookName() != null) {
							vh.bookName.setText(record.getBookName());
						}
					}
					if (vh.dueDate != null)
					{
						if(record.getDueDate() != null)
						{
							// List rows format dates with DateUtils.reformatDate, while the
							// dialogs use formatDateTime; both take the same preference pattern.
							String strDate = DateUtils.reformatDate(strDatePrefFormat, record.getDueDate());
							vh.dueDate.setText(strDate);
						}
					}
					if (vh.returnDate != null)
					{
						if(record.getReturnedDate() != null)
						{
							vh.returnDate.setText(DateUtils.reformatDate(strDatePrefFormat, record.getReturnedDate()));
						}
						else
						{
							// Recycled views must not keep another record's return date
							vh.returnDate.setText("");
						}
					}

					if (record.isReturned())
					{
					}
				}
				break;
			default:
				break;
		}
	}

	//endregion ViewHolder Binding Utils
}
