/*
 * Holds a list adapter's items with an optional text filter. items is the full list, and shown is
 * the one the adapter reports. They are the same list until a filter publishes its matches, and
 * setItems copies its input and drops any filter.
 */
package com.veldavex.sdk.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's list adapters: holds the items and filters them by their text.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    private List<T> items = new ArrayList<T>();
    private List<T> shown = items;

    /**
     * The context is accepted but not kept.
     */
    public ItemAdapter(Context context) {
    }

    public void setItems(List<? extends T> items) {
        this.items = new ArrayList<T>(items);
        this.shown = this.items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int i) {
        return shown.get(i);
    }

    protected View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is case-insensitive on each item's toString: items "Apple" and "Pear"
                // filtered with "AP" keep only Apple.
                String wanted = constraint == null ? "" : constraint.toString().toLowerCase();
                List<T> found = new ArrayList<T>();
                for (T item : items) {
                    if (String.valueOf(item).toLowerCase().contains(wanted)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces only the shown list; items keeps every item for the next filter.
                shown = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
