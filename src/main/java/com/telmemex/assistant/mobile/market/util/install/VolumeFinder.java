/*
 * Scans /proc/mounts line by line and returns the first mount with a card file system type, under
 * /storage/ or /mnt/, outside the excluded system areas and not on the primary storage path.
 * getInstance hands out one lazily created instance. findVolume rereads the file on every call, so
 * a card mounted later is found. Read errors give null.
 */
package com.telmemex.assistant.mobile.market.util.install;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 从 /proc/mounts 查找主存储以外的可移动存储卡
 */
public class VolumeFinder {

    private static VolumeFinder instance;

    /**
     * Creation is not synchronized. The instance has no fields, so every copy behaves the same.
     */
    public static VolumeFinder getInstance() {
        if (instance == null) {
            instance = new VolumeFinder();
        }
        return instance;
    }

    public static class VolumeInfo {

        private String path;

        VolumeInfo(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * 第一个挂在 /storage 或 /mnt 下、不是主存储的存储卡卷，没有时返回 null
     */
    public VolumeInfo findVolume() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is device, mount point, type and options, separated by whitespace.
                // Lines with fewer than three fields are skipped.
                String[] parts = line.split("\\s+");
                if (parts.length < 3) {
                    continue;
                }
                String mountPoint = parts[1];
                String type = parts[2];
                // "fuse" and "sdcardfs" also back emulated storage, which the path checks below
                // have to filter out.
                boolean cardType = type.equals("vfat") || type.equals("exfat") || type.equals("fuse")
                        || type.equals("sdcardfs");
                // For example, /storage/1234-ABCD passes, while /storage/emulated/0 and anything
                // under /mnt/media_rw are excluded.
                boolean cardPath = (mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))
                        && !mountPoint.contains("emulated") && !mountPoint.startsWith("/storage/self")
                        && !mountPoint.startsWith("/mnt/secure") && !mountPoint.startsWith("/mnt/asec")
                        && !mountPoint.startsWith("/mnt/obb") && !mountPoint.startsWith("/mnt/runtime")
                        && !mountPoint.startsWith("/mnt/user") && !mountPoint.startsWith("/mnt/media_rw");
                // the primary storage and the directories above it are not a second card
                if (cardType && cardPath && !primary.startsWith(mountPoint)) {
                    // The primary check is a plain string prefix test: with primary
                    // /storage/sdcard0, a mount at /storage/sdcard is skipped too.
                    return new VolumeInfo(mountPoint);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no line matches or when reading failed.
        return null;
    }
}
