/*
 * A TextView whose D-pad movement is routed by hand. The constructor points all four next-focus
 * ids at the view itself and registers the view as its own key listener. On key release, onKey
 * moves focus to whichever neighbour was supplied through the setters and plays the matching
 * navigation sound. Back or Escape releases go to the OnBackPressedListener when one is set.
 */
package com.jalnovia.harmony.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import com.jalnovia.harmony.listeners.OnBackPressedListener;

public class CustomTextView extends TextView implements View.OnKeyListener{
    private View vNextFocusRight, vNextFocusLeft;
    private View vNextFocusDown, vNextFocusUp;
    private OnBackPressedListener listener;

    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context,
                          AttributeSet attrs,
                          int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CustomTextView(Context context,
                          AttributeSet attrs,
                          int defStyleAttr,
                          int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // The super constructor has already read any XML id, so an inflated view points at itself
        // here, and a direction with no neighbour set keeps focus on it.
        setOnKeyListener(this);
        setNextFocusLeftId(getId());
        setNextFocusRightId(getId());
        setNextFocusDownId(getId());
        setNextFocusUpId(getId());
    }

    public void setListener(OnBackPressedListener listener) {
        this.listener = listener;
    }

    public void setNextFocusRight(View vNextFocusRight) {
        this.vNextFocusRight = vNextFocusRight;
    }

    public void setNextFocusLeft(View vNextFocusLeft) {
        this.vNextFocusLeft = vNextFocusLeft;
    }

    public void setNextFocusDown(View vNextFocusDown) {
        this.vNextFocusDown = vNextFocusDown;
    }

    public void setNextFocusUp(View vNextFocusUp) {
        this.vNextFocusUp = vNextFocusUp;
    }

    /**
     * Only ACTION_UP is handled, and a direction without a neighbour does nothing here. Returning
     * false leaves every event, back included, to normal handling as well.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (vNextFocusLeft != null) {
                    vNextFocusLeft.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (vNextFocusRight != null) {
                    vNextFocusRight.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (vNextFocusDown != null) {
                    vNextFocusDown.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (vNextFocusUp != null) {
                    vNextFocusUp.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_UP);
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                if (listener != null) {
                    listener.onBackPressed();
                }
            }
        }

        return false;
    }
}
