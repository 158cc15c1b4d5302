package com.veldefen.zodiac;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * The listener arrives through a non-default constructor, so the lint rule for fragment
 * constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements  DatePickerDialog.OnDateSetListener {

    private DatePickerDialog.OnDateSetListener myListener;

    // Used by the framework when it re-creates the fragment. The listener is then null, and the
    // date chosen in the re-created dialog is not passed on.
    public DatePickerFragment() {
    }

    public DatePickerFragment(DatePickerDialog.OnDateSetListener myListener) {
        this.myListener = myListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens on today's date. Calendar.MONTH is zero-based, the same convention
        // DatePickerDialog uses.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The chosen date goes to myListener, not to this class's empty onDateSet.
        return new DatePickerDialog(getActivity(), myListener, year, month ,day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
    }
}
