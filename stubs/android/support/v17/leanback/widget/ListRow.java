package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's ListRow: a row whose items come from an ObjectAdapter and
 * are shown side by side.
 */
public class ListRow extends Row {

    private final ObjectAdapter mAdapter;

    public ListRow(HeaderItem headerItem, ObjectAdapter adapter) {
        super(headerItem);
        mAdapter = adapter;
    }

    public final ObjectAdapter getAdapter() {
        return mAdapter;
    }
}
