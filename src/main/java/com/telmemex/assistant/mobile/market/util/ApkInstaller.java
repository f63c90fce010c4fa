/*
 * Thin entry point that hands an APK file straight to AutoInstallUtil.autoInstall.
 */
package com.telmemex.assistant.mobile.market.util;

import android.content.Context;

import java.io.File;

/**
 * 简化的安装器，启动安装
 *
 */
public class ApkInstaller {
    
    public static void install(Context context, File file) {
        AutoInstallUtil.autoInstall(context, file);
    }

}
