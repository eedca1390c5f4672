package android.support.v17.leanback.widget;

import android.view.ViewGroup;

/**
 * Stand-in for the leanback library's RowPresenter: the Presenter of a row. A new row view holder
 * gets initializeRowViewHolder once, then onBindRowViewHolder for every row bound to it. The
 * browse screen hands it the item listeners, which its subclasses call.
 */
public abstract class RowPresenter extends Presenter {

    /**
     * Holds the view of a row and the row bound to it.
     */
    public static class ViewHolder extends Presenter.ViewHolder {

        Row mRow;

        public ViewHolder(android.view.View view) {
            super(view);
        }
    }

    OnItemViewClickedListener mClickedListener;
    OnItemViewSelectedListener mSelectedListener;

    public final void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mClickedListener = listener;
    }

    public final void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mSelectedListener = listener;
    }

    protected abstract ViewHolder createRowViewHolder(ViewGroup parent);

    protected void initializeRowViewHolder(ViewHolder holder) {
    }

    protected void onBindRowViewHolder(ViewHolder holder, Object item) {
        holder.mRow = (Row) item;
    }

    protected void onUnbindRowViewHolder(ViewHolder holder) {
        holder.mRow = null;
    }

    @Override
    public final Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        final ViewHolder holder = createRowViewHolder(parent);
        initializeRowViewHolder(holder);
        return holder;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        onBindRowViewHolder((ViewHolder) viewHolder, item);
    }

    @Override
    public final void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        onUnbindRowViewHolder((ViewHolder) viewHolder);
    }
}
