/*
 * Hosts the manual borrow form: it titles the host's toolbar, inflates the form and opens a
 * due-date picker from its button. The host reads the book and borrower ids and writes the due
 * date and status through the accessors, which need the view to exist.
 */
package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Fragment holding the manual borrow form.
 */

public class ManualBorrowFragment extends Fragment {
    private TextView bookIdView;
    private TextView borrowerIdView;
    private TextView dueDateView;
    private TextView statusView;
    private Button selectDueDateButton;
    /**
     * The date parts below are read once, when the fragment object is constructed, from this
     * calendar's current time.
     */
    private Calendar calendar = Calendar.getInstance();

    private int year = calendar.get(Calendar.YEAR);
    private int month = calendar.get(Calendar.MONTH);
    private int day = calendar.get(Calendar.DAY_OF_MONTH);


    //################################  GETTERS SETTERS  #########################################

    public String getBorrowerId() {
        // Each accessor looks its view up through getView() on every call, so it works only
        // between onCreateView and the view's destruction.
        return ((TextView) getView().findViewById(R.id.txtBorrowerID)).getText().toString();
    }
    public void setDueDate(String input) {
        ((TextView) getView().findViewById(R.id.txtDueDate)).setText(input);
    }
    public String getBookId() {
        return ((TextView) getView().findViewById(R.id.txtBookID)).getText().toString();
    }
    public void setStatus(String input) {
        ((TextView) getView().findViewById(R.id.txtStatus)).setText(input);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The toolbar belongs to the host activity; when it has no toolbar_layout, no title is
        // set.
        CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) getActivity().findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(getResources().getString(R.string.manual_borrower_title));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.manual_borrow, container, false);

        //initialize views
        bookIdView = (TextView)rootView.findViewById(R.id.txtBookID);
        // View references are cached in fields on every inflation, replacing any from an earlier
        // view.
        borrowerIdView = (TextView)rootView.findViewById(R.id.txtBorrowerID);
        dueDateView = (TextView) rootView.findViewById(R.id.txtDueDate);
        statusView = (TextView)rootView.findViewById(R.id.txtStatus);
        selectDueDateButton = (Button)rootView.findViewById(R.id.btnSelectDueDate);

        selectDueDateButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        // Shows a DueDatePickerFragment through the fragment manager under the tag
                        // datePicker; the button changes no field itself.
                        new DueDatePickerFragment().show(getFragmentManager(), "datePicker");
                    }
                }
        );

        return rootView;
    }
}
