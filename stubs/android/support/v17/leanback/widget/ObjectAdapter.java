package android.support.v17.leanback.widget;

import java.util.ArrayList;

/**
 * Stand-in for the leanback library's ObjectAdapter: a list of items with the Presenter that makes
 * their views, and a plain list of observers told about every change so the shown views redraw.
 */
public abstract class ObjectAdapter {

    /**
     * Told which positions changed, were inserted or were removed.
     */
    public interface DataObserver {

        void onItemRangeChanged(int positionStart, int itemCount);

        void onItemRangeInserted(int positionStart, int itemCount);

        void onItemRangeRemoved(int positionStart, int itemCount);
    }

    private final Presenter mPresenter;
    private final ArrayList<DataObserver> mObservers = new ArrayList<>();

    public ObjectAdapter(Presenter presenter) {
        mPresenter = presenter;
    }

    public final Presenter getPresenter() {
        return mPresenter;
    }

    public final void registerObserver(DataObserver observer) {
        // A duplicate is added twice here. Leanback's observable throws IllegalStateException for
        // an observer already registered.
        mObservers.add(observer);
    }

    public final void unregisterObserver(DataObserver observer) {
        mObservers.remove(observer);
    }

    public abstract int size();

    public abstract Object get(int position);

    protected final void notifyItemRangeChanged(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onItemRangeChanged(positionStart, itemCount);
        }
    }

    protected final void notifyItemRangeInserted(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onItemRangeInserted(positionStart, itemCount);
        }
    }

    protected final void notifyItemRangeRemoved(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).onItemRangeRemoved(positionStart, itemCount);
        }
    }
}
