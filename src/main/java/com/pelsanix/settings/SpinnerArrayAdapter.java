/*
 * List adapter for the combo-box spinners built by Settings: it shows each item's text in the
 * platform's simple spinner layouts and can narrow the list by typed text. getView and
 * getDropDownView differ only in the layout they inflate, and both fill its TextView from getItem.
 * The filter snapshots the starting list the first time it runs and filters copies of that
 * snapshot. publishResults then swaps in the new list and notifies observers.
 */
package com.pelsanix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SpinnerArrayAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Items currently shown. The list starts as a fixed-size view of the constructor's array and
     * is replaced by filter results.
     */
    private List<T> items;
 
    private LayoutInflater inflater;
 
    /**
     * Always 0, so the inflated layout root itself must be the TextView.
     */
    private int textViewResId;
 
    /**
     * Guards the copies of originalItems made during filtering, because Filter runs
     * performFiltering on a worker thread.
     */
    private final Object lock = new Object();
    /**
     * Snapshot of the unfiltered items, taken on the first filtering so later filters can widen
     * the list again.
     */
    private ArrayList<T> originalItems = null;
 
    private ArrayFilter filter = null;
 
    SpinnerArrayAdapter(final Context context, final T[] objects) {
        init(context, Arrays.asList(objects));
    }
 
    @Override
    public int getCount() {
        return this.items.size();
    }
 
    @Override
    public T getItem(final int position) {
        return this.items.get(position);
    }
 
    @Override
    public long getItemId(final int position) {
        return position;
    }
 
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_item);
    }
 
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }
 
    @Override
    public Filter getFilter() {
        if (this.filter == null) {
            this.filter = new ArrayFilter();
        }
 
        return this.filter;
    }
 
    private void init(final Context context, final List<T> items) {
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.textViewResId = 0;
    }
 
    /**
     * Reuses convertView when given. A root that isn't a TextView is reported as
     * IllegalStateException, and non-text items are shown through toString.
     */
    private View createViewFromResource(final int position, final View convertView, final ViewGroup parent, final int resource) {
        View view;
        TextView textView;
        if (convertView == null) {
            view = this.inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        try {
            if (this.textViewResId == 0) {
                textView = (TextView) view;
            } else {
                textView = view.findViewById(this.textViewResId);
            }
        } catch (final ClassCastException e) {
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
        }
        final T item = this.getItem(position);
        if (item instanceof CharSequence) {
            textView.setText((CharSequence)item);
        } else {
            textView.setText(item.toString());
        }
        return view;
    }
 
    private final class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            final FilterResults results = new FilterResults();
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }
 
            // A null or empty constraint restores every original item.
            if (constraint == null || constraint.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<T>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching ignores case and accepts a prefix of the whole text or of any
                // space-separated word. For example, the constraint bl matches Deep Blue through
                // the word blue.
                final String prefixString = constraint.toString().toLowerCase();
                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<T>(originalItems);
                }
                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();
                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase();
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        for (final String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                // Stops an item from being added once for each matching word.
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }
 
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // An empty result invalidates the data set instead of only reporting a change.
            SpinnerArrayAdapter.this.items = (List<T>)results.values;
            if (results.count > 0) {
                SpinnerArrayAdapter.this.notifyDataSetChanged();
            } else {
                SpinnerArrayAdapter.this.notifyDataSetInvalidated();
            }
        }
    }
}
