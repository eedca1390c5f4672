/*
 * Backs a list of discovered hubs, showing each hub's name and showing a status label only when
 * the hub's status equals "offline". Rows are recycled, and each keeps its ViewHolder in the view
 * tag. setDiscoveredHubs only swaps the list reference and does not call notifyDataSetChanged.
 */
package com.jalnovia.harmony.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.model.Hub;

import java.util.ArrayList;

public class SelectHubAdapter extends BaseAdapter {

    private ArrayList<Hub> discoveredHubs;

    public SelectHubAdapter(ArrayList<Hub> discoveredHubs) {
        this.discoveredHubs = discoveredHubs;
    }

    public void setDiscoveredHubs(ArrayList<Hub> discoveredHubs) {
        this.discoveredHubs = discoveredHubs;
    }

    @Override
    public int getCount() {
        return discoveredHubs == null ? 0 : discoveredHubs.size();
    }

    @Override
    public Hub getItem(int position) {
        // Returns null for a null or empty list, or for a position at or past its end.
        return (discoveredHubs != null && discoveredHubs.size() != 0 && position < discoveredHubs.size()) ? discoveredHubs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ViewHolder holder = null;
        // A new row is inflated and tagged with its holder once; recycled rows read the holder
        // back from the tag instead of searching for the child views again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_hub_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Hub hub = getItem(position);
        holder.tvHubName.setText(hub.getName());
        // A null status counts as not offline; INVISIBLE keeps the label's space, so rows keep the
        // same layout.
        if ("offline".equals(hub.getStatus())) {
            holder.tvHubStatus.setVisibility(View.VISIBLE);
        } else {
            holder.tvHubStatus.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class ViewHolder {

        private View root;
        private TextView tvHubName;
        private TextView tvHubStatus;

        public ViewHolder(View root) {
            this.root = root;
            tvHubName = (TextView) root.findViewById(R.id.hub_name);
            tvHubStatus = (TextView) root.findViewById(R.id.hub_status);
        }
    }
}
