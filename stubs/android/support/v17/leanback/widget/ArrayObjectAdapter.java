package android.support.v17.leanback.widget;

import java.util.ArrayList;

/**
 * Stand-in for the leanback library's ArrayObjectAdapter: an ObjectAdapter over an ArrayList. Every
 * change tells the observers, and replace reports a change even for the same instance, so its view
 * is bound again.
 */
public class ArrayObjectAdapter extends ObjectAdapter {

    private final ArrayList<Object> mItems = new ArrayList<>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public Object get(int position) {
        return mItems.get(position);
    }

    public int indexOf(Object item) {
        return mItems.indexOf(item);
    }

    public void add(Object item) {
        add(mItems.size(), item);
    }

    public void add(int index, Object item) {
        mItems.add(index, item);
        notifyItemRangeInserted(index, 1);
    }

    public void replace(int position, Object item) {
        mItems.set(position, item);
        notifyItemRangeChanged(position, 1);
    }

    /**
     * A count past the end throws here. Leanback clamps it and returns how many were removed.
     */
    public void removeItems(int position, int count) {
        mItems.subList(position, position + count).clear();
        notifyItemRangeRemoved(position, count);
    }

    public void clear() {
        final int count = mItems.size();
        mItems.clear();
        if (count > 0) {
            notifyItemRangeRemoved(0, count);
        }
    }
}
