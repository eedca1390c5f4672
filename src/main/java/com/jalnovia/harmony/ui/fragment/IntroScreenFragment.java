/*
 * Shows the intro screen, with a description rendered from an HTML string resource and an animated
 * GIF that is paused while the fragment is stopped. Its three buttons (login, demo and learn more)
 * call matching OnEnterClickListener methods. On each resume, if preferences report a first start,
 * it calls onViewDemoClick without any button press. onAttach casts the host to MainActivity, so
 * only that activity can host this fragment.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.ui.MainActivity;
import com.jalnovia.harmony.ui.widgets.GifView;

public class IntroScreenFragment extends Fragment implements View.OnClickListener{

    public static final String TAG = IntroScreenFragment.class.getName();

    public interface OnEnterClickListener {
        void onEnterClick();
        void onViewDemoClick();
        void onLearnMoreClick();
    }

    private OnEnterClickListener mListener;
    private GifView giv;

    public static IntroScreenFragment newInstance() {
        return new IntroScreenFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not MainActivity.
        mListener = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_screen_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_learn_more).setOnClickListener(this);
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_view_demo).setOnClickListener(this);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
        // Html.fromHtml turns the markup in the string resource into styled text.
        tvDescription.setText(Html.fromHtml(getString(R.string.requires_a_harmony_hub_based_remote)));
        giv = (GifView) view.findViewById(R.id.giv);
        // The GIF view is found here, before onStart first unpauses it.
        giv.setMovieResource(R.raw.splash_gif_no_transparent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The animation runs only between onStart and onStop, while the fragment is started.
        giv.setPaused(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        giv.setPaused(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        HarmonySharedPreferences preferences = HarmonySharedPreferences.getInstance(getActivity());
        // The check runs on every resume, so the demo opens each time this screen resumes while
        // the preference reports a first start.
        if (preferences.isFirstStart() && mListener != null) {
            mListener.onViewDemoClick();
        }
    }

    @Override
    public void onClick(View v) {
        // Each button id maps to one listener method; clicks do nothing while no listener is set.
        switch (v.getId()){
            case R.id.btn_view_demo:
                if (mListener != null)
                    mListener.onViewDemoClick();
                break;
            case R.id.btn_learn_more:
                if (mListener != null)
                    mListener.onLearnMoreClick();
                break;
            case R.id.btn_login:
                if (mListener != null)
                    mListener.onEnterClick();
                break;
        }
    }
}
