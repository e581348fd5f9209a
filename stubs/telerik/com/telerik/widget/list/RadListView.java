// Stand-in for Telerik UI for Android (com.telerik.widget.list.RadListView); not the real library.
package com.telerik.widget.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of the items of a {@link ListViewAdapter}. It reports taps and long presses on a
 * row by position, shows an empty content view while the adapter has no items, and lets a row be
 * swiped to the left to reveal the right part of its swipe content.
 */
public class RadListView extends RecyclerView {

    public interface ItemClickListener {
        void onItemClick(int itemPosition, MotionEvent motionEvent);

        void onItemLongClick(int itemPosition, MotionEvent motionEvent);
    }

    private final List<ItemClickListener> itemClickListeners = new ArrayList<ItemClickListener>();
    private ListViewAdapter adapter;
    private RowAdapter rows;
    private View emptyContent;
    // the row that is swiped open, at most one
    private RowHolder openRow;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            rows.notifyDataSetChanged();
            updateEmptyContent();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            onChanged();
        }
    };

    public RadListView(Context context) {
        this(context, null);
    }

    public RadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        addOnItemTouchListener(new TouchHandler(context));
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void setAdapter(ListViewAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        this.adapter = adapter;
        openRow = null;
        rows = new RowAdapter(adapter);
        adapter.registerAdapterDataObserver(observer);
        super.setAdapter(rows);
        updateEmptyContent();
    }

    /**
     * Shows view in place of the list while the adapter is missing or empty. The view is laid
     * over the list in the list's parent, with a copy of the list's layout parameters, so the
     * parent should be a RelativeLayout or a FrameLayout.
     */
    public void setEmptyContent(View view) {
        ViewGroup parent = (ViewGroup) getParent();
        if (emptyContent != null) {
            parent.removeView(emptyContent);
        }
        emptyContent = view;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            params = new RelativeLayout.LayoutParams((RelativeLayout.LayoutParams) params);
        } else if (params instanceof FrameLayout.LayoutParams) {
            params = new FrameLayout.LayoutParams((FrameLayout.LayoutParams) params);
        }
        parent.addView(view, parent.indexOfChild(this) + 1, params);
        updateEmptyContent();
    }

    private void updateEmptyContent() {
        if (emptyContent != null) {
            boolean empty = adapter == null || adapter.getItemCount() == 0;
            emptyContent.setVisibility(empty ? VISIBLE : GONE);
        }
    }

    private RowHolder rowAt(float x, float y) {
        View child = findChildViewUnder(x, y);
        return child == null ? null : (RowHolder) getChildViewHolder(child);
    }

    /**
     * A row: the swipe content, hidden while the row is closed, under the adapter's item view.
     */
    private static class RowHolder extends ViewHolder {
        final ListViewHolder swipeContent;
        final ListViewHolder item;

        RowHolder(FrameLayout row, ListViewHolder swipeContent, ListViewHolder item) {
            super(row);
            this.swipeContent = swipeContent;
            this.item = item;
            row.addView(swipeContent.itemView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.addView(item.itemView);
            swipeContent.itemView.setVisibility(INVISIBLE);
        }

        /** Width of the right part of the swipe content, the distance the item can be swiped. */
        int revealWidth() {
            return ((ViewGroup) swipeContent.itemView).getChildAt(1).getWidth();
        }

        /** Whether x (in list coordinates) lies on the item view rather than on the revealed part. */
        boolean isOnItem(float x) {
            float localX = x - itemView.getLeft();
            return localX >= item.itemView.getX() && localX < item.itemView.getX() + item.itemView.getWidth();
        }

        void moveTo(float translation) {
            item.itemView.animate().cancel();
            swipeContent.itemView.setVisibility(translation == 0 ? INVISIBLE : VISIBLE);
            item.itemView.setTranslationX(translation);
        }

        void settle(boolean open) {
            item.itemView.animate().translationX(open ? -revealWidth() : 0).setDuration(150)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (item.itemView.getTranslationX() == 0) {
                                swipeContent.itemView.setVisibility(INVISIBLE);
                            }
                        }
                    });
        }
    }

    /**
     * Wraps the adapter's holders into rows.
     */
    private class RowAdapter extends Adapter<RowHolder> {
        private final ListViewAdapter items;

        RowAdapter(ListViewAdapter items) {
            this.items = items;
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout row = new FrameLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ListViewHolder swipeContent = items.onCreateSwipeContentHolder(row);
            ListViewHolder item = items.onCreateViewHolder(row, viewType);
            return new RowHolder(row, swipeContent, item);
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            if (openRow == holder) {
                openRow = null;
            }
            holder.moveTo(0);
            items.onBindViewHolder(holder.item, position);
            items.onBindSwipeContentHolder(holder.swipeContent, position);
        }

        @Override
        public int getItemViewType(int position) {
            return items.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            return items.getItemCount();
        }
    }

    /**
     * Reports taps and long presses on rows and swipes rows open and closed.
     */
    private class TouchHandler extends GestureDetector.SimpleOnGestureListener implements OnItemTouchListener {
        private final GestureDetector detector;
        private final int touchSlop;
        private RowHolder touchedRow;
        private float downX;
        private float downY;
        private float startTranslation;
        private boolean swiping;
        private boolean scrolling;

        TouchHandler(Context context) {
            detector = new GestureDetector(context, this);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            RowHolder row = rowAt(e.getX(), e.getY());
            if (row != null && row.isOnItem(e.getX()) && row.getAdapterPosition() != NO_POSITION) {
                for (ItemClickListener listener : new ArrayList<ItemClickListener>(itemClickListeners)) {
                    listener.onItemClick(row.getAdapterPosition(), e);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            RowHolder row = rowAt(e.getX(), e.getY());
            if (row != null && row.isOnItem(e.getX()) && row.getAdapterPosition() != NO_POSITION) {
                for (ItemClickListener listener : new ArrayList<ItemClickListener>(itemClickListeners)) {
                    listener.onItemLongClick(row.getAdapterPosition(), e);
                }
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            detector.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    swiping = false;
                    scrolling = false;
                    touchedRow = rowAt(downX, downY);
                    if (openRow != null && openRow != touchedRow) {
                        openRow.settle(false);
                        openRow = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    float dy = e.getY() - downY;
                    // A row starts to swipe whenever the right part of its swipe content has a
                    // width, with no behavior to add, unlike Telerik UI for Android, where swiping
                    // needs a SwipeExecuteBehavior added to the list.
                    if (!scrolling && touchedRow != null && touchedRow.revealWidth() > 0
                            && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        downX = e.getX();
                        startTranslation = touchedRow.item.itemView.getTranslationX();
                        return true;
                    }
                    if (Math.abs(dy) > touchSlop) {
                        scrolling = true;
                    }
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
            detector.onTouchEvent(e);
            if (!swiping) {
                return;
            }
            int width = touchedRow.revealWidth();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    float translation = startTranslation + e.getX() - downX;
                    touchedRow.moveTo(Math.max(-width, Math.min(0, translation)));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    boolean open = touchedRow.item.itemView.getTranslationX() < -width / 2f;
                    touchedRow.settle(open);
                    openRow = open ? touchedRow : null;
                    swiping = false;
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
