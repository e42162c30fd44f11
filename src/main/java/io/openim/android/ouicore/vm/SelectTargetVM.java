package io.openim.android.ouicore.vm;

import android.text.TextUtils;

import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.ex.MultipleChoice;

import java.util.ArrayList;
import java.util.List;

/**
 * A pick of users or channels (for example the contact to send as a card). The opener installs it
 * and sets a finish listener; the contact screens add the picks to metaData and call
 * finishIntention, after which the opener reads metaData.
 */
public class SelectTargetVM extends BaseVM<IView> {
    public enum Intention {
        /** One target; a new pick replaces the earlier one. */
        singleSelect,
        /** Any number of targets. */
        multipleSelect
    }

    public interface OnFinishListener {
        void onFinish();
    }

    /** The picked targets, in picking order. */
    public final State<List<MultipleChoice>> metaData = new State<>(new ArrayList<>());
    private Intention intention = Intention.multipleSelect;
    private OnFinishListener onFinishListener;

    public SelectTargetVM setIntention(Intention intention) {
        this.intention = intention == null ? Intention.multipleSelect : intention;
        return this;
    }

    public boolean isSingle() {
        return intention == Intention.singleSelect;
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    public boolean contains(String key) {
        for (MultipleChoice choice : metaData.val()) {
            if (TextUtils.equals(choice.key, key)) return true;
        }
        return false;
    }

    /** Adds a target (replacing the earlier one when single); a target already picked stays once. */
    public void addMetaData(MultipleChoice choice) {
        if (choice == null) return;
        List<MultipleChoice> values = metaData.val();
        if (isSingle()) values.clear();
        else values.removeIf(value -> TextUtils.equals(value.key, choice.key));
        choice.isSelect = true;
        values.add(choice);
        metaData.update();
    }

    public void removeMetaData(String key) {
        if (metaData.val().removeIf(value -> TextUtils.equals(value.key, key))) metaData.update();
    }

    /** Ends the pick and tells the opener. */
    public void finishIntention() {
        if (onFinishListener != null) onFinishListener.onFinish();
    }
}
