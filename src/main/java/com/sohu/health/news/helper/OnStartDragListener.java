/*
 * Callback asked to begin dragging the given RecyclerView view holder.
 */
package com.sohu.health.news.helper;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
