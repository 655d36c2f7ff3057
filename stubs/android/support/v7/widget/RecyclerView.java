package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * Stand-in for the support library's RecyclerView: only the members this app calls, on the
 * framework's ListView. Its Adapter is a BaseAdapter whose getView creates view holders with
 * onCreateViewHolder, reuses them with the rows ListView recycles, and fills them with
 * onBindViewHolder. Rows are laid out one under another (the LinearLayoutManager case).
 */
public class RecyclerView extends ListView {
    /** What getAdapterPosition and findFirstCompletelyVisibleItemPosition return for none. */
    public static final int NO_POSITION = -1;

    private LinearLayoutManager layoutManager;
    private boolean hasFixedSize;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Records that the adapter's changes do not change the list's own size. A ListView lays
     * itself out the same either way, so only the flag is kept.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public boolean hasFixedSize() {
        return hasFixedSize;
    }

    /** The manager scrolls this list and reports its visible rows. */
    public void setLayoutManager(LinearLayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.setRecyclerView(null);
        }
        layoutManager = layout;
        if (layout != null) {
            layout.setRecyclerView(this);
        }
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /** Shows adapter's rows; a scroll asked for before there was an adapter happens now. */
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (layoutManager != null) {
            layoutManager.onAdapterSet();
        }
    }

    /** The adapter set with setAdapter, or null. */
    @Override
    public Adapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        return adapter instanceof Adapter ? (Adapter) adapter : null;
    }

    /**
     * Supplies the rows: subclasses make a holder per row view (onCreateViewHolder), fill it for a
     * position (onBindViewHolder) and give the count (getItemCount). notifyDataSetChanged
     * redraws the list.
     */
    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        /** The holder of each row view this adapter made; ListView hands the views back for reuse. */
        private final WeakHashMap<View, VH> holders = new WeakHashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        /** The row's data; null unless a subclass says otherwise. */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            VH holder = convertView != null ? holders.get(convertView) : null;
            if (holder == null || holder.itemViewType != viewType) {
                holder = onCreateViewHolder(parent, viewType);
                holder.itemViewType = viewType;
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    /** One row: its view, and the adapter position it was last bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The position this holder shows, or NO_POSITION before it is bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }
}
