/*
 * Supplies ViewPager2 pages from a list handed in through setFragmentList. The page count is the
 * list size, or zero while no list is set. createFragment returns the stored instance at a
 * position, and returns a new empty Fragment when the list is missing or shorter than the
 * position.
 */
package io.openim.android.demo.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentStateAdapter {
    private static final String TAG = "FragmentAdapter";
    private List<Fragment> fragmentList;

    public FragmentAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    public FragmentAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public FragmentAdapter(@NonNull FragmentManager fragmentManager,
                           @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return fragmentList != null && fragmentList.size() > position ?
                fragmentList.get(position) : new Fragment();
    }

    @Override
    public int getItemCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    /**
     * Keeps the caller's list reference. Nothing here notifies the pager, so a new list shows only
     * after the adapter is refreshed elsewhere.
     */
    public void setFragmentList(List<Fragment> list) {
        fragmentList = list;
    }
}
