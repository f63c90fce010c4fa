/*
 * Two process-wide executors that are never shut down: executeCached runs tasks in parallel on
 * reused threads, and executeSerial runs them one at a time in the order they were submitted.
 */
package com.telmemex.assistant.mobile.market.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadUtils {

    private static final ExecutorService cachedPool = Executors.newCachedThreadPool();

    private static final ExecutorService serialPool = Executors.newSingleThreadExecutor();

    /**
     * 在缓存线程池中执行
     */
    public static void executeCached(Runnable r) {
        cachedPool.execute(r);
    }

    /**
     * 在唯一的后台线程上按提交顺序执行
     */
    public static void executeSerial(Runnable r) {
        serialPool.execute(r);
    }
}
