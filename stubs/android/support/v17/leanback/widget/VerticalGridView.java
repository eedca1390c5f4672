package android.support.v17.leanback.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * Stand-in for the leanback library's VerticalGridView: a vertical grid that installs its own
 * GridLayoutManager, one column until setNumColumns sets the count.
 */
public class VerticalGridView extends BaseGridView {

    private final GridLayoutManager mLayoutManager;

    public VerticalGridView(Context context) {
        this(context, null);
    }

    public VerticalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutManager = new GridLayoutManager(context, 1);
        setLayoutManager(mLayoutManager);
    }

    public void setNumColumns(int numColumns) {
        mLayoutManager.setSpanCount(numColumns);
    }
}
