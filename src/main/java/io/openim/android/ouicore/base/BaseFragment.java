package io.openim.android.ouicore.base;

import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import io.openim.android.ouicore.widget.AppNotice;

/**
 * Fragment with a view model (vm) and the index of the page it is in a tabbed screen.
 */
public class BaseFragment<T extends BaseViewModel> extends Fragment implements IView {
    protected T vm;
    private int page;

    /** Creates (or reuses) this fragment's view model; it gets the fragment as context and IView. */
    @SuppressWarnings("unchecked")
    protected void bindVM(Class<T> vmClass) {
        vm = new ViewModelProvider(this).get(vmClass);
        vm.setContext(getContext());
        vm.setIView(this);
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public void toast(String tips) {
        if (getContext() == null) {
            IView.super.toast(tips);
            return;
        }
        AppNotice.makeText(getContext(), tips, Toast.LENGTH_SHORT).show();
    }
}
