/*
 * Shows each ListRow as a TextView header above a HorizontalGridView and wires item clicks and
 * focus to the row listeners; unlike the library class, it has no separate header presenter, focus
 * zoom or shadows.
 */
package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the leanback library's ListRowPresenter: shows a ListRow as its header name above a
 * HorizontalGridView of its items, each made by the row adapter's Presenter. A click on an item
 * view and the focus landing on one are reported with the item and its row.
 */
public class ListRowPresenter extends RowPresenter {

    /**
     * Holds the header view and the item grid of a row.
     */
    public static class ViewHolder extends RowPresenter.ViewHolder {

        final TextView mHeaderView;
        final HorizontalGridView mGridView;

        ViewHolder(View view, TextView headerView, HorizontalGridView gridView) {
            super(view);
            mHeaderView = headerView;
            mGridView = gridView;
        }

        public final HorizontalGridView getGridView() {
            return mGridView;
        }
    }

    @Override
    protected RowPresenter.ViewHolder createRowViewHolder(ViewGroup parent) {
        final Context context = parent.getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TextView headerView = new TextView(context);
        layout.addView(headerView);
        final HorizontalGridView gridView = new HorizontalGridView(context);
        layout.addView(gridView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(layout, headerView, gridView);
    }

    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
        super.onBindRowViewHolder(holder, item);
        final ViewHolder rowHolder = (ViewHolder) holder;
        final ListRow row = (ListRow) item;
        rowHolder.mHeaderView.setText(row.getHeaderItem() == null ? null : row.getHeaderItem().getName());
        rowHolder.mGridView.setAdapter(new ItemBridgeAdapter(row.getAdapter()) {

            @Override
            public void onBindViewHolder(final Holder itemHolder, int position) {
                super.onBindViewHolder(itemHolder, position);
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mClickedListener != null) {
                            mClickedListener.onItemClicked(itemHolder.mViewHolder, itemHolder.mItem,
                                    rowHolder, row);
                        }
                    }
                });
                // Selection is reported when an item view takes the focus, whereas the library
                // reports it when the grid's selected child changes.
                itemHolder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus && mSelectedListener != null) {
                            mSelectedListener.onItemSelected(itemHolder.mViewHolder, itemHolder.mItem,
                                    rowHolder, row);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder holder) {
        ((ViewHolder) holder).mGridView.setAdapter(null);
        super.onUnbindRowViewHolder(holder);
    }
}
