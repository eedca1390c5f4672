package android.support.v17.leanback.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the leanback library's Presenter: makes the view of an item and binds an item to it.
 */
public abstract class Presenter {

    /**
     * Holds the view made by a Presenter.
     */
    public static class ViewHolder {

        public final View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(ViewHolder viewHolder, Object item);

    public abstract void onUnbindViewHolder(ViewHolder viewHolder);
}
