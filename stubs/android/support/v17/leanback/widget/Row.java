package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's Row: one row of the browse screen, with its header.
 */
public class Row {

    private final HeaderItem mHeaderItem;

    public Row(HeaderItem headerItem) {
        mHeaderItem = headerItem;
    }

    public final HeaderItem getHeaderItem() {
        return mHeaderItem;
    }
}
