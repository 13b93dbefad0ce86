/*
 * Shows a dialog for choosing an expiration month and year, starting at today's date, with earlier
 * dates blocked and the day spinner hidden. Each change in the picker is copied through
 * onDateChanged into the month, day and year fields. The save button hands those fields to the
 * hosting activity through FragmentCallbacks. onAttach requires the activity to implement that
 * interface, and onDetach drops the reference again.
 */
package com.app.flopyup.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.app.flopyup.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener {

    private FragmentCallbacks mCallbacks;
    /**
     * Holds the picker's month in Calendar's 0-based form, from 0 for January to 11 for December.
     */
    private int month;
    private int day;
    private int year;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Expiration Date")

                .setPositiveButton("save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Adds one to turn the 0-based month into 1 to 12, so March, stored as 2,
                        // is passed as 3. The day is still passed even though its spinner is
                        // hidden.
                        mCallbacks.onDateSet(year, month + 1, day);
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker_fragment, null);

        Calendar calendar = Calendar.getInstance();

        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        // Seeding the fields from today means pressing save without touching the picker still
        // returns today's date.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        year = calendar.get(Calendar.YEAR);

        // Dates before the current moment cannot be chosen. Because only month and year are shown,
        // the current month stays selectable.
        datePicker.setMinDate(calendar.getTimeInMillis());

        // These casts assume the spinner layout. The locale orders the spinners, so the day
        // spinner is found by its id, not by its place.
        LinearLayout pickerParentLayout = (LinearLayout) datePicker.getChildAt(0);
        LinearLayout pickerSpinnersHolder = (LinearLayout) pickerParentLayout.getChildAt(0);

        // Hide the day spinner so only month and year are picked
        NumberPicker dayPicker = (NumberPicker) pickerSpinnersHolder.findViewById(
                Resources.getSystem().getIdentifier("day", "id", "android"));
        dayPicker.setVisibility(View.GONE);

        // Sets the starting date and registers this fragment as the listener, which keeps the
        // fields in step with the picker.
        datePicker.init(year, month, day, this);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        this.year = year;
        this.month = monthOfYear;
        this.day = dayOfMonth;

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // The cast fails when the activity does not implement FragmentCallbacks, and the error
            // is rethrown with a message.
            mCallbacks = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement DatePickerDialogFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding on to a detached activity.
        mCallbacks = null;

    }

    public interface FragmentCallbacks {
        void onDateSet(int year, int month, int dayOfMonth);
    }

}
