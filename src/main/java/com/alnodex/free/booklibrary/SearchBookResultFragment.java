/*
 * Shows one book's details in five editable text fields. onCreate copies the title, author, ISBN,
 * summary and file id arguments into a BookRecord. onCreateView writes those values into the
 * inflated bookresult_item layout.
 */
package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class SearchBookResultFragment extends Fragment{
    private BookRecord bookDetails;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        bookDetails=new BookRecord();
        // getArguments() must be non-null. Each key is copied only when it is present, and a
        // missing key leaves that field as the new BookRecord had it.
        if (getArguments().containsKey("item_book_title")) { 
            String param=getArguments().getString("item_book_title");
            bookDetails.setBookName(param);
        }
        if (getArguments().containsKey("item_book_author")) {
            String param = getArguments().getString("item_book_author");
            bookDetails.setAuthor(param);
        }
        if (getArguments().containsKey("item_book_isbn")) {
            String param = getArguments().getString("item_book_isbn");
            bookDetails.setIsbn(param);
        }
        if (getArguments().containsKey("item_book_summary")) {
            String param = getArguments().getString("item_book_summary");
            bookDetails.setDescription(param);
        }
        if (getArguments().containsKey("item_book_fileid")) {
            String param = getArguments().getString("item_book_fileid");
            // The file id argument is stored as the record's file name and later shown in the file
            // name field.
            bookDetails.setFileName(param);
        }
            
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // onCreate runs before onCreateView, so bookDetails is already filled from the arguments
        // by the time the fields are set.
        View view=inflater.inflate(R.layout.bookresult_item, container,false);  
        if (bookDetails != null) {
            ((EditText)view.findViewById(R.id.txtBookname)).setText(bookDetails.getBookName());
            ((EditText)view.findViewById(R.id.txtISBN)).setText(bookDetails.getIsbn());
            ((EditText)view.findViewById(R.id.txtAuthor)).setText(bookDetails.getAuthor());
            ((EditText)view.findViewById(R.id.txtDesc)).setText(bookDetails.getDescription());
            ((EditText)view.findViewById(R.id.txtFileName)).setText(bookDetails.getFileName());
        }
        
        return view;
    }
    

}
