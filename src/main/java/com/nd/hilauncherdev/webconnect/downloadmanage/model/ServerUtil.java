/*
 * Keeps the app's in-memory download bookkeeping and turns market button presses into download
 * actions. New downloads are registered in downloadTasklist and then handed to a background
 * service with an intent whose action is the app's package name plus ".FORWARD_SERVICE", scoped to
 * this package; pause, continue and cancel send the same intent with an "operation" extra. The
 * service's progress reports come back through updateProgressUI, which updates each task's
 * downloadState, moves finished tasks to finishTasklist and dispatches status events. getBtnState
 * derives a button state number from the task, the installed package and the local file, and
 * caches it per identifier in mStateCache. setText and setBtnAction turn that number into a label
 * or an action. All state is static and shared by every caller.
 */
package com.nd.hilauncherdev.webconnect.downloadmanage.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.felink.market91.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.api.JsonResponseHandler;
import com.telmemex.assistant.mobile.market.api.RequestHelper;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.SafeInfoBean;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.detail.GameDetailView;
import com.telmemex.assistant.mobile.market.download.DownloadCache;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.image.BitmapCache;
import com.telmemex.assistant.mobile.market.image.ImageFileUtil;
import com.telmemex.assistant.mobile.market.support.DownloadDialogs;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.PurchaseHelper;
import com.telmemex.assistant.mobile.market.support.RequestUrls;
import com.telmemex.assistant.mobile.market.util.DownloadPrefs;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.zensalio.ads.ZensaLioAdHelper;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.SettingsPrefs;
import com.telmemex.assistant.mobile.market.util.install.StatisticsUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.web.WebUrlHelper;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;
import com.telmemex.assistant.mobile.market.widget.WaitingView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtil {
	public static final int DOWNLOAD_TYPE_APK = 0;
	// 下载服务列表
	public static List<DownloadTask> downloadTasklist = new ArrayList<DownloadTask>();
	// 下载完成列表
	public static List<DownloadTask> finishTasklist = new ArrayList<DownloadTask>();

	/**
	 * Prefix of every download id. Finish handling also recognises "ZENSALIO_" and "FROMSEARCH_"
	 * placed right after it.
	 */
	public static final String APP_DOWNLOAD_KEY_PRE = "91MARKET_RESID_";

	private static EventCenter.EventListener2 installListener;

	/**
	 * Blocks re-entry into the new-download branch of setBtnAction. It is set before any download
	 * work starts and is cleared once the warning dialog is dismissed, when no dialog is needed,
	 * when the warning request fails, or right after a download with no warning starts.
	 */
	private static boolean reDown;

	private static final int GRAY_COLOR = 0xff999999;
	private static final int SMART_UPGRADE_COLOR = 0xff008000;

	/** 正常升级 */
	public static String NORMAL_UPGRADE = "0";
	/** 智能升级 */
	public static String SMART_UPGRADE = "1";

	public static boolean showSettingsRedPoint;

	/**
	 * Maps an app identifier to the last computed button state. getBtnState and updateProgressUI
	 * write to it and getBtnStateFromCache reads it. Entries are only overwritten, never removed.
	 */
	private static Map<String, Integer> mStateCache = new HashMap<String, Integer>();

	/**
	 * 启动下载
	 *
	 * @param context
	 * @param appBean
	 */
	public static void startDownloadTask(Context context, final AppBean appBean) {

		if (null == context) {
			return;
		}

		// judgeWifi returns false when it has shown the large-file dialog; that dialog then calls
		// download() itself if the user confirms, so this call does nothing further in that case.
		if (judgeWifi(context, appBean, false)) {
			download(context, appBean);
		}

	}

    /**
     * 启动下载
     *
     * @param context
     * @param appBean
     */
    private static void startDownloadTaskWithBean(Context context, final AppBean appBean) {

        if (null == context) {
            return;
        }

        // Passing true routes the large-file dialog's confirm button to downloadWithBean instead
        // of download.
        if (judgeWifi(context, appBean, true)) {
            downloadWithBean(context, appBean);
        }

    }

    /**
     * 独立下载
     *
     * @param context
     * @param resId
     * @param title
     * @param iconUrl
     * @param downloadUrl
     */
    public static void downloadUseDownloadUrl(final Context context, final String resId, final String title, final String iconUrl,final String downloadUrl) {
        // Tasks made here get no identifier, so findTaskByPkgName and getDownloadApkPkgName cannot
        // find them.
        UrlBuilder urlBuilder = new UrlBuilder("");
        // toFileName swaps path separators, so a title such as "A/B" gives "A_B.apk" and cannot
        // point into a subdirectory.
        final String filename = toFileName(title + ".apk");

        DownloadTask downloadTask = new DownloadTask(urlBuilder);
        downloadTask.setFilePath(StorageDir.SOFT.getAppsDir() + filename);
        downloadTask.setResId(ServerUtil.APP_DOWNLOAD_KEY_PRE + resId);
        downloadTask.setResType(1);
        downloadTask.setIcon(iconUrl);
        downloadTask.setResName(title);
        // The task is registered on the calling thread before the service intent is built, so
        // lists and buttons show it at once. The service is told about it later on the serial
        // executor.
        ServerUtil.addTask(downloadTask);

        // Runs on a serial background executor because the icon may be fetched over the network
        // before the intent is sent.
        ThreadUtils.executeSerial(new Runnable() {
            @Override
            public void run() {
                try {

                    String iconPath = "";
                    // The cached icon path is derived from the URL key. If the file is missing, it
                    // is fetched first; iconPath is only left empty when there is no icon URL.
                    if (!TextUtils.isEmpty(iconUrl)) {
                        iconPath = AppConstants.imageDir + BitmapCache.keyOf(iconUrl);
                        File iconFile = new File(iconPath);
                        if (!iconFile.exists()) {
                            ImageFileUtil.getImagePath(context, iconUrl);
                        }
                    }

                    // The action is built from this app's package name, and setPackage below keeps
                    // the intent inside this app. The service reads the extras "identification",
                    // "downloadUrl", "savedDir" and "savedName".
                    Intent mIntent = new Intent(context.getPackageName() + ".FORWARD_SERVICE");
                    mIntent.putExtra("identification", ServerUtil.APP_DOWNLOAD_KEY_PRE + resId);
                    mIntent.putExtra("fileType", ServerUtil.DOWNLOAD_TYPE_APK);
                    mIntent.putExtra("title", title);
                    if (!TextUtils.isEmpty(iconPath)) {
                        mIntent.putExtra("iconPath", iconPath);
                    }
                    mIntent.putExtra("downloadUrl", downloadUrl);
                    mIntent.putExtra("savedDir", StorageDir.SOFT.getAppsDir());
                    mIntent.putExtra("savedName", filename);
                    mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    mIntent.setPackage(context.getPackageName());
                    context.startService(mIntent);
                } catch (Exception e) {
                    // Failures such as a refused startService are only printed; the task stays in
                    // downloadTasklist.
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * 直链下载，内部自已构建下载地址
	 *
	 * @param context
	 * @param packageName
	 */
	public static void downloadDirectly(final Context context,
			final String packageName, final String title, final String iconUrl) {
		// Delegates with a fixed sp value of 33, which goes into both the built download URL and
		// the "sp" extra.
		downloadDirectly(context, packageName, title, iconUrl, 33);
	}

	/**
	 * 直链下载，内部自已构建下载地址
	 *
	 * @param context
	 * @param packageName
	 * @param sp
	 */
	public static void downloadDirectly(final Context context,
			final String packageName, final String title, final String iconUrl,
			final int sp) {
		// A running task already registered under this package name stops the call, so repeated
		// taps do not queue a second download. Finished tasks in finishTasklist are not checked.
		DownloadTask downloadTask = ServerUtil.findTaskByPkgName(packageName);
		if (downloadTask != null) {
			// 任务已经下载，拦截直接返回
			return;
		}
		UrlBuilder urlBuilder = new UrlBuilder("");
		final String filename = toFileName(title + ".apk");

		downloadTask = new DownloadTask(urlBuilder);
		downloadTask.setFilePath(StorageDir.SOFT.getAppsDir() + filename);
		downloadTask.setResId(ServerUtil.APP_DOWNLOAD_KEY_PRE + packageName);
		downloadTask.setResType(1);
		downloadTask.setResName(title);
		downloadTask.setIcon(iconUrl);
		// The identifier is the package name, which is what findTaskByPkgName matches on.
		downloadTask.setIdentifier(packageName);
		ServerUtil.addTask(downloadTask);

		ThreadUtils.executeSerial(new Runnable() {
			@Override
			public void run() {
				try {

					String iconPath = "";
					if (!TextUtils.isEmpty(iconUrl)) {
						iconPath = AppConstants.imageDir
								+ BitmapCache.keyOf(iconUrl);
						File iconFile = new File(iconPath);
						if (!iconFile.exists()) {
							ImageFileUtil.getImagePath(context,
									iconUrl);
						}
					}
					// The download URL is built here on the worker thread from the package name
					// and sp, not taken from the caller.
					String downloadUrl = WebUrlHelper.buildUrl(context,
							packageName, null, sp);
					Intent mIntent = new Intent(context.getPackageName()
							+ ".FORWARD_SERVICE");
					mIntent.putExtra("identification",
							ServerUtil.APP_DOWNLOAD_KEY_PRE + packageName);
					mIntent.putExtra("fileType", ServerUtil.DOWNLOAD_TYPE_APK);
					mIntent.putExtra("title", title);
					if (!TextUtils.isEmpty(iconPath)) {
						mIntent.putExtra("iconPath", iconPath);
					}
					mIntent.putExtra("downloadUrl", downloadUrl);
					mIntent.putExtra("savedDir", StorageDir.SOFT.getAppsDir());
					mIntent.putExtra("savedName", filename);
					mIntent.putExtra("sp", sp);
					// The package name is also sent as "disId", alongside the id that carries the
					// prefix.
					mIntent.putExtra("disId", packageName);
					mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					mIntent.setPackage(context.getPackageName());
					context.startService(mIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Worker that sends a bean-based download to the service. Its four public fields must all be
	 * set before the thread starts. download() and downloadWithBean() are the only callers shown,
	 * and each starts it on a new plain Thread.
	 */
	static class DownloadRunnable implements Runnable {
		public Context context;
		public AppBean bean;
		public DownloadTask task;
		public String fileName;
		@Override
		public void run() {
			try {
				String downloadUrl = bean.downloadUrl;
                // Unlike the other starters, the icon path is always sent, even when the icon URL
                // is empty.
                String iconPath = AppConstants.imageDir + BitmapCache.keyOf(bean.iconUrl);
                File iconFile = new File(iconPath);
                if (!iconFile.exists()) {
                    ImageFileUtil.getImagePath(context,bean.iconUrl);
                }
				Intent mIntent = new Intent(context.getPackageName() + ".FORWARD_SERVICE");
				mIntent.setPackage(context.getPackageName());
				// This id must equal the resId set on the task, which is
				// downloadResourceID(bean.resId), so that later service callbacks match through
				// findTask.
				mIntent.putExtra("identification", ServerUtil.downloadResourceID(bean.resId));
				mIntent.putExtra("fileType", DOWNLOAD_TYPE_APK);
				mIntent.putExtra("downloadUrl", downloadUrl);
				mIntent.putExtra("title", bean.name);
				mIntent.putExtra("savedDir", StorageDir.SOFT.getAppsDir());
				mIntent.putExtra("savedName", fileName);
                mIntent.putExtra("iconPath", iconPath);
                // score2 is the same field judgeWifi compares against a byte limit.
                mIntent.putExtra("totalSize",bean.score2);

				// Optional extras go into a HashMap, which an intent carries as a Serializable. A
				// key is added only when its value is non-null.
				HashMap<String, Object> additionInfo = new HashMap<String, Object>();
				if (task.adId != null) {
					additionInfo.put("adId", task.adId);
				}
				if (bean.getPackageName() != null) {
					additionInfo.put("pkgName", bean.getPackageName());
				}
				// The "sp" extra comes from the task's errCode field, which download() fills from
				// bean.specialType; downloadWithBean never sets it.
				mIntent.putExtra("sp", task.getErrCode());
				mIntent.putExtra("resType", task.getResType());
				mIntent.putExtra("additionInfo", additionInfo);
				mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				context.startService(mIntent);

				// Stores the task's adId under the download id. updateProgressUI removes the entry
				// keyed by the task's resId once the service reports state 3.
				DownloadPrefs.putString(context, downloadResourceID(bean.resId), task.adId);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true to allow an immediate download. It returns false only off WiFi when the size
	 * check trips and the large-file prompt is enabled; in that case it shows the dialog, which
	 * starts the download itself on confirm.
	 */
	private static boolean judgeWifi(final Context context, final AppBean bean, final boolean withBean) {
		// 非WiFi网络
		if (!DeviceUtil.isWifiConnected(context)) {
			// 过大提示
			boolean notifyLarge = SettingsPrefs.getBooleanOrDefault(context, "NOTIFY_LARGE_WITHOUT_WIFI", SettingsPrefs.showTips);
			// 获取用户设置值
			float limitSize = SettingsPrefs.getFloat(context, "GPRS_DOWNLOAD_MAXSIZE", SettingsPrefs.thresholdPercent.floatValue());
			// The limit is a setting in megabytes compared against score2 as bytes. For example, a
			// limit of 10 gives 10 × 1024 × 1024 = 10485760, so any score2 of 10485760 or more
			// counts as too large.
			boolean isTooLarge = (limitSize * 1024 * 1024) <= bean.score2;
			if (isTooLarge && notifyLarge) {
				String fileSize = String.format(context.getResources().getString(R.string.market_download_tip_title),bean.name);
				ToastUtil.cancelToast();
				showLargeFileInGPRSDialog(context, fileSize, bean, withBean);
				return false;
			}
		}
		return true;
	}

	public static void showLargeFileInGPRSDialog(final Context context,
			String fileSize, final AppBean bean) {
		// fromBidding is false here, so a confirmation from this overload's dialog always goes
		// through download().
		showLargeFileInGPRSDialog(context, fileSize, bean,false);
	}

	/**
	 * The positive button starts the download and then dismisses the dialog. The negative button
	 * has no listener and only closes it.
	 */
	public static void showLargeFileInGPRSDialog(final Context context,
			String fileSize, final AppBean bean, final boolean fromBidding) {
		new CustomDialog.Builder(context)
				.setTitleRes(R.string.market_common_prompt)
				.setMessage(fileSize)
				.setPositiveButton(R.string.market_download_tip_download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if(fromBidding){
									downloadWithBean(context,bean);
								}else{
									download(context, bean);
								}
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.market_common_cancel, null).create()
				.show();
	}

    /**
     * Download path for beans with fromBidding set. The file name and id are built as in
     * download(), but this path adds no request metadata, sets useRedirect to false, sets no
     * resType and sends no start statistic.
     */
    private static void downloadWithBean(final Context context, final AppBean bean) {

        // Name, version and resId are joined, so one app at two versions gets two distinct files.
        final String filename = toFileName(bean.name + "_" + bean.versionName + "_"+ bean.resId + ".apk");

        DownloadTask downloadTask = new DownloadTask(bean);
        downloadTask.setFilePath(StorageDir.SOFT.getAppsDir() + filename);
        downloadTask.setResId(ServerUtil.downloadResourceID(bean.resId));
        downloadTask.setUseRedirect(false);
        downloadTask.setResName(bean.name);
        downloadTask.setIcon(bean.iconUrl);
        downloadTask.identifier = bean.getPackageName();
        downloadTask.contentLength = bean.fileSize;
        ServerUtil.addTask(downloadTask);

        DownloadRunnable runnable = new DownloadRunnable();
        runnable.context = context;
        runnable.bean = bean;
        runnable.task = downloadTask;
        runnable.fileName = filename;

        Thread thread = new Thread(runnable);
        thread.start();
    }

	/**
	 * Standard download path: it builds the task from the bean's URL and metadata, registers it,
	 * sends it to the service on a new thread, and reports the start statistic.
	 */
	private static void download(Context context, AppBean bean) {
		String urlStr = bean.downloadUrl;
		UrlBuilder urlBuilder = new UrlBuilder(urlStr);
		if(bean.checked){
			// This changes the bean itself, so later lookups through this bean, in getBtnState and
			// setBtnAction, use the prefixed id and so match the task's resId.
			bean.resId = "FROMSEARCH_" + bean.resId;
		}

		final String filename = toFileName(bean.name + "_" + bean.versionName + "_"
				+ bean.resId + ".apk");

		DownloadTask downloadTask = new DownloadTask(urlBuilder);
        downloadTask.setFilePath(StorageDir.SOFT.getAppsDir() + filename);
        downloadTask.setResId(ServerUtil.downloadResourceID(bean.resId));
        // Several bean fields are stored in differently named task fields: callbackMethod,
        // callbackUrl, the detail screen's appSource, adSource and specialType. specialType is
        // later read back as the "sp" extra.
        downloadTask.setRequestMethod(bean.callbackMethod);
		downloadTask.setReferer(bean.callbackUrl);
		downloadTask.setCookie(DetailActivity.appSource);
		downloadTask.setRetryCount(bean.adSource);
		downloadTask.setIdentifier(bean.identifier);
		downloadTask.setErrCode(bean.specialType);

		downloadTask.setMode(bean.viewType);
		downloadTask.setResName(bean.name);
		downloadTask.setIcon(bean.iconUrl);
		downloadTask.contentLength = bean.fileSize;
		// resType 1 makes fireSystemEvent dispatch a status event for this task.
		downloadTask.setResType(1);

		ServerUtil.addTask(downloadTask);

		DownloadRunnable runnable = new DownloadRunnable();
		runnable.context = context;
		runnable.bean = bean;
		runnable.task = downloadTask;
		runnable.fileName = filename;
		Thread thread = new Thread(runnable);
		thread.start();

		//上报下载开始统计
		StatisticsUtil.reportStat(context, downloadTask);
	}

	// 暂停下载
	public static void pauseDownloadTask(Context context, DownloadTask task) {

		// The event is logged only when the context is an NdAnalyticsActivity; other contexts skip
		// it.
		if (context instanceof NdAnalyticsActivity) {
			((NdAnalyticsActivity) context).showMessage(context, 63101503,
					"sd");
		}

		// The local state changes first so listeners and buttons show the pause before the service
		// handles it. Task state 3 maps to button state 9 in getBtnState.
		task.downloadState = 3;
		task.notifyStateChanged();

		Intent mIntent = new Intent(context.getPackageName() + ".FORWARD_SERVICE");
		mIntent.putExtra("identification", task.getResId());
		mIntent.putExtra("operation", "pause");
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);

	}

	public static void continueDownloadTask(Context context, DownloadTask task) {
		// Task state 1 matches none of getBtnState's task checks, so the button shows state 0
		// (downloading) until the service reports progress.
		task.downloadState = 1;
		task.notifyStateChanged();

		Intent mIntent = new Intent(context.getPackageName()
				+ ".FORWARD_SERVICE");
		mIntent.putExtra("identification", task.getResId());
		mIntent.putExtra("operation", "continue");
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);
	}

	public static void cancelDownloadTask(Context context,
			DownloadTask downLoadApp) {
		// The task leaves the list before the service is told, so getBtnState stops finding it
		// right away.
		downloadTasklist.remove(downLoadApp);
		Intent mIntent = new Intent(context.getPackageName()
				+ ".FORWARD_SERVICE");
		mIntent.putExtra("identification", downLoadApp.getResId());
		mIntent.putExtra("operation", "cancel");
		mIntent.setPackage(context.getPackageName());
		context.startService(mIntent);

	}

	public static void setBtnText(Context context, AppBean appBean, Button btn) {
		int state = getBtnState(context, appBean);
		setText(appBean, btn, state);
	}

	/**
	 * A missing cache entry (-1) falls back to state 1, so the button shows plain "download"
	 * without calling getBtnState.
	 */
	public static void setBtnTextFromCache(Context context, AppBean appBean,
			Button btn) {
		int state = getBtnStateFromCache(context, appBean);
		if (state == -1) {
			state = 1;
		}
		setText(appBean, btn, state);
	}

	/**
	 * Returns the cached state for appBean.identifier and copies it into appBean.position, or
	 * returns -1 if the identifier was never cached.
	 */
	static int getBtnStateFromCache(Context context, AppBean appBean) {
		int tag = -1;
		if (null != mStateCache.get(appBean.identifier)) {
			tag = mStateCache.get(appBean.identifier);
			appBean.position = tag;
			return tag;
		}
		return tag;
	}

	/**
	 * Takes a full download id (with the prefix), not a bare resId, and returns the task's
	 * identifier or null.
	 */
	public static String getDownloadApkPkgName(String resId) {
		DownloadTask downLoadApp = findTask(resId);
		if (downLoadApp != null) {
			return downLoadApp.getIdentifier();
		} else {
			return null;
		}
	}

	/**
	 * 按按钮当前状态执行对应操作，之后刷新按钮
	 */
	public static void setBtnAction(final Context context,
			final AppBean appBean, Button btn) {
		// The state is computed fresh here, not read from the cache, so it reflects the current
		// task, package and file.
		int state = getBtnState(context, appBean);
		// 弹出安全提示时需要等待消息循环
		boolean waitForLoop = false;
		try {
			switch (state) {
			case 0: // 下载中
				DownloadTask downLoadApp = findTask(downloadResourceID(appBean.resId));
				if (downLoadApp != null) {
					pauseDownloadTask(context, downLoadApp);
				}
				break;
			case 1: // 新下载
				// A second tap while a new download is being prepared is ignored.
				if (reDown) {
					return;
				}
				reDown = true;
				if (appBean.warning) {
					// A message to this handler ends the nested Looper.loop() started below by
					// throwing. The handler is created on the calling thread.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// ends the nested loop below
							throw new RuntimeException();
						}
					};
					// The progress indicator stays up until the warning data arrives or the
					// request fails; both callbacks cancel it.
					WaitingView.showProgress(context);
					String url = RequestUrls.buildResourceUrl(appBean.resId);
					RequestHelper.sendRequest(context, url,
							new JsonResponseHandler() {
								@Override
								protected void handleData(Object data) {
									showSafeInfo((SafeInfoBean) data);
								}

								@Override
								protected Object parseJson(JSONObject json)
										throws JSONException {
									return parseSafeInfo(json);
								}

								protected SafeInfoBean parseSafeInfo(
										JSONObject json) throws JSONException {
									SafeInfoBean bean = new SafeInfoBean();
									bean.parseJson(json);
									return bean;
								}

								protected void showSafeInfo(SafeInfoBean bean) {
									boolean showDialog = true;
									// The dialog is shown only if the warning info has at least
									// one group and the "ad" or "privacy" group has a non-zero
									// state. Otherwise the download starts at once.
									if (showDialog
											&& bean.safeItems.isEmpty()) {
										showDialog = false;
									}
									if (showDialog) {
										ScrollView sl = new ScrollView(context);
										sl.setLayoutParams(new ViewGroup.LayoutParams(
												ViewGroup.LayoutParams.WRAP_CONTENT,
												ViewGroup.LayoutParams.WRAP_CONTENT));
										LinearLayout mainLayout = new LinearLayout(
												context);
										mainLayout
												.setOrientation(LinearLayout.VERTICAL);
										mainLayout
												.setLayoutParams(new ViewGroup.LayoutParams(
														ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));
										mainLayout.setPadding(10, 0, 10, 0);
										sl.addView(mainLayout);
										TextView textView = null;
										String message = String
												.format(context
														.getResources()
														.getString(
																R.string.market_download_notify_confirm),
														appBean.name);
										TextView messageTextView = new TextView(
												context);
										messageTextView.setText(message);
										messageTextView
												.setTextColor(Color.BLACK);
										messageTextView.setTextSize(14);
										messageTextView
												.setLayoutParams(new ViewGroup.LayoutParams(
														ViewGroup.LayoutParams.WRAP_CONTENT,
														ViewGroup.LayoutParams.WRAP_CONTENT));
										mainLayout.addView(messageTextView);

										// Ad warnings list only each item's title; privacy
										// warnings below add a second, smaller line with the
										// item's context text.
										SafeInfoBean.SafeGroupBean adBean = bean.safeItems
												.get("ad");
										boolean show = false;
										if (adBean != null
												&& adBean.state != 0) {
											show = true;
											textView = new TextView(context);
											GameDetailView.setWarnView(
													textView, adBean, 12,
													10, 10, 0, 5);
											mainLayout.addView(textView);
											for (SafeInfoBean.SafeItemBean itemBean : adBean.items) {
												if (itemBean != null) {
													textView = new TextView(
															context);
													textView.setText(itemBean.title);
													textView.setTextColor(Color.BLACK);
													textView.setTextSize(14);
													LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
															ViewGroup.LayoutParams.WRAP_CONTENT,
															ViewGroup.LayoutParams.WRAP_CONTENT);
													layoutParams
															.setMargins(40,
																	0, 0, 0);
													textView.setLayoutParams(layoutParams);
													mainLayout
															.addView(textView);
												}
											}
										}
										SafeInfoBean.SafeGroupBean privacyBean = bean.safeItems
												.get("privacy");
										if (privacyBean != null
												&& privacyBean.state != 0) {
											show = true;
											textView = new TextView(context);
											GameDetailView.setWarnView(
													textView, privacyBean,
													12, 10, 10, 0, 5);
											mainLayout.addView(textView);
											for (SafeInfoBean.SafeItemBean itemBean : privacyBean.items) {
												if (itemBean != null) {
													textView = new TextView(
															context);
													textView.setTextColor(Color.BLACK);
													textView.setTextSize(14);
													textView.setText(itemBean.title);
													LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
															ViewGroup.LayoutParams.WRAP_CONTENT,
															ViewGroup.LayoutParams.WRAP_CONTENT);
													layoutParams
															.setMargins(40,
																	0, 0, 0);
													textView.setLayoutParams(layoutParams);
													mainLayout
															.addView(textView);
													textView = new TextView(
															context);
													textView.setText(itemBean.context);
													textView.setTextColor(Color.BLACK);
													textView.setTextSize(13);
													textView.setLayoutParams(layoutParams);
													mainLayout
															.addView(textView);
												}
											}
										}
										// No group with a non-zero state means nothing to warn
										// about, so the no-dialog path below starts the download.
										if (!show) {
											showDialog = false;
										}
										if (showDialog) {
											CustomDialog dialog = new CustomDialog.Builder(
													context)
													.setTitleRes(
															R.string.market_download_notify_title)
													.setIcon(
															R.drawable.market_download_notify_icon)
													.setCustomView(sl)
													.setPositiveButton(
															R.string.market_download_confirm_ok,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	startDownloadTask(
																			context,
																			appBean);
																}
															})
													.setNegativeButton(
															R.string.market_notice_dialog_negative_btn,
															null).create();
											dialog.show();
											// The listener is attached after show(), and it runs
											// on any dismissal, confirm or cancel. It ends the
											// nested loop and clears reDown.
											dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													handler.sendEmptyMessage(0);
													reDown = false;
												}
											});
										}
									}
									// The download starts without asking, and the nested loop and
									// reDown are released at once.
									if (!showDialog) {
										startDownloadTask(context, appBean);
										handler.sendEmptyMessage(0);
										reDown = false;
									}
									WaitingView.cancelProgress();
									super.handleData(bean);
								}

								@Override
								protected void onFailure(int code,
										Throwable error) {
									// A failed warning request still starts the download, and it
									// also releases the loop and reDown.
									startDownloadTask(context, appBean);
									WaitingView.cancelProgress();
									handler.sendEmptyMessage(0);
									reDown = false;
									super.onFailure(code, error);
								}
							});
					// The caller is kept in a nested message loop only on SDK versions above
					// FROYO.
					waitForLoop = DeviceUtil.getSdkVersion() > Build.VERSION_CODES.FROYO;
				} else {
                    // Beans with fromBidding set go through downloadWithBean; all others go
                    // through download().
                    if(appBean.fromBidding) {
                        startDownloadTaskWithBean(context, appBean);
                    } else {
                        startDownloadTask(context, appBean);
                    }
					reDown = false;
				}
				break;
			case 2: // 付费
				PurchaseHelper purchaseHelper = new PurchaseHelper(context);
				UrlBuilder urlBuilder = new UrlBuilder();
				// For a paid app the bean's downloadUrl is parsed as the purchase request, not
				// downloaded.
				urlBuilder.parseUrl(appBean.downloadUrl);
				purchaseHelper.purchase(urlBuilder, null);
				break;
			case 3: // 下载完成
				DownloadDialogs.openApk(context, appBean);
				break;
			case 4: // 升级
			case 14: // 智能升级
				DownloadDialogs.startDownload(context, appBean);
				break;
			case 5: // 已安装
				AppInstaller.launchApp(context, appBean.identifier);
				break;
			case 9: // 暂停
			case 10: // 下载错误
				// Resets a DownloadMgr counter when a network is available, before the paused or
				// failed task resumes.
				if (DeviceUtil.isNetworkAvailable(context)) {
					DownloadMgr.nonetIndex = 0;
				}
				DownloadTask pausedTask = findTask(downloadResourceID(appBean.resId));
				if (pausedTask != null) {
					continueDownloadTask(context, pausedTask);
				}
				break;
			case 15: // 提示APK错误
				apkErrorOperate(context, appBean.resId);
				break;
			// The no-space dialog is shown. A new download starts only when no task exists for
			// the id.
			case 16: // 提示空间不足错误
				// The no-space dialog appears only if a task exists for the id. A new download
				// starts only when no task exists, so this case either shows the dialog or starts
				// a download, never both.
				noSpaceErrorOperate(context, appBean.resId);
				if (findTask(downloadResourceID(appBean.resId)) == null) {
					startDownloadTask(context, appBean);
				}
				break;
			// Any other state, including 11, 13 and 17, starts a new download.
			default:
				startDownloadTask(context, appBean);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		// Runs a nested message loop until the warning flow's handler throws. The exception is
		// caught and the method returns here, so the button refresh below does not run on that
		// path.
		if (waitForLoop) {
			try {
				Looper.getMainLooper();
				Looper.loop();
			} catch (Exception ex) {
				return;
			}
		}
		// Recomputes the state after the action and stores it in appBean.position, then relabels
		// the button if one was given.
		try {
			int btnTag = getBtnState(context, appBean);
			appBean.position = btnTag;
			if (btn != null) {
				setBtnText(context, appBean, btn);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing when no running task exists for the resId. Otherwise it offers three choices:
	 * open the system app manager, start the task again, or cancel.
	 */
	public static void noSpaceErrorOperate(final Context context, String resId) {
		final DownloadTask task = findTask(downloadResourceID(resId));
		if (task == null) {
			return;
		}
		// The size shown is what is left to fetch. For example, a total of 50 MB with 20 MB loaded
		// shows about 30 MB.
		long need = task.getTotalSize() - task.getLoadedSize();
		String sizeString = Formatter.formatFileSize(context, need);
		new CustomDialog.Builder(context)
				.setTitleRes(R.string.market_common_prompt)
				.setMessage(
						String.format(
								context.getResources().getString(
										R.string.market_no_space_error),
								sizeString))
				.setPositiveButton(R.string.market_manager_space,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_MAIN);
									intent.setClassName("com.android.settings",
											"com.android.settings.ManageApplications");
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								try {
									// After dismissing, the button writes the dialog's mShowing
									// field, declared on the dialog's superclass, by reflection.
									// It writes false here and true in the other two buttons.
									// Failures are only printed.
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, false);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						})
				.setNeutralButton(R.string.market_continue_download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The task is restarted before the dialog is dismissed.
								task.start();
								dialog.dismiss();
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						})
				.setNegativeButton(R.string.market_common_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									dialog.dismiss();
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									field.set(dialog, true);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}).create().show();
	}

	/**
	 * Shown only if a task exists for the resId. "Try install" installs the file from the temp
	 * directory that has the same name as the task's file. "Redownload" deletes both the temp file
	 * and the file at the task's own path before starting the task again directly.
	 */
	public static void apkErrorOperate(final Context context, String resId) {
		final DownloadTask task = findTask(downloadResourceID(resId));
		if (task == null) {
			return;
		}
		CustomDialog dialog = new CustomDialog.Builder(context)
				.setTitleRes(R.string.market_common_prompt)
				.setMessageRes(R.string.market_apk_error_operate)
				.setPositiveButton(R.string.market_apk_error_try_install,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								File file = new File(AppConstants.tempDir
										+ new File(task.getFilePath())
												.getName());
								AppInstaller.installApk(context, file, null);
							}
						})
				.setNeutralButton(R.string.market_apk_error_redown,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new File(AppConstants.tempDir
										+ new File(task.getFilePath()).getName())
										.delete();
								new File(task.getFilePath()).delete();
								task.startDirect();
							}
						})
				.setNegativeButton(R.string.market_common_cancel, null).create();
		dialog.show();
	}

	/**
	 * Returns a button state number. 11 means installing. When a task exists, its state is used:
	 * 15, 16, 13, 17, 9 or 10, or 0 for any other task state. With no task, the installed package,
	 * the known updatable apps and the downloaded file decide among 3, 14, 4, 5, 1 and 2.
	 */
	public static int getBtnState(Context context, AppBean bean) {
		File downloadFile = DownloadFileLocator.locate(bean.name,
				bean.versionName, bean.resId);

		// 是否安装
		PackageInfo packageInfo = AppInstaller.getPackageInfo(context,
				bean.identifier);
		boolean installed = (packageInfo != null);
		// 安装版本
		int installedVersion = packageInfo != null ? packageInfo.versionCode
				: 0;

		// 已安装应用列表
		Map<String, ApkBean> appMap = InstalledAppUpdater.getInstalledApps();

		DownloadTask task = findTask(downloadResourceID(bean.resId));

		// Default 0 (downloading) stays when a task exists but its state is none of 8, 7, 9, 10,
		// 3, 5 or 6. For example, a task with state 2 after addTask, or 1 after continue, shows as
		// downloading.
		int state = 0;

		if (AppInstaller.installedFlags.containsKey(bean.identifier)) {
			// 安装中
			state = 11;
		} else if (task != null) {
			// 当bean存在于DownloadTask中的时候，一切以task状态为准。
            if (task.getDownloadState() == 8) {
                state = 15;
            } else if (task.getDownloadState() == 7) {
                state = 16;
            } else if (task.getDownloadState() == 9) {
                state = 13;
            } else if (task.getDownloadState() == 10) {
                state = 17;
            } else if (task.getDownloadState() == 3) {
                state = 9;
            } else if (task.getDownloadState() == 5 || task.getDownloadState() == 6) {
                state = 10;
            }

		} else if (bean.isDownloadable()) {
			// 如在可供下载列表中，安装状态与文件状态一并考虑
			int newFileVersion = 0;
			// A versionCode that is not a number becomes 0, so that comparison cannot mark an
			// upgrade. Only membership in the installed-apps map can then do so.
			try {
				newFileVersion = Integer.valueOf(bean.versionCode);
			} catch (Exception ex) {
				newFileVersion = 0;
			}
			// The downloaded file wins when it exists and the app is either not installed or is in
			// the installed-apps map. Worked case: installed versionCode 5, bean versionCode "7",
			// not in the map and no file, so 5 < 7 gives an upgrade, and with an empty extra that
			// is state 4.
			if (downloadFile != null && downloadFile.exists()
					&& (!installed || appMap.containsKey(bean.identifier))) {
				// 安装文件存在
				state = 3;
				// 判断与后台版本的升级
			} else if (installed
					&& (appMap.containsKey(bean.identifier) || (installedVersion != 0 && installedVersion < newFileVersion))) {
				// 需要升级
				String extraString = "";
				// An upgrade counts as smart (14) if the installed-apps entry's savePath or the
				// bean's extra is non-empty and not "0"; otherwise it is 4.
				if (appMap.get(bean.identifier) != null) {
					extraString = appMap.get(bean.identifier).savePath;
				}
				if (!TextUtils.isEmpty(extraString) && !"0".equals(extraString)) {
					// 设为智能升级
					state = 14;
				} else if (!TextUtils.isEmpty(bean.extra)
						&& !"0".equals(bean.extra)) {
					// 设为智能升级
					state = 14;
				} else {
					state = 4;
				}
			} else if (installed) {
				state = 5;
			} else {
				state = 1;
			}
		} else {
			// A bean that is not downloadable reads as installed (5) only when it is installed and
			// not in the installed-apps map. Otherwise, with no file or when installed, it is paid
			// (2); only with a file present and the app not installed is it 3.
			if (downloadFile == null || installed) {
				if (installed && !appMap.containsKey(bean.identifier)) {
					state = 5;
				} else {
					state = 2;
				}
			} else {
				state = 3;
			}
		}

		// Every call refreshes the cache and bean.position, so later cache-based labels follow the
		// last computed state.
		mStateCache.put(bean.identifier, state);
		bean.position = state;
		return state;
	}

	/**
	 * Each call first undoes what earlier states set: the ProgressButton's reset, padding, the
	 * left drawable and the disabled flag. A ProgressButton also gets its normal text color back,
	 * so the same button can move between states.
	 */
	private static void setText(final AppBean appBean, Button btn, int state) {
		if (btn == null) {
			return;
		}
		final ProgressButton pb = getProgressButtonInstance(btn);
		if (pb != null) {
			pb.resetButton();
		}

		btn.setPadding(0, 0, 0, 0);
		btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		btn.setEnabled(true);
		if (pb != null) {
			pb.setTextColor(pb.text_color);
		}
		switch (state) {
		case 1: // 新下载
			btn.setText(R.string.market_common_download);
			break;
		case 0: // 下载中
			// Progress buttons show the running task's percentage, or 0 when no task is
			// registered; plain buttons show a text label.
			ProgressButton downloadingButton = getProgressButtonInstance(btn);
			if (downloadingButton != null) {
				DownloadTask downLoadApp = findTask(downloadResourceID(appBean.resId));
				if (downLoadApp != null) {
					downloadingButton.setPercentText(downLoadApp.getProgress());
				} else {
					downloadingButton.setPercentText(0);
				}
			} else {
				btn.setText(R.string.market_download_status_downloading);
			}
			break;
		case 9: // 暂停
			ProgressButton pauseButton = getProgressButtonInstance(btn);
			if (pauseButton != null) {
				DownloadTask downLoadApp = findTask(downloadResourceID(appBean.resId));
				if (downLoadApp != null) {
					pauseButton.setText(downLoadApp.getProgress(), R.string.market_download_status_pause);
				} else {
					pauseButton.setText(0, R.string.market_download_status_pause);
				}
				// The pause text set by the ProgressButton, if any, replaces the button text.
				if (!TextUtils.isEmpty(pauseButton.pauseText)) {
					btn.setText(pauseButton.pauseText);
				}
			} else {
				btn.setText(R.string.market_download_status_pause);
			}
			break;
		case 10: // 下载错误
		case 15: // APK错误
		case 16: // 空间不足
			ProgressButton errorButton = getProgressButtonInstance(btn);
			if (errorButton != null) {
				DownloadTask downLoadApp = findTask(downloadResourceID(appBean.resId));
				if (downLoadApp != null) {
					errorButton.setText(downLoadApp.getProgress(), R.string.market_download_status_error);
				} else {
					errorButton.setText(0, R.string.market_download_status_error);
				}
			} else {
				btn.setText(R.string.market_download_status_error);
			}
			break;
		case 14: // 智能升级
			// Smart upgrade uses its own padding and green text color, or the ProgressButton's own
			// smart-upgrade color.
			btn.setPadding(5, 0, 5,0);
			btn.setText(R.string.market_common_smart_upgrade);
			if (pb != null) {
				pb.setTextColor(pb.smart_update_text_color);
			} else {
				btn.setTextColor(SMART_UPGRADE_COLOR);
			}
			break;
		case 4: // 升级
			btn.setText(R.string.market_soft_update_tip);
			break;
		case 3: // 下载完成
			btn.setText(R.string.market_common_buttom_install);
			break;
		case 11: // 安装中
			btn.setText(R.string.market_common_installing);
			btn.setEnabled(false);
			// Installing and upgrading states disable the button and gray it, so taps are not
			// delivered until a later call re-enables it.
			btn.setTextColor(GRAY_COLOR);
			break;
		case 13: // 升级中
		case 17:
			btn.setText(R.string.market_common_upgradeing);
			btn.setEnabled(false);
			btn.setTextColor(GRAY_COLOR);
			break;
		case 5: // 已安装
			btn.setText(R.string.market_download_run);
			break;
		case 2: // 付费
			if (pb != null) {
				// Paid state shows the price next to the market logo drawable, using the
				// ProgressButton's padding when available.
				btn.setPadding(pb.pay_drawable_padding, 0, pb.pay_drawable_padding, 0);
			} else {
				btn.setPadding(5, 0, 0, 0);
			}
			btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.market_logo, 0, 0, 0);
			btn.setCompoundDrawablePadding(2);
			btn.setText(appBean.price);
			break;
		default:
			btn.setText(R.string.market_common_download);
			break;
		}
	}

	/**
	 * Returns the button cast as a ProgressButton, or null for any other Button, so callers can
	 * fall back to plain text.
	 */
	public static ProgressButton getProgressButtonInstance(Button btn) {
		if (btn instanceof ProgressButton) {
			return (ProgressButton) btn;
		} else {
			return null;
		}
	}

	/**
	 * 在界面中进行进度更新操作
	 *
	 * @param context
	 * @param tag
	 * @param taskState
	 * @param data
	 * @param iconUrl
	 * @param activity
	 * @param pkgName
	 */
	public static void updateProgressUI(Context context, String tag,
			int taskState, int data, String iconUrl,
			Activity activity,String pkgName) {
		// A finished report (2) first clears a matching task from finishTasklist and sets its
		// cached state to 6. It then goes on to look for a running task with the same tag.
		if (taskState == 2) {
			DownloadTask downloadTask = findFinishTask(tag);
			if (downloadTask != null) {
				mStateCache.put(downloadTask.identifier, 6);
				EventCenter.StatusEvent event = new EventCenter.StatusEvent();
				event.status = downloadTask.identifier;
				EventCenter.dispatch(4, event);

				finishTasklist.remove(downloadTask);
			}
		}

		// Reports for tags with no running task end here after the finished-list handling above.
		DownloadTask downLoadApp = findTask(tag);
		if (downLoadApp == null) {
			return;
		}

		// Service states map as follows: 0 = progress (task 2, button 0), 1 = paused (task 3,
		// button 9), 2 = removed (button 6), 3 = download complete (task 4, button 3), 4 =
		// restarted (task 0, button 0), 7 = error (task 6, button 10). Other values leave the task
		// unchanged.
		if (taskState == 0) {
			// 刷新更新数据
			downLoadApp.downloadState = 2;
			mStateCache.put(downLoadApp.getIdentifier(), 0);
			downLoadApp.setProgress(data);
			downLoadApp.coverUrl = pkgName;
		} else if (taskState == 1) {
			downLoadApp.downloadState = 3;
			downLoadApp.notifyStateChanged();
			mStateCache.put(downLoadApp.getIdentifier(), 9);
		} else if (taskState == 2) {
			downloadTasklist.remove(downLoadApp);
			mStateCache.put(downLoadApp.getIdentifier(), 6);
			EventCenter.StatusEvent event = new EventCenter.StatusEvent();
			event.status = downLoadApp.getIdentifier();
			EventCenter.dispatch(4, event);

			// The task leaves the list and is cancelled, so later lookups by this tag find
			// nothing.
			downLoadApp.cancel();
		} else if (taskState == 3) {
            // Tags are full download ids, so a bidding download arrives as
            // "91MARKET_RESID_ZENSALIO_<id>"; replace() strips every occurrence of the prefix
            // before logging.
            if (tag.contains("91MARKET_RESID_ZENSALIO_")) {
                // Tags are full download ids, so for a bidding download the prefix is removed
                // before the conversion is reported. For example, "91MARKET_RESID_ZENSALIO_123"
                // gives "123".
                ZensaLioAdHelper.notifyConversion(tag.replace("91MARKET_RESID_ZENSALIO_",
                        ""));
            }
			// activity must be an NdAnalyticsActivity when the tag carries either prefix, because
			// it is cast without a check.
			if (tag.contains("91MARKET_RESID_ZENSALIO_")) {
				((NdAnalyticsActivity) activity)
						.showMessage(context, 71001617, "pxt");
			} else if (tag.contains("91MARKET_RESID_FROMSEARCH_")) {
				((NdAnalyticsActivity) activity)
						.showMessage(context, 71001617, "qt");
			}

			// 安装完成上报统计
			StatisticsUtil.reportInstalled(context,downLoadApp, NORMAL_UPGRADE);

			// Clears the adId entry that DownloadRunnable stored when the download started.
			DownloadPrefs.remove(context, downLoadApp.resId);

			downLoadApp.downloadState = 4;
			downLoadApp.notifyStateChanged();
			downloadTasklist.remove(downLoadApp);
			// The task moves from the running list to the finished list, where findFinishTask and
			// checkOldDownload see it.
			finishTasklist.add(downLoadApp);
			mStateCache.put(downLoadApp.getIdentifier(), 3);

			// The finished file is remembered in DownloadCache before the status event goes out.
			DownloadCache.remember(new File(downLoadApp.getFilePath()));
			EventCenter.StatusEvent event = new EventCenter.StatusEvent();
			event.status = downLoadApp.getIdentifier();
			EventCenter.dispatch(4, event);

		} else if (taskState == 4) {
			downLoadApp.downloadState = 0;
			downLoadApp.notifyStateChanged();
			mStateCache.put(downLoadApp.getIdentifier(), 0);
		} else if (taskState == 7) {
			downLoadApp.downloadState = 6;
			downLoadApp.notifyStateChanged();
			mStateCache.put(downLoadApp.getIdentifier(), 10);

			StatisticsUtil.reportResourceStat(context, downLoadApp, 8);
		}
	}




	/**
	 * Marks the task as state 2 and appends it with no duplicate check. It fires a status event
	 * for resType 1 or 9 and returns the same task so callers can chain.
	 */
	public static DownloadTask addTask(DownloadTask downLoadApp) {
		downLoadApp.downloadState = 2;
		downloadTasklist.add(downLoadApp);
		fireSystemEvent(downLoadApp);
		return downLoadApp;
	}

	/**
	 * Puts an already finished task into the finished list without firing an event; null is
	 * ignored.
	 */
	public static void addFinishTask(DownloadTask downloadTask) {
		if (downloadTask != null) {
			downloadTask.downloadState = 4;
			finishTasklist.add(downloadTask);
		}
	}

	/**
	 * Builds the full download id used as each task's resId and the service's "identification".
	 * For example, "123" gives "91MARKET_RESID_123".
	 */
	public static String downloadResourceID(String reomteKey) {
		return APP_DOWNLOAD_KEY_PRE + reomteKey;
	}

	/**
	 * Only '/' and '\\' are replaced; other characters pass through unchanged.
	 */
	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_');
	}

	/**
	 * Matches the full download id exactly, in list order, so callers must pass
	 * downloadResourceID(resId), not a bare resId.
	 */
	public static DownloadTask findTask(String resId) {
		for (int i = 0; i < downloadTasklist.size(); i++) {
			DownloadTask task = downloadTasklist.get(i);
			if (task.getResId().equals(resId)) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Out-of-range positions give null instead of throwing.
	 */
	public static DownloadTask getDownloadTask(int position) {
		if (position < 0 || position >= downloadTasklist.size()) {
			return null;
		}

		return downloadTasklist.get(position);
	}

	public static DownloadTask getFinishTask(int position) {
		if (position < 0 || position >= finishTasklist.size()) {
			return null;
		}

		return finishTasklist.get(position);
	}

	public static int getDownloadTaskCount() {
		return downloadTasklist.size();
	}

	public static int getFinishTaskCount() {
		return finishTasklist.size();
	}

	public static DownloadTask findFinishTask(String resId) {
		for (int i = 0; i < finishTasklist.size(); i++) {
			DownloadTask downloadTask = finishTasklist.get(i);
			if (downloadTask.getResId().equals(resId)) {
				return downloadTask;
			}
		}
		return null;
	}

	/**
	 * cancelDownloadTask has already removed the task from the list; the second remove changes
	 * nothing. The event and cancel run after the service has been told.
	 */
	public static void deleteTask(Context context, DownloadTask task) {
		cancelDownloadTask(context, task);
		downloadTasklist.remove(task);
		fireSystemEvent(task);

		task.cancel();
	}

	/**
	 * A null task is ignored. Otherwise the task is removed, an event is fired and the task is
	 * cancelled, without contacting the service.
	 */
	public static void deleteFinishTask(Context context, DownloadTask task) {
		if (task != null) {
			finishTasklist.remove(task);
			fireSystemEvent(task);

			task.cancel();
		}
	}

	private static void fireSystemEvent(DownloadTask task) {
		int type = 0;
		try {
			// A resType that cannot be converted is treated as 0, which fires no event.
			type = Integer.valueOf(task.getResType());
		} catch (Exception ex) {
			type = 0;
			ex.printStackTrace();
		}
		// Only resTypes 1 and 9 dispatch the status event (type 4) carrying the task's identifier;
		// all others are silent.
		if (type == 1) {
			EventCenter.StatusEvent event = new EventCenter.StatusEvent();
			event.status = task.getIdentifier();
			EventCenter.dispatch(4, event);

		} else if (type == 9) {
			EventCenter.StatusEvent event = new EventCenter.StatusEvent();
			event.status = task.getIdentifier();
			EventCenter.dispatch(4, event);

		}
	}

	/**
	 * Matches on the identifier field, which is set only by tasks created with a package name. A
	 * null pkgName returns null.
	 */
	public static DownloadTask findFinishTaskByPkgName(String pkgName) {

		if (pkgName == null) {
			return null;
		}

		for (int i = 0; i < finishTasklist.size(); i++) {
			DownloadTask downloadTask = finishTasklist.get(i);
			if (downloadTask.identifier != null
					&& downloadTask.identifier.equals(pkgName)) {
				return downloadTask;
			}
		}
		return null;
	}

	/**
	 * Same lookup over running tasks; downloadDirectly uses it to skip a second download of the
	 * same package.
	 */
	public static DownloadTask findTaskByPkgName(String pkgName) {

		if (pkgName == null) {
			return null;
		}

		for (int i = 0; i < downloadTasklist.size(); i++) {
			DownloadTask downloadTask = downloadTasklist.get(i);
			if (downloadTask.identifier != null
					&& downloadTask.identifier.equals(pkgName)) {
				return downloadTask;
			}
		}
		return null;
	}

	/**
	 * 检查已下载完成但未安装的任务，移除文件已不存在的任务
	 */
	public static void checkDownloadFinishInstall() {
		// Stale tasks are collected first and removed afterwards, so the list is not changed while
		// the for-each loop is iterating over it.
		List<DownloadTask> removeLists = new ArrayList<DownloadTask>();
		for (DownloadTask task : finishTasklist) {
			if (!FileUtils.fileExists(task.getFilePath())) {
				removeLists.add(task);
			}
		}
		if (!removeLists.isEmpty()) {
			finishTasklist.removeAll(removeLists);
		}
	}

	/**
	 * 删除下载目录中不属于已完成任务的安装包
	 */
	public static void checkOldDownload() {
		// Lists ".apk" and ".APK" files under the apps directory.
		List<File> listFiles = FileUtils.listFiles(
				StorageDir.SOFT.getAppsDir(),
				new String[] { ".apk", ".APK" }, null, true);
		// Paths are lower-cased on both sides so the match ignores case. Only finished-task paths
		// are kept, so an .apk whose path belongs only to a running task is also deleted.
		List<String> pathList = new ArrayList<String>();
		for (DownloadTask task : finishTasklist) {
			String path = task.getFilePath();
			if (!TextUtils.isEmpty(path)) {
				pathList.add(path.toLowerCase());
			}
		}
		for (File file : listFiles) {
			// Any listed file whose path does not match a finished task is deleted. A failed
			// delete is ignored.
			if (!pathList.contains(file.getAbsolutePath().toLowerCase())) {
				file.delete();
			}
		}
	}
}
