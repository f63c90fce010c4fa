package com.telmemex.assistant.mobile.market.util.install;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 从 /proc/mounts 查找主存储以外的可移动存储卡
 */
public class VolumeFinder {

    private static VolumeFinder instance;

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
     * 第一个挂载为 vfat/fuse/sdcardfs 且不是主存储的卷，没有时返回 null
     */
    public VolumeInfo findVolume() {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (parts.length < 3) {
                    continue;
                }
                String mountPoint = parts[1];
                String type = parts[2];
                if ((type.equals("vfat") || type.equals("fuse") || type.equals("sdcardfs"))
                        && !mountPoint.equals(primary) && !mountPoint.startsWith("/mnt/secure")
                        && !mountPoint.startsWith("/mnt/asec") && !mountPoint.startsWith("/mnt/obb")) {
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
        return null;
    }
}
