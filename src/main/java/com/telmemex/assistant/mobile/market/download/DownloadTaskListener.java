/*
 * Base for per-task callbacks delivered through a Handler. Message 1 reports the task's progress
 * and loaded size, message 2 reports its state, and other codes are ignored. The values are read
 * from the task when the message is handled, not carried in the message. Listeners compare equal
 * and hash by their task, so a set keeps at most one per task.
 */
package com.telmemex.assistant.mobile.market.download;

import android.os.Handler;
import android.os.Message;

import com.telmemex.assistant.mobile.market.util.Logger;

public abstract class DownloadTaskListener extends Handler {

	static String TAG = "DownloadTaskListener";
	DownloadTask task = null;

	public DownloadTaskListener(DownloadTask task) {
		super();
		this.task = task;
	}

	public void handleMessage(Message msg) {
		if (this.task == null) {
			return;
		}

		switch (msg.what) {
		case 1:
			onProgress(task.progress, task.loadedSize);
			Logger.debug(TAG, "handleMessage:" + this.task.resName + ",percent:" + task.progress);
			break;
		case 2:
			onStateChanged(task.downloadState);
			int downloadState = task.downloadState;
			break;
		}
	}

	public boolean equals(Object object) {
		if (object instanceof DownloadTaskListener) {
			DownloadTaskListener other = (DownloadTaskListener) object;
			return this.task.equals(other.task);
		}

		return false;
	}

	public int hashCode() {
		return this.task.hashCode();
	}

	public abstract void onStateChanged(int state);

	public abstract void onProgress(int progress, long loadedSize);
}
