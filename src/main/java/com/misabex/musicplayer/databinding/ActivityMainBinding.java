/*
 * Inflates the main layout and exposes its root SwipeRefreshLayout together with the WebView whose
 * id is webview.
 */
package com.misabex.musicplayer.databinding;

import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.misabex.musicplayer.R;

/** What view binding generates from layout/activity_main.xml. */
public final class ActivityMainBinding {
    private final SwipeRefreshLayout rootView;
    public final SwipeRefreshLayout swipe;
    public final WebView webview;

    private ActivityMainBinding(SwipeRefreshLayout rootView, WebView webview) {
        this.rootView = rootView;
        // The root is itself the swipe layout, so swipe and getRoot return the same view.
        this.swipe = rootView;
        this.webview = webview;
    }

    public SwipeRefreshLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and without attaching, so the root is returned for the caller to
        // place.
        SwipeRefreshLayout root = (SwipeRefreshLayout) inflater.inflate(R.layout.activity_main, null, false);
        return new ActivityMainBinding(root, root.findViewById(R.id.webview));
    }
}
