/*
 * Stand-in for PullToLoadView (com.srx.widget), written for this project from its callers.
 * It is not the vendor's code.
 */
package com.srx.widget;

/**
 * What a PullToLoadView asks of its owner.
 */
public interface PullCallback {

    void onLoadMore();

    void onRefresh();

    boolean isLoading();

    boolean hasLoadedAllItems();
}
