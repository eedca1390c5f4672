package com.jalnovia.harmony.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnovia.harmony.R;

/**
 * In-app browser: shows the page whose URL is in the ARG_URL argument, set by the caller after
 * newInstance and before the fragment is shown.
 */
public class BrowserFragment extends Fragment {

    public static final String ARG_URL = "arg_url";

    private WebView mWebView;

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * No URL is set here; the caller must add ARG_URL to the arguments before the fragment is
     * attached.
     */
    public static BrowserFragment newInstance() {
        return new BrowserFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(R.id.wv_browser);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view rather than in another app.
        mWebView.setWebViewClient(new WebViewClient());
        // Without arguments nothing is loaded. The URL is loaded again each time the view is
        // created, for example on return from the back stack.
        if (getArguments() != null) {
            mWebView.loadUrl(getArguments().getString(ARG_URL));
        }
    }
}
