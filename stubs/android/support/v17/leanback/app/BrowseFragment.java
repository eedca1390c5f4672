package android.support.v17.leanback.app;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Stand-in for the leanback library's BrowseFragment: a title bar with the badge, above a vertical
 * list of the rows of the adapter, each made by the adapter's RowPresenter. The adapter is kept
 * when the view is destroyed, and a new view shows it again. There is no separate headers panel:
 * each row shows its own header, the headers state is only stored, and a headers transition just
 * reports its end to the listener.
 */
public class BrowseFragment extends Fragment {

    public static final int HEADERS_ENABLED = 1;
    public static final int HEADERS_HIDDEN = 2;

    /**
     * Told when a headers transition has ended.
     */
    public static class BrowseTransitionListener {

        public void onHeadersTransitionStop(boolean withHeaders) {
        }
    }

    private ObjectAdapter mAdapter;
    private OnItemViewClickedListener mClickedListener;
    private OnItemViewSelectedListener mSelectedListener;
    private BrowseTransitionListener mTransitionListener;
    private Drawable mBadgeDrawable;
    private int mBrandColor;
    private int mHeadersState = HEADERS_ENABLED;
    private boolean mHeadersTransitionOnBackEnabled = true;
    private int mSelectedPosition = -1;
    private ImageView mBadgeView;
    private VerticalGridView mRowsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mBadgeView = new ImageView(context);
        mBadgeView.setAdjustViewBounds(true);
        mBadgeView.setMaxHeight((int) (56 * context.getResources().getDisplayMetrics().density));
        mBadgeView.setImageDrawable(mBadgeDrawable);
        mBadgeView.setBackgroundColor(mBrandColor);
        root.addView(mBadgeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mRowsView = new VerticalGridView(context);
        root.addView(mRowsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        if (mAdapter != null) {
            mRowsView.setAdapter(new ItemBridgeAdapter(mAdapter));
        }
        mRowsView.setSelectedPosition(mSelectedPosition);
        return root;
    }

    @Override
    public void onDestroyView() {
        mRowsView.setAdapter(null);
        mRowsView = null;
        mBadgeView = null;
        super.onDestroyView();
    }

    public ObjectAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        applyListeners();
        if (mRowsView != null) {
            mRowsView.setAdapter(adapter == null ? null : new ItemBridgeAdapter(adapter));
        }
    }

    /**
     * Scrolls to the row at the position; a position without a row selects nothing.
     */
    public void setSelectedPosition(int position, boolean smooth) {
        // smooth is ignored here. Leanback's BrowseFragment scrolls smoothly when it is true.
        mSelectedPosition = position;
        if (mRowsView != null) {
            mRowsView.setSelectedPosition(position);
        }
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        mClickedListener = listener;
        applyListeners();
    }

    public void setOnItemViewSelectedListener(OnItemViewSelectedListener listener) {
        mSelectedListener = listener;
        applyListeners();
    }

    public void setBrowseTransitionListener(BrowseTransitionListener listener) {
        mTransitionListener = listener;
    }

    public void setBadgeDrawable(Drawable drawable) {
        mBadgeDrawable = drawable;
        if (mBadgeView != null) {
            mBadgeView.setImageDrawable(drawable);
        }
    }

    public void setBrandColor(int color) {
        mBrandColor = color;
        if (mBadgeView != null) {
            mBadgeView.setBackgroundColor(color);
        }
    }

    public void setHeadersState(int headersState) {
        mHeadersState = headersState;
    }

    public void setHeadersTransitionOnBackEnabled(boolean headersBackStackEnabled) {
        mHeadersTransitionOnBackEnabled = headersBackStackEnabled;
    }

    /**
     * Reports the stop at once, even when headers are already in that state. Leanback runs the
     * transition first and reports the stop after it.
     */
    public void startHeadersTransition(boolean withHeaders) {
        if (mTransitionListener != null) {
            mTransitionListener.onHeadersTransitionStop(withHeaders);
        }
    }

    /**
     * Hands the item listeners to the rows' presenter, which reports item clicks and selection.
     */
    private void applyListeners() {
        if (mAdapter != null) {
            final RowPresenter presenter = (RowPresenter) mAdapter.getPresenter();
            presenter.setOnItemViewClickedListener(mClickedListener);
            presenter.setOnItemViewSelectedListener(mSelectedListener);
        }
    }
}
