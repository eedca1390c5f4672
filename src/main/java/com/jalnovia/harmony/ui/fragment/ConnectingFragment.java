/*
 * Shows a title on the connecting screen, and the title can be set either before or after the view
 * exists.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnovia.harmony.R;

/**
 * The type Connecting fragment.
 */
public class ConnectingFragment extends Fragment {

    /**
     * The constant TAG.
     */
    public static final String TAG = ConnectingFragment.class.getName();

    /**
     * Kept so onCreateView can apply a title that was set before the view was created.
     */
    private String title;
    private TextView mTvTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connecting_fragment, container, false);
        mTvTitle = (TextView) view.findViewById(R.id.title);
        mTvTitle.setText(title);
        return view;
    }

    /**
     * Sets title.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
        // Before the view exists only the field is updated; onCreateView applies it later.
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }
}
