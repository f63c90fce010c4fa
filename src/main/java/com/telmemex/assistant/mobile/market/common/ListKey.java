/*
 * Abstract base type for list entries, each of which must supply a string key through getKey.
 */
package com.telmemex.assistant.mobile.market.common;

public abstract class ListKey {
    
    public abstract String getKey();
    
}
