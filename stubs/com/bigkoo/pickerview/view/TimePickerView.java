// Stand-in for Android-PickerView's com.bigkoo.pickerview.view.TimePickerView
// (com.contrarywind:Android-PickerView is not served by the registry). Shows the platform
// DatePickerDialog instead of the library's wheel views.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/** A date picker dialog; confirming passes the chosen day (local midnight) to the listener. */
public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;
    private DatePickerDialog dialog;

    public TimePickerView(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        show(null);
    }

    /** Shows the picker; v is handed back to the listener with the date. */
    public void show(View v) {
        Calendar now = Calendar.getInstance();
        dialog = new DatePickerDialog(context, (picker, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            chosen.set(year, month, day);
            if (listener != null) listener.onTimeSelect(chosen.getTime(), v);
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(now.getTimeInMillis());
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
