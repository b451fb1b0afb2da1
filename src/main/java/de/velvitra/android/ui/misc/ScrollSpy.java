package de.velvitra.android.ui.misc;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Watches a list and tells its listener when the last item comes into view and when it leaves.
 * RecyclerView also calls onScrolled after a layout that changes the visible items, so new data
 * is checked without a scroll.
 */
public class ScrollSpy extends RecyclerView.OnScrollListener {
    public interface Listener {
        void onScrollSpyStateChanged(boolean atEnd);
    }

    private Listener listener;
    private LinearLayoutManager layoutManager;
    private boolean atEnd = false;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The layout manager of the watched list.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Forgets the last state, so that an end still in view is told again at the next check.
     */
    public void reset() {
        atEnd = false;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if(layoutManager == null) return;

        int count = layoutManager.getItemCount();
        boolean end = count > 0 && layoutManager.findLastVisibleItemPosition() == count - 1;
        if(end != atEnd) {
            atEnd = end;
            if(listener != null) listener.onScrollSpyStateChanged(end);
        }
    }
}
