/*
 * Shows help pages in a CustomViewPager inside a dialog without a title bar. The backward and
 * forward arrows are dimmed at the first and last page. The start page comes from the ARG_POSITION
 * argument. When the pager reports a finish click, the action depends on the page: on
 * SELECT_TV_SHORTCUT it opens activity selection through OnSettingsItemSelectedListener, and on
 * SELECT_DEVICE_CONTROL it starts the demo through OnEnterClickListener. On any other page it only
 * closes. onAttach casts the host activity to both interfaces, so the host must implement both.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.ui.adapter.HelpAdapter;
import com.jalnovia.harmony.ui.widgets.CustomViewPager;

public class HelpScreenFragmentDialog extends DialogFragment implements CustomViewPager.OnFinishClickListener,
        ViewPager.OnPageChangeListener {

    public static final String TAG = HelpScreenFragmentDialog.class.getName();
    public static final String ARG_POSITION = "arg_position";
    /**
     * Page indexes compared with the pager's current item; onPageSelected treats
     * SELECT_ACTIVITY_NAMES as the last page.
     */
    public static final int SELECT_DEVICE_CONTROL = 0;
    public static final int SELECT_TV_SHORTCUT = 1;
    public static final int SELECT_ACTIVITY_NAMES = 2;

    private MainFragment.OnSettingsItemSelectedListener listener;
    private IntroScreenFragment.OnEnterClickListener enterClickListener;
    private ImageView ivBackward;
    private ImageView ivForward;

    private CustomViewPager viewPager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (MainFragment.OnSettingsItemSelectedListener) activity;
        enterClickListener = (IntroScreenFragment.OnEnterClickListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_screen_fr_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ivBackward = (ImageView) view.findViewById(R.id.iv_backward);
        ivForward = (ImageView) view.findViewById(R.id.iv_forward);
        viewPager = (CustomViewPager) view.findViewById(R.id.vp_help_screen);
        viewPager.setAdapter(new HelpAdapter());
        // This fragment receives the pager's finish clicks and page changes, which drive
        // onFinishClick and the arrow dimming.
        viewPager.setListener(this);
        viewPager.addOnPageChangeListener(this);
        // Jumps to the start page without animation; with no arguments it starts at page 0.
        viewPager.setCurrentItem(getArguments() == null ? 0 : getArguments().getInt(ARG_POSITION, 0), false);
        // Called directly so the arrows match the start page even when setting it reports no page
        // change, as for page 0.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window size is read from dimension resources each time the dialog resumes.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.height_help_dialog),
                getResources().getDimensionPixelSize(R.dimen.width_help_dialog));
    }

    @Override
    public void onFinishClick() {
        // Every branch dismisses the dialog first, then calls the host.
        if (viewPager.getCurrentItem() == SELECT_TV_SHORTCUT && listener != null) {
            dismiss();
            listener.onSelectActivities(true);
        } else if (viewPager.getCurrentItem() == SELECT_DEVICE_CONTROL && listener != null) {
            dismiss();
            enterClickListener.onViewDemoClick();
        } else
            dismiss();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Alpha 0.2 dims an arrow that can go no further: on page 0 the backward arrow is dimmed,
        // on the last page the forward arrow is dimmed, and on the middle page both are at full
        // alpha.
        if (position == SELECT_DEVICE_CONTROL) {
            ivBackward.setAlpha(0.2f);
            ivForward.setAlpha(1f);
        } else if (position == SELECT_ACTIVITY_NAMES) {
            ivBackward.setAlpha(1f);
            ivForward.setAlpha(0.2f);
        } else {
            ivBackward.setAlpha(1f);
            ivForward.setAlpha(1f);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
