// Stand-in for Android-PickerView's com.bigkoo.pickerview.listener.OnTimeSelectListener
// (com.contrarywind:Android-PickerView is not served by the registry).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Receives the date the user confirmed, and the view the picker was shown for. */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
