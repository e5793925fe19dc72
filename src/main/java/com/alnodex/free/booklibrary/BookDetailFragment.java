/*
 * Shows one book's stored fields in a form that is either editable or read-only, in a normal or a
 * horizontal layout. onCreate reads the fragment arguments and the book's database row into the
 * book field before onCreateView runs, so the flags and the record chosen there decide which of
 * four layouts is inflated and what it shows. Host code can push values into the form with
 * setBookIdText and setFileName, then pull them back out as a new BookRecord with
 * readBookFromForm. Buttons on the form open the borrower list for the book and, when no borrow of
 * it is still open, offer a confirmation dialog that deletes it and finishes the activity.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnodex.free.booklibrary.net.IntegerParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the details of a single book, either editable or read-only.
 */
public class BookDetailFragment extends Fragment {
    /**
     * Cover view found in onCreateView. It stays null before that, or when the inflated layout has
     * no bookImage view, and setFileName then updates only the text field.
     */
    private ImageView coverImage;

    /**
     * Record loaded in onCreate. A placeholder with record id -1 remains when no row matches. It
     * is null only when no item_id argument was given or onCreate has not run, and
     * readBookFromForm returns null exactly then.
     */
    private BookRecord book;
    /**
     * Set from the mere presence of the use_horizontal argument; its value is never read. It
     * selects the horizontal layouts and turns on the width adjustment in onActivityCreated.
     */
    private boolean horizontal = false;
    /**
     * Set from the presence of use_readonly. In read-only mode the form is read through plain
     * TextViews, and setBookIdText and setFileName do nothing.
     */
    private boolean readOnly = false;
    /**
     * Raw item_id argument string. It serves as the key for the borrower screen, the active-borrow
     * check and the delete itself, and is distinct from the BookID column value that the form
     * displays.
     */
    private String bookId;

    /**
     * Empty public constructor, as the framework needs in order to recreate fragments; all
     * configuration arrives through the arguments bundle read in onCreate.
     */
    public BookDetailFragment() {}

    /**
     * Halves both dimensions, truncating odd sizes: a 301 by 401 bitmap becomes 150 by 200. The
     * false filter flag asks for unfiltered scaling, which is cheaper but blockier than bilinear
     * filtering.
     */
    private Drawable scaleToDrawable(Bitmap bitmapOriginal) {
        int originalWidth = bitmapOriginal.getWidth();
        int originalHeight = bitmapOriginal.getHeight();
        int newWidth = (int) (originalWidth * 0.5);
        int newHeight = (int) (originalHeight * 0.5);

        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmapOriginal, newWidth, newHeight, false);
        Drawable newDrawable = new BitmapDrawable(newBitmap);
        return newDrawable;

    }

    /**
     * Builds the delete confirmation but does not show it; the delete button shows it only after
     * confirming that the book has no open borrows. On an exception the positive button toasts the
     * error message and leaves the activity open.
     */
    private AlertDialog buildDeleteDialog(final Activity activity, final String bookId ) {

        return new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.deleteBook))
                .setMessage(getResources().getString(R.string.doyouwanttodel))
                .setIcon(R.drawable.ic_delete_forever_black_18dp)
                .setPositiveButton(getResources().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BookLibraryDatabase bd = new BookLibraryDatabase(activity.getBaseContext());
                                boolean bExecuteSuccess = false;
                                try {
                                    int result = bd.findBook( bookId );
                                    if( result != -1 ) {
                                        bd.deleteBook( bookId );
                                    }
                                    // Reached even when findBook returned -1 and nothing was
                                    // deleted, so a book that is already gone is treated like a
                                    // completed delete and the activity still finishes.
                                    bExecuteSuccess = true;
                                } catch( Exception ex ) {
                                    ex.printStackTrace();
                                    Toast.makeText(activity, getResources().getString(R.string.error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                                } finally {
                                    // The database is closed on both paths before the activity may
                                    // be finished. The dialog is dismissed even when the delete
                                    // failed, after the error is shown.
                                    bd.close();
                                }
                                // Finishing the host activity leaves the detail screen only after
                                // a successful delete, so a failed delete keeps the user on the
                                // book.
                                if ( bExecuteSuccess ) {
                                    activity.finish();
                                }
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked Cancel */
                                dialog.dismiss();
                            }
                        }
                )
                .create();
    }

    /**
     * Builds a fresh BookRecord from what the widgets currently hold, keeping only the record id
     * from the loaded book. It returns null when no book was loaded. When the view does not exist
     * yet or was already destroyed, it still builds a record, with empty strings, false flags and
     * zero for pages and year.
     */
    public BookRecord readBookFromForm() {
        BookRecord record = null;

        if (book != null) {
            String bookname = "";
            String isbn = "";
            String author = "";
            String desc = "";
            String barcode = "";
            String category = "";
            String filename = "";
            String chineseName = "";
            String publisher = "";
            String translator = "";
            String reservedBy = "";
            String notes = "";
            boolean isOriginal = false;
            boolean withCD = false;
            String yearOfPublication = "";
            int yop = 0;
            int pages = 0;
            String price = "";
            String bookId = "";

            View view = getView();
            if (view != null) {
                // The read-only layouts hold plain TextViews under the same ids as the editable
                // ones, so both branches read the same fields and differ only in the cast. A
                // read-only form therefore returns the values that onCreateView copied in.
                if( readOnly ) {
                    bookname = ((TextView) view.findViewById(R.id.txtBookname)).getText().toString();
                    isbn = ((TextView) view.findViewById(R.id.txtISBN)).getText().toString();
                    author = ((TextView) view.findViewById(R.id.txtAuthor)).getText().toString();
                    desc = ((TextView) view.findViewById(R.id.txtDesc)).getText().toString();
                    barcode = ((TextView) view.findViewById(R.id.txtBarcode)).getText().toString();
                    category = ((TextView) view.findViewById(R.id.txtCategory)).getText().toString();
                    filename = ((TextView) view.findViewById(R.id.txtFileName)).getText().toString();
                    chineseName = ((TextView) view.findViewById(R.id.txtChineseName)).getText().toString();
                    publisher = ((TextView) view.findViewById(R.id.txtPublisher)).getText().toString();
                    translator = ((TextView) view.findViewById(R.id.txtTranslator)).getText().toString();
                    reservedBy = ((TextView) view.findViewById(R.id.txtReservedBy)).getText().toString();
                    notes = ((TextView) view.findViewById(R.id.txtNotes)).getText().toString();
                    isOriginal = ((CheckBox) view.findViewById(R.id.chkIsOriginal)).isChecked();
                    withCD = ((CheckBox) view.findViewById(R.id.chkWithCD)).isChecked();
                    yearOfPublication = ((TextView) view.findViewById(R.id.txtYearOfPublication)).getText().toString();
                    price = ((TextView) view.findViewById(R.id.txtPrice)).getText().toString();
                    String pages_text = ((TextView) view.findViewById(R.id.txtPages)).getText().toString();
                    bookId = ((TextView) view.findViewById(R.id.txtBookID)).getText().toString();
                    // Pages and year are held as text and converted by IntegerParser. The year
                    // string is kept in yearOfPublication, but only the parsed yop reaches the
                    // record.
                    pages = IntegerParser.parseInteger(pages_text);
                    yop = IntegerParser.parseInteger( yearOfPublication );

                }
                else {
                    bookname = ((EditText) view.findViewById(R.id.txtBookname)).getText().toString();
                    isbn = ((EditText) view.findViewById(R.id.txtISBN)).getText().toString();
                    author = ((EditText) view.findViewById(R.id.txtAuthor)).getText().toString();
                    desc = ((EditText) view.findViewById(R.id.txtDesc)).getText().toString();
                    barcode = ((EditText) view.findViewById(R.id.txtBarcode)).getText().toString();
                    // In the editable layouts the category is an AutoCompleteTextView, whose
                    // suggestions come from loadCategories.
                    category = ((AutoCompleteTextView) view.findViewById(R.id.txtCategory)).getText().toString();
                    filename = ((EditText) view.findViewById(R.id.txtFileName)).getText().toString();
                    chineseName = ((EditText) view.findViewById(R.id.txtChineseName)).getText().toString();
                    publisher = ((EditText) view.findViewById(R.id.txtPublisher)).getText().toString();
                    translator = ((EditText) view.findViewById(R.id.txtTranslator)).getText().toString();
                    reservedBy = ((EditText) view.findViewById(R.id.txtReservedBy)).getText().toString();
                    notes = ((EditText) view.findViewById(R.id.txtNotes)).getText().toString();
                    isOriginal = ((CheckBox) view.findViewById(R.id.chkIsOriginal)).isChecked();
                    withCD = ((CheckBox) view.findViewById(R.id.chkWithCD)).isChecked();
                    yearOfPublication = ((EditText) view.findViewById(R.id.txtYearOfPublication)).getText().toString();
                    price = ((EditText) view.findViewById(R.id.txtPrice)).getText().toString();
                    String pages_text = ((EditText) view.findViewById(R.id.txtPages)).getText().toString();
                    // This local shadows the field of the same name. It holds the BookID text
                    // typed in the form, not the item id that serves as the database key.
                    bookId = ((EditText) view.findViewById(R.id.txtBookID)).getText().toString();
                    pages = IntegerParser.parseInteger(pages_text);
                    yop = IntegerParser.parseInteger( yearOfPublication );

                }

            }

            // The argument order mirrors the constructor call in onCreate, including the empty
            // string between year and pages. The globalId applied in onCreate through setGlobalId
            // is not among these arguments.
            record = new BookRecord(book.getRecordId(), bookname, isbn, author, desc, barcode,
                    category, filename, chineseName, publisher, translator, isOriginal, yop,
                    "", pages, withCD, price, bookId, reservedBy, notes);

        }
        return record;

    }

    /**
     * Writes a book id into the editable form and is ignored in read-only mode. It calls getView,
     * so it belongs between onCreateView and the destruction of the view.
     */
    public void setBookIdText( String bookIdStr ) {
        if( !readOnly ) {
            View view = getView();
            EditText edtBookId = (EditText) view.findViewById(R.id.txtBookID);
            if (edtBookId != null) {
                edtBookId.setText( bookIdStr );
            }
        }
    }

    /**
     * Reads the Name column of every category row into a list, in cursor order, and gives an empty
     * list when the query returns no cursor. The cursor is closed in a finally block and the
     * database after it. onCreateView uses the list as the suggestion source for the category
     * field.
     */
    public List<String> loadCategories() {
        List<String> cats = new ArrayList<>();

        FragmentActivity activity = this.getActivity();

        BookLibraryDatabase bd = new BookLibraryDatabase(activity);
        Cursor c = bd.queryCategories();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String categoryName = c.getString(c.getColumnIndex("Name"));
                    cats.add( categoryName );
                }
            } finally {
                c.close();
            }
        }
        bd.close();
        return cats;
    }

    /**
     * Sets the file name field and, if the named file exists in the bookfolder subfolder of the
     * public Pictures directory, replaces the cover with the decoded file halved by
     * scaleToDrawable. Read-only mode ignores the call. A null, empty, missing or undecodable file
     * changes only the text field and leaves the current cover.
     */
    public void setFileName( String fileName ) {
        if( !readOnly ) {
            View view = getView();
            EditText txtFileName = (EditText) view.findViewById( R.id.txtFileName );
            if (txtFileName != null) {
                txtFileName.setText(fileName);
            }

            if( coverImage != null ) {
                if( fileName != null ) {
                    if( !fileName.isEmpty() ) {
                        // Same folder as the cover lookup in onCreateView; the file name is
                        // appended to it as a relative path.
                        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                                "/bookfolder/";

                        String fileNameFull = folder + fileName;
                        File fileCheck = new File( fileNameFull );
                        if( fileCheck.exists() ) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(fileNameFull);

                            if (myBitmap != null) {
                                Drawable dw = scaleToDrawable( myBitmap );
                                coverImage.setImageDrawable(dw);
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Short toast on the application context, used when a delete is refused because the book still
     * has unreturned borrows.
     */
    public void showToast( String msg ) {
        Toast.makeText( getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * In horizontal mode, sizes the detail containers to the fragment's width once it is laid out.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if( horizontal ) {
            View view = getView();
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed once a width is known so it runs only once

                    int w = getView().getWidth();
                    int h = getView().getHeight();

                    // Global layout callbacks can fire before measurement, with a width of zero.
                    // Those passes are skipped, and the listener stays registered until a real
                    // width arrives.
                    if( w > 0 ) {
                        HorizontalScrollView linLayPortraitMode = (HorizontalScrollView)getView().findViewById(R.id.linlayP);
                        if( linLayPortraitMode != null ) {
                            // Both containers get the fragment width less 100 pixels, for example
                            // 980 when the fragment is 1080 wide. Either one may be absent from
                            // the inflated layout, so each is looked up and checked on its own.
                            linLayPortraitMode.getLayoutParams().width = w - 100;
                            linLayPortraitMode.requestLayout();
                        }

                        TableLayout linLayLandscapeMode = (TableLayout)getView().findViewById(R.id.linlay);
                        if (linLayLandscapeMode != null) {
                            ViewGroup.LayoutParams params = linLayLandscapeMode.getLayoutParams();
                            params.width = w - 100;
                            linLayLandscapeMode.requestLayout();
                        }

                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Expects an arguments bundle. Only when it holds item_id are the flags read and the book
     * loaded; otherwise book stays null and onCreateView fills no fields. Because this runs before
     * onCreateView, horizontal, readOnly and book are all settled before a layout is picked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments().containsKey("item_id")) {
            // Load the book specified by the fragment arguments from the database.

            String itemId = getArguments().getString("item_id");
            if (getArguments().containsKey("use_horizontal")) {
                horizontal = true;
            }
            if (getArguments().containsKey("use_readonly")) {
                readOnly = true;
            }
            bookId = itemId;

            // Placeholder so that the title code below has a record even when the query finds no
            // row. In that case its record id of -1 also flows into readBookFromForm.
            book = new BookRecord(-1, "tt", "dummy");
            BookLibraryDatabase bd = new BookLibraryDatabase(getActivity().getBaseContext());
            // The id must be a decimal integer string; Integer.valueOf throws
            // NumberFormatException otherwise.
            Cursor c = bd.queryBookById(Integer.valueOf(itemId));

            if (c != null) {
                try {
                    // Each row read replaces book, so if several rows come back, the last one
                    // wins.
                    while (c.moveToNext()) {
                        String bookname = c.getString(c.getColumnIndex("BookName"));
                        String isbn = c.getString(c.getColumnIndex("ISBN"));
                        String author = c.getString(c.getColumnIndex("Author"));
                        String desc = c.getString(c.getColumnIndex("Desc"));
                        String category = c.getString(c.getColumnIndex("category"));
                        String barcode = c.getString(c.getColumnIndex("Barcode"));
                        String bookId = c.getString(c.getColumnIndex("BookID"));
                        String fileName = c.getString(c.getColumnIndex("FileName"));
                        String chineseName = c.getString(c.getColumnIndex("ChineseName"));
                        String publisher = c.getString(c.getColumnIndex("Publisher"));
                        String translator = c.getString(c.getColumnIndex("Translator"));
                        String reservedBy = c.getString(c.getColumnIndex("ReservedBy"));
                        String notes = c.getString(c.getColumnIndex("Notes"));

                        // Flags are stored as integers, and only the value 1 counts as true; 0 or
                        // any other number gives false.
                        int intIsOriginal = c.getInt(c.getColumnIndex("IsOriginal"));
                        int globalId = c.getInt(c.getColumnIndex("GlobalID"));
                        boolean isOriginal = false;
                        if( intIsOriginal == 1 ) {
                            isOriginal = true;
                        }

                        int intWithCD = c.getInt(c.getColumnIndex("WithCD"));
                        boolean withCD = false;
                        if( intWithCD == 1 ) {
                            withCD = true;
                        }

                        int yearOfPublication = c.getInt(c.getColumnIndex("YearOfPublication"));

                        String price = c.getString(c.getColumnIndex("Price"));
                        int pages = c.getInt(c.getColumnIndex("Pages"));

                        // The record id is the requested item id rather than a column of the row.
                        // GlobalID is applied afterwards through setGlobalId and later decides the
                        // fixed cover size in onCreateView.
                        book = new BookRecord(Integer.valueOf(itemId),
                                bookname, isbn, author, desc, barcode, category, fileName,
                                chineseName, publisher, translator, isOriginal, yearOfPublication, "",
                                pages, withCD, price,
                                bookId, reservedBy, notes);
                        book.setNotes(notes);
                        book.setGlobalId(globalId);
                    }
                } finally {
                    c.close();
                }
            }
            bd.close();

            Activity activity = this.getActivity();
            // The toolbar belongs to the host activity, not to this fragment's view, so it can be
            // looked up here before onCreateView. Hosts without the toolbar simply get no title.
            CollapsingToolbarLayout collapsingToolbar =
                    (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);

            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            // When the pref_bookviewshowothername preference is on, the title shows the Chinese
            // name instead of the book name. The preference defaults to off.
            boolean bShowOthername = sharedPrefs.getBoolean("pref_bookviewshowothername", false);

            if (collapsingToolbar != null) {
                if (bShowOthername) {
                    collapsingToolbar.setTitle(book.getChineseName());
                }
                else {
                    collapsingToolbar.setTitle(book.getBookName());
                }
            }
        }
    }

    /**
     * Inflates one of four layouts according to readOnly and horizontal, fills it from book and
     * wires the buttons. Only the editable layouts get the category suggestion adapter, which
     * queries the database on each view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        if( readOnly ) {
            if( horizontal ) {
                rootView = inflater.inflate(R.layout.book_detail_horizontal_readonly, container, false);
            }
            else {
                rootView = inflater.inflate(R.layout.book_detail_readonly, container, false);
            }
        }
        else {
            if( horizontal ) {
                rootView = inflater.inflate(R.layout.book_detail_horizontal, container, false);
            }
            else {
                rootView = inflater.inflate(R.layout.book_detail, container, false);
            }

            List<String> cats = loadCategories();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>
                    (getActivity(), android.R.layout.simple_dropdown_item_1line, cats);

            // Both editable layouts are expected to contain an AutoCompleteTextView with this id,
            // since the adapter is attached to it directly.
            AutoCompleteTextView txtCategory = (AutoCompleteTextView)rootView.findViewById(R.id.txtCategory);
            txtCategory.setAdapter( adapter );


        }

        if (book != null) {

            if( readOnly ) {
                ((TextView) rootView.findViewById(R.id.txtBookname)).setText(book.getBookName());
                // While pressed, an ellipsized book name shows the text after the visible part
                rootView.findViewById(R.id.txtBookname).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Resolves the activity from the view's context, unwrapping at most one
                        // ContextWrapper level. The text swap below happens only when an Activity
                        // is found this way.
                        Activity af = null;
                        ContextWrapper cw = (ContextWrapper) view.getContext();
                        if (cw != null) {
                            if (cw instanceof Activity) {
                                af = (Activity) cw;
                            } else {
                                cw = (ContextWrapper) cw.getBaseContext();
                                if (cw instanceof Activity) {
                                    af = (Activity) cw;
                                }
                            }
                        }
                        TextView txtv = (TextView) view.findViewById(R.id.txtBookname);
                        // On press, if the last visible line is ellipsized, the text is replaced
                        // by the part of the name after the offset where that line ends. For
                        // example, a 60-character name whose last line ends at offset 42 shows
                        // characters 42 to 59 while pressed. Release restores the full name.
                        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                            if (txtv != null) {
                                Layout layout = txtv.getLayout();
                                if (layout != null) {
                                    int lines = layout.getLineCount();
                                    if (lines > 0) {
                                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            if (af != null) {
                                                int ellipsisStart = txtv.getLayout().getLineEnd(txtv.getLineCount() - 1);
                                                txtv.setText(book.getBookName().substring(ellipsisStart) );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (txtv != null) {
                                txtv.setText(book.getBookName());
                            }
                        }
                        // Returning true for ACTION_DOWN is what makes the view receive the
                        // following ACTION_UP that restores the text. Every event is consumed, so
                        // the TextView's own touch handling never runs for this view.
                        return true;
                    }
                });

                ((TextView) rootView.findViewById(R.id.txtISBN)).setText(book.getIsbn());
                ((TextView) rootView.findViewById(R.id.txtAuthor)).setText(book.getAuthor());
                ((TextView) rootView.findViewById(R.id.txtDesc)).setText(book.getDescription());
                // Same press-and-release swap as for the book name, applied to the description:
                // while pressed, the text after the end of the last visible line is shown, and
                // release restores the whole description.
                rootView.findViewById(R.id.txtDesc).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        Activity af = null;
                        ContextWrapper cw = (ContextWrapper) view.getContext();
                        if (cw != null) {
                            if (cw instanceof Activity) {
                                af = (Activity) cw;
                            } else {
                                cw = (ContextWrapper) cw.getBaseContext();
                                if (cw instanceof Activity) {
                                    af = (Activity) cw;
                                }
                            }
                        }
                        TextView txtv = (TextView) view.findViewById(R.id.txtDesc);
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (txtv != null) {
                                Layout layout = txtv.getLayout();
                                if (layout != null) {
                                    int lines = layout.getLineCount();
                                    if (lines > 0) {
                                        int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                        if (ellipsisCount > 0) {
                                            ellipsisCount = layout.getEllipsisCount(lines - 1);
                                            if (af != null) {
                                                int ellipsisStart = txtv.getLayout().getLineStart(0);
                                                int lineEnd = txtv.getLayout().getLineEnd(txtv.getLineCount() - 1);
                                                String pre = txtv.getText().toString().substring(ellipsisStart, lineEnd);
                                                txtv.setText(book.getDescription().substring(lineEnd) );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (txtv != null) {
                                txtv.setText(book.getDescription());
                            }
                        }
                        return true;
                    }
                }
                );
                ((TextView) rootView.findViewById(R.id.txtBarcode)).setText(book.getBarcode());
                ((TextView) rootView.findViewById(R.id.txtFileName)).setText(book.getFileName());
                ((TextView) rootView.findViewById(R.id.txtCategory)).setText(book.getCategory());
                ((TextView) rootView.findViewById(R.id.txtChineseName)).setText(book.getChineseName());
                ((TextView) rootView.findViewById(R.id.txtTranslator)).setText(book.getTranslator());
                ((TextView) rootView.findViewById(R.id.txtPublisher)).setText(book.getPublisher());
                ((TextView) rootView.findViewById(R.id.txtYearOfPublication)).setText(String.valueOf(book.getYearOfPublication()));
                ((TextView) rootView.findViewById(R.id.txtPages)).setText(String.valueOf(book.getPages()));
                ((TextView) rootView.findViewById(R.id.txtPrice)).setText(book.getPrice());
                ((TextView) rootView.findViewById(R.id.txtBookID)).setText(book.getBookId());
                ((CheckBox) rootView.findViewById(R.id.chkIsOriginal)).setChecked(book.isOriginal());
                ((CheckBox) rootView.findViewById(R.id.chkWithCD)).setChecked(book.isWithCd());
                ((TextView) rootView.findViewById(R.id.txtReservedBy)).setText(book.getReservedBy());
                ((TextView) rootView.findViewById(R.id.txtNotes)).setText(book.getNotes());
                // Same press-to-reveal behaviour again, this time for the notes field, reading the
                // full text from the loaded book rather than from the view.
                rootView.findViewById(R.id.txtNotes).setOnTouchListener(new View.OnTouchListener() {
                                                                            @Override
                                                                            public boolean onTouch(View view, MotionEvent event) {
                                                                                Activity af = null;
                                                                                ContextWrapper cw = (ContextWrapper) view.getContext();
                                                                                if (cw != null) {
                                                                                    if (cw instanceof Activity) {
                                                                                        af = (Activity) cw;
                                                                                    } else {
                                                                                        cw = (ContextWrapper) cw.getBaseContext();
                                                                                        if (cw instanceof Activity) {
                                                                                            af = (Activity) cw;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                TextView txtv = (TextView) view.findViewById(R.id.txtNotes);
                                                                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                                                                    if (txtv != null) {
                                                                                        Layout layout = txtv.getLayout();
                                                                                        if (layout != null) {
                                                                                            int lines = layout.getLineCount();
                                                                                            if (lines > 0) {
                                                                                                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                                                                                                if (ellipsisCount > 0) {
                                                                                                    if (af != null) {
                                                                                                        int ellipsisStart = txtv.getLayout().getLineEnd(txtv.getLineCount() - 1);
                                                                                                        txtv.setText(book.getNotes().substring(ellipsisStart) );
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                else if (event.getAction() == MotionEvent.ACTION_UP) {
                                                                                    if (txtv != null) {
                                                                                        txtv.setText(book.getNotes());
                                                                                    }
                                                                                }
                                                                                return true;
                                                                            }
                                                                        }
                );

            }
            else {
                ((EditText) rootView.findViewById(R.id.txtBookname)).setText(book.getBookName());
                ((EditText) rootView.findViewById(R.id.txtISBN)).setText(book.getIsbn());
                ((EditText) rootView.findViewById(R.id.txtAuthor)).setText(book.getAuthor());
                ((EditText) rootView.findViewById(R.id.txtDesc)).setText(book.getDescription());
                ((EditText) rootView.findViewById(R.id.txtBarcode)).setText(book.getBarcode());
                ((EditText) rootView.findViewById(R.id.txtFileName)).setText(book.getFileName());
                ((AutoCompleteTextView) rootView.findViewById(R.id.txtCategory)).setText(book.getCategory());
                ((EditText) rootView.findViewById(R.id.txtChineseName)).setText(book.getChineseName());
                ((EditText) rootView.findViewById(R.id.txtTranslator)).setText(book.getTranslator());
                ((EditText) rootView.findViewById(R.id.txtPublisher)).setText(book.getPublisher());
                ((EditText) rootView.findViewById(R.id.txtYearOfPublication)).setText(String.valueOf(book.getYearOfPublication()));
                ((EditText) rootView.findViewById(R.id.txtPages)).setText(String.valueOf(book.getPages()));
                ((EditText) rootView.findViewById(R.id.txtPrice)).setText(book.getPrice());
                ((EditText) rootView.findViewById(R.id.txtBookID)).setText(book.getBookId());
                ((CheckBox) rootView.findViewById(R.id.chkIsOriginal)).setChecked(book.isOriginal());
                ((CheckBox) rootView.findViewById(R.id.chkWithCD)).setChecked(book.isWithCd());
                ((EditText) rootView.findViewById(R.id.txtReservedBy)).setText(book.getReservedBy());
                ((EditText) rootView.findViewById(R.id.txtNotes)).setText(book.getNotes());
            }

            // Cover loading runs in both modes, provided the layout contains a bookImage view and
            // the book has a non-empty file name.
            coverImage = (ImageView) rootView.findViewById(R.id.bookImage);
            if( coverImage != null ) {
                if( book.getFileName() != null ) {
                    if (!book.getFileName().isEmpty()) {
                        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                                "/bookfolder/";

                        String fileNameFull = folder + book.getFileName();
                        File fileCheck = new File(fileNameFull);
                        // Books with a positive global id and an existing cover file get a fixed
                        // view size of 100 by 133 pixels before the bitmap is set. Other books
                        // keep the size the layout declares.
                        if( book.getGlobalId() > 0 ) {
                            if( fileCheck.exists() ) {
                                coverImage.getLayoutParams().height = 133;
                                coverImage.getLayoutParams().width = 100;
                            }
                        }

                        // A missing or undecodable file leaves whatever image the layout declares.
                        // The decoded bitmap is halved by scaleToDrawable before it is shown.
                        if (fileCheck.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile( fileNameFull );

                            if (myBitmap != null) {
                                Drawable dw = scaleToDrawable(myBitmap);
                                coverImage.setImageDrawable(dw);
                            }
                        }
                    }
                }
            }
        }

        // The borrower screen receives the item_id argument string under the book_id key. This
        // button is expected in every layout, whereas the delete button below is optional.
        ImageButton btnShowBorrower = (ImageButton)rootView.findViewById(R.id.btnShowBorrower);
        btnShowBorrower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent borrowerListIntent = new Intent(context, BorrowBook2Activity.class);

                Bundle bundle = new Bundle();
                bundle.putString("book_id", bookId);
                borrowerListIntent.putExtras(bundle);

                context.startActivity( borrowerListIntent );
            }
        });

        ImageButton btnDel = (ImageButton)rootView.findViewById(R.id.btnDel);
        if( btnDel != null ) {
            btnDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is offered only when the query for active borrows of this item id
                    // returns no rows. Otherwise a toast says the book could not be deleted. The
                    // cursor and the database are closed before the dialog is built.
                    BookLibraryDatabase bd = new BookLibraryDatabase(getActivity());
                    Cursor c = bd.queryActiveBorrowsByBookId( bookId );

                    int totalUnreturnedBook = 0;
                    if (c != null) {
                        totalUnreturnedBook = c.getCount();
                    }
                    c.close();

                    bd.close();

                    if( totalUnreturnedBook == 0 ) {
                        buildDeleteDialog( getActivity(), bookId).show();
                    }
                    else {
                        showToast(getActivity().getResources().getString(R.string.couldnotdelete_book));
                    }
                }
            });
        }

        // Set minimum height for the GridLayout
        GridLayout gridLayout = (GridLayout) rootView.findViewById(R.id.gridlayout);
        if( gridLayout != null ) {
            // The minimum height is the full display height minus the theme's action bar size,
            // when that attribute resolves; for example, 1920 minus 168 gives 1752 pixels. Without
            // the attribute, the whole display height is used.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;

            TypedValue tv = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                height = height - actionBarHeight;
            }

            gridLayout.setMinimumHeight( height );
        }

        {
            // Same single-level unwrap to reach the activity as in the touch listeners. The custom
            // field label is renamed only when an Activity is found.
            ContextWrapper cw = (ContextWrapper) rootView.getContext();
            Activity af = null;
            if (cw != null) {
                if (cw instanceof Activity) {
                    af = (Activity) cw;
                } else {
                    cw = (ContextWrapper) cw.getBaseContext();
                    if (cw instanceof Activity) {
                        af = (Activity) cw;
                    }
                }
            }
            if( af != null ) {
                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(af);
                // The label text comes from the pref_book_customfield1 preference. It falls back
                // to the pref_book_custom_field1_rename string resource when the preference was
                // never set.
                String customFieldName = sharedPrefs.getString("pref_book_customfield1",
                        af.getResources().getString( R.string.pref_book_custom_field1_rename));

                TextView lblCustomField1 = (TextView)rootView.findViewById(R.id.lblBookCustomField1);

                if( lblCustomField1 != null ) {
                    lblCustomField1.setText(customFieldName);
                }
            }
        }

        return rootView;
    }

}
