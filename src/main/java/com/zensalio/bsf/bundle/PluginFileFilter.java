/*
 * Accepts only regular files whose absolute path ends in .jar or .apk; directories and other
 * extensions return false, so a directory listing filtered by it yields plugin archives.
 */
package com.zensalio.bsf.bundle;

import java.io.File;
import java.io.FileFilter;

final class PluginFileFilter implements FileFilter {
	final BundleFramework manager;
	
	PluginFileFilter(BundleFramework manager) {
		super();
		this.manager = manager;
	}
	
	@Override
	public final boolean accept(File file) {
		boolean isArchive;
		String path = file.getAbsolutePath();
		if ((path.endsWith(".jar")) || (path.endsWith(".apk"))) {
			isArchive = true;
		} else {
			isArchive = false;
		}
		if ((file.isFile()) && isArchive) {
			return true;
		} else {
			return false;
		}
	}
}
