package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

/**
 * Holds the import and export options. Each getter reads a checkbox from the current view through
 * getView() without a null check, so call them only while the view exists. A checkbox missing from
 * the layout counts as unchecked.
 */
public class MaintenanceFragment extends Fragment {

    /** Checkbox data for importing or exporting **/

    /**
     * Check whether the embedded data checkbox has been checked
     *
     * @return True if the embedded database should be used
     */
    public boolean isUsingEmbeddedDatabase() {
        boolean checked = false;

        // Check whether embeddeddata checkbox has been checked
        CheckBox checkEmbeddedData = (CheckBox) getView().findViewById(
                R.id.usingEmbeddedDatabeddedData);
        if (checkEmbeddedData != null) {
            checked = checkEmbeddedData.isChecked();
        }
        return checked;
    }

    /**
     * Checks whether it should be a disabled feature
     * @return  True if it should be disabled feature
     */
    public boolean isFeatureDisabled()
    {
        // Always false here, so no feature is treated as disabled.
        return false;
    }

    /**
     * Check whether to only Import borrowing records
     *
     * @return True if only borrowing records should be imported
     */
    public boolean isOnlyImportBorrowing() {
        boolean checked = false;

        // Check whether only import borrowing checkbox has been checked
        CheckBox onlyImportBorrowing = (CheckBox) getView().findViewById(
                R.id.onlyImportBorrowingData);
        if (onlyImportBorrowing != null) {
            checked = onlyImportBorrowing.isChecked();
        }
        return checked;
    }

    /**
     * Check whether to export borrower records
     *
     * @return True if borrower records should be exported
     */
    public boolean isExportBorrowers() {
        boolean checked = false;

        // Check whether export borrowers checkbox has been checked
        CheckBox exportBorrowers = (CheckBox) getView().findViewById(
                R.id.exportBorrowerData);
        if (exportBorrowers != null) {
            checked = exportBorrowers.isChecked();
        }
        return checked;
    }

    /**
     * Check whether to export book category records
     *
     * @return True if book category records should be exported
     */
    public boolean isExportCategories() {
        boolean checked = false;

        // Check whether export categories checkbox has been checked
        CheckBox exportCategories = (CheckBox) getView().findViewById(
                R.id.exportCategoryData);
        if (exportCategories != null) {
            checked = exportCategories.isChecked();
        }
        return checked;
    }

    /**
     * Check whether to export book records
     *
     * @return True if book records should be exported
     */
    public boolean isExportBooks() {
        boolean checked = false;

        // Check whether export books checkbox has been checked
        CheckBox exportBooks = (CheckBox) getView().findViewById(
                R.id.exportBookData);
        if (exportBooks != null) {
            checked = exportBooks.isChecked();
        }
        return checked;
    }

    /**
     * Check whether to export borrowing records
     *
     * @return True if borrowing records should be exported
     */
    public boolean isExportBorrowingRecords() {
        boolean checked = false;

        // Check whether export exportBorrowingRecords checkbox has been checked
        CheckBox exportBorrowingRecords = (CheckBox) getView().findViewById(
                R.id.exportBorrowingRecordData);
        if (exportBorrowingRecords != null) {
            checked = exportBorrowingRecords.isChecked();
        }
        return checked;
    }

    // #### Android stuff ####
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taps on import and export reach the host only when it is a MaintenanceActivity. Under
        // any other host they do nothing.
        final View rootView = inflater.inflate(R.layout.maintenanceitem,
                container, false);

        ImageView imgImport = (ImageView) rootView.findViewById(R.id.imageviewImport);
        if (imgImport!=null){
            imgImport.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    FragmentActivity tmp=getActivity();
                    if (tmp instanceof MaintenanceActivity){
                        MaintenanceActivity activity=(MaintenanceActivity)tmp;
                        if (activity!=null) activity.startImport();
                    }
                }
            });
        }

        ImageView imgExport = (ImageView) rootView.findViewById(R.id.imageviewExport);
        if (imgExport!=null){
            imgExport.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    FragmentActivity tmp=getActivity();
                    if (tmp instanceof MaintenanceActivity){
                        MaintenanceActivity activity=(MaintenanceActivity)tmp;
                        if (activity!=null) activity.startExport();
                    }
                }
            });
        }
        return rootView;
    }
}
