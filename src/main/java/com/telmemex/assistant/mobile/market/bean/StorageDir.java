/*
 * Storage locations rooted at AppConstants.rootDir; every constant resolves to the same apps
 * directory.
 */
package com.telmemex.assistant.mobile.market.bean;

import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.File;

public enum StorageDir {
    DIR, SOFT, STOCK, CONSTELLATION;

    /**
     * Both branches build rootDir + "/apps/", so SOFT and the default case give one path.
     */
    public String getAppsDir() {
        String result;
        switch (this) {
            case SOFT:
                result = AppConstants.rootDir + "/apps/";
                break;
            default:
                result = AppConstants.rootDir + "/apps/";
        }
        return result;
    }

    /**
     * Makes sure tmp/ under the apps directory is a directory, deleting a plain file of that name
     * first. mkdir creates only the last level and its result is ignored, so the path is returned
     * even when creation fails.
     */
    public String getTmpDir() {
        String path = getAppsDir() + "tmp/";
        File dir = new File(path);
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                dir.delete();
                dir.mkdir();
            }
        } else {
            dir.mkdir();
        }
        return path;
    }

}
