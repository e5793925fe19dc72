/*
 * Date picker dialog that formats the picked date and passes it to whichever of three known
 * activities hosts it. pickMode selects which filter receives the date and in which format; the
 * caller sets it with setPickMode, and it is saved across recreation. ManualBorrowBookActivity
 * always gets the date as dd/MM/yyyy through setDueDate. The other two activities get yyyy-MM-dd,
 * except the created-before filter, which gets a full timestamp. Any other host activity receives
 * nothing.
 */
package com.alnodex.free.booklibrary;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DueDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Defaults to 0, and its meaning depends on the host. For AllBorrowBookRecordsActivity, 0 is
     * created-before, 1 is due date and 2 is return date. For BorrowBook2Activity, 0 is contact
     * due date, 1 is book due date, 2 is contact return date and 3 is book return date. Any other
     * value does nothing.
     */
    private int pickMode = 0;

    public void setPickMode(int pickMode) {
        this.pickMode = pickMode;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated picker still sends its date to the same filter.
        outState.putInt("pickMode", pickMode);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A recreated fragment starts with pickMode 0, so the saved mode is read back here
            // before the dialog is built.
            pickMode = savedInstanceState.getInt("pickMode");
        }
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // The month is 0-based as DatePicker supplies it, matching Calendar.set. The hour, minute
        // and second keep the current time of day rather than midnight.
        c.set(year, month, day);

        // SimpleDateFormat formats in the default time zone, so the date is the same day the user
        // picked.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dueDate = sdf.format(c.getTime());

        FragmentActivity activity = getActivity();
        // Only these three host classes receive the date; for any other activity, or a null one,
        // the picked date is dropped.
        if(activity instanceof ManualBorrowBookActivity) {
            ((ManualBorrowBookActivity) activity).setDueDate(dueDate);
        }
        else if(activity instanceof AllBorrowBookRecordsActivity) {
            if(pickMode == 0) {
                // Mode 0 here alone produces a full timestamp, carrying the time of day at which
                // the date was picked.
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                dueDate = sdf.format(c.getTime());
                ((AllBorrowBookRecordsActivity) activity).filterByCreatedBefore(dueDate);
            }
            else if(pickMode == 1) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((AllBorrowBookRecordsActivity) activity).filterByDueDate(dueDate);
            }
            else if(pickMode == 2) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((AllBorrowBookRecordsActivity) activity).filterByReturnDate(dueDate);
            }
        }
        else if(activity instanceof BorrowBook2Activity) {
            // Every mode handled for this host formats as yyyy-MM-dd; only the target filter
            // changes with the mode.
            if(pickMode == 3) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((BorrowBook2Activity) activity).filterBookLoansByReturnDate(dueDate);
            }
            else if(pickMode == 2) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((BorrowBook2Activity) activity).filterContactLoansByReturnDate(dueDate);
            }
            else if(pickMode == 0) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((BorrowBook2Activity) activity).filterContactLoansByDueDate(dueDate);
            }
            else if(pickMode == 1) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                dueDate = sdf.format(c.getTime());
                ((BorrowBook2Activity) activity).filterBookLoansByDueDate(dueDate);
            }
        }
    }
}
