package com.telmemex.assistant.mobile.market.download;

import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.bean.StorageDir;

import java.io.File;
import java.io.FileFilter;

/**
 * Where downloads are saved and how a finished file is found again: name_version_resId.apk under
 * the apps dir, the name ServerUtil gives its downloads.
 */
public class DownloadFileLocator {
	// 下载中的临时文件后缀
	public static final String TEMP_SUFFIX = ".tmp";

	// 下载地址的act对应的资源类型，act=105 是软件下载（智能升级）
	public static int toResType(int act) {
		return act == 105 ? 1 : -1;
	}

	/**
	 * The task's own file when it names one (a smart update's .xdt patch beside the apk it becomes),
	 * else name_version_resId under the apps dir with the url's extension. Always without the temp suffix.
	 */
	public static String buildFilePath(DownloadTask task, String realUrl) {
		String path = task.filePath;
		String pathname = realUrl.indexOf('?') >= 0 ? realUrl.substring(0, realUrl.indexOf('?')) : realUrl;
		int dot = pathname.lastIndexOf('.');
		String ext = dot > pathname.lastIndexOf('/') ? pathname.substring(dot) : ".apk";
		if (TextUtils.isEmpty(path)) {
			path = StorageDir.SOFT.getAppsDir() + toFileName(task.resName + "_" + task.versionName + "_" + task.resId + ext);
		} else if (".xdt".equals(ext)) {
			path = path.replace(".apk", ext);
		}
		int pos = path.indexOf(TEMP_SUFFIX);
		return pos >= 0 ? path.substring(0, pos) : path;
	}

	// 下载完成的文件加入缓存
	public static void finalizeFile(String path) {
		DownloadCache.remember(new File(path));
	}

	/**
	 * The downloaded apk of an app, or null when there is none.
	 */
	public static File locate(String name, String versionName, String resId) {
		File file = DownloadCache.getFile(toFileName(name + "_" + versionName + "_" + resId + ".apk"));
		return file != null && file.exists() ? file : null;
	}

	/**
	 * Downloaded files of a type; type 1 is the apks in the apps dir.
	 */
	public static File[] getFiles(int type) {
		if (type != 1) {
			return null;
		}
		return new File(StorageDir.SOFT.getAppsDir()).listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isFile() && file.getName().toLowerCase().endsWith(".apk");
			}
		});
	}

	private static String toFileName(String name) {
		return name.replace('/', '_').replace('\\', '_');
	}
}
