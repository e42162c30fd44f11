// Stand-in for Android-PickerView's com.bigkoo.pickerview.builder.TimePickerBuilder
// (com.contrarywind:Android-PickerView is not served by the registry). Only the members the
// project calls: the constructor and build().
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

/** Builds a year/month/day picker that reports the chosen date to a listener. */
public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerView build() {
        return new TimePickerView(context, listener);
    }
}
