/*
 * Contract for an adapter that receives item moves between positions and item dismissals.
 */
package com.sohu.health.news.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
