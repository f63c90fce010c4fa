/*
 * Downloads image URLs to files and decodes image files at a reduced sample size. getImagePath
 * writes to AppConstants.imageDir plus BitmapCache.keyOf(url). loadScaledBitmap downloads there
 * and then decodes through decodeScaled, so a later BitmapCache.loadFromDisk with the same URL can
 * find the file. Each download fetches the URL again and replaces any file already at the target
 * path.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.net.HttpConnector;
import com.zensalio.bsf.util.MiscUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageFileUtil {

	/**
	 * The file name is BitmapCache.keyOf(url) under AppConstants.imageDir, so BitmapCache finds the file
	 * when its cache dir is imageDir. Returns null when the download fails.
	 */
	public static String getImagePath(Context context, String url) {
		StringBuffer path = new StringBuffer(AppConstants.imageDir);
		path.append(BitmapCache.keyOf(url));
		if (downloadTo(context, url, path.toString())) {
			return path.toString();
		}
		return null;
	}

	public static boolean downloadTo(Context context, String url, String savePath) {
		return download(context, url, savePath, false);
	}

	public static boolean download(Context context, String url, String savePath, boolean directWrite) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
			return false;
		}
		url = url.replaceAll("\\\\", "/");
		File file = FileUtils.createParentDirs(savePath);
		// An existing file is deleted before writing, so the result holds only this response.
		if (file.exists()) {
			file.delete();
		}
		// The keep-alive setting is a process-wide system property, so on those old releases it
		// affects every later HttpURLConnection, not just this one.
		disableKeepAliveOnOldSdk();
		boolean success = false;
		HttpURLConnection conn = HttpConnector.openConnection(context, url);
		InputStream in = null;
		FileOutputStream fout = null;
		try {
			// Connect and read each time out after 5000 ms. A timeout throws, is caught below, and
			// the method returns false.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			in = conn.getInputStream();
			fout = new FileOutputStream(file);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();

			int len = 0;
			byte[] buffer = new byte[1024];
			// 大图片直接进行文件流的写入，不进行内存缓冲
			if (directWrite) {
				while ((len = in.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
				}
				fout.close();
			} else {
				// 小图片先缓存在内存中，然后一次性进行文件的写入
				while ((len = in.read(buffer)) != -1) {
					bo.write(buffer, 0, len);
				}
				fout.write(bo.toByteArray());

				fout.close();
				fout.flush();
			}

			bo.close();
			bo.flush();

			// success becomes true only after the whole body has been written; any exception
			// before this point leaves it false.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.closeQuietly(fout);
			MiscUtils.closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return success;
	}

	private static void disableKeepAliveOnOldSdk() {
		// HTTP keep-alive is turned off before Android 2.2
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	public static Bitmap loadScaledBitmap(Context context, String fileOrUri, float w, float h) {
		String path;
		// Empty input or a non-positive size returns null before any network access.
		if (TextUtils.isEmpty(fileOrUri) || w <= 0 || h <= 0) {
			return null;
		}
		path = getImagePath(context, fileOrUri);
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return decodeScaled(path, w, h);
	}
	

	/**
	 * 读取bitmap，注意内存释放
	 */
	public static Bitmap decodeBitmap(String path, BitmapFactory.Options options) {
		Bitmap bm = null;
		try {
			// An OutOfMemoryError leaves the file in place and returns null. Any other exception
			// deletes the file, so a bad download is not decoded again.
			bm = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			new File(path).delete();
		}
		return bm;
	}

	/**
	 * 读取 bitmap，注意内存释放
	 */
	public static Bitmap decodeFile(String path, float w, float h, boolean deleteWhenFail) {
		Bitmap bm = null;
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (w > 0 && h > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sample = 1;
				// The sample doubles while both halved sides still reach the target. For example,
				// 1080x720 for 150x150 gives 2, then 4 (270x180), and stops before 8 because 135 <
				// 150.
				while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
					sample *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
			}
			bm = BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			if (deleteWhenFail) {
				new File(path).delete();
			}
		}
		return bm;
	}

	public static Bitmap decodeScaled(String path, float w, float h) {
		return decodeFile(path, w, h, true);
	}

}
