package com.jalnovia.harmony.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.model.HarmonyActivity;

import java.util.ArrayList;

/**
 * List adapter for the select-activities screen: one row per activity, checked when its shortcut
 * is selected. The fragment toggles the items it gets from getItem and refreshes the list.
 */
public class SelectActivitiesAdapter extends BaseAdapter {

    private ArrayList<HarmonyActivity> activities;

    /**
     * The list is kept by reference, so the fragment's toggles on these same objects show after a
     * refresh.
     */
    public SelectActivitiesAdapter(ArrayList<HarmonyActivity> activities) {
        this.activities = activities;
    }

    @Override
    public int getCount() {
        // A null list reads as empty.
        return activities == null ? 0 : activities.size();
    }

    @Override
    public HarmonyActivity getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // There is no holder, so the view is looked up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_activities_item, parent, false);
        }
        CheckedTextView ctvActivity = (CheckedTextView) convertView.findViewById(R.id.ctv_activity);
        HarmonyActivity activity = getItem(position);
        ctvActivity.setText(activity.getName());
        // Read on every bind, so a toggle shows after notifyDataSetChanged.
        ctvActivity.setChecked(activity.isSelected());
        return convertView;
    }
}
