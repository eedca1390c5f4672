/*
 * Lists activities and then groups or devices in one RecyclerView, each section under a title row,
 * and lets the user tick up to ten entries and reorder entries with the D-pad. The setters load
 * the lists and seed selectedIds from models that are already visible. setCustomized switches the
 * second section between allGroups and defaultDevices and rebinds everything. Checkbox listeners
 * write visibility back into the models and the shared selectedIds, while the focus listener swaps
 * entries in the backing lists and scrolls through the LinearLayoutManager, so setLlm must be
 * called before any row takes focus. Both kinds of change are reported through
 * OnUpdateDatabaseListener.
 */
package com.jalnovia.harmony.ui.adapter;

import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.model.ActionMenuModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ActionMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int STATE_TITLE = 0;
    private static final int STATE_ITEM = 1;
    /**
     * Ids of every entry currently ticked, across both sections; its size is what the ten-entry
     * limit in VisibilityItemOnActionMenu checks.
     */
    private HashSet<String> selectedIds = new HashSet<>();
    private List<ActionMenuModel> allGroups = new ArrayList<>();
    private List<ActionMenuModel> harmonyActivities = new ArrayList<>();
    private List<ActionMenuModel> defaultDevices;
    private List<ActionMenuModel> devices = new ArrayList<>();
    private OnOver10ItemsListener listener;
    private OnUpdateDatabaseListener updateDatabaseListener;

    private boolean isCustomized;
    private LinearLayoutManager llm;
    /**
     * View id that D-pad left leads to from a row's checkbox or label; -1 until setIdRadioButton
     * is called.
     */
    private int idRadioButton = -1;
    /**
     * Adapter position of the last order icon that gained focus; -1 after setCustomized, which
     * makes the bind step focus the first activity's checkbox instead.
     */
    private int currentPosition;
    /**
     * Armed flag for reordering: it flips each time an order icon gains focus, and a swap happens
     * only when it is already true on arrival. Focus on a checkbox or label disarms it.
     */
    boolean isSwitch;
    /**
     * Position of the previously focused row, compared with the new one to tell whether focus
     * moved up or down before scrolling.
     */
    int prevPosition;


    public ActionMenuAdapter(OnOver10ItemsListener listener) {
        this.listener = listener;
    }

    public void setUpdateDatabaseListener(OnUpdateDatabaseListener updateDatabaseListener) {
        this.updateDatabaseListener = updateDatabaseListener;
    }

    @UiThread
    public void setHarmonyActivities(List<ActionMenuModel> harmonyActivities) {
        // Keeps the caller's list itself, so swaps made while reordering show up in that same
        // list.
        this.harmonyActivities = harmonyActivities;
        for (ActionMenuModel amm : this.harmonyActivities) {
            if (amm.isVisible()) {
                selectedIds.add(amm.getId());
            }
        }
    }

    public void setAllGroups(List<ActionMenuModel> allGroups) {
        // Entries whose category is "endpoints" are appended to devices, which is not cleared
        // first, so repeated calls add them again.
        this.allGroups = allGroups;
        for (ActionMenuModel amm : this.allGroups ) {
            if ("endpoints".equals(amm.getCategory())) {
                devices.add(amm);
            }
            if (amm.isVisible()) {
                selectedIds.add(amm.getId());
            }
        }
    }

    public void setDefaultDevices(List<ActionMenuModel> defaultDevices) {
        this.defaultDevices = defaultDevices;
    }

    public void setIdRadioButton(int idRadioButton) {
        this.idRadioButton = idRadioButton;
    }

    @UiThread
    public void setCustomized(boolean isCustomized) {
        this.isCustomized = isCustomized;
        // Resetting currentPosition before the full rebind makes the row at position 1 request
        // focus on its checkbox, since the bind step checks for -1.
        currentPosition = -1;
        notifyDataSetChanged();
    }

    public void setLlm(LinearLayoutManager llm) {
        this.llm = llm;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the title falls back to the item layout.
        return viewType == STATE_TITLE ?
                new TitleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.action_menu_title, parent, false)) :
        viewType == STATE_ITEM ?
                new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.action_menu_item, parent, false)) :
                new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.action_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionMenuModel ha;
        int newPosition;
        ActionMenuModel group;
        String name;
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder ivh = (ItemViewHolder) holder;
            // Position n+1 (n activities) is the second title, so only group rows reach here; e.g.
            // with 3 activities, position 5 maps to index 5-3-2 = 0 of allGroups or
            // defaultDevices.
            if (position >= harmonyActivities.size() + 1) {
                newPosition = position - harmonyActivities.size() - 2;
                if (isCustomized) {
                    group = allGroups.get(newPosition);
                } else {
                    group = defaultDevices.get(newPosition);
                }
                name = group.getName();
                if (isCustomized) {
                    ivh.tvTitle.setVisibility(View.GONE);
                    ivh.cbTitle.setVisibility(View.VISIBLE);
                    ivh.ivOrder.setVisibility(View.VISIBLE);
                    // Customized mode lets groups be checked and reordered; otherwise the row is a
                    // plain focusable label. The new listener is attached before checked is set,
                    // so a recycled holder's old listener cannot fire for the old model.
                    ivh.cbTitle.setOnCheckedChangeListener(new VisibilityItemOnActionMenu(group));
                    ivh.cbTitle.setChecked(group.isVisible());
                } else {
                    ivh.tvTitle.setVisibility(View.VISIBLE);
                    ivh.tvTitle.setFocusable(true);
                    ivh.cbTitle.setVisibility(View.GONE);
                    ivh.ivOrder.setVisibility(View.GONE);
                }
            } else {
                // Activity rows start after the first title, so position 1 is list index 0.
                newPosition = position - 1;
                ha = harmonyActivities.get(newPosition);
                name = ha.getName();
                ivh.tvTitle.setVisibility(View.GONE);
                ivh.cbTitle.setVisibility(View.VISIBLE);
                ivh.ivOrder.setVisibility(View.VISIBLE);
                ivh.cbTitle.setOnCheckedChangeListener(new VisibilityItemOnActionMenu(ha));
                // Keeps selectedIds in step with the model while binding; the setters have
                // already counted every visible activity and group, bound or not.
                if (ha.isVisible()) {
                    ivh.cbTitle.setChecked(true);
                    selectedIds.add(ha.getId());
                } else {
                    selectedIds.remove(ha.getId());
                    ivh.cbTitle.setChecked(false);
                }
            }

            // One listener serves all three views of the row, so focus on the order icon, label or
            // checkbox each highlights the row and updates the scrolling state.
            OnUpdateFocused onUpdateFocused = new OnUpdateFocused(ivh, position);
            ivh.ivOrder.setOnFocusChangeListener(onUpdateFocused);
            ivh.tvTitle.setOnFocusChangeListener(onUpdateFocused);
            ivh.cbTitle.setOnFocusChangeListener(onUpdateFocused);

            ivh.cbTitle.setText(name);
            ivh.tvTitle.setText(name);

            ivh.cbTitle.setNextFocusLeftId(idRadioButton);
            ivh.tvTitle.setNextFocusLeftId(idRadioButton);
            // After a swap refreshes the rows, the row now at currentPosition takes focus on its
            // order icon, keeping focus on the entry that was moved.
            if (position == currentPosition)
                ivh.ivOrder.requestFocus();
            if (position == 1 && currentPosition == -1)
                ivh.cbTitle.requestFocus();
        } else if (holder instanceof TitleViewHolder) {
            TitleViewHolder tvh = (TitleViewHolder) holder;
            // The first title hides its divider line and returns before the second title's text is
            // chosen.
            if (position == 0) {
                tvh.tvTitle.setText("Activities");
                tvh.vLine.setVisibility(View.GONE);
                return;
            }else {
                tvh.vLine.setVisibility(View.VISIBLE);
            }
            if (isCustomized) {
                tvh.tvTitle.setText("Groups & Devices");
            } else {
                tvh.tvTitle.setText("Devices");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Only activities plus the first title are counted when both group lists are empty;
        // otherwise it is n activities, the active second list and two titles, e.g. 3 + 4 + 2 = 9.
        return allGroups.isEmpty() && defaultDevices.isEmpty() ? harmonyActivities.size() + 1:
                harmonyActivities.size() + (isCustomized ? allGroups.size() : defaultDevices.size()) + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 activities the titles sit at positions 0 and 4, and every other position is an
        // item.
        return position == 0 || position == harmonyActivities.size() + 1 ? STATE_TITLE : STATE_ITEM;
    }

    /**
     * Holds the model of the row it was bound to and applies checkbox changes to that model and to
     * selectedIds.
     */
    class VisibilityItemOnActionMenu implements CheckBox.OnCheckedChangeListener {

        private ActionMenuModel menuItem;

        public VisibilityItemOnActionMenu(ActionMenuModel menuItem) {
            this.menuItem = menuItem;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // With ten ids already in the set (size > 9), ticking a new one is refused and
                // reported; re-ticking an id already present is always allowed. The
                // setChecked(false) call re-enters this method with isChecked false, which hides
                // the model and notifies the database listener.
                if (!selectedIds.contains(menuItem.getId()) && selectedIds.size() > 9) {
                    if (listener != null)
                        listener.onOver10ItemsListener();
                    buttonView.setChecked(false);
                } else {
                    menuItem.setVisible(true);
                    selectedIds.add(menuItem.getId());
                }
            } else {
                menuItem.setVisible(false);
                selectedIds.remove(menuItem.getId());
            }
            // Runs after every change, including refused ones.
            if (updateDatabaseListener != null)
                updateDatabaseListener.onUpdateDatabase();
        }
    }

    static class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;
        private View vLine;

        public TitleViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            vLine= itemView.findViewById(R.id.v_line);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        CheckBox cbTitle;
        TextView tvTitle;
        View rlItem;
        ImageView ivOrder;

        public ItemViewHolder(View itemView) {
            super(itemView);

            cbTitle = (CheckBox) itemView.findViewById(R.id.cb_title);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            rlItem = itemView.findViewById(R.id.rl_item);
            ivOrder = (ImageView) itemView.findViewById(R.id.iv_order);
        }
    }

    class OnUpdateFocused implements View.OnFocusChangeListener {

        ItemViewHolder holder;
        int position;

        public OnUpdateFocused(ItemViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
           if (hasFocus) {
               holder.cbTitle.setBackgroundResource(R.drawable.bg_action_menu_option_order);
               holder.tvTitle.setBackgroundResource(R.drawable.bg_action_menu_option_order);
               // Top icon for position 1 or the first group row; bottom icon for the last activity
               // or the row at n + allGroups.size() + 1.
               if (position == 1 || position == harmonyActivities.size() + 2) {
                   holder.ivOrder.setImageResource(R.drawable.reorder_top);
               } else if (position == harmonyActivities.size() || position == harmonyActivities.size() + allGroups.size() + 1) {
                   holder.ivOrder.setImageResource(R.drawable.reorder_bottom);
               } else {
                   holder.ivOrder.setImageResource(R.drawable.reorder_normal);
               }
               if (v instanceof ImageView) {
                   // Swaps only within one section: e.g. with 3 activities and currentPosition 2
                   // armed, focus reaching the icon at 3 swaps list indices 2 and 1 and refreshes
                   // rows 2 and 3. Crossing sections flips isSwitch here and again below, so it
                   // stays armed.
                   if (isSwitch) {
                       if (position <= harmonyActivities.size() && currentPosition <= harmonyActivities.size()) {
                           Collections.swap(harmonyActivities, position - 1, currentPosition - 1);
                           notifyItemRangeChanged(position <= currentPosition ? position : currentPosition, 2);
                       } else if (position > harmonyActivities.size() && currentPosition > harmonyActivities.size()) {
                           Collections.swap(isCustomized ? allGroups : defaultDevices, (position - harmonyActivities.size() - 2), currentPosition - harmonyActivities.size() - 2);
                           notifyItemRangeChanged(position <= currentPosition ? position : currentPosition, 2);
                       } else {
                           isSwitch = !isSwitch;
                       }
                       if (updateDatabaseListener != null)
                           updateDatabaseListener.onUpdateDatabase();
                   }
                   isSwitch = !isSwitch;
                   // Marks this row as the other end of the next swap and as the focus target when
                   // rows are rebound.
                   currentPosition = position;
               } else {
                   isSwitch = false;
               }
               // Moving down past the middle of the fully visible rows scrolls three rows ahead;
               // e.g. rows 0–8 fully visible give middle 4, so focus moving from 4 to 5 scrolls to
               // 8. Moving up mirrors this, using partly visible rows.
               if ((prevPosition < position && (llm.findLastCompletelyVisibleItemPosition() + llm.findFirstCompletelyVisibleItemPosition()) / 2 < position)) {
                   llm.scrollToPosition(position + 3);
               } else if ((prevPosition > position) && (llm.findLastVisibleItemPosition() + llm.findFirstVisibleItemPosition()) / 2 > position) {
                   llm.scrollToPosition(position - 3);
               }
               prevPosition = position;
           } else {
               // Losing focus clears the highlight and the order icon, so only the focused row
               // shows them.
               holder.cbTitle.setBackgroundResource(0);
               holder.tvTitle.setBackgroundResource(0);
               holder.ivOrder.setImageResource(0);
           }
        }

    }

    /**
     * Returns the live list, so it reflects reordering done by the focus listener.
     */
    public List<ActionMenuModel> getHarmonyActivities() {
        return harmonyActivities;
    }

    public List<ActionMenuModel> getAllGroups() {
        return allGroups;
    }

    /**
     * Called when a tick is refused because ten entries are already selected.
     */
    public interface OnOver10ItemsListener {
        void onOver10ItemsListener();
    }

    /**
     * Called after each checkbox change and after each armed order-icon focus.
     */
    public interface OnUpdateDatabaseListener {
        void onUpdateDatabase();
    }
}
