package android.support.v17.leanback.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the leanback library's BaseGridView: a RecyclerView that remembers its selected
 * position (set, or the last child that took the focus) and gives the focus to that child when
 * the focus enters the grid. Without an item animator a changed item is bound again in its view.
 */
public abstract class BaseGridView extends RecyclerView {

    private int mSelectedPosition = NO_POSITION;

    BaseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // No animator at all here. Leanback keeps the default one and only turns off its change
        // animations.
        setItemAnimator(null);
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        scrollToPosition(position);
        if (hasFocus()) {
            final View child = getLayoutManager().findViewByPosition(position);
            if (child != null) {
                child.requestFocus();
            }
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        mSelectedPosition = getChildAdapterPosition(child);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        final View child = getLayoutManager().findViewByPosition(mSelectedPosition);
        if (child != null && child.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
