/*
 * Parses an APK file on disk into a PackageInfo that includes its activities, and remembers the
 * result per path in a static WeakHashMap. Only non-null results are stored, so a path that fails
 * to parse is parsed again on every call. Any exception during parsing returns null.
 */
package com.telmemex.assistant.mobile.market.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.WeakHashMap;

public class ArchiveInfoProvider
{

    /**
     * Keys are held weakly, so an entry can drop out once its path string is no longer referenced
     * elsewhere, and the next call parses again.
     */
    private static WeakHashMap<String, PackageInfo> cache = new WeakHashMap<String, PackageInfo>();

    /**
     * 根据apk路径获取apk的包信息，解析结果缓存在使用弱引用的map中
     * 
     * @param path apk的保存路径
     */
    public static PackageInfo getArchiveInfo(Context context, String path)
    {
        if (cache.containsKey(path))
        {
            Log.d("ArchiveInfoProvider", path);
            return cache.get(path);
        }
        else
        {
            try
            {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path,
                        PackageManager.GET_ACTIVITIES);
                if (info != null)
                {
                    cache.put(path, info);
                }
                return info;
            }
            catch (Exception e)
            {
                return null;
            }
        }
    }
}
