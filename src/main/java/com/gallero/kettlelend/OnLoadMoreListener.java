package com.gallero.kettlelend;

/**
 * Called by a list adapter when its last row comes into view, so the screen can fetch the next
 * page.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
