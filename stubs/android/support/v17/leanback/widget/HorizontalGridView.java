package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Stand-in for the leanback library's HorizontalGridView: a one-line horizontal grid of the items
 * of a row.
 */
public class HorizontalGridView extends BaseGridView {

    public HorizontalGridView(Context context) {
        super(context, null, 0);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }
}
