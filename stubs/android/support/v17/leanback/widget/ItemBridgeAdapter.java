package android.support.v17.leanback.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Stand-in for the leanback library's ItemBridgeAdapter: shows an ObjectAdapter in a RecyclerView.
 * Views come from the adapter's Presenter (create, bind, and unbind when recycled), and the
 * adapter's changes are passed on while a RecyclerView shows it.
 */
public class ItemBridgeAdapter extends RecyclerView.Adapter<ItemBridgeAdapter.Holder> {

    /**
     * Holds the Presenter's view holder and the item bound to it.
     */
    public static class Holder extends RecyclerView.ViewHolder {

        final Presenter.ViewHolder mViewHolder;
        Object mItem;

        Holder(Presenter.ViewHolder viewHolder) {
            super(viewHolder.view);
            mViewHolder = viewHolder;
        }
    }

    private final ObjectAdapter mAdapter;

    private final ObjectAdapter.DataObserver mObserver = new ObjectAdapter.DataObserver() {

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }
    };

    public ItemBridgeAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getItemCount() {
        return mAdapter.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every item gets the adapter's one Presenter here. Leanback picks one per item through
        // the adapter's PresenterSelector.
        return new Holder(mAdapter.getPresenter().onCreateViewHolder(parent));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.mItem = mAdapter.get(position);
        mAdapter.getPresenter().onBindViewHolder(holder.mViewHolder, holder.mItem);
    }

    @Override
    public void onViewRecycled(Holder holder) {
        mAdapter.getPresenter().onUnbindViewHolder(holder.mViewHolder);
        holder.mItem = null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mAdapter.registerObserver(mObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mAdapter.unregisterObserver(mObserver);
    }
}
