package com.valvoza.email.activity.setup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.TimePicker;

import com.valvoza.email.QuietTimeHelper;

/**
 * This class is an adapter to instantiate the Android system's time picker dialog
 * from within a fragment.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARGS_INIT_TIMESTAMP = "initialTimestamp";
    private Callback mListener;

    public interface Callback {
        void onTimeSet(long timestamp);
    }

    /**
     * Use this method to instantiate a TimePickFragment.
     */
    public static final TimePickerFragment newInstance(long initialTimestamp) {
        TimePickerFragment result = new TimePickerFragment();

        Bundle args = new Bundle();
        args.putLong(ARGS_INIT_TIMESTAMP, initialTimestamp);
        result.setArguments(args);
        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read back from the arguments so the value survives fragment recreation.
        long initialTimestamp = getArguments().getLong(ARGS_INIT_TIMESTAMP);
        int hours = QuietTimeHelper.getHoursFromTimestamp(initialTimestamp);
        int minutes = QuietTimeHelper.getMinsFromTimestamp(initialTimestamp);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hours, minutes,
                DateFormat.is24HourFormat(getActivity()));
    }

    /**
     * Should be called to assign the listener to get notified when the user changes the time.
     */
    public void setOnTimeSetListener(Callback listener) {
        // Not kept with the arguments. After recreation it is null until set again.
        mListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // With no listener, the picked time is dropped.
        if (mListener == null) {
            return;
        }
        // Milliseconds since midnight with no date part. For example, 7:30 gives 7*3,600,000 +
        // 30*60,000 = 27,000,000.
        long timestamp = hourOfDay * DateUtils.HOUR_IN_MILLIS + minute * DateUtils.MINUTE_IN_MILLIS;
        mListener.onTimeSet(timestamp);
    }
}
