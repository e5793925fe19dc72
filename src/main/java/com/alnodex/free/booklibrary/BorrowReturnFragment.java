/*
 * Screen fragment for either borrowing or returning books, chosen in onCreate by whether its
 * arguments contain a "Return" key. The mode sets the host activity's collapsing toolbar title,
 * picks the layout in onCreateView, and hides the borrowed-books list in return mode. The host
 * fills the screen through setBorrowerName, showBorrowedBooks and appendScannedBarcode. Each of
 * these looks up its view through getView(), so calling one before onCreateView or after the view
 * is destroyed throws NullPointerException.
 */
package com.alnodex.free.booklibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class BorrowReturnFragment extends Fragment {
    /**
     * Set once in onCreate and read by onCreateView, which the fragment lifecycle runs after
     * onCreate.
     */
    private boolean isReturnMode = false;

    public BorrowReturnFragment() {

    }

    public String getBorrowerName() {
        TextView txtBorrowerName = (TextView) getView().findViewById(R.id.txtBorrower);
        return txtBorrowerName.getText().toString();
    }

    public void setBorrowerName(String borrowerName) {
        TextView txtBorrowerName = (TextView) getView().findViewById(R.id.txtBorrower);
        txtBorrowerName.setText(borrowerName);
    }


    public void showBorrowedBooks(List<String> bookTitles) {
        LinearLayout layoutBookBorrowed = (LinearLayout)getView().findViewById(R.id.layoutBookBorrowed);
        // An empty list adds nothing, and each call appends, so titles added by earlier calls stay
        // in the layout.
        if(bookTitles.size() > 0 && layoutBookBorrowed != null) {
            for (String bookTitle : bookTitles) {

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView txtBookTitle = new TextView(layoutBookBorrowed.getContext());
                // setFreezesText makes the TextView save its text in instance state, so an added
                // title survives recreation of the view.
                txtBookTitle.setFreezesText(true);
                txtBookTitle.setLayoutParams(layoutParams);
                txtBookTitle.setText(bookTitle);
                // getDimension already returns pixels, so the unit is COMPLEX_UNIT_PX to keep the
                // size from being scaled a second time.
                txtBookTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_large));

                layoutBookBorrowed.addView(txtBookTitle);
            }
        }
    }

    public void appendScannedBarcode(String barcode) {
        TextView txtScannedBook = (TextView)getView().findViewById(R.id.layoutscanedbooktext);
        if(txtScannedBook != null){
            String scannedBooksStr = txtScannedBook.getText().toString();
            // Scanned codes are kept one per line: "A1" followed by "B2" gives "A1\nB2", and the
            // first code gets no leading newline.
            if(scannedBooksStr.length() > 0){
                scannedBooksStr = scannedBooksStr + "\n" + barcode;
            }
            else{
                scannedBooksStr = barcode;
            }
            txtScannedBook.setText(scannedBooksStr);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an arguments Bundle because getArguments() is
        // dereferenced; only the presence of the key switches the mode.
        if (getArguments().containsKey("Return")) {
            String propertyType = getArguments().getString("Return");
            isReturnMode = true;
        }

        Activity activity = getActivity();
        // The host activity must already contain its toolbar layout when this runs; if it has
        // none, the title is left as it was.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            if(isReturnMode) {
                appBarLayout.setTitle(getResources().getString(R.string.return_books));
            }
            else{
                appBarLayout.setTitle(getResources().getString(R.string.borrow_books));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;

        if(isReturnMode) {
            v = inflater.inflate(R.layout.return_book, container, false);
        }
        else{
            v = inflater.inflate(R.layout.borrow_book, container, false);
        }

        if(isReturnMode){
            LinearLayout layoutBooksBorrowed = (LinearLayout) v.findViewById(R.id.layoutBookBorrowed);
            if(layoutBooksBorrowed != null){
                layoutBooksBorrowed.setVisibility(View.GONE);
            }
        }

        return v;
    }
}
