/*
 * Formats byte counts as Android size text with every space removed, and returns the fixed string
 * "0.00MB" if formatting throws.
 */
package com.nd.hilauncherdev.webconnect.downloadmanage.util;

import android.content.Context;
import android.text.format.Formatter;

public class SizeFormater {

	// 按百分比计算已下载的大小并格式化（去掉空格）
	public static String getDownloadSize(Context context, long totalSize, int percent) {
		// The long product is divided by a float and then truncated, so totalSize 2000 at 25
		// percent gives 2000*25/100.0 = 500 bytes.
		long downloadedSize = (long) (totalSize * percent / 100.0F);
		try {
			return Formatter.formatFileSize(context, downloadedSize).replace(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "0.00MB";
		}
	}

	/**
	 * Same formatting and fallback as above, but for a size that is already known.
	 */
	public static String getDownloadSize(Context context, long size) {
		try {
			return Formatter.formatFileSize(context, size).replace(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
			return "0.00MB";
		}
	}
}
