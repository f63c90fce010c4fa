/*
 * Extracts every entry of a zip file into a folder, optionally dropping entry folders and
 * optionally keeping files that already exist. A canonical-path check refuses any entry that would
 * land outside the folder.
 */
package com.telmemex.assistant.mobile.market.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * Unpacks zip into destDir. With flatten the entries' folders are dropped; with overwrite
     * existing files are replaced, else kept. An entry whose path leads out of destDir throws.
     */
    public static void unzip(String zip, String destDir, boolean flatten, boolean overwrite) throws IOException {
        ZipFile zipFile = new ZipFile(zip);
        try {
            // The trailing separator makes the prefix check exact: for destDir /data/d, an entry
            // ../d2/x resolves to /data/d2/x, which fails against /data/d/ although it would pass
            // against /data/d.
            String destPrefix = new File(destDir).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // With flatten, a/b/c.txt becomes c.txt, so entries with the same file name in
                // different folders collide and the overwrite flag decides which one stays.
                String name = flatten ? new File(entry.getName()).getName() : entry.getName();
                File dest = new File(destDir, name);
                // An entry that resolves to destDir itself, such as ./, also fails here, because
                // its canonical path lacks the trailing separator.
                if (!dest.getCanonicalPath().startsWith(destPrefix)) {
                    throw new IOException("Zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    dest.mkdirs();
                    continue;
                }
                if (dest.exists() && !overwrite) {
                    continue;
                }
                // Parent folders are made here because an entry may come before its folder's
                // entry, or without one.
                dest.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                FileOutputStream out = new FileOutputStream(dest);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.close();
                in.close();
            }
        } finally {
            zipFile.close();
        }
    }
}
