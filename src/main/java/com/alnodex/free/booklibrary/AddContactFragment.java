/*
 * Provides the form for a new contact. When created it sets the hosting activity's toolbar title,
 * and it inflates the contact layout as its view. The host can place a barcode into the form, and
 * getContactDetails reads every field back into a Borrower.
 */
package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class AddContactFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar belongs to the activity's layout. If it is absent, the title is simply not
        // changed.
        CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout)this.getActivity().findViewById(R.id.toolbar_layout);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.addnewcontact));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_contact_item, container, false);
        return view;
    }

    /**
     * Needs the view to exist: getView() is null before onCreateView and after the view is
     * destroyed, and the call then throws.
     */
    public void setBarcode(String barcode){
        EditText txtBarcode = (EditText)getView().findViewById(R.id.txtBarcode);
        if (txtBarcode != null)
            txtBarcode.setText(barcode);
    }

    /**
     * Every string defaults to empty, so without a view this returns a Borrower made only of empty
     * strings. Each lookup is cast and used directly, so a layout missing one of these ids throws.
     */
    public Borrower getContactDetails(){
        String lastname = "";
        String add1 = "";
        String add2 = "";
        String add3 = "";
        String city = "";
        String county = "";
        String mobile = "";
        String po = "";
        String nok = "";
        String email = "";
        String barcode = "";
        String direcline = "";
        String studentClass = "";
        String teacher = "";
        String teacherEmail = "";

        View rootView = getView();
        if (rootView != null)
        {
            lastname = ((EditText) rootView.findViewById(R.id.txtLastname)).getText().toString();
            add1 = ((EditText) rootView.findViewById(R.id.txtAdd1)).getText().toString();
            add2 = ((EditText) rootView.findViewById(R.id.txtAdd2)).getText().toString();
            add3 = ((EditText) rootView.findViewById(R.id.txtAdd3)).getText().toString();
            city = ((EditText) rootView.findViewById(R.id.txtCity)).getText().toString();
            county = ((EditText) rootView.findViewById(R.id.txtCounty)).getText().toString();
            po = ((EditText) rootView.findViewById(R.id.txtPO)).getText().toString();
            mobile = ((EditText) rootView.findViewById(R.id.txtMobile)).getText().toString();
            nok = ((EditText) rootView.findViewById(R.id.txtNOK)).getText().toString();
            email = ((EditText) rootView.findViewById(R.id.txtEmail)).getText().toString();
            // The barcode is read back from the field, so a value placed by setBarcode and then
            // edited by the user returns as edited.
            barcode = ((EditText) rootView.findViewById(R.id.txtBarcode)).getText().toString();
            direcline = ((EditText) rootView.findViewById(R.id.txtDirectLine)).getText().toString();
            studentClass = ((EditText) rootView.findViewById(R.id.txtClass)).getText().toString();
            teacher = ((EditText) rootView.findViewById(R.id.txtTeacher)).getText().toString();
            teacherEmail = ((EditText) rootView.findViewById(R.id.txtTeacherEmail)).getText().toString();
        }

        // The constructor order differs from the read order, with next of kin second and mobile
        // after the direct line. Since all are Strings, a swapped position would compile silently.
        // The numeric argument is the fixed 0.0 for every contact built here.
        Borrower borrower = new Borrower(lastname, nok, add1, add2, add3, city, county, po, direcline,
                mobile, email, barcode, 0.0, studentClass, teacher, teacherEmail);
        return borrower;
    }
}
