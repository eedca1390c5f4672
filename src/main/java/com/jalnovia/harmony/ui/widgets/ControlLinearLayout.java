/*
 * Inflates control_linear_layout into a picker whose children alternate a selectable ImageView
 * swatch and an indicator view after it, so a swatch at child index i has its indicator at i + 1.
 * setValues tags each swatch with a number, and setColors fills each with a color and attaches the
 * focus and key handlers, so those handlers work only after setColors. setCurrentBrightness and
 * setCurrentColor then select the swatch nearest a given value. The selection lives in
 * ivLastFocusedView: a focused selected swatch gets the focused background, an unfocused one shows
 * its indicator. Focus moves and Enter or center presses reach the listener with the picker's
 * type, the swatch, and an apply flag.
 */
package com.jalnovia.harmony.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnovia.harmony.R;

public class ControlLinearLayout extends LinearLayout implements View.OnFocusChangeListener, View.OnKeyListener{
    /**
     * Values for type, which is passed back unchanged in every listener call.
     */
    public static final int TYPE_BRIGHTNESS = 1;
    public static final int TYPE_COLOR = 2;
    public static final int TYPE_BLINDS = 3;

    private int type;
    private ViewGroup viewControl;
    private LayoutInflater inflater;
    private OnChangeCurrentValueListener listener;
    private int[] colors;
    /**
     * The swatch holding the current value, or null when none is selected; shared by the set
     * methods and onFocusChange.
     */
    private ImageView ivLastFocusedView;
    private View nextRightView;
    private View nextLeftView;

    public ControlLinearLayout(Context context) {
        this(context, null);
    }

    public ControlLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ControlLinearLayout(Context context,
                               AttributeSet attrs,
                               int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        inflater = LayoutInflater.from(context);
        // attachToRoot is false so the inflated group can be added explicitly as this layout's
        // child; every child index below refers to that group.
        viewControl = (ViewGroup) inflater.inflate(R.layout.control_linear_layout,this, false);
        addView(viewControl);
    }

    public OnChangeCurrentValueListener getListener() {
        return listener;
    }

    public void setListener(OnChangeCurrentValueListener listener) {
        this.listener = listener;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Tags each ImageView child with values[count] in order, skipping other children without using
     * up an entry, so values needs at least one entry per swatch. setCurrentBrightness later
     * parses these tags as ints.
     */
    public void setValues(int[] values) {
        int childCount = viewControl.getChildCount();
        int count = 0;

        for (int i = 0; i < childCount; ++i) {
            if (ImageView.class.isInstance(viewControl.getChildAt(i))) {
                viewControl.getChildAt(i).setTag(values[count++]);
            }
        }
    }

    /**
     * Falls back to the first child when nothing is selected.
     */
    public ImageView getLastFocusedView() {
        return ivLastFocusedView == null ?
                (ImageView)viewControl.getChildAt(0) : ivLastFocusedView;
    }

    /**
     * Needs one color per swatch, like setValues. Left and right focus ids point at the swatch
     * itself, so default focus search stays put and onKey moves focus to the views set through
     * setNextLeftFocusView and setNextRightFocusView. The swatch at childCount - 2, the last one
     * since an indicator follows it, also blocks downward focus, and the one at child 0 blocks
     * upward focus.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        int childCount = viewControl.getChildCount();
        int count = 0;

        for (int i = 0; i < childCount; ++i) {
            if (ImageView.class.isInstance(viewControl.getChildAt(i))) {
                ImageView iv = (ImageView) viewControl.getChildAt(i);

                iv.setImageDrawable(new ColorDrawable(colors[count++]));
                iv.setOnFocusChangeListener(this);
                iv.setOnKeyListener(this);
                iv.setNextFocusLeftId(iv.getId());
                iv.setNextFocusRightId(iv.getId());

                if (i == childCount - 2) {
                    iv.setNextFocusDownId(iv.getId());
                } else if (i == 0) {
                    iv.setNextFocusUpId(iv.getId());
                }
            }
        }
    }

    /**
     * A color of 0 clears the selection: the old swatch gets the unfocused background and its
     * indicator is hidden. Any other color, once colors is set, selects the nearest palette entry
     * by colorDistance, the earlier one on ties; while colors is null nothing changes.
     */
    public void setCurrentColor(int color) {
        if (color == 0) {
            if (ivLastFocusedView != null) {
               ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
               viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.INVISIBLE);
               ivLastFocusedView = null;
            }
        } else if (colors != null) {
            int minPosition = 0;
            double min = Double.MAX_VALUE;
            int length = colors.length;

            for (int i = 0; i < length; ++i) {
                double diff = colorDistance(colors[i], color);

                if (diff < min) {
                    min = diff;
                    minPosition = i;
                }
            }

            if (ivLastFocusedView != null) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
                viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.INVISIBLE);
            }

            // Palette index n maps to child 2n because each swatch is followed by its indicator;
            // entry 2 is child 4, and its indicator is child 5.
            ivLastFocusedView = (ImageView)viewControl.getChildAt(minPosition * 2);

            if (ivLastFocusedView.isFocused()) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_focused);
            } else {
                viewControl.getChildAt(minPosition * 2 + 1).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Weighted RGB distance: the red and blue terms are weighted by the mean red, green by 4, and
     * alpha is ignored. Red 255 against black gives rMean 127 and (639 * 65025) >> 8 = 162308,
     * about 402.9, while green 255 against black gives sqrt(4 * 65025) = 510.
     */
    double colorDistance(int color1, int color2) {
        int red1 = Color.red(color1);
        int red2 = Color.red(color2);
        int rMean = (red1 + red2) >> 1;
        int r = red1 - red2;
        int g = Color.green(color1) - Color.green(color2);
        int b = Color.blue(color1) - Color.blue(color2);

        return Math.sqrt((((512 + rMean) * r * r) >> 8) + 4 * g * g + (((767 - rMean) * b * b) >> 8));
    }

    /**
     * -1 clears the selection, as color 0 does in setCurrentColor. Any other value picks the
     * swatch whose numeric tag is closest, the first on ties; minPosition here is already a child
     * index. With tags 0, 25, 50, 75, 100 on children 0, 2, 4, 6, 8, brightness 60 gives
     * differences 60, 35, 10, 15, 40, so child 4 is selected and its indicator, child 5, is shown
     * unless child 4 is focused.
     */
    public void setCurrentBrightness(int brightness) {
        if (brightness == -1) {
            if (ivLastFocusedView != null) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
                viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.INVISIBLE);
                ivLastFocusedView = null;
            }
        } else {
            int minPosition = 0;
            int min = Integer.MAX_VALUE;
            int count = viewControl.getChildCount();

            for (int i = 0; i < count; ++i) {
                if (ImageView.class.isInstance(viewControl.getChildAt(i))) {
                    View view = viewControl.getChildAt(i);
                    int diff = Math.abs(brightness - Integer.parseInt(String.valueOf(view.getTag())));

                    if (diff < min) {
                        min = diff;
                        minPosition = i;
                    }
                }
            }

            if (ivLastFocusedView != null) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
                viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.INVISIBLE);
            }

            ivLastFocusedView = (ImageView) viewControl.getChildAt(minPosition);

            if (ivLastFocusedView.isFocused()) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_focused);
            } else {
                viewControl.getChildAt(minPosition + 1).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gaining focus moves the focused background to v and hides the previous selection's
     * indicator. v becomes the selection, and the listener hears of it with apply false, only when
     * a listener is set. Losing focus shows the selected swatch's indicator again and resets its
     * background.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (ivLastFocusedView != null) {
                ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
                viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.INVISIBLE);
            }

            v.setBackgroundResource(R.drawable.bg_action_menu_order_focused);

            if (listener != null) {
                ivLastFocusedView = (ImageView)v;
                listener.onChangeCurrentValueListener(type, v, false);
            }
        } else if (ivLastFocusedView != null) {
            viewControl.getChildAt(viewControl.indexOfChild(ivLastFocusedView) + 1).setVisibility(View.VISIBLE);
            ivLastFocusedView.setBackgroundResource(R.drawable.bg_action_menu_order_unfocused);
        }
    }

    public void setNextRightFocusView(View nextRightView) {
        this.nextRightView = nextRightView;
    }

    public void setNextLeftFocusView(View nextLeftView) {
        this.nextLeftView = nextLeftView;
    }

    /**
     * Acts on key release only. Left and right jump to the neighbour views with a navigation
     * sound, and Enter or center reports the swatch with apply true. Returning false lets the
     * event continue to default handling in every case.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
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
            } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (listener != null) {
                    listener.onChangeCurrentValueListener(type, v, true);
                }
            }
        }

        return false;
    }

    /**
     * Also sets every swatch, so making the picker unfocusable removes its swatches from focus
     * navigation.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);

        int childCount = viewControl.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            if (ImageView.class.isInstance(viewControl.getChildAt(i))) {
                viewControl.getChildAt(i).setFocusable(focusable);
            }
        }
    }

    /**
     * apply is false when a swatch merely gains focus and true on Enter or center.
     */
    public interface OnChangeCurrentValueListener {
        void onChangeCurrentValueListener(int type, View view, boolean apply);
    }
}
