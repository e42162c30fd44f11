package io.openim.android.ouicore.base.vm.injection;

import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;

/**
 * A view model shared between screens through Easy instead of one screen's ViewModelStore. It
 * ends when Easy deletes it.
 */
public class BaseVM<T extends IView> extends BaseViewModel<T> {

    /** Called by Easy.delete. */
    void onDelete() {
        releaseOnce();
    }
}
