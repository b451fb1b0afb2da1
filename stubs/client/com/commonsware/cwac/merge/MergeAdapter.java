/*
 * Stand-in for MergeAdapter of CommonsWare's cwac-merge library, which no registry reachable from
 * here serves. This one is a list adapter over single views only, each shown as one row in the
 * order added; an inactive row is left out of the list.
 */
package com.commonsware.cwac.merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {
    private static class Row {
        final View view;
        final boolean enabled;
        boolean active = true;

        Row(View view, boolean enabled) {
            this.view = view;
            this.enabled = enabled;
        }
    }

    private final List<Row> rows = new ArrayList<>();

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        rows.add(new Row(view, enabled));
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        for (Row row : rows) {
            if (row.view == view && row.active != active) {
                row.active = active;
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Row row : rows) {
            if (row.active) count++;
        }
        return count;
    }

    private int indexOf(int position) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).active && position-- == 0) return i;
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    @Override
    public Object getItem(int position) {
        return rows.get(indexOf(position)).view;
    }

    @Override
    public long getItemId(int position) {
        return indexOf(position);
    }

    /**
     * Each view is a type of its own, so that the list never hands one row's view to another.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, rows.size());
    }

    @Override
    public int getItemViewType(int position) {
        return indexOf(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(indexOf(position)).enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(indexOf(position)).view;
    }
}
