package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's OnItemViewClickedListener: told when an item view of a row
 * is clicked.
 */
public interface OnItemViewClickedListener {

    void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                       RowPresenter.ViewHolder rowViewHolder, Row row);
}
