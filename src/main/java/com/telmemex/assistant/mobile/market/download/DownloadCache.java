/*
 * Keeps a static index of downloaded .npk and .xdt files under the apps folder, keyed by
 * lower-cased file name so that lookups ignore case. scanFiles rebuilds the index from disk, and
 * remember and forget keep it in step as single files appear or go away.
 */
package com.telmemex.assistant.mobile.market.download;

import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadCache {
   static Map<String, File> files = new HashMap();

   public static void scanFiles() {
      files.clear();
      String path = AppConstants.rootDir + "/apps";

      List list = FileUtils.listFiles(path, null, new String[]{".npk", ".xdt"}, true);

      for(int i = 0; i < list.size(); ++i) {
         File file = (File)list.get(i);
         files.put(file.getName().toLowerCase(), file);
      }

   }

   /**
    * Returns null for a name that is not indexed.
    */
   public static File getFile(String filename) {
      return files.get(filename.toLowerCase());
   }

   public static void forget(File file) {
      files.remove(file.getName().toLowerCase());
   }

   public static void remember(File file) {
      files.put(file.getName().toLowerCase(), file);
   }
}
