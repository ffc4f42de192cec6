/*
 * Shows quiz items as numbered list rows. Each row's flag is green for a correct answer, red for a
 * wrong one and white when unanswered, and the selected row's number is cyan. The adapter holds
 * two lists: origList is the full set, and items is what the list displays. WrongFilter can swap
 * items for the answered-but-wrong subset of origList, and resetData points items back at
 * origList. getCount, getItem, the counters and getView all read items, so each of them follows
 * the current filter.
 */
package com.lorvetia.rfc.freesample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterImage extends ArrayAdapter<Item> implements Filterable {
    Context context;
    List<Item> items;
    /**
     * origList is the same list object as items until the filter publishes a subset; callers reach
     * it directly to change every item.
     */
    List<Item> origList;
    int layoutResourceId;
    AdapterImage adapter;
    Filter filter;
    /**
     * A value of -1 means no row is highlighted; any other value is a row position in items,
     * compared in getView.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int selectedIndex;

    public AdapterImage(List<Item> _items, int layoutResourceId, Context ctx) {
        super(ctx, layoutResourceId, _items);
        context = ctx;
        items = _items;
        origList = items;
        this.layoutResourceId = layoutResourceId;
        selectedIndex = -1;
    }

    /**
     * notifyDataSetChanged makes the visible rows redraw, so the cyan highlight moves to the new
     * row.
     */
    public void setSelectedIndex(int ind) {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item does not override hashCode, so row ids follow object identity rather than content.
        return items.get(position).hashCode();
    }

    /**
     * This counts over items, not origList, so while the wrong-answers filter is active the counts
     * cover only the rows shown.
     */
    public int getCorrect() {
        int i = 0;
        for (Item itm : items) {
            if (itm.get_correct()) {
                i++;
            }
        }
        return i;
    }

    public int getAnswered() {
        int i = 0;
        for (Item itm : items) {
            if (itm.get_answered()) {
                i++;
            }
        }
        return i;
    }

    /**
     * This drops any filtered subset and shows the full list again.
     */
    public void resetData() {
        items = origList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new WrongFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        @SuppressLint("ViewHolder") ImageHolder holder;

        // A recycled row already carries its ImageHolder tag, so only a fresh inflation needs the
        // findViewById lookups.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ImageHolder();
            holder.txtNum = (TextView) row.findViewById(R.id.txtNum);
            holder.rloFlag = row.findViewById(R.id.rloFlag);
            row.setTag(holder);
        } else {
            holder = (ImageHolder) row.getTag();
        }
        Item s = items.get(position);
        // The label is the item's position in the full list plus one, so it stays stable under
        // filtering: an item at original index 4 shows "5" even as the first filtered row.
        holder.txtNum.setText(String.valueOf(s.get_originalArrayListPosition() + 1));
        if ((selectedIndex != -1) && (position == selectedIndex)) {
            holder.txtNum.setTextColor(Color.CYAN);
        } else {
            holder.txtNum.setTextColor(Color.WHITE);
        }

        // Unanswered items are painted white explicitly, so a recycled row never keeps the green
        // or red of a previous item.
        if (s.get_answered()) {
            if (s.get_correct()) {
                holder.rloFlag.setBackgroundColor(Color.GREEN);
            } else {
                holder.rloFlag.setBackgroundColor(Color.RED);
            }
        } else {
            holder.rloFlag.setBackgroundColor(Color.WHITE);
        }
        return row;
    }

    static class ImageHolder {
        TextView txtNum;
        View rloFlag;
    }

    /**
     * Per Filter's contract, performFiltering runs off the UI thread and publishResults runs on
     * it.
     */
    private class WrongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            // An empty or null constraint returns the current items unchanged, whether filtered or
            // not.
            if (constraint == null || constraint.length() == 0) {
                results.values = items;
                results.count = items.size();
            } else {
                List<Item> nList = new ArrayList<>();
                // Any non-empty constraint selects the answered-and-wrong items from the full
                // list; the constraint's text is never examined.
                for (Item i : origList) {
                    if (i.get_answered() && !i.get_correct())
                        nList.add(i);
                }
                results.values = nList;
                results.count = nList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // With no matches, items keeps its previous contents and the list is only invalidated.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                items = (List<Item>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
