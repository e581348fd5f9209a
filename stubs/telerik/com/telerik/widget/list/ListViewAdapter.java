// Stand-in for Telerik UI for Android (com.telerik.widget.list.ListViewAdapter); not the real library.
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Adapter of a {@link RadListView} over a list of items. Subclasses create and bind the item
 * holders; each row also has a swipe content holder that lies under the item and is revealed by
 * swiping the item to the left.
 */
public abstract class ListViewAdapter extends RecyclerView.Adapter<ListViewHolder> {

    private final List<?> items;

    public ListViewAdapter(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills the swipe content of the row at position. The holder's view is a RelativeLayout
     * whose child 0 is a LinearLayout at the left edge and child 1 a LinearLayout at the right
     * edge; swiping the item to the left reveals child 1. Does nothing by default.
     */
    public void onBindSwipeContentHolder(ListViewHolder holder, int position) {
    }

    /**
     * The default swipe content described at {@link #onBindSwipeContentHolder}.
     */
    ListViewHolder onCreateSwipeContentHolder(ViewGroup parent) {
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        layout.setBackgroundColor(0xFFDDDDDD);

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layout.addView(new LinearLayout(parent.getContext()), leftParams);

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(new LinearLayout(parent.getContext()), rightParams);

        return new ListViewHolder(layout);
    }
}
