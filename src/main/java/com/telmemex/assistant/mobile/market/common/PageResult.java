/*
 * Holds one fetched page: its items, the key for the next request, a cache flag, offset, total
 * count and title.
 */
package com.telmemex.assistant.mobile.market.common;

import java.util.List;

public class PageResult<T> {
    
    public String nextKey;
    public List<T> items;
    public boolean fromCache=false;
    public int offset=0;
    public int total;
    public String title;
    
}
