package android.support.v17.leanback.widget;

/**
 * Stand-in for the leanback library's HeaderItem: the title shown above a row.
 */
public class HeaderItem {

    private final long mId;
    private final String mName;

    public HeaderItem(long id, String name) {
        mId = id;
        mName = name;
    }

    public final String getName() {
        return mName;
    }
}
