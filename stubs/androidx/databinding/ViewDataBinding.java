// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which the
// package registry does not serve. Written from what this project's generated bindings call.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewbinding.ViewBinding;

import java.lang.ref.WeakReference;

/**
 * Base of the generated bindings: maps an inflated layout's views into a bindings array, observes
 * registered LiveData fields with the lifecycle owner and reruns executeBindings on the main
 * looper after a change.
 */
public abstract class ViewDataBinding extends BaseObservable implements ViewBinding {
    /** View tag key holding the binding on its root view (an unused app-range resource id). */
    private static final int BINDING_TAG_KEY = 0x7ffe0001;
    private static final String BINDING_PREFIX = "binding_";

    private final View mRoot;
    private final DataBindingComponent mBindingComponent;
    private final LiveDataListener[] mLiveDataListeners;
    private final Runnable mRebindRunnable = () -> {
        synchronized (this) {
            mPendingRebind = false;
        }
        executePendingBindings();
    };
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;
    private boolean mInLiveDataRegisterObserver;
    private ViewDataBinding mContainingBinding;
    private LifecycleOwner mLifecycleOwner;
    private LifecycleEventObserver mOnStartListener;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mBindingComponent = (DataBindingComponent) bindingComponent;
        mRoot = root;
        mLiveDataListeners = new LiveDataListener[localFieldCount];
    }

    /** Holds the &lt;include&gt;d layouts found under each slot of the bindings array. */
    public static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        /** The includes directly under slot index: layout names, their slots and layout ids. */
        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }

    // ---- members the generated subclasses implement -------------------------------------------

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    // ---- public API ---------------------------------------------------------------------------

    @Override
    public View getRoot() {
        return mRoot;
    }

    /** Runs executeBindings now if anything is dirty (the containing binding does it for includes). */
    public void executePendingBindings() {
        if (mContainingBinding != null) {
            mContainingBinding.executePendingBindings();
        } else {
            executeBindingsInternal();
        }
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    /**
     * LiveData fields are observed only while an owner is set; rebinds requested before the owner
     * is started run when it reaches ON_START.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        LifecycleOwner old = mLifecycleOwner;
        if (old == lifecycleOwner) {
            return;
        }
        if (old != null && mOnStartListener != null) {
            old.getLifecycle().removeObserver(mOnStartListener);
        }
        mLifecycleOwner = lifecycleOwner;
        mOnStartListener = null;
        if (lifecycleOwner != null) {
            WeakReference<ViewDataBinding> ref = new WeakReference<>(this);
            mOnStartListener = (source, event) -> {
                ViewDataBinding binding = ref.get();
                if (event == Lifecycle.Event.ON_START && binding != null) {
                    binding.executePendingBindings();
                }
            };
            lifecycleOwner.getLifecycle().addObserver(mOnStartListener);
        }
        for (LiveDataListener listener : mLiveDataListeners) {
            if (listener != null) {
                listener.target.removeObserver(listener);
                observe(listener);
            }
        }
    }

    // ---- helpers called by the generated code --------------------------------------------------

    /** Schedules executePendingBindings on the main looper (through the containing binding, if any). */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        LifecycleOwner owner = mLifecycleOwner;
        if (owner != null && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return; // the ON_START listener runs it
        }
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        new Handler(Looper.getMainLooper()).post(mRebindRunnable);
    }

    protected void setRootTag(View view) {
        view.setTag(BINDING_TAG_KEY, this);
    }

    /** Makes an included binding rebind as part of this one. */
    protected void setContainedBinding(ViewDataBinding included) {
        if (included != null) {
            included.mContainingBinding = this;
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executeBindingsInternal();
    }

    /**
     * Observes liveData as local field localFieldId, replacing what was observed there before;
     * null stops observing. Returns whether the registration changed.
     */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> liveData) {
        LiveDataListener listener = mLiveDataListeners[localFieldId];
        if (listener != null) {
            if (listener.target == liveData) {
                return false;
            }
            listener.target.removeObserver(listener);
            mLiveDataListeners[localFieldId] = null;
        }
        if (liveData == null) {
            return listener != null;
        }
        listener = new LiveDataListener(this, localFieldId, liveData);
        mLiveDataListeners[localFieldId] = listener;
        observe(listener);
        return true;
    }

    public static int safeUnbox(Integer boxed) {
        return boxed == null ? 0 : boxed;
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater,
            int layoutId, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    /**
     * Walks the tree under root and returns the bindings array: slot 0 is the root (tag
     * "layout/..."), views tagged "binding_N" go to slot N, other views whose id is in
     * viewsWithIds go to that slot, and &lt;include&gt;d roots listed in includes go to their slot
     * as a binding (data-binding layouts) or as the View itself.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapView(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    // ---- internals ----------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T getBinding(View view) {
        Object binding = view == null ? null : view.getTag(BINDING_TAG_KEY);
        return binding instanceof ViewDataBinding ? (T) binding : null;
    }

    private void executeBindingsInternal() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            mIsExecutingPendingBindings = false;
        }
    }

    private void observe(LiveDataListener listener) {
        LifecycleOwner owner = mLifecycleOwner;
        if (owner == null) {
            return;
        }
        // observe() may deliver the current value at once; executeBindings reads it anyway.
        boolean wasRegistering = mInLiveDataRegisterObserver;
        mInLiveDataRegisterObserver = true;
        try {
            listener.target.observe(owner, listener);
        } finally {
            mInLiveDataRegisterObserver = wasRegistering;
        }
    }

    private void handleFieldChange(int localFieldId, Object field, int fieldId) {
        if (mInLiveDataRegisterObserver) {
            return;
        }
        if (onFieldChange(localFieldId, field, fieldId)) {
            requestRebind();
        }
    }

    private static final class LiveDataListener implements Observer<Object> {
        final WeakReference<ViewDataBinding> binding;
        final int localFieldId;
        final LiveData<?> target;

        LiveDataListener(ViewDataBinding binding, int localFieldId, LiveData<?> target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onChanged(Object value) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                target.removeObserver(this);
            } else {
                owner.handleFieldChange(localFieldId, target, 0);
            }
        }
    }

    private static void mapView(DataBindingComponent component, View view, Object[] bindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        if (!isRoot && getBinding(view) != null) {
            return; // belongs to another binding
        }
        Object tagObj = view.getTag();
        String tag = tagObj instanceof String ? (String) tagObj : null;
        int index = -1;
        boolean foreignLayoutRoot = false;
        if (tag != null && tag.startsWith("layout")) {
            if (isRoot) {
                index = 0;
            } else {
                foreignLayoutRoot = true; // an included binding layout not listed in includes
            }
        } else if (tag != null && tag.startsWith(BINDING_PREFIX)) {
            try {
                index = Integer.parseInt(tag.substring(BINDING_PREFIX.length()));
            } catch (NumberFormatException ignored) {
                index = -1;
            }
        }
        if (index >= 0 && index < bindings.length) {
            if (bindings[index] == null) {
                bindings[index] = view;
            }
        } else {
            index = -1;
            int id = view.getId();
            if (id != View.NO_ID && viewsWithIds != null) {
                int slot = viewsWithIds.get(id, -1);
                if (slot >= 0 && slot < bindings.length && bindings[slot] == null) {
                    bindings[slot] = view;
                }
            }
        }
        if (!(view instanceof ViewGroup) || foreignLayoutRoot) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        String[] includedNames = includes != null && index >= 0 ? includes.layouts[index] : null;
        boolean[] used = includedNames != null ? new boolean[includedNames.length] : null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (includedNames != null) {
                int j = findInclude(child, includedNames, used);
                if (j >= 0) {
                    used[j] = true;
                    int slot = includes.indexes[index][j];
                    ViewDataBinding binding =
                            DataBindingUtil.bind(component, child, includes.layoutIds[index][j]);
                    bindings[slot] = binding != null ? binding : child;
                    continue;
                }
            }
            mapView(component, child, bindings, includes, viewsWithIds, false);
        }
    }

    /** Index of the first unused include whose name matches child's "layout/NAME_N" tag, or -1. */
    private static int findInclude(View child, String[] names, boolean[] used) {
        Object tagObj = child.getTag();
        if (!(tagObj instanceof String)) {
            return -1;
        }
        String tag = (String) tagObj;
        int slash = tag.indexOf('/');
        int underscore = tag.lastIndexOf('_');
        if (!tag.startsWith("layout") || slash < 0 || underscore <= slash) {
            return -1;
        }
        String name = tag.substring(slash + 1, underscore);
        for (int j = 0; j < names.length; j++) {
            if (!used[j] && name.equals(names[j])) {
                return j;
            }
        }
        return -1;
    }
}
