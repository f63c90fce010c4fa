package com.telmemex.assistant.mobile.market.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列举
 */
public class FileUtils2 {

    /**
     * 列出目录下的文件：includeSuffixes 非空时只取这些后缀，excludeSuffixes 中的后缀除外；
     * recursive 时包括子目录。目录不存在时返回空列表
     */
    public static List<File> listFiles(String dir, String[] includeSuffixes, String[] excludeSuffixes, boolean recursive) {
        List<File> result = new ArrayList<File>();
        if (dir == null) {
            return result;
        }
        collect(new File(dir), includeSuffixes, excludeSuffixes, recursive, result);
        return result;
    }

    private static void collect(File dir, String[] include, String[] exclude, boolean recursive, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    collect(f, include, exclude, true, out);
                }
                continue;
            }
            String name = f.getName();
            if (include != null && !endsWithAny(name, include)) {
                continue;
            }
            if (exclude != null && endsWithAny(name, exclude)) {
                continue;
            }
            out.add(f);
        }
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String s : suffixes) {
            if (s != null && name.endsWith(s)) {
                return true;
            }
        }
        return false;
    }
}
