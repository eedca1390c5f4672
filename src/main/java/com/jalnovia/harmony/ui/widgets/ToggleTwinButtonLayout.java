package com.jalnovia.harmony.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.harmony.R;

/**
 * Custom layout that include 2 toggle button which behaves as a switch
 *
 */
public class ToggleTwinButtonLayout extends LinearLayout implements View.OnFocusChangeListener,
        View.OnKeyListener {

	/**
	 * Listener that can be set to know when the user changes the state of the
	 * button
	 */
	public interface OnToggleSwitchListener {

		/**
		 * Called when a button of the toggle gains focus or is clicked with a key
		 * 
		 * @param onBtnEnabled
		 *            true if the concerned button is the ON button, false if
		 *            it is the OFF button
		 * @param v
		 *            The concerned view
		 * @param pressedWithKey
		 *            true if clicked with a key, false if the button only
		 *            gained focus
		 */
        void onToggleSwitchListener(boolean onBtnEnabled, View v, boolean pressedWithKey);
     }
    
	/**
	 * Set on key down and cleared on key up, so a release whose press went to another view is
	 * ignored.
	 */
	private boolean isActionDown;
	/**
	 * LayoutInflater used to inflate the twin buttons layout
	 */
	private LayoutInflater inflater;

	/**
	 * ViewGroup containing the view to be tampered with
	 */
	private ViewGroup viewControl;

	/**
	 * TextView button for the ON state of this toggle control
	 */
	private TextView tvOn;
	/**
	 * TextView button for the OFF state of this toggle control
	 */
	private TextView tvOff;

	/**
	 * {@link android.view.View} that will be given the focus on right-key
	 * released. If null, then nothing is triggered by the right key
	 */
    private View nextRightView;

	/**
	 * {@link android.view.View} that will be given the focus on left-key
	 * released. If null, then nothing is triggered by the left key
	 */
    private View nextLeftView;

	/**
	 * Listener that can be set to know when a button is focused or clicked
	 */
    private OnToggleSwitchListener listener;
	/**
	 * Most recently focused view on this join. Defaults to tvOff
	 */
    private View vLastFocusedView;

    public ToggleTwinButtonLayout(Context context) {
		this(context, null);
	}

    public ToggleTwinButtonLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public ToggleTwinButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	/**
	 * Main constructor call by all the others
	 * 
	 * @param context
	 *            The context
	 * @param attrs
	 *            The attribute list
	 */
    public ToggleTwinButtonLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		// The four-argument super constructor needs API level 21 or higher.
		super(context, attrs, defStyle, defStyleRes);
		inflater = LayoutInflater.from(context);
		// inflate layout
		viewControl = (ViewGroup) inflater.inflate(R.layout.toggle_twin_button_layout, this, false);

        // Both ids must exist in the inflated layout, or the calls that follow throw on null.
        tvOn = (TextView) viewControl.findViewById(R.id.tv_on);
        tvOff = (TextView) viewControl.findViewById(R.id.tv_off);

		// keep the focus on each button for these directions
        tvOn.setNextFocusLeftId(tvOn.getId());
        tvOn.setNextFocusRightId(tvOn.getId());
        // ON blocks only up and OFF only down, so down from ON and up from OFF can still move
        // focus by the usual search.
        tvOn.setNextFocusUpId(tvOn.getId());
        tvOn.setOnKeyListener(this);

        tvOff.setNextFocusLeftId(tvOff.getId());
        tvOff.setNextFocusRightId(tvOff.getId());
        tvOff.setNextFocusDownId(tvOff.getId());
        tvOff.setOnKeyListener(this);

        // Registered before setOn so the state below is in place before any focus event arrives.
        tvOff.setOnFocusChangeListener(this);
        tvOn.setOnFocusChangeListener(this);

        // add the inflated layout
		addView(viewControl);

		// by default set the off button as focused
        vLastFocusedView = tvOff;

        // Starts in the OFF state with the OFF button shown as selected.
        this.setOn(false);
	}

	/**
	 * Sets the view that will be focused when the user releases the right key
	 * 
	 * @param nextRightView
	 *            {@link android.view.View} to give the focus to
	 */
    public void setNextRightFocusView(View nextRightView) {
        this.nextRightView = nextRightView;
	}


    /**
	 * Sets the view that will be focused when the user releases the left key
	 * 
	 * @param nextLeftView
	 *            {@link android.view.View} to give the focus to
	 */
    public void setNextLeftFocusView(View nextLeftView) {
        this.nextLeftView = nextLeftView;
	}

	/**
	 * Sets a listener to be notified of the event on this View
	 * 
	 * @param listener
	 *            {@link OnToggleSwitchListener}
	 */
    public void setListener(OnToggleSwitchListener listener) {
        this.listener = listener;
	}

	/**
	 * Changes the state of the toggle switch button and the button's
	 * backgrounds
	 * 
	 * @param isOn
	 *            iff true, enable the ON button, disable the OFF Button Iff
	 *            false, disable the ON button and enable the OFF button
	 */
    public void setOn(boolean isOn) {
		// a focused button keeps its focused background
		if (isOn) {
            // A focused button keeps the focused background, and the selected look appears once
            // focus leaves.
            if (tvOn.isFocused()) {
                tvOn.setBackgroundResource(R.drawable.bg_scenes_toggle_focused);
            } else {
                tvOn.setBackgroundResource(R.drawable.bg_scenes_toggle_selected);
            }
            tvOff.setBackgroundResource(R.drawable.bg_scenes_toggle_unfocused);
            // The button chosen here becomes the last focused view, so onFocusChange treats it as
            // current.
            vLastFocusedView = tvOn;
        } else {
            tvOn.setBackgroundResource(R.drawable.bg_scenes_toggle_unfocused);
            if (tvOff.isFocused()) {
                tvOff.setBackgroundResource(R.drawable.bg_scenes_toggle_focused);
            } else {
                tvOff.setBackgroundResource(R.drawable.bg_scenes_toggle_selected);
            }
            vLastFocusedView = tvOff;
		}
	}

    /**
     * Set the text value of the On toggle button
     *
     * @param text {@link String}
     */
    public void setTextOn(String text) {
        if (tvOn != null) {
            tvOn.setText(text);
        }
    }

    /**
     * Set the text value of the Off toggle button
     *
     * @param text {@link String}
     */
    public void setTextOff(String text) {
        if (tvOff != null) {
            tvOff.setText(text);
        }
    }

	/**
	 * @return The last focused View for this join
	 */
	public View getLastFocusedView() {
        return vLastFocusedView;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
            if (vLastFocusedView != null) {
                vLastFocusedView.setBackgroundResource(R.drawable.bg_scenes_toggle_unfocused);
            }
            v.setBackgroundResource(R.drawable.bg_scenes_toggle_focused);
            // store last focused view, with or without a listener
            vLastFocusedView = v;
            if (listener != null) {
                listener.onToggleSwitchListener(v.getId() == R.id.tv_on, 
                        v, false);
            }
		} else {
            // Relies on vLastFocusedView being non-null, which the constructor and setOn ensure.
            vLastFocusedView.setBackgroundResource(R.drawable.bg_scenes_toggle_selected);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && isActionDown) {
			// Left and right only play a sound when a target view is set; otherwise nothing
			// happens.
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (nextLeftView != null) {
                    nextLeftView.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (nextRightView != null) {
                    nextRightView.requestFocusFromTouch();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_RIGHT);
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (listener != null) {
                    listener.onToggleSwitchListener(v.getId() == R.id.tv_on, v, true);
                }
                // The click sound plays even when no listener is set.
                playSoundEffect(SoundEffectConstants.CLICK);
            }
            isActionDown = false;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			isActionDown = true;
		}
		// pass the event to the parent, no matter if it was successfully
		// handled
		return false;
	}
}
