package com.sdk.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad SDK's worker pool (com.sdk.common.util.ThreadUtils): one cached pool of
 * background threads.
 */
public class ThreadUtils {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		POOL.execute(task);
	}

	public static void submit(Runnable task) {
		POOL.submit(task);
	}
}
