package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: only the members this app calls, on the
 * framework's ListView that RecyclerView is (a vertical list is how a ListView lays out anyway).
 */
public class LinearLayoutManager {
    private RecyclerView recyclerView;
    /** A position asked for while the list had no adapter, or NO_POSITION. */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    void setRecyclerView(RecyclerView view) {
        recyclerView = view;
        onAdapterSet();
    }

    void onAdapterSet() {
        if (pendingPosition != RecyclerView.NO_POSITION && recyclerView != null
                && recyclerView.getAdapter() != null) {
            int position = pendingPosition;
            pendingPosition = RecyclerView.NO_POSITION;
            scrollToPosition(position);
        }
    }

    /**
     * Scrolls so that position is the first row shown (on the next layout). Without a list or an
     * adapter yet, the scroll waits for them.
     */
    public void scrollToPosition(int position) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            pendingPosition = position;
            return;
        }
        int count = recyclerView.getAdapter().getCount();
        if (count <= 0) {
            return;
        }
        recyclerView.setSelection(Math.max(0, Math.min(position, count - 1)));
    }

    /** The adapter position of the first row wholly on screen, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getPaddingTop();
        int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        int first = recyclerView.getFirstVisiblePosition();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return first + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
