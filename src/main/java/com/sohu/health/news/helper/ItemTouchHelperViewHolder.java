/*
 * Contract for a view holder that is told when it becomes selected and when it is cleared.
 */
package com.sohu.health.news.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
