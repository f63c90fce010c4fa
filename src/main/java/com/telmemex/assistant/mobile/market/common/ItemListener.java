/*
 * Callback for an item changed at a position, noting whether scrolling.
 */
package com.telmemex.assistant.mobile.market.common;

public interface ItemListener<B> {
    public void onItemChanged(B b, int position,boolean scrolling);
}
