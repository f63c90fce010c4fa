/*
 * Finds the path of a storage volume other than the primary external storage. It tries three
 * sources in order and stops at the first that yields a path. On SDK 14 and later it asks
 * StorageManager for its volume paths by reflection, then it checks two environment variables, and
 * last it asks VolumeFinder.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class StoragePathUtil {

	/**
	 * Returns the path of a readable, non-empty storage volume other than the primary external storage, or null if
	 * none is found.
	 * 
	 * @param context
	 *            Context given from the activity or service
	 */
	public static String getExternalStoragePath(Context context) {
		String str = null;
		if (DeviceUtil.getSdkVersion() >= 14) {
			try {
				// The method is looked up and invoked by reflection rather than called directly.
				Class<?> storageManagerClass = Class.forName("android.os.storage.StorageManager");
				Method getVolumePaths = storageManagerClass.getMethod("getVolumePaths", new Class[] {});
				Object storageManager = context.getSystemService("storage");
				String[] volumePaths = (String[]) getVolumePaths.invoke(storageManager, new Object[0]);
				for (String volumePath : volumePaths) {
					File file = new File(volumePath);
					// The first readable volume that lists at least one entry and is not the
					// primary external directory wins. If file.list() returns null, the exception
					// skips the remaining volumes and falls through to the next approach.
					if (file.canRead() && file.list().length != 0
							&& !file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
						str = volumePath;
						break;
					}
				}
			}
			catch (IllegalAccessException e) {
			}
			catch (IllegalArgumentException e) {
			}
			catch (SecurityException e) {
			}
			catch (NoSuchMethodException e) {
			}
			catch (InvocationTargetException e) {
			}
			catch (Exception e) {
			}
			catch (Error e) {
			}
		}
		// Any failure above, including an Error, leaves str null, so this approach runs next.
		if (str == null) { // try second approach
			Map<String, String> env = System.getenv();
			// EXTERNAL_ALT_STORAGE is preferred, and neither value is checked for readability or
			// content.
			if (env.containsKey("EXTERNAL_ALT_STORAGE"))
				str = env.get("EXTERNAL_ALT_STORAGE");
			else if (env.containsKey("EXTERNAL_STORAGE2"))
				str = env.get("EXTERNAL_STORAGE2");
		}
		if (str == null) { // try third approach
			VolumeFinder.VolumeInfo volumeinfo = VolumeFinder.getInstance().findVolume();
			if (volumeinfo != null) {
				File file = new File(volumeinfo.getPath());
				// Applies the same readable, non-empty and not-primary checks as the first
				// approach.
				if (file.canRead() && file.list().length != 0
						&& !file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
					str = volumeinfo.getPath();
				}
			}
		}
		return str;
	}

}
