/*
 * Lists three rows in a ListFragment: the app version, the selected hub's email and a "learn more"
 * link. A confirm key released on the third row is passed to the host activity through
 * OpenBrowserListener. onAttach casts the host to that interface, so the host must implement it.
 * Keys arriving within 500 ms of onResume are ignored, so a key release that arrives right after
 * the screen resumes does not open the browser.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalnovia.harmony.BuildConfig;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.ui.adapter.AboutAdapter;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends ListFragment implements View.OnKeyListener {

    public static final String TAG = AboutFragment.class.getName();

    public interface OpenBrowserListener {
        void onOpenBrowser();
    }

    private OpenBrowserListener listener;
    private AboutAdapter adapter;
    private long timeResume;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OpenBrowserListener.
        listener = (OpenBrowserListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume time, read by onKey for its 500 ms guard.
        timeResume = System.currentTimeMillis();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order of these rows matters: onKey acts on position 2, which is the third row added
        // here.
        List<AboutAdapter.AboutItem> items = new ArrayList<>(3);
        String versionID = BuildConfig.VERSION_NAME;
        Hub hub = HarmonySharedPreferences.getInstance(getActivity()).getSelectedHub();
        items.add(new AboutAdapter.AboutItem(getString(R.string.tv_app_version), versionID));
        items.add(new AboutAdapter.AboutItem(getString(R.string.harmony_hub), hub.getEmail()));
        items.add(new AboutAdapter.AboutItem(getString(R.string.learn_more), "vendor.example/remote-tv"));
        adapter = new AboutAdapter(items);
        setListAdapter(adapter);
        // The listener is set on the ListView itself, so onKey receives the list as v.
        getListView().setOnKeyListener(this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Example: resumed at time t, a key at t+300 ms is ignored and one at t+600 ms is handled.
        if (ListView.class.isInstance(v) && (System.currentTimeMillis() - timeResume) > 500) {
            ListView listView = (ListView) v;
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                int position = listView.getSelectedItemPosition();
                switch (position) {
                    case 2:
                        if (listener != null) {
                            listener.onOpenBrowser();
                        }
                        break;
                }
            }
        }
        // Returns false so the ListView still handles every key normally.
        return false;
    }
}
