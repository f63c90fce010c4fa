package com.sdk.base.util;

import com.sdk.common.util.ThreadUtils;

/**
 * Stand-in for the ad SDK's task runner (com.sdk.base.util.TaskRunner): runs the task on the
 * SDK's worker pool.
 */
public class TaskRunner {
	public static void execute(Runnable task) {
		ThreadUtils.execute(task);
	}
}
