package com.nd.hilauncherdev.webconnect.downloadmanage.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.nd.hilauncherdev.webconnect.downloadmanage.util.SizeFormater;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.download.DownloadTaskListener;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the host launcher's forward download service (action "<applicationId>.FORWARD_SERVICE").
 * It runs each download through the app's own engine (DownloadMgr / DownloadTask) and broadcasts
 * every state and progress on LauncherConfig.downloadStateAction.
 */
public class ForwardDownloadService extends Service {
	// engine state (0 waiting .. 10 unpacking) -> broadcast state: 0 downloading, 1 paused, 3 finished, 4 waiting, 7 failed
	static final int[] STATES = { 4, 0, 0, 1, 3, 7, 7, 7, 7, 0, 0 };

	static Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		String id = intent.getStringExtra("identification");
		String operation = intent.getStringExtra("operation");
		DownloadTask task = tasks.get(id);
		// a finished download is started anew
		if (operation == null && (task == null || task.getDownloadState() == 4)) {
			start(intent, id);
		} else if (task != null && "pause".equals(operation)) {
			task.pause();
		} else if (task != null && "continue".equals(operation)) {
			if (!task.isDownloading() && task.getDownloadState() != 4) {
				task.start();
			}
		} else if (task != null && "cancel".equals(operation)) {
			tasks.remove(id);
			DownloadMgr.cancelTask(task);
			broadcast(task, 2);
		}
		return START_NOT_STICKY;
	}

	private void start(Intent intent, String id) {
		final DownloadTask task = new DownloadTask(new UrlBuilder(intent.getStringExtra("downloadUrl")));
		task.setResId(id);
		task.setResName(intent.getStringExtra("title"));
		task.setIcon(intent.getStringExtra("iconPath"));
		task.url = intent.getStringExtra("downloadUrl");
		new File(intent.getStringExtra("savedDir")).mkdirs();
		task.setFilePath(intent.getStringExtra("savedDir") + intent.getStringExtra("savedName"));
		task.setErrCode(intent.getIntExtra("sp", -1));
		// a smart update (resType 1) resolves its URL through the smart query; other downloads use the URL as given
		task.setResType(intent.getIntExtra("resType", -1));
		task.setUseRedirect(task.isSmartType());
		Object info = intent.getSerializableExtra("additionInfo");
		if (info instanceof HashMap) {
			Object pkgName = ((HashMap) info).get("pkgName");
			Object adId = ((HashMap) info).get("adId");
			task.identifier = pkgName == null ? null : pkgName.toString();
			task.adId = adId == null ? "" : adId.toString();
		}
		tasks.put(id, task);
		task.addListener(new DownloadTaskListener(task) {
			@Override
			public void onStateChanged(int state) {
				if (tasks.get(task.getResId()) == task && state < STATES.length) {
					broadcast(task, STATES[state]);
				}
			}

			@Override
			public void onProgress(int progress, long loadedSize) {
				if (tasks.get(task.getResId()) == task) {
					broadcast(task, 0);
				}
			}
		}, this);
		broadcast(task, 4);
		DownloadMgr.addTask(getApplicationContext(), task);
	}

	void broadcast(DownloadTask task, int state) {
		Intent intent = new Intent(LauncherConfig.downloadStateAction);
		intent.setPackage(getPackageName());
		intent.putExtra("identification", task.getResId());
		intent.putExtra("state", state);
		intent.putExtra("progress", task.getProgress());
		intent.putExtra("packageName", task.getIdentifier());
		intent.putExtra("download_size", SizeFormater.getDownloadSize(this, task.getTotalSize(), task.getProgress()));
		intent.putExtra("total_size", SizeFormater.getDownloadSize(this, task.getTotalSize()));
		intent.putExtra("download_url", task.getUrl());
		sendBroadcast(intent);
	}

	static String listTasks() {
		JSONArray array = new JSONArray();
		try {
			for (DownloadTask task : tasks.values()) {
				int state = task.getDownloadState();
				JSONObject object = new JSONObject();
				object.put("resId", task.getResId());
				object.put("progress", task.getProgress());
				object.put("filepath", task.getFilePath());
				object.put("state", state < STATES.length ? STATES[state] : 0);
				object.put("title", task.getResName());
				object.put("totalSize", task.getTotalSize());
				object.put("downloadUrl", task.getUrl());
				object.put("iconPath", task.getIcon());
				object.put("Sp", task.getErrCode());
				object.put("packageName", task.getIdentifier());
				array.put(object);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IPluginDownloadForwardService.Stub() {
			@Override
			public String getDownloadTasks() {
				return listTasks();
			}
		};
	}
}
