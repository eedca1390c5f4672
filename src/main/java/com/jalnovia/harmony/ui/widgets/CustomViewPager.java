/*
 * A ViewPager that passes each key event to the normal pager handling, and on release of D-pad
 * center, Enter or numpad Enter also calls an optional listener first. Each key-down also records
 * the page shown at that moment.
 */
package com.jalnovia.harmony.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CustomViewPager extends ViewPager {
    private OnFinishClickListener listener;
    /**
     * Set to the current item on every key-down, before the pager acts on that key.
     */
    private int prevPosition;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnFinishClickListener l) {
        listener = l;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            prevPosition = getCurrentItem();
        }

        if (event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    listener.onFinishClick();
                    break;
                default:
                    break;
            }
        }

        // Returning super's result keeps D-pad paging working; calling the listener never consumes
        // the event.
        return super.dispatchKeyEvent(event);
    }

    public interface OnFinishClickListener {
        void onFinishClick();
    }
}
