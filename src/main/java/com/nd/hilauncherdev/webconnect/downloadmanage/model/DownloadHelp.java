/*
 * Binds on a background thread to a forwarding download service in the app's own package, reads
 * its task list as JSON and merges those tasks into ServerUtil's active and finished lists.
 * Afterwards it runs the install checks and dispatches event 17 on the main thread. sAidlService
 * is set on connect and cleared on disconnect, and serviceConnection is kept so
 * unbindDownloadService can release the same binding. Separately, updateProgress attaches
 * listeners that refresh a ProgressButton inside a given view.
 */
package com.nd.hilauncherdev.webconnect.downloadmanage.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.download.DownloadCache;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.download.DownloadTaskListener;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.DownloadPrefs;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelp {
	static DownloadServiceConnection serviceConnection;

	public static IPluginDownloadForwardService sAidlService;

	private static class DownloadServiceConnection implements ServiceConnection {
		public Context context;

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sAidlService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// Once connected, the service's whole task list is pulled and merged, and expired
				// prefs are cleared; any failure is only logged.
				sAidlService = IPluginDownloadForwardService.Stub.asInterface(service);
				String json = sAidlService.getDownloadTasks();
				initDownloadTasks(context, json);
				DownloadPrefs.clearExpired(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void init(final Context context) {
		ThreadUtils.executeCached(new Runnable() {
			public void run() {
				try {
					DownloadCache.scanFiles();
					// 取下载列表
					serviceConnection = new DownloadServiceConnection();
					serviceConnection.context = context;
					Intent intent = new Intent(context.getPackageName() + ".FORWARD_SERVICE");
					// Setting the package makes the intent explicit, which Android requires for
					// bindService.
					intent.setPackage(context.getPackageName());
					// The application context binds here, so unbindDownloadService must unbind
					// through the same context.
					AppGlobals.getAppContext().bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Only reorders the arguments for the other overload.
	 */
	public static void updateProgress(final Context context, final View view, final AppBean bean) {
		updateProgress(view, bean, context);
	}
	

	
	  
	public static void updateProgress(final View view, final AppBean bean, final Context context){
		final String resourceID = ServerUtil.downloadResourceID(bean.resId);
	    // If no task exists yet for this resource, no listener is attached.
	    final DownloadTask task = ServerUtil.findTask(resourceID);
	    if(task!= null){
	        task.addListener(new DownloadTaskListener(task) {
	            @Override
	            public void onStateChanged(int paramInt) {
	                if(view == null){
	                    return;
	                }
	                // Buttons are looked up by a tag equal to the raw bean.resId, not the
	                // converted resource ID.
	                ProgressButton button = (ProgressButton)view.findViewWithTag(bean.resId);
	                if(button != null){
	                    ServerUtil.setBtnText(context,bean,button);
	                }
	            }

	            @Override
	            public void onProgress(int paramInt, long paramLong) {
	                if(view == null){
	                    return;
	                }
	                String rId = ServerUtil.downloadResourceID(bean.resId);
	                // Progress is applied only when the task's ID matches the converted ID of this
	                // bean.
	                if(task.getResId() != null && task.getResId().equals(rId)){
	                    ProgressButton button = (ProgressButton)view.findViewWithTag(bean.resId);
	                    if(button != null){
	                        button.setProgress(paramInt);
	                    }
	                }
	            }
	        },bean);
	    }
	}
	
	
	/**
	 * 取下载服务的下载数据写入到自己的下载列表
	 */
	protected static void initDownloadTasks(final Context context, String json) {
		// An empty or null list leaves the local lists untouched.
		if (TextUtils.isEmpty(json))
			return;

		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				String resId = object.optString("resId");
				// Entries without this prefix are skipped.
				if (!resId.startsWith("91MARKET_RESID_"))
					continue;
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.setResId(resId);
				downloadTask.setProgress(object.optInt("progress"));
				downloadTask.filePath = object.optString("filepath");
				// The adId is restored from prefs keyed by the task's resId.
				downloadTask.adId = DownloadPrefs.getString(context, downloadTask.resId);
				int state = object.optInt("state");
				downloadTask.resName = object.optString("title");
				downloadTask.totalSize = object.optInt("totalSize");
				downloadTask.url = object.optString("downloadUrl");
				downloadTask.icon = object.optString("iconPath");
				// Missing "Sp" gives an error code of -1.
				downloadTask.setErrCode(object.optInt("Sp", -1));
				downloadTask.identifier = object.optString("packageName");

				// Translates service states to local ones, for example 0 to 2 and 4 to 0; states
				// 2, 5 and 6 leave downloadState unset here.
				switch (state) {
				case 0:
					downloadTask.downloadState = 2;
					break;
				case 1:
					downloadTask.downloadState = 3;
					break;
				case 3:
					downloadTask.downloadState = 4;
					break;
				case 4:
					downloadTask.downloadState = 0;
					break;
				case 7:
					downloadTask.downloadState = 6;
					break;
				}

				// State 3 goes to the finished list; every other state is added and resumed. The
				// lookup by resId stops a reconnect from adding a task twice.
				if (state == 3) {
					if (ServerUtil.findFinishTask(downloadTask.getResId()) == null)
						ServerUtil.finishTasklist.add(downloadTask);
				} else {
					if (ServerUtil.findTask(downloadTask.getResId()) == null) {
						ServerUtil.downloadTasklist.add(downloadTask);
						ServerUtil.continueDownloadTask(AppGlobals.getAppContext(), downloadTask);
					}
				}
			}

			// Runs once after the loop, even if nothing was added.
			AppGlobals.postToMainThread(new Runnable() {
				@Override
				public void run() {
					//检查已经下载好的apk安装
					ServerUtil.checkDownloadFinishInstall();
					//检查老版本安装包
					ServerUtil.checkOldDownload();
					EventCenter.dispatch(17);
				}
			});
		} catch (JSONException e) {
			// A malformed entry stops the loop, but tasks added before it stay in the lists.
			e.printStackTrace();
		}

	}

	public static void unbindDownloadService(Context context) {
		// Returns when init's background task has not yet created a connection.
		if (serviceConnection == null)
			return;
		try {
			AppGlobals.getAppContext().unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
