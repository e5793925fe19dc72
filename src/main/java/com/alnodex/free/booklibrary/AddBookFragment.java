/*
 * Provides the form for entering a new book. When the fragment is created it sets the hosting
 * activity's collapsing toolbar title. When its view is built it fills the category field's
 * dropdown with the names from the database's category query. The host can push a book id or file
 * path into the form through the two setters, which need the view to exist. getBookDetails then
 * reads every field back into a BookRecord, parsing the year and page texts into ints.
 */
package com.alnodex.free.booklibrary;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alnodex.free.booklibrary.net.IntegerParser;

import java.util.ArrayList;
import java.util.List;

public class AddBookFragment extends Fragment {

    /**
     * Opens its own database helper and collects the Name column of each row the category query
     * yields. It closes both the cursor and the database before returning. A null cursor yields an
     * empty list, so the dropdown just offers no suggestions. It is called from onCreateView, so
     * it needs an attached activity.
     */
    public List<String> getCategories(){
        List<String> categories = new ArrayList<String>();

        FragmentActivity mainActivity = getActivity();
        BookLibraryDatabase database = new BookLibraryDatabase(mainActivity);
        Cursor dataCursor = database.queryCategories();
        if (dataCursor != null)
        {
            try {
                while (dataCursor.moveToNext()) {
                    String name = dataCursor.getString(dataCursor.getColumnIndex("Name"));
                    categories.add(name);
                }
            }
            finally
            {
                // In finally so the cursor is released even when reading a row throws.
                dataCursor.close();
            }
        }
        database.close();
        return categories;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up in the activity's layout, not this fragment's. A host without
        // that view keeps its current title.
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout)this.getActivity().findViewById(R.id.toolbar_layout);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.addnewbook));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_book_item, container,false);
        List<String> categories = getCategories();
        // The adapter only supplies suggestions, so the user may still type a category that is not
        // in the list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line , categories);
        AutoCompleteTextView catText = (AutoCompleteTextView)rootView.findViewById(R.id.txtCategory);
        catText.setAdapter(adapter);
        return rootView;
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, so calling this then
     * throws. The null check only covers a layout that lacks the field.
     */
    public void setBookId(String id){
        EditText txtBookId = (EditText)getView().findViewById(R.id.txtBookID);
        if (txtBookId != null)
            txtBookId.setText(id);
    }

    public void setFileName(String fullPath){
        EditText txtFileName = (EditText)getView().findViewById(R.id.txtFileName);
        if (txtFileName != null)
            txtFileName.setText(fullPath);
    }

    /**
     * Every value starts as an empty string, false or 0, so with no view the record is built
     * entirely from these defaults. Year and pages are read as text and converted by
     * IntegerParser.parseInteger.
     */
    public BookRecord getBookDetails(){
        String bookname = "";
        String isbn = "";
        String author = "";
        String desc = "";
        String bookid = "";
        String barcode = "";
        String category = "";
        String filename = "";
        String chineseName = "";
        String publisher = "";
        String translator = "";
        String notes = "";
        String reservedBy = "";
        boolean isOriginal = false;
        boolean withCD = false;
        int yearOfPublication = 0;
        int pages = 0;
        String price = "";

        View rootView = getView();
        if (rootView != null) {
            // Each lookup is cast and used directly, so a layout missing any of these ids throws
            // here instead of keeping the default.
            bookname = ((EditText) rootView.findViewById(R.id.txtBookname)).getText().toString();
            isbn = ((EditText) rootView.findViewById(R.id.txtISBN)).getText().toString();
            author = ((EditText) rootView.findViewById(R.id.txtAuthor)).getText().toString();
            desc = ((EditText) rootView.findViewById(R.id.txtDesc)).getText().toString();
            bookid = ((EditText) rootView.findViewById(R.id.txtBookID)).getText().toString();
            barcode = ((EditText) rootView.findViewById(R.id.txtBarcode)).getText().toString();
            category = ((AutoCompleteTextView) rootView.findViewById(R.id.txtCategory)).getText().toString();
            filename = ((EditText) rootView.findViewById(R.id.txtFileName)).getText().toString();
            reservedBy = ((EditText) rootView.findViewById(R.id.txtReservedBy)).getText().toString();
            chineseName = ((EditText) rootView.findViewById(R.id.txtChineseName)).getText().toString();
            publisher = ((EditText) rootView.findViewById(R.id.txtPublisher)).getText().toString();
            translator = ((EditText) rootView.findViewById(R.id.txtTranslator)).getText().toString();
            notes = ((EditText) rootView.findViewById(R.id.txtNotes)).getText().toString();
            isOriginal = ((CheckBox) rootView.findViewById(R.id.chkIsOriginal)).isChecked();
            withCD = ((CheckBox) rootView.findViewById(R.id.chkWithCD)).isChecked();
            String strYear = ((EditText) rootView.findViewById(R.id.txtYearOfPublication)).getText().toString();
            price = ((EditText) rootView.findViewById(R.id.txtPrice)).getText().toString();
            pages = IntegerParser.parseInteger(((EditText) rootView.findViewById(R.id.txtPages)).getText().toString());
            yearOfPublication = IntegerParser.parseInteger(strYear);
        }

        // Most arguments are Strings, so a mix-up in this positional order would still compile and
        // store values in the wrong fields. The empty literal fills a constructor slot that no
        // form field supplies.
        BookRecord record = new BookRecord(bookname, isbn, author, desc, barcode, category, filename,
                chineseName, publisher, translator, isOriginal, yearOfPublication,
                "", pages, withCD, price, bookid);

        // Reserve info and notes are set separately
        record.setReservedBy(reservedBy);
        // Reserved-by and notes are not constructor arguments, so they must be set on the record
        // before it is returned.
        record.setNotes(notes);

        return record;
    }
}
