// Stand-in for Telerik UI for Android (com.telerik.widget.list.ListViewHolder); not the real library.
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * View holder of a {@link RadListView} row.
 */
public class ListViewHolder extends RecyclerView.ViewHolder {

    public ListViewHolder(View itemView) {
        super(itemView);
    }
}
