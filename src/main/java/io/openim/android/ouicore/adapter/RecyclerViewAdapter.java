/*
 * Base adapter that shows a list of items in a RecyclerView and leaves drawing each item to
 * subclasses. Holders are built by reflection from the class given to the constructor, items
 * arrive through setItems, and onBindViewHolder passes each item with its position to the abstract
 * onBindView. setOnLoadMoreListener watches scrolling and asks for more data near the end of the
 * list.
 */
package io.openim.android.ouicore.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerViewAdapter<T, V extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<V> {
    /**
     * Must be a holder class with a public constructor taking a single View; it stays null when
     * the no-argument constructor is used.
     */
    private Class<V> viewHolder;
    private List<T> items;


    public RecyclerViewAdapter() {
    }

    public RecyclerViewAdapter(Class<V> viewHolder) {
        this.viewHolder = viewHolder;
    }

    public void setItems(List<T> items) {
        // Null becomes an empty list; a non-null list is kept by reference, so later edits to it
        // appear after the next notify.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    public static void notifyDataReplacement(RecyclerView.Adapter<?> baseAdapter, int start, int end) {
        baseAdapter.notifyDataSetChanged();
    }

    public static void notifyAllItemsChanged(RecyclerView.Adapter<?> baseAdapter) {
        baseAdapter.notifyDataSetChanged();
    }

    public static void notifyDataReset(RecyclerView.Adapter<?> baseAdapter, int start, int end) {
        baseAdapter.notifyDataSetChanged();
    }

    public abstract void onBindView(@NonNull V holder, T data, int position);

    @NonNull
    @Override
    public V onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        try {
            // The parent ViewGroup is passed as the View argument; on any reflection failure the
            // trace is printed and null is returned.
            return viewHolder.getConstructor(View.class).newInstance(parent);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull V holder, int position) {
        onBindView(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    public interface OnLoadMoreListener {
        void onLoad();
    }

    public void setOnLoadMoreListener(RecyclerView rv, int limit, OnLoadMoreListener onLoadMoreListener) {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The cast requires a LinearLayoutManager or a subclass; any other manager throws
                // ClassCastException.
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (null != lm) {
                    int lastItem = lm.findLastCompletelyVisibleItemPosition();
                    // With limit 20 and 20 items, a load fires once the last fully visible
                    // position reaches 17; since this runs on every scroll callback, it can fire
                    // again until the list grows.
                    if (getItemCount() >= limit && lastItem >= getItemCount() - 3) {
                        onLoadMoreListener.onLoad();
                    }
                }
            }
        });
    }

    public List<T> getItems() {
        return items;
    }
}
