/*
 * Creates a DownloadTask with default fields for every resource type.
 */
package com.telmemex.assistant.mobile.market.download;

public class TaskFactory {
	public static DownloadTask createTask(int resType){
		return new DownloadTask();
    }
}
