/*
 * Binds FaxListFragment's list, empty-state and swipe views from a source view, and wires the
 * create button to the fragment's createFax(). The constructor looks up each view by id, and each
 * lookup requires the view to exist with the given type. unbind() nulls those fields and detaches
 * the click listener. It may run only once per binding, because a second call finds the target
 * already cleared and throws.
 */
package de.velvitra.android.ui.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.velvitra.android.R;

public class FaxListFragment_ViewBinding implements Unbinder {

    private FaxListFragment target;

    /**
     * Kept so unbind can remove the click listener it installed.
     */
    private View view7f08006f;

    @UiThread
    public FaxListFragment_ViewBinding(final FaxListFragment target, View source) {
        this.target = target;

        View view;
        target.listViewSwipe = Utils.findRequiredViewAsType(source, R.id.listViewSwipe, "field 'listViewSwipe'", SwipeRefreshLayout.class);
        target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", RecyclerView.class);
        target.emptyViewSwipe = Utils.findRequiredViewAsType(source, R.id.emptyViewSwipe, "field 'emptyViewSwipe'", SwipeRefreshLayout.class);
        target.emptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'emptyView'", TextView.class);
        // The description string names the bound method for the error raised when the view is
        // missing.
        view = Utils.findRequiredView(source, R.id.createButton, "method 'createFax'");
        view7f08006f = view;
        // Debouncing ignores rapid repeated taps so createFax is not fired several times.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.createFax();
            }
        });
    }

    @Override
    public void unbind() {
        FaxListFragment target = this.target;
        // A null target marks bindings already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.listViewSwipe = null;
        target.listView = null;
        target.emptyViewSwipe = null;
        target.emptyView = null;

        // Detaching the listener stops the button from holding on to the fragment.
        view7f08006f.setOnClickListener(null);
        view7f08006f = null;
    }
}
