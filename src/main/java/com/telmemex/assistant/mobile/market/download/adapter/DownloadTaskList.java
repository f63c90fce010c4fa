/*
 * Backs a three-section download list for an adapter: running tasks first, then finished tasks,
 * then pending AppBean suggestions. The position methods map an adapter position to a section by
 * subtracting the size of each earlier non-empty section. reload fetches the running and finished
 * tasks from ServerUtil, drops pending items that are already downloaded, and asks DownloadQueue
 * for enough items to bring the pending list back to five. That queue answers through a callback
 * that tells the ChangeListener. After register, event 1 removes the finished task whose package
 * was just installed and event 17 triggers a full reload; unregister must be called with the same
 * two codes.
 */
package com.telmemex.assistant.mobile.market.download.adapter;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTaskList implements EventCenter.EventListener2 {
	/**
	 * Maps a resource id to the package name read from its archive, so each APK is parsed only
	 * once; an entry is dropped when its task is removed after install.
	 */
	private Map<String, String> nameCache = new HashMap<String, String>();
	private List<DownloadTask> runningTasks = new ArrayList<DownloadTask>();
	private List<AppBean> pendingItems = new ArrayList<AppBean>();

	private List<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();

	private DownloadQueue loader = new DownloadQueue();
	private ChangeListener listener;

	public interface ChangeListener {
		public void onChanged();
	}

	/**
	 * Example with 2 running, 3 finished and 4 pending: position 3 becomes 1 and gives type 1;
	 * position 6 becomes 1 in the pending section and gives type 2; position 9 becomes 4, which is
	 * out of range, so the result is -1.
	 */
	public int getItemType(int position) {
		if (runningTasks != null && runningTasks.size() > 0) {
			if (position < runningTasks.size()) {
				return 0;// 任务
			}
			position -= runningTasks.size();
		}
		if (finishedTasks != null && finishedTasks.size() > 0) {
			if (position < finishedTasks.size()) {
				return 1;// 安装包
			}
			position -= finishedTasks.size();
		}
		if (pendingItems != null && pendingItems.size() > 0) {
			if (position < pendingItems.size()) {
				return 2;// 待下载项
			}
		}
		return -1;
	}
	/**
	 * @param position
	 *            adapter position
	 */
	public Object getItem(int position) {
		if (runningTasks != null && runningTasks.size() > 0) {
			if (position < runningTasks.size()) {
				return runningTasks.get(position);
			}
			position -= runningTasks.size();
		}
		if (finishedTasks != null && finishedTasks.size() > 0) {
			if (position < finishedTasks.size()) {
				return finishedTasks.get(position);
			}
			position -= finishedTasks.size();
		}
		if (pendingItems != null && pendingItems.size() > 0) {
			if (position < pendingItems.size()) {
				return pendingItems.get(position);
			}
		}
		// Positions beyond all three sections return null.
		Log.i("QZS", "getItemAtPosition: ");
		return null;
	}


	/**
	 * Removing an item frees a slot, which fillPendingItems then asks the queue to refill.
	 */
	public void removePendingItem(AppBean bean) {
		pendingItems.remove(bean);
		fillPendingItems();
	}
	/**
	 * @param position
	 *            adapter position header index = 0
	 */
	public boolean isHeader(int position) {
		// True only at the first row of each non-empty section; with 2 running and 3 finished
		// tasks the headers are at positions 0, 2 and 5.
		if (runningTasks != null && runningTasks.size() > 0) {
			if (position == 0) {
				return true;
			}
			position -= runningTasks.size();
		}
		if (finishedTasks != null && finishedTasks.size() > 0) {
			if (position == 0) {
				return true;
			}
			position -= finishedTasks.size();
		}
		if (pendingItems != null && pendingItems.size() > 0) {
			if (position == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param hasPending
	 *            count with pending items
	 */
	public int getCount(boolean hasPending) {
		int n = runningTasks.size() + finishedTasks.size();
		if (hasPending) {
			n += pendingItems.size();
		}
		return n;
	}

	public int getTypeCount() {
		// Matches the three section types that getItemType returns; -1 marks an out-of-range
		// position.
		return 3;
	}

	/**
	 * Running and finished tasks are rebuilt from scratch, while pending items are kept and only
	 * pruned; the listener is told only when the top-up callback adds items.
	 */
	public void reload() {
		runningTasks.clear();
		finishedTasks.clear();
		loadRunningTasks();
		loadFinishedTasks();
		reloadPendingItems();
	}

	private void loadRunningTasks() {
		List<DownloadTask> runtl = new ArrayList<DownloadTask>();
		for (int i = 0; i < ServerUtil.getDownloadTaskCount(); i++) {
			runtl.add(ServerUtil.getDownloadTask(i));
		}
		// Reversed so that the task at the highest ServerUtil index is shown first.
		Collections.reverse(runtl);
		runningTasks.addAll(runtl);
	}

	private void loadFinishedTasks() {
		List<DownloadTask> runtl = new ArrayList<DownloadTask>();
		for (int i = 0; i < ServerUtil.getFinishTaskCount(); i++) {
			runtl.add(ServerUtil.getFinishTask(i));
		}
		Collections.reverse(runtl);
		finishedTasks.addAll(runtl);
	}

	private void reloadPendingItems() {
		List<AppBean> temp = new ArrayList<AppBean>();
		for (AppBean bean : pendingItems) {
			boolean isInTask = loader.isAlreadyDownloaded(bean);
			if (isInTask) {
				temp.add(bean);
			}
		}
		if (!temp.isEmpty()) {
			pendingItems.removeAll(temp);
		}
		loader.removeDownloaded();
		fillPendingItems();
	}

	// Tops the pending items up to five entries
	private void fillPendingItems() {
		// Example: with 2 pending items, 3 more are requested; with 5 or more, no request is made.
		int needTaskCount = 5 - pendingItems.size();
		if (needTaskCount > 0) {
			loader.requestTasks(needTaskCount, new DownloadQueue.TaskCallback() {

				@Override
				public void onTasksReady(List<AppBean> result) {
					// The callback may fire after this method returns; new items are appended and
					// the UI is refreshed through notifyChanged.
					if (result == null || result.isEmpty()) {
						return;
					}
					if (pendingItems != null) {
						pendingItems.addAll(result);
					} else {
						pendingItems = result;
					}
					notifyChanged();
				}
			});
		}
	}

	public void register() {
		EventCenter.addListener(1, this);
		EventCenter.addListener(17, this);
	}

	public void unregister() {
		EventCenter.removeListener(1, this);
		EventCenter.removeListener(17, this);
	}

	@Override
	public void onEvent(int what, EventCenter.Event2 event) {
		switch (what) {
		case 1: {
			// a package was installed
			EventCenter.PathEvent e = (EventCenter.PathEvent) event;
			onPackageInstalled(e.path);
			break;
		}
		case 17: {
			reload();
			break;
		}
		}
	}

	private void onPackageInstalled(String pckName) {
		for (DownloadTask task : finishedTasks) {
			// The stored identifier is preferred; when it is empty, the package name is read from
			// the downloaded APK through the cache.
			String fileName = task.getIdentifier();
			if (FormatUtils.isEmpty(fileName)) {
				fileName = getCachedPackageName(task.getResId(), task.getFilePath());
			}
			if (fileName == null || pckName == null) {
				continue;
			}
			if (pckName.equalsIgnoreCase(fileName)) {
				// Removing inside the for-each loop is followed at once by break, so at most one
				// task is removed for each install event.
				finishedTasks.remove(task);
				nameCache.remove(task.getResId());
				notifyChanged();
				break;
			}
		}
	}

	public void notifyChanged() {
		if (listener != null) {
			listener.onChanged();
		}
	}

	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * ids are compared with resource ids; each match is also deleted through ServerUtil. Matches
	 * are collected first and removed after both loops, so the lists are not changed while they
	 * are being iterated.
	 */
	public void deleteTasks(List<String> ids) {
		List<DownloadTask> remove = new ArrayList<DownloadTask>();
		for (DownloadTask task : runningTasks) {
			if (ids.contains(task.getResId())) {
				remove.add(task);
				ServerUtil.deleteTask(AppGlobals.getAppContext(), task);
			}
		}
		for (DownloadTask task : finishedTasks) {
			if (ids.contains(task.getResId())) {
				remove.add(task);
				ServerUtil.deleteFinishTask(AppGlobals.getAppContext(), task);
			}
		}
		runningTasks.removeAll(remove);
		finishedTasks.removeAll(remove);
	}

	private String getCachedPackageName(String id, String filePath) {
		if (id == null) {
			return null;
		}
		String fileName;
		if (nameCache.containsKey(id)) {
			fileName = nameCache.get(id);
		} else {
			fileName = getPackageName(filePath);
		}
		// Empty results are not cached, so a file that is missing or cannot be parsed is tried
		// again on the next lookup.
		if (!FormatUtils.isEmpty(fileName)) {
			nameCache.put(id, fileName);
		}
		return fileName;
	}

	public String getPackageName(String filePath) {
		if (FormatUtils.isEmpty(filePath)) {
			return null;
		}
		if (!FileUtils.fileExists(filePath)) {
			return null;
		}
		PackageInfo packinfo = null;
		// getPackageArchiveInfo parses the archive without installing it and returns null when the
		// file is not a readable package.
		packinfo = AppGlobals.getAppContext().getPackageManager()
				.getPackageArchiveInfo(filePath, 0);
		if (packinfo == null) {
			return null;
		}
		return packinfo.packageName;
	}

	public int getRunningCount() {
		return runningTasks.size();
	}

	public int getFinishedCount() {
		return finishedTasks.size();
	}

}
