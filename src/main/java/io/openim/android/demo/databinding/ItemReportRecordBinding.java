/*
 * Declares the data-binding holder for the report record row and exposes its five text views,
 * which the concrete subclass supplies. Every inflate and bind overload ends in a ViewDataBinding
 * call that takes the report record layout id. The overloads without a component argument pass
 * DataBindingUtil's default component.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;

public abstract class ItemReportRecordBinding extends ViewDataBinding {

    @NonNull
    public final TextView detail;
    @NonNull
    public final TextView status;
    @NonNull
    public final TextView target;
    @NonNull
    public final TextView time;
    @NonNull
    public final TextView type;

    /**
     * _localFieldCount is the number of observable fields the binding tracks. The five views
     * arrive already found, in alphabetical parameter order.
     */
    protected ItemReportRecordBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView detail, TextView status, TextView target, TextView time, TextView type) {
        super(_bindingComponent, _root, _localFieldCount);
        this.detail = detail;
        this.status = status;
        this.target = target;
        this.time = time;
        this.type = type;
    }

    @NonNull
    public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates the report record layout with the given parent and attach flag,
        // and returns its binding typed as this class.
        return ViewDataBinding.<ItemReportRecordBinding>inflateInternal(inflater, R.layout.item_report_record, root, attachToRoot, component);
    }

    @NonNull
    public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // This path has no parent, so the root is neither attached nor given container layout
        // params.
        return ViewDataBinding.<ItemReportRecordBinding>inflateInternal(inflater, R.layout.item_report_record, null, false, component);
    }

    public static ItemReportRecordBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemReportRecordBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type, so the view must come from the report record layout.
        return (ItemReportRecordBinding) bind(component, view, R.layout.item_report_record);
    }
}
