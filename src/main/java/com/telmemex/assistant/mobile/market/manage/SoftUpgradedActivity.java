/*
 * Screen listing installed apps for which InstalledAppUpdater knows a newer version, with a bottom
 * bar to update, pause or cancel them all. reloadData rebuilds appBeans from the installed-apps
 * map and the NoUpdateDao ignore records. Apps with a usable update come first; after a marker
 * bean (updatable = true) come apps whose ignore record is still kept. updateBottomBar walks the
 * adapter's list to total download sizes and traffic savings, then sets the bar, the footer and
 * the button text. Events from EventCenter, and messages the adapter sends through refreshHandler,
 * all funnel into one rebuild-and-redraw on the main thread. Bulk actions find download tasks by
 * the id "91MARKET_RESID_" plus resId. That id must stay identical across every method.
 */
package com.telmemex.assistant.mobile.market.manage;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.PandaSpace;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.MyAppBean;
import com.telmemex.assistant.mobile.market.bean.StatsBean;
import com.telmemex.assistant.mobile.market.cache.NoUpdateDao;
import com.telmemex.assistant.mobile.market.common.UpdateListView;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.core.FlowModeConfig;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.AppUtil;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.install.ToastUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 应用更新管理的软件更新列表界面.
 * 
 */
public class SoftUpgradedActivity extends NdAnalyticsActivity {
    /**
     * Handed to SoftUpdateAdapter when the adapter is built. reloadData clears and refills this
     * same object rather than assigning a new list, and the package-removed receiver removes
     * entries from it.
     */
    protected List<MyAppBean> appBeans = new ArrayList<MyAppBean>();
    
    private SoftUpdateAdapter updateAdapter;
    private UpdateHeaderView emptyStateHelper;
    private View footerView;
    private TextView footerText;
    private UpdateListView updateListView;
    
    /**
     * Maps a package name to its NoUpdateDao record. Records removed during buildAppBeanList's
     * first pass are the ones whose ignore no longer applies; whatever remains feeds the second
     * section of the list.
     */
    private Map<String, StatsBean> localUpdateMap = new HashMap<String, StatsBean>();
    private LayoutInflater layoutInflater;
    private LinearLayout updateBarLayout;
    private LinearLayout updateSaveLayout;
    private TextView saveSizeText;
    private Button updateAllButton;
    /**
     * Full size minus the bytes actually to be downloaded, as computed by updateBottomBar. The
     * update-all dialog reads it to report savings.
     */
    private long savableBytes = 0;
    /**
     * Read from the launching intent. When true, and FlowModeConfig.stateFlag is false, the back
     * key and the title exit through PandaSpace.activityExit instead of finish.
     */
    private boolean isFromNotify;
    private NoUpdateDao localAppManager;
    
    /**
     * The message content is ignored; any message rebuilds the list, recomputes the bar and
     * redraws. It dereferences updateAdapter, so it must not run before loadUpdateInfo has created
     * the adapter.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reloadData();
            updateBottomBar();
            updateAdapter.notifyDataSetChanged();
        }
    };
    
    /*
     * (non-Javadoc)
     * 
     * @see com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.market_title_expandlistview2);
        
        // 更新栏和省流量栏, 设置背景透明度
        updateBarLayout = (LinearLayout) findViewById(R.id.market_layout1);
        updateSaveLayout = (LinearLayout) findViewById(R.id.market_layout2);
        // Alpha 200 and 155 out of 255 make the update bar less transparent than the savings bar
        // beneath it.
        updateBarLayout.getBackground().setAlpha(200);
        updateSaveLayout.getBackground().setAlpha(155);
        
        // 显示已保存的流量
        saveSizeText = (TextView) findViewById(R.id.market_update_sava);
        
        // 更新全部按钮
        updateAllButton = (Button) findViewById(R.id.market_update_all);
        updateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two actions. While a download is running it switches to cancel
                // and opens the cancel/pause dialog; otherwise it checks the network before asking
                // to update everything.
                if (isAnyTaskDownloading()) {
                    // 如果下载中，就把按钮文字改为取消下载
                    String btnText = getString(R.string.market_soft_update_cancel);
                    updateAllButton.setText(btnText);
                    
                    showCancelAllDialog();
                } else {
                    if (!DeviceUtil.isNetworkAvailable(SoftUpgradedActivity.this)) {
                        ToastUtil.showToast(SoftUpgradedActivity.this,
                                getString(R.string.market_download_nonet_2));
                        
                        return;
                    } else {
                        showUpdateAllDialog();
                    }
                    
                }
            }
        });
        
        Button backButton = (Button) findViewById(R.id.market_nav_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
        
        TextView titleText = (TextView) findViewById(R.id.market_nav_title);
        if (null != titleText) {
            titleText.setText(R.string.market_soft_manage_updated);
        }
        
        this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.localAppManager = NoUpdateDao.getInstance(this);
        // The list is filled before loadUpdateInfo, because loadUpdateInfo ends with
        // updateBottomBar, which reads the adapter's list. The EventCenter listeners are added
        // only after the adapter exists, since refreshHandler needs it.
        reloadData();
        
        loadUpdateInfo();
        
        // 返回功能...
        bindTopTitleClick();
        
        // 将页面添加到观察者列表
        EventCenter.addListener(5, this);
        
        // 将页面添加到观察者列表
        EventCenter.addListener(2, this);
        
        // 下载应用管理器
        DownloadMgr.activate(this);
        
        // 取消通知栏通知
        cancelNotification();
        // 判断程序是否由通知栏触发
        isFromNotify = getIntent().getBooleanExtra("isFromNotify", false);
        
        // 注册包卸载广播
        registerPackageReceiver();
    }
    
    /**
     * 包卸载监听广播接收器
     */
    private BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // For ACTION_PACKAGE_REMOVED the data string has the form "package:<name>". The guard
            // requires at least one character after the prefix and a non-empty adapter list before
            // stripping the prefix.
            String pkgName = intent.getDataString();
            
            if (pkgName == null || pkgName.length() < "package:"
                    .length() + 1 || updateAdapter == null || updateAdapter.appList == null
                    || updateAdapter.appList.size() == 0) {
                return;
            }
            
            pkgName = pkgName.substring("package:".length());
            
            if (pkgName == null)
                return;
            
            // The match is found in the adapter's appList, but index i is removed from appBeans,
            // so this assumes both hold the same order. Only the first matching row is removed.
            for (int i = 0; i < updateAdapter.appList.size(); i++) {
                MyAppBean myApp = updateAdapter.appList.get(i);
                if (myApp != null && myApp.applicationInfo != null
                        && pkgName.equalsIgnoreCase(myApp.applicationInfo.packageName)) {
                    appBeans.remove(i);
                    break;
                }
            }
            
            updateAdapter.notifyDataSetChanged();
        }
    };
    
    /**
     * 注册包卸载广播
     */
    private void registerPackageReceiver() {
        // The "package" data scheme is required because package broadcasts carry a package: URI;
        // an IntentFilter without a scheme would not match them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, filter);
    }
    
    /**
     * 注销包卸载广播
     */
    private void unregisterPackageReceiver() {
        if (packageRemovedReceiver != null) {
            unregisterReceiver(packageRemovedReceiver);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Pairs with registerPackageReceiver in onCreate so the receiver does not outlive the
        // activity.
        super.onDestroy();
        unregisterPackageReceiver();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Resets the static flag on UpdateHeaderView each time the screen becomes visible.
        UpdateHeaderView.isHeaderShown = false;
    }
    
    /**
     * 通知栏取消
     */
    private void cancelNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        // Removes the status-bar notification that was posted under the id
        // R.string.market_app_stick_name.
        mNotificationManager.cancel(R.string.market_app_stick_name);
    }
    
    void loadUpdateInfo() {
        // 初始化更新列表
        
        this.updateListView = (UpdateListView) findViewById(R.id.market_scroll_tab);
        // The adapter receives refreshHandler so it can trigger the same full rebuild that events
        // use.
        this.updateAdapter = new SoftUpdateAdapter(this, refreshHandler, appBeans);
        
        // 关联页脚
        this.footerView = (LinearLayout) layoutInflater
                .inflate(R.layout.market_update_listview_footer, null);
        this.footerText = (TextView) footerView.findViewById(R.id.market_footer);
        // An empty click listener makes the footer clickable, so taps on it are absorbed and do
        // nothing.
        this.footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 页脚点击不做处理
            }
        });
        this.updateListView.addFooterView(footerView);
        this.updateAdapter.bindListView(this.updateListView);
        
        bindEmptyView(this.updateListView);
        
        updateBottomBar();
    }
    
    /**
     * 当显示无结果的时候，显示自定义的消息项
     * 
     * @param listView
     */
    public void bindEmptyView(ListView listView) {
        // The header view is added to the list's parent and registered as its empty view. It
        // starts GONE, and the observer below decides its visibility. listView.getAdapter() must
        // already be non-null here, so this runs after bindListView.
        emptyStateHelper = new UpdateHeaderView(this, this.updateListView);
        
        View emptyView = emptyStateHelper.createHeaderView();
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        
        listView.setEmptyView(emptyView);
        
        ((ViewGroup) listView.getParent()).requestChildFocus(listView, emptyView);
        
        listView.getAdapter()
                .registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updateEmptyViewVisibility(listView);
                        super.onChanged();
                    }
                    
                    @Override
                    public void onInvalidated() {
                        updateEmptyViewVisibility(listView);
                        super.onInvalidated();
                    }
                });
        
    }
    
    /**
     * Update the visibility of the empty or list views
     * 
     * @param listView
     */
    private void updateEmptyViewVisibility(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        View empty = listView.getEmptyView();
        
        // With a footer attached, the ListView returns a wrapping adapter whose isEmpty ignores
        // footers. The empty view therefore appears whenever there are no app rows, even though
        // the footer remains.
        if (adapter == null || adapter.isEmpty()) {
            if (empty != null) {
                empty.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            if (empty != null)
                empty.setVisibility(View.GONE);
        }
    }
    
    /**
     * When the installed-apps map is non-empty, ignore records for packages missing from it are
     * deleted. An empty map deletes nothing, so records survive while update data is not loaded.
     */
    private void loadUpdateList() {
        this.appBeans.clear();
        localUpdateMap.clear();
        
        final List<StatsBean> localUpdApps = localAppManager.queryAll();
        if (null != localUpdApps) {
            Iterator<StatsBean> iterator = localUpdApps.iterator();
            
            while (iterator.hasNext()) {
                StatsBean localInfo = (StatsBean) iterator.next();
                
                if (!InstalledAppUpdater.getInstalledApps().isEmpty()
                        && !InstalledAppUpdater.getInstalledApps().containsKey(localInfo.getTitle())) {
                    localAppManager.deleteRecord(localInfo.getTitle());
                } else {
                    localUpdateMap.put(localInfo.getTitle(), localInfo);
                }
            }
        }
        
        buildAppBeanList();
    }
    
    /**
     * 构建应用Bean对象List
     */
    private void buildAppBeanList() {
        // First section. Every app in the update map becomes a row unless an ignore record
        // suppresses it. channel and size both take the signature field, which updateBottomBar
        // parses as a byte size, and downloadCount carries the server version code.
        for (Map.Entry<String, ApkBean> appEntity : InstalledAppUpdater.getInstalledApps()
                .entrySet()) {
            ApkBean apk = appEntity.getValue();
            MyAppBean bean = new MyAppBean();
            bean.downloadUrl = apk.apkUrl; // 下载地址
            bean.desc = apk.versionName; // 版本名称
            bean.downloadCount = apk.versionCode; // 版本号
            bean.name = apk.appName; // 应用名称
            bean.channel = apk.signature; // 长度
            bean.size = apk.signature; // 长度
            bean.resId = apk.appId; // 应用ID
            bean.category = apk.tag; // 标签
            bean.packageName = apk.pkgName; // 包名
            bean.label = apk.apkDesc; // 描述
            bean.type = apk.fromType; // 来源
            bean.iconUrl = apk.iconUrl; // 图标地址
            
            StatsBean l = localUpdateMap.get(apk.pkgName);
            if (null != l) {
                // Say a record has ordering 0 and position 12. If the server versionCode is 15,
                // then 15 > 12: the record leaves the map and the app is listed here. If the
                // server versionCode is 12, the row is skipped and the record stays for the second
                // section. Ordering 1 always skips.
                int ignoreFlag = l.getOrdering(); // 忽略标志
                int localUpdVer = l.getPosition(); // 忽略版本号
                
                // 忽略更新, 或服务器版本不高于被忽略的版本
                if (ignoreFlag == 1 || bean.downloadCount <= localUpdVer) {
                    continue;
                }
                
                // 服务器有更高版本, 不再忽略
                localUpdateMap.remove(apk.pkgName);
            }
            
            PackageInfo packageInfo = PackageFilter.getPackageInfoSafe(bean.packageName,
                    getPackageManager());
            
            // Only packages still installed on the device are listed. installed = false marks a
            // row that bulk actions and the size totals include, and appId receives the installed
            // versionCode.
            if (packageInfo != null) {
            
                bean.installed = false;
                
                // 更新信息
                bean.applicationInfo = packageInfo.applicationInfo;
                bean.versionName = packageInfo.versionName; // 已安装的版本名称
                bean.appId = packageInfo.versionCode;
                
                appBeans.add(bean);
            }
        }
        
        // A marker bean with updatable = true separates the sections. Bulk actions, the totals and
        // the download check skip beans with updatable or installed set, so the marker and the
        // second-section rows never take part in them.
        if (localUpdateMap.size() > 0) {
            /*** 第二部分 已经安装的应用, 并且没有开启忽略更新,并且有更高版本 - ***/
            MyAppBean updatableListHeader = new MyAppBean();
            updatableListHeader.updatable = true;
            appBeans.add(updatableListHeader);
            
            Iterator<String> iterator = localUpdateMap.keySet().iterator();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                StatsBean l = localUpdateMap.get(key);
                final String pkgName = l.getTitle();
                
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager()
                            .getPackageInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // Packages uninstalled since the record was saved are silently left out.
                    continue;
                }
                
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                
                // A null result means the package is not offered for update or not selected;
                // buildBeanForPackage has already deleted its record in that case.
                MyAppBean bean2 = buildBeanForPackage(appInfo.packageName);
                
                if (bean2 != null) {
                    bean2.installed = true;
                    bean2.packageName = l.getTitle();
                    bean2.applicationInfo = appInfo;
                    bean2.versionName = packageInfo.versionName; // 已安装的版本名称
                    bean2.appId = l.getCount();
                    
                    // 获取apk的相关信息
                    ApkBean apk = AppUtil.findApp(this, bean2.packageName);
                    
                    // When AppUtil.findApp finds the package, its size, ApplicationInfo and
                    // version values replace the ones taken from PackageManager just above.
                    if (null != apk) {
                        bean2.size = apk.signature; // 长度
                        bean2.applicationInfo = apk.packageInfo.applicationInfo;
                        bean2.versionName = apk.versionName; // 已安装的版本名称
                        bean2.appId = apk.versionCode;
                    }
                    
                    appBeans.add(bean2);
                }
            }
        }
    }
    
    /**
     * 更新底部显示信息
     */
    private void updateBottomBar() {
        // Only first-section rows count. A row is excluded if DownloadFileLocator.locate returns
        // any file for it, or if a download task with its id already exists.
        Map<String, ApkBean> installedApps = InstalledAppUpdater.getInstalledApps();
        List<MyAppBean> appBeans = updateAdapter.getAppList();
        int size = appBeans.size();
        long can2SaveBytes = 0;
        long saveBytes = 0;
        
        for (int i = 0; i < size; i++) {
            MyAppBean appBean = appBeans.get(i);
            
            File file = DownloadFileLocator.locate(appBean.name, appBean.desc,
                    appBean.resId);
            if (appBean.updatable || appBean.installed) {
                continue;
            } else if (file != null) {
                continue;
            }
            
            // Same task-id format as isAnyTaskDownloading, startDownload, pauseAllDownloads and
            // cancelAllDownloads; changing it in one place breaks the lookups in the others.
            String taskId = "91MARKET_RESID_" + appBean.resId;
            DownloadTask task = ServerUtil.findTask(taskId);
            if (task != null) {
                // 已在下载队列中..不处理
                continue;
            }
            
            // 可以省掉的流量为增量包,没增量包的省掉pkgSize,有的就省去pkgSize-pathSize
            long pkgSize = FormatUtils.parseSize(appBean.channel);
            
            // 应用流量
            can2SaveBytes += pkgSize;
            
            // A non-empty savePath other than "0" on the installed entry is parsed as the patch
            // size, which replaces the full size in the bytes to download.
            if (installedApps.containsKey(appBean.packageName)) {
                ApkBean installedApp = installedApps.get(appBean.packageName);
                String deltaSize = installedApp.savePath;
                if (TextUtils.isEmpty(deltaSize) || deltaSize.equals("0")) {
                    saveBytes += pkgSize;
                } else {
                    long patchSize = FormatUtils.parseSize(deltaSize);
                    saveBytes += patchSize;
                }
            } else {
                saveBytes += pkgSize;
            }
        }
        
        // Example: two rows of 10 MB each, one with a 3 MB patch. can2SaveBytes = 20 MB and
        // saveBytes = 13 MB, so savableBytes = 7 MB. The button then shows 13 MB and the savings
        // bar shows 7 MB.
        savableBytes = can2SaveBytes - saveBytes;
        
        // size includes the marker row, so a list holding only second-section apps still shows the
        // bar. While something downloads, only the button text changes and the bars keep their
        // previous state.
        if (size > 0) {
            if (isAnyTaskDownloading()) {
                // 有下载任务,更新按钮变为"取消下载"
                String btnText = getString(R.string.market_soft_update_cancel);
                updateAllButton.setText(btnText);
            } else {
                // With nothing to save, the savings bar and the footer are hidden.
                // removeFooterView and addFooterView are each guarded by the footer count so the
                // footer is never removed or added twice.
                if (savableBytes <= 0) {
                    updateBarLayout.setVisibility(View.VISIBLE);
                    updateSaveLayout.setVisibility(View.GONE);
                    
                    if (footerView != null && updateListView.getFooterViewsCount() > 0) {
                        updateListView.removeFooterView(footerView);
                    }
                    
                    String updateText = getString(R.string.market_soft_update_all1);
                    if (can2SaveBytes > 0) {
                        String saveText2 = Formatter.formatFileSize(this, saveBytes);
                        updateText += "(" + saveText2 + ")";
                    }
                    
                    updateAllButton.setText(updateText);
                } else {
                    updateBarLayout.setVisibility(View.VISIBLE);
                    updateSaveLayout.setVisibility(View.VISIBLE);
                    
                    if (footerView != null && updateListView.getFooterViewsCount() <= 0) {
                        updateListView.addFooterView(footerView);
                    }
                    
                    String updateText = getString(R.string.market_soft_update_all1);
                    if (can2SaveBytes > 0) {
                        String saveText2 = Formatter.formatFileSize(this, saveBytes);
                        updateText += "(" + saveText2 + ")";
                    }
                    
                    updateAllButton.setText(updateText);
                    
                    // 更新已省流量文字
                    String saveText = getString(R.string.market_soft_update_sava);
                    String size2Save = Formatter.formatFileSize(this, savableBytes);
                    saveSizeText.setText(saveText + size2Save);
                }
            }
        } else {
            updateBarLayout.setVisibility(View.GONE);
            updateSaveLayout.setVisibility(View.GONE);
            
            if (footerView != null && updateListView.getFooterViewsCount() > 0) {
                updateListView.removeFooterView(footerView);
            }
        }
    }
    
    /**
     * 是否有下载中的任务
     */
    private boolean isAnyTaskDownloading() {
        // Rows with an existing downloaded file or an existing pending-install file are skipped.
        // The first remaining first-section row whose task is in download state 2 makes this true.
        List<MyAppBean> appBeans = updateAdapter.getAppList();
        int size = appBeans.size();
        
        for (int i = 0; i < size; i++) {
            MyAppBean appBean = appBeans.get(i);
            
            File file = DownloadFileLocator.locate(appBean.name, appBean.desc,
                    appBean.resId);
            File pendingFile = AppInstaller.getPendingFile(appBean.packageName);
            if (appBean.updatable || appBean.installed) {
                continue;
            } else if (file != null && file.exists()) {
                continue;
            } else if (pendingFile != null && pendingFile.exists()) {
                continue;
            }
            
            String taskId = "91MARKET_RESID_" + appBean.resId;
            DownloadTask task = ServerUtil.findTask(taskId);
            
            // 必须是正在下载中的任务
            if (task != null && task.getDownloadState() == 2)
                return true;
        }
        
        return false;
    }
    
    /**
     * 更新全部
     */
    private void showUpdateAllDialog() {
        new CustomDialog.Builder(this)
                .setShowCloseButton(true)
                .setTitleRes(R.string.market_app_name)
                .setMessageRes(R.string.market_soft_update_all_tip)
                .setCancelable(false)
                .setPositiveButton(R.string.market_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // savableBytes is read before startUpdateAll, because that method ends in
                        // updateBottomBar. Rows that now have tasks are skipped there, so the
                        // value is recomputed, usually to 0, before the toast could use it.
                        long saveSize = savableBytes;
                        
                        dialog.dismiss();
                        
                        startUpdateAll();
                        
                        if (saveSize != 0) {
                            ToastUtil.showToast(SoftUpgradedActivity.this,
                                    getString(R.string.market_smart_save_size,
                                            Formatter.formatFileSize(SoftUpgradedActivity.this, saveSize)));
                        }
                    }
                })
                .setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                
                .create().show();
    }
    
    /**
     * 取消下载
     */
    private void showCancelAllDialog() {
        View.inflate(this, R.layout.market_soft_updated_dialog, null);
        
        new CustomDialog.Builder(this)
                .setTitleRes(R.string.market_app_name)
                .setMessageRes(R.string.market_soft_update_dialog_title)
                .setPositiveButton(R.string.market_soft_update_cancel_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelAllDownloads();
                    }
                })
                .setNegativeButton(R.string.market_soft_update_pause_all, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pauseAllDownloads();
                    }
                })
                .setCancelable(true).show();
    }
    
    private void startUpdateAll() {
        // isNextDone is true for the first row that reaches startDownload and false for every
        // later row. Rows whose button state is 11 are skipped and do not consume it.
        boolean isNextDone = true;
        for (int i = 0; i < updateAdapter.getAppList().size(); i++) {
            MyAppBean appBean = (MyAppBean) updateAdapter.getAppList().get(i);
            File file = DownloadFileLocator.locate(appBean.name, appBean.desc,
                    appBean.resId);
            
            if (appBean.updatable || appBean.installed) {
                continue;
            } else if (file != null) {
                continue;
            }
            
            AppBean myApp = new AppBean();
            myApp.name = appBean.name;
            myApp.versionName = appBean.desc;
            myApp.resId = appBean.resId;
            myApp.identifier = appBean.packageName;
            myApp.versionCode = String.valueOf(appBean.appId);
            int btnState = ServerUtil.getBtnState(this, myApp);
            if (btnState == 11) {
                continue;
            }
            if (btnState == 4 && isNextDone) {
                isNextDone = true;
            }
            
            startDownload(appBean, isNextDone);
            isNextDone = false;
        }
        
        // After the tasks are queued, the totals and the button are recomputed so the bar reflects
        // the new downloads.
        updateBottomBar();
        updateAdapter.notifyDataSetChanged();
        
    }
    
    private void pauseAllDownloads() {
        Log.d("lh123", "size:" + updateAdapter.getAppList().size());
        // Pauses the task of each first-section row that has one; rows without a task are left
        // alone.
        for (int i = 0; i < updateAdapter.getAppList().size(); i++) {
            MyAppBean appBean = (MyAppBean) updateAdapter.getAppList().get(i);
            
            if (appBean.updatable || appBean.installed) {
                continue;
            }
            String taskId = "91MARKET_RESID_" + appBean.resId;
            DownloadTask task = ServerUtil.findTask(taskId);
            if (task != null) {
                Log.d("lh123", ">>>>>>>>>> i <<<<<<<<<< " + i);
                ServerUtil.pauseDownloadTask(this, task);
            }
        }
        
        updateBottomBar();
        updateAdapter.notifyDataSetChanged();
    }
    
    private void cancelAllDownloads() {
        // Deletes the task of each first-section row that has one through ServerUtil.deleteTask,
        // then refreshes the bar and the list.
        for (int i = 0; i < updateAdapter.getAppList().size(); i++) {
            MyAppBean appBean = (MyAppBean) updateAdapter.getAppList().get(i);
            
            if (appBean.updatable || appBean.installed) {
                continue;
            }
            
            String taskId = "91MARKET_RESID_" + appBean.resId;
            DownloadTask task = ServerUtil.findTask(taskId);
            if (task != null) {
                ServerUtil.deleteTask(this, task);
            }
        }
        
        updateBottomBar();
        updateAdapter.notifyDataSetChanged();
    }
    
    /**
     * An existing task is resumed and counts as success. Otherwise a new task is started, and
     * success means a task with that id can now be found. If AppUtil.findApp returns null, reading
     * apk.versionCode throws, the catch returns false, and no task is started.
     */
    private boolean startDownload(MyAppBean appBean, boolean download) {
        try {
            String taskId = "91MARKET_RESID_" + appBean.resId;
            DownloadTask task = ServerUtil.findTask(taskId);
            if (task != null) {
                ServerUtil.continueDownloadTask(this, task);
                return true;
            }
            
            new UrlBuilder(appBean.downloadUrl);
            
            ApkBean apk = AppUtil.findApp(this, appBean.packageName);
            String format = "{0}:{1}";
            MessageFormat
                    .format(format, appBean.packageName,
                            apk.versionCode);
            
            AppBean myApp = new AppBean();
            myApp.fillFromMyApp(appBean);
            ServerUtil.startDownloadTask(this, myApp);
            
            task = ServerUtil.findTask(taskId);
            return task != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The bar and the list are recomputed each time the screen returns to the foreground.
        super.onResume();
        
        updateBottomBar();
        updateAdapter.notifyDataSetChanged();
    }
    
    /**
     * Update data is read from file only when InstalledAppUpdater holds no pending entries, so
     * repeated rebuilds do not reload it.
     */
    void ensureConfigLoaded() {
        // 如果没有待更新列表...先加载配置
        if (InstalledAppUpdater.getPendingCount() == 0) {
            InstalledAppUpdater.loadFromFile(this);
        }
    }
    
    /**
     * 点击顶部标题返回
     */
    private void bindTopTitleClick() {
        TextView titleText = (TextView) findViewById(R.id.market_top_title);
        if (null != titleText) {
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same exit rule as the back key in onKeyDown.
                    if (isFromNotify && !FlowModeConfig.stateFlag) {
                        PandaSpace.activityExit(SoftUpgradedActivity.this);
                    } else {
                        finish();
                    }
                }
            });
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the choice between activityExit and finish
        // replaces the default behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFromNotify && !FlowModeConfig.stateFlag) {
                PandaSpace.activityExit(SoftUpgradedActivity.this);
            } else {
                finish();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 通过包名生成bean对象
     * 
     * @param packageName
     * @return
     */
    MyAppBean buildBeanForPackage(String packageName) {
        
        // Missing or unselected apps lose their ignore record and yield null. The returned bean
        // lacks packageName, size and applicationInfo, which the caller must fill in.
        ApkBean apk = InstalledAppUpdater.getInstalledApps().get(packageName);
        if (apk == null || !apk.selected) {
            NoUpdateDao.getInstance(this).deleteRecord(packageName);
            return null;
        }
        
        MyAppBean bean = new MyAppBean();
        bean.downloadUrl = apk.apkUrl; // 下载地址
        bean.desc = apk.versionName; // 版本名称
        bean.downloadCount = apk.versionCode; // 版本号
        bean.name = apk.appName; // 应用名称
        bean.channel = apk.signature; // 长度
        bean.resId = apk.appId; // 应用ID
        bean.category = apk.tag; // 标签
        bean.label = apk.apkDesc; // 描述
        return bean;
    }
    
    /**
     * Events 5 (ignore changed) and 2 (package removed) rebuild the list.
     */
    @Override
    public void onEvent(int eventType, EventCenter.Event2 data) {
        // Every event type reaches the handler. Sending a message, rather than rebuilding here,
        // runs the rebuild on the handler's thread.
        super.onEvent(eventType, data);
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * The update data is loaded first so that loadUpdateList and buildAppBeanList see the
     * installed-apps map.
     */
    private void reloadData() {
        this.ensureConfigLoaded();
        loadUpdateList();
    }
}
