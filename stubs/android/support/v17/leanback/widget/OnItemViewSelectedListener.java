package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's OnItemViewSelectedListener: told when an item view of a row
 * takes the focus.
 */
public interface OnItemViewSelectedListener {

    void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                        RowPresenter.ViewHolder rowViewHolder, Row row);
}
