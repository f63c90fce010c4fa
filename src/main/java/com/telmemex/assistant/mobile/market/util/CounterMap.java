/*
 * Keeps one counter per key in a static map shared by all callers.
 */
package com.telmemex.assistant.mobile.market.util;

import java.util.concurrent.ConcurrentHashMap;

public class CounterMap {
    private static ConcurrentHashMap<Object, Long> counters = new ConcurrentHashMap<Object, Long>();

    /**
     * The read and the write happen under a lock on the map, so concurrent calls on one key get
     * distinct values. The first call stores and returns 0, and later calls return 1, 2 and so on.
     */
    public static long increment(Object key) {
        synchronized (counters) {
            Long l = counters.get(key);
            if (l == null) {
                counters.put(key, 0L);
                return 0;
            }
            l++;
            counters.put(key, l);
            return l.longValue();
        }
    }

    /**
     * Returns 0 both for a key that was never counted and after that key's first increment.
     */
    public static long getCount(Object key) {
        Long l = counters.get(key);
        if (l == null) {
            return 0;
        }
        return l.longValue();
    }
}
