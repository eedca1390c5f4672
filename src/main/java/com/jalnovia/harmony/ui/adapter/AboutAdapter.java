/*
 * Binds label and value pairs to the rows of a BaseAdapter. Each new row is inflated from
 * about_item and its two text views are cached in a ViewHolder kept as the row's tag. The list is
 * held by reference, so changes to it appear after the host calls notifyDataSetChanged.
 */
package com.jalnovia.harmony.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.harmony.R;

import java.util.List;

/**
 * List adapter for the About screen: one row per label and value, in the order given.
 */
public class AboutAdapter extends BaseAdapter {

    private List<AboutItem> items;

    public AboutAdapter(List<AboutItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no rows. getItem still needs a
        // non-null list.
        return items == null ? 0 : items.size();
    }

    @Override
    public AboutItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder;
        // A new row is inflated without attaching it, because the list view attaches it, and is
        // tagged with its holder. A recycled row already carries that tag, so findViewById runs
        // only once per row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.about_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AboutItem item = getItem(position);
        holder.tvLabel.setText(item.getLabel());
        // The value may be null (e.g. no hub e-mail); the row then shows only its label.
        holder.tvValue.setText(item.getValue());
        return convertView;
    }

    /**
     * One About row: a label and its value.
     */
    public static class AboutItem {

        private String label;
        private String value;

        public AboutItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Holds only the two text views found in the row's root.
     */
    private class ViewHolder {

        private TextView tvLabel;
        private TextView tvValue;

        public ViewHolder(View root) {
            tvLabel = (TextView) root.findViewById(R.id.tv_about_label);
            tvValue = (TextView) root.findViewById(R.id.tv_about_value);
        }
    }
}
