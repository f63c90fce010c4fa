/*
 * Handles local file work: deleting files and folders, taking a file's MD5 in hex, checking free
 * space, reading and writing text, downloading a URL to a path, writing an app's upload record as
 * JSON, and listing files by suffix. There are two delete paths. deletePath treats a missing path
 * as success and goes through deleteDirectory and clearDirectoryContents, whose results ignore
 * failed deletes. deleteExisting reports a missing path as false and uses deleteDirectoryTree,
 * which stops at the first failure. Many methods catch and print exceptions, then return false,
 * null or partial data instead of throwing.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;
import android.os.StatFs;

import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.AppConstants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {
    /**
     * A missing path counts as success. A directory goes to deleteDirectory, and anything else
     * goes to deleteFileIfExists, which returns true on every path.
     */
    public static boolean deletePath(String path) {
        File file = new File(path);

        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            return deleteDirectory(path);
        } else {
            return deleteFileIfExists(path);
        }
    }

    /**
     * Free bytes are available blocks times block size, multiplied as longs; for example, 250,000
     * blocks of 4096 bytes give 1,024,000,000.
     */
    public static long getAvailableSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns the digest as 32 lowercase hex
     * digits. Returns null when the path is not a regular file or when reading or hashing throws.
     */
    public static String computeMd5(String fullPath) {
        String result = null;
        try {
            File file = new File(fullPath);
            if (!file.isFile()) {
                return null;
            }
            MessageDigest digest = null;// MD5的计算结果
            FileInputStream in = null;// 文件输入流
            byte buffer[] = new byte[1024];// 缓存
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            try {
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {// 分块读取数据
                    digest.update(buffer, 0, len);// MD5分块运算
                }
            } finally {
                // 关闭文件输入流
                in.close();
            }

            // Signum 1 makes BigInteger read the 16 digest bytes as a positive number, so
            // toString(16) never yields a minus sign.
            BigInteger b = new BigInteger(1, digest.digest());
            result = b.toString(16);
            int md5length = 32;
            // For example, a digest whose first byte is 0x0a prints as 31 digits, so subLong is 1
            // and one "0" is prepended.
            int subLong = md5length - result.length();
            if (subLong > 0) {
                //以0开头的md5会导致长度变短，需补齐前导0
                String prefix = "00000000000000000000000000000000".substring(0, subLong);
                result = prefix + result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Clears the folder's contents, then removes the folder itself. Returns true whenever no
     * exception is thrown, whether or not File.delete succeeded.
     */
    private static boolean deleteDirectory(String filePath) {
        try {
            clearDirectoryContents(filePath);
            String filePath2 = filePath.toString();
            File myFilePath = new File(filePath2);
            myFilePath.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes each file in the folder and recurses into each subfolder, then removes that
     * subfolder through deleteDirectory. Returns false for a missing path or a plain file, and
     * true only if at least one subfolder was found, so the result does not say whether the
     * deletes worked.
     */
    private static boolean clearDirectoryContents(String filePath) {
        boolean flag = false;
        File file = new File(filePath);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            // The separator is added only when filePath lacks a trailing one, so "dir/" and "dir"
            // both give "dir/name".
            if (filePath.endsWith(File.separator)) {
                temp = new File(filePath + tempList[i]);
            } else {
                temp = new File(filePath + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                clearDirectoryContents(filePath + "/" + tempList[i]);
                deleteDirectory(filePath + "/" + tempList[i]);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Unlike deletePath, this returns false for a missing path. A regular file goes to deleteFile,
     * and anything else, such as a directory, goes to deleteDirectoryTree.
     */
    public static boolean deleteExisting(String myFilePath) {
        File file = new File(myFilePath);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(myFilePath);
        } else {
            return deleteDirectoryTree(myFilePath);
        }
    }

    /**
     * Returns false unless the path is an existing regular file, so directories are refused. Once
     * delete has been called, it returns true without looking at the outcome.
     */
    public static boolean deleteFile(String filePath) {
        File myFilePath = new File(filePath);
        if (!myFilePath.isFile() || !myFilePath.exists()) {
            return false;
        }
        myFilePath.delete();
        return true;
    }

    /**
     * Works depth first: each child file or subfolder is removed before the folder itself, and the
     * loop stops at the first child that fails. Returns false for a missing path, a non-directory
     * or any exception. Otherwise the result is whether the folder's own delete succeeded, and
     * that needs the folder to be empty.
     */
    public static boolean deleteDirectoryTree(String filePath) {
        try {
            /**
             * 确保filePath以分隔符结尾
             */
            if (!filePath.endsWith(File.separator)) {
                filePath = filePath + File.separator;
            }

            File dirFile = new File(filePath);
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                return false;
            }

            boolean flag = true;
            File files[] = dirFile.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    flag = deleteFile(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                } else {
                    flag = deleteDirectoryTree(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                }
            }

            // Children removed before the failing one stay removed, so a false result can leave
            // the tree partly deleted.
            if (!flag)
                return false;
            /**
             * 删除当前目录
             */
            if (dirFile.delete()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除多长时间之前的文件
     *
     * @param tmpDir
     * @param periodMillis 过期时间，毫秒数
     */
    public static void deleteFilesOlderThan(String tmpDir, long periodMillis) {
        // The cutoff is now minus the period; for example, 86,400,000 ms removes entries last
        // modified more than a day ago. Only the direct entries of tmpDir are checked, and
        // subfolders are not walked into.
        long expiredTime = System.currentTimeMillis() - periodMillis;
        int cnt = 0;
        File folder = new File(tmpDir);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    long modified = f.lastModified();
                    if (modified < expiredTime) {
                        f.delete();
                        // Counts each entry passed to delete, even when delete fails, as with a
                        // non-empty old folder.
                        cnt++;
                    }
                }
            }
        }
        if (cnt > 0) {
            System.out.println("delete old files:" + cnt);
        }
    }

    /**
     * Creates the folder that would hold the given path, taken as the absolute path up to its last
     * separator, and returns a File for the path itself, which is not created. For example,
     * "/sdcard/x/y.json" makes "/sdcard/x".
     */
    public static File createParentDirs(String tempCategoryPath) {
        File dir = new File(tempCategoryPath);
        File parentPath = new File(dir.getAbsolutePath().substring(0, dir.getAbsolutePath().lastIndexOf(File.separator)));
        if (!parentPath.exists()) {
            // The recursion builds missing ancestors from the top down before mkdirs runs on this
            // level.
            createParentDirs(parentPath.getPath());
            parentPath.mkdirs();
        }
        return dir;
    }

    /**
     * Creates missing parent folders and the file, then writes through a FileWriter. With append
     * false, the file is truncated even when contents is null or empty, so such a call empties it;
     * with append true, those calls leave it unchanged.
     */
    public static void writeText(String path, String contents, boolean append) {
        try {
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
                file = new File(path);
            }
            FileWriter writer = new FileWriter(file, append);
            if (contents != null && !"".equals(contents)) {
                writer.write(contents);
                writer.flush();
            }
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while checking, such as one from a null path, is reported as false.
     */
    public static boolean fileExists(String filePath) {
        try {
            File file = new File(filePath);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Joins lines without separators because readLine drops line endings, so "a\nb\n" comes back
     * as "ab". A missing file gives "", and a read error returns whatever was read before it.
     * Bytes are decoded with the platform default charset.
     */
    public static String readFileAsString(String filePath) {
        StringBuffer fileData = new StringBuffer();
        if (!fileExists(filePath)) {
            return fileData.toString();
        }
        InputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = new FileInputStream(new File(filePath));
            reader = new BufferedReader(new InputStreamReader(fis));

            String line = null;
            while ((line = reader.readLine()) != null) {
                fileData.append(line);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileData.toString();
    }

    /**
     * Returns true at once if destPath already exists, without checking its size or content. Only
     * an HTTP 200 response is written to disk; any other status returns false without creating the
     * file. Whenever a client was created, its connection manager is shut down before returning.
     */
    public static boolean downloadFile(String url, String destPath) {
        File file = null;
        DefaultHttpClient client = null;
        try {
            file = new File(destPath);
            if (file.exists()) {
                return true;
            }

            client = new DefaultHttpClient();
            HttpResponse httpResponse = client.execute(new HttpGet(url));
            if (200 == httpResponse.getStatusLine().getStatusCode()) {
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = httpResponse.getEntity().getContent();
                    out = new FileOutputStream(file);
                    int byteResult;
                    // Copies in 2048-byte chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[2048];
                    while ((byteResult = in.read(buffer)) != -1) {
                        out.write(buffer, 0, byteResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (file != null && file.exists()) {
                        FileUtils.deleteFileIfExists(file.getAbsolutePath());
                    }
                    // This return still runs the inner finally, which closes both streams, and the
                    // outer finally, which shuts the client down.
                    return false;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached only after the copy has finished and the inner finally has closed both
                // streams.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any file found here was created by this call, since an existing file returns
            // earlier, so a failed request leaves nothing at destPath.
            if (file != null && file.exists()) {
                FileUtils.deleteFileIfExists(file.getAbsolutePath());
            }
        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return false;
    }

    /**
     * Deletes the file when present and returns true on every path, including a missing path, a
     * failed delete or a printed exception.
     */
    public static boolean deleteFileIfExists(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes one app's fields as JSON to rootDir/apps/download4Upload/<identifier>.txt, replacing
     * any earlier file, and returns that File. The content is {"appDatail":[{...}]}, an array
     * holding one object with eleven fields copied from appBean. The File is returned even when
     * writing fails, so its existence and content are not guaranteed.
     */
    public static File buildUploadFile(AppBean appBean) {
        String dirPath = AppConstants.rootDir + "/apps/download4Upload/";
        // The identifier becomes the file name; for example, identifier "pkg.demo" gives
        // ".../download4Upload/pkg.demo.txt".
        String frePath = dirPath + appBean.identifier + ".txt";
        JSONObject objectList = null;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                try {
                    dir.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File fre = new File(frePath);
            if (fre.exists()) {
                FileUtils.deleteFile(fre.toString());
            }
            try {
                fre.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }

            long apkId = appBean.apkId;
            long appId = appBean.appId;
            String pkgName = appBean.identifier;
            String appName = appBean.name;
            String versionCode = appBean.versionCode;
            String recommendId = appBean.recommendId;
            int source = appBean.source;
            String channelId = appBean.channelId;
            String dataAnalysisId = appBean.dataAnalysisId;
            String interfaceName = appBean.interfaceName;
            int sourceId = appBean.sourceId;

            JSONArray jsonArray = new JSONArray();
            objectList = new JSONObject();
            JSONObject objectData = new JSONObject();
            // JSONObject.put with a null value removes the key, so null String fields of appBean
            // are left out of the object rather than written as null.
            objectData.put("apkId", apkId);
            objectData.put("appId", appId);
            objectData.put("pkgName", pkgName);
            objectData.put("appName", appName);
            objectData.put("versionCode", versionCode);
            objectData.put("recommendId", recommendId);
            objectData.put("source", source);
            objectData.put("channelId", channelId);
            objectData.put("dataAnalysisId", dataAnalysisId);
            objectData.put("interfaceName", interfaceName);
            objectData.put("sourceId", sourceId);

            jsonArray.put(objectData);
            objectList.put("appDatail", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String context = objectList.toString();
        // getBytes without a charset uses the platform default.
        byte[] contentInBytes = context.getBytes();
        BufferedOutputStream bos = null;
        File fre = null;
        try {
            fre = new File(frePath);
            FileOutputStream fos = new FileOutputStream(fre);
            bos = new BufferedOutputStream(fos);
            bos.write(contentInBytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return fre;

    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and decodes it with the platform
     * default charset, keeping line breaks, unlike readFileAsString. Returns null when the file
     * cannot be opened or read. fileName is used directly as a path.
     */
    public static String readTextFile(Context context, String fileName) {
        try {
            File file = new File(fileName);
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                return new String(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // 文件列举

    /**
     * 列出目录下的文件：includeSuffixes 非空时只取这些后缀，excludeSuffixes 中的后缀除外；
     * recursive 时包括子目录。目录不存在时返回空列表
     */
    public static List<File> listFiles(String dir, String[] includeSuffixes, String[] excludeSuffixes, boolean recursive) {
        // A null dir gives an empty list, and so does a path that is a file or cannot be listed,
        // because collect stops when listFiles returns null. Files are added in the order
        // listFiles returns them, with subfolder contents added as they are reached.
        List<File> result = new ArrayList<File>();
        if (dir == null) {
            return result;
        }
        collect(new File(dir), includeSuffixes, excludeSuffixes, recursive, result);
        return result;
    }

    /**
     * Adds files only, never folders. Include is tested before exclude, so with include {".apk"}
     * and exclude {".tmp.apk"}, "a.apk" is kept and "a.tmp.apk" is dropped.
     */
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

    /**
     * Null entries are skipped and an empty array matches nothing, so an empty include array lists
     * no files while a null include lists all of them.
     */
    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String s : suffixes) {
            if (s != null && name.endsWith(s)) {
                return true;
            }
        }
        return false;
    }
}
