/*
 * Sets up and tears down the market app's process. When Android creates the process,
 * attachBaseContext and onCreate run in that order, configuring statistics, crash reporting,
 * screen metrics, global context and config, the ad modules, and emptying two temp directories.
 * Callers then run the static init, which loads device info, flow mode, the no-update list and
 * config, and registers the one package-change receiver kept in a static field. The exit paths
 * unwind this: release the database helper, unregister that receiver, clear package-change
 * handlers and cancel the app's notifications. Only exit and stopProcess go on to kill the
 * process.
 */
package com.telmemex.assistant.mobile.market;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.baidu.crabsdk.CrabSDK;
import com.baidu.mobstat.StatService;
import com.tencent.android.otherPush.b;
import com.telmemex.assistant.mobile.config.AppConfig;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.cache.MarketDatabaseHelper;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.DeviceInfo;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.image.BitmapCache;
import com.telmemex.assistant.mobile.market.receiver.PackageChangeReceiver;
import com.telmemex.assistant.mobile.market.support.ConfigManager;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FLAnalytics;
import com.telmemex.assistant.mobile.market.util.LauncherConfig;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;
import com.telmemex.assistant.mobile.market.util.net.ServerSetting;
import com.zensalio.ads.ZensaLioAdHelper;
import com.zensalio.ads.ZensaLioBosAd;
import com.zensalio.ads.banner.BosAd;
import com.zensalio.ads.flow.ZensaLioFlowAdHelper;

import java.io.File;
import java.io.IOException;

public class PandaSpace extends Application {

    private static BroadcastReceiver packageReceiver;

    /**
     * Any exception, including one thrown while building either path, is printed and swallowed, so
     * onCreate always goes on past the cleanup.
     */
    private void clearTmpFile() {
        try {
            File tmpSetupDir
                    = new File(StorageDir.SOFT.getTmpDir());
            clearFile(tmpSetupDir);
            File tmpSetupDir2
                    = new File(AppConstants.tempDir);
            clearFile(tmpSetupDir2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the direct entries of the directory; File.delete returns false for a non-empty
     * subdirectory, which is ignored. A missing directory is created instead, and either way its
     * mode is then set with chmod.
     */
    private void clearFile(File tmpDir) {
        if (tmpDir.exists()) {
            File[] appTmpFiles = tmpDir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory, hence
            // the null check.
            if (appTmpFiles != null && appTmpFiles.length != 0) {
                for (File f : appTmpFiles)
                    f.delete();
            }
        } else {
            tmpDir.mkdirs();
        }
        try {
            // Mode 755 gives the owner full access and everyone else read and execute access to
            // the directory.
            java.lang.Process chmod = Runtime.getRuntime().exec(new String[]{"chmod", "755", tmpDir.getAbsolutePath()});
            try {
                // The child's stdin is closed before waiting; the finally block closes its other
                // streams and destroys it even when the wait is interrupted, and the interrupt
                // flag is restored.
                chmod.getOutputStream().close();
                chmod.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                chmod.getInputStream().close();
                chmod.getErrorStream().close();
                chmod.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The process is stopped only when no download is pending (countPending of 0 or less);
     * otherwise just the activity finishes and the process keeps running for the downloads.
     */
    public static void exit(Activity activity) {
        FlowModeConfig.stateFlag = false;
        activity.finish();
        if (DownloadMgr.countPending() <= 0) {
            DownloadMgr.deactivate(activity);
            stopProcess(activity);
        }
    }

    public static void activityExit(Activity activity) {
        activity.finish();
    }

    /**
     * The kill comes last because nothing after it runs. Called from exit, the context is an
     * activity, so the application-context check in unregisterReceiver fails and the receiver
     * stays registered until the kill.
     */
    public static void stopProcess(Context context) {
        //close Helper gracefully
        MarketDatabaseHelper.getInstance(context).releaseInstance();
        unregisterReceiver(context);
        PackageChangeReceiver.clearHandlers();
        cancelNofity(context);
        Process.killProcess(Process.myPid());
    }

    /**
     * Same cleanup as stopProcess without the kill, passing the application context so the
     * receiver really is dropped; a later init registers it again.
     */
    public static void stopProcessFromOuter(Context context) {
        //close Helper gracefully
        MarketDatabaseHelper.getInstance(context).releaseInstance();
        unregisterReceiver(context.getApplicationContext());
        PackageChangeReceiver.clearHandlers();
        cancelNofity(context);
    }

    /**
     * The notification ids are string resource ids, so those two notifications must be posted with
     * the same ids to be removed here.
     */
    public static void cancelNofity(Context context) {
        NotificationManager notiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notiManager.cancel(R.string.market_app_stick_name);
        notiManager.cancel(R.string.market_app_name);
    }

    /**
     * Registered once, on the application context, however often init runs.
     */
    public static void registerReceiver(Context context) {
        if (packageReceiver != null) {
            return;
        }
        packageReceiver = new PackageChangeReceiver();
        IntentFilter rcvFilter = new IntentFilter();
        rcvFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, and a filter without a matching data
        // scheme would never receive them.
        rcvFilter.addDataScheme("package");
        rcvFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        context.getApplicationContext().registerReceiver(packageReceiver, rcvFilter);
    }

    /**
     * Only a call with the application context, which registered it, drops the receiver: a page's call leaves it to the lists.
     */
    public static void unregisterReceiver(Context context) {
        try {
            if (null != packageReceiver && context == context.getApplicationContext()) {
                BroadcastReceiver receiver = packageReceiver;
                // The field is cleared before unregistering, so even if unregistering throws, a
                // later registerReceiver creates and registers a new receiver.
                packageReceiver = null;
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads are deactivated first, then the process-level cleanup runs without killing the
     * process.
     */
    public static void reset(Context context) {
        DownloadMgr.deactivate(context);
        stopProcessFromOuter(context);
    }

    @Override
    public void onCreate() {
        ServerSetting.install();
        StatService.setDebugOn(false);
        StatService.setAppKey("YOUR_STAT_APP_KEY");
        StatService.setStartType(true);
        StatService.autoTrace(this);
        super.onCreate();
        Log.i("QZS", "Application onCreate: ExternalStorageDirectory:" + Environment.getExternalStorageDirectory());
        BitmapCache.setCacheDir(AppConstants.cacheDir);
        ScreenUtil.initScreenSize(this);
        // The temp directories are emptied on every process start, after the cache directory and
        // screen size have been set.
        clearTmpFile();

        LauncherConfig.setLauncherPackage(getPackageName());
        //apply app global context
        AppGlobals.setAppContext(this);
        //initialize global config
        AppConfig.init(this);
        FLAnalytics.init(this);

        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        // The ad modules start the shared plug-in framework.
        ZensaLioAdHelper.init(this, "YOUR_AD_APP_ID", "YOUR_AD_APP_KEY", "YOUR_AD_BLOCK_ID", "", false);
        ZensaLioFlowAdHelper.init(this, "YOUR_AD_APP_ID", "YOUR_AD_APP_KEY", "YOUR_AD_BLOCK_ID", "", false);
        ZensaLioBosAd.init(this, "", "YOUR_AD_APP_ID", "YOUR_AD_APP_KEY", BosAd.MODE_ONLINE);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The superclass call must come first so the base context is attached. MultiDex.install
        // runs here, before onCreate, so classes in secondary dex files load in later startup
        // code.
        super.attachBaseContext(base);
        b.a(base);
        MultiDex.install(this);

    }

    /**
     * Not called from onCreate. Repeated calls register the receiver only once.
     */
    public static void init(Context context) {
        DeviceInfo.init(context);
        registerReceiver(context);
        FlowModeConfig.init(context);
        NoUpdateDao.getInstance(context).refreshAsync(context);
        ConfigManager.load(context);
    }

    public static void requestUpdateData(Context context,
                                         boolean broadcastMode, String from) {
        // The static origin and broadcast mode are set before the asynchronous refresh starts, so
        // that refresh reads the values from this call.
        DeviceInfo.updateFrom = from;
        DeviceInfo.init(context);
        InstalledAppUpdater.setBroadcastMode(broadcastMode);
        InstalledAppUpdater.refreshAsync(context);
    }
}
