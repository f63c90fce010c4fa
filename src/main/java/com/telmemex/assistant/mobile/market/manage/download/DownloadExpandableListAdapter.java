/*
 * Fills a two-group expandable list. Group 0 holds the live download tasks from DownloadMgr, and
 * group 1 holds finished APK files scanned from the apps directory. refreshData rebuilds both
 * lists; it runs in the constructor, on each EventCenter event of types 4, 1 and 2, and when a
 * task listener reports state 4. Tapping a child stores its key in one of two AdapterFilter
 * objects, and getChildView opens the manage menu only on the row whose key matches. Rows bind
 * buttons that start, pause, install, launch, uninstall or delete, and deleteSoft dispatches event
 * 4, which this adapter also listens for.
 */
package com.telmemex.assistant.mobile.market.manage.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.customdialog.CustomDialog;
import com.telmemex.assistant.mobile.market.bean.StorageDir;
import com.telmemex.assistant.mobile.market.cache.ArchiveInfoProvider;
import com.telmemex.assistant.mobile.market.core.EventCenter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.download.DownloadCache;
import com.telmemex.assistant.mobile.market.download.DownloadFileLocator;
import com.telmemex.assistant.mobile.market.download.DownloadMgr;
import com.telmemex.assistant.mobile.market.download.DownloadStateText;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.download.DownloadTaskListener;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.manage.AdapterFilter;
import com.telmemex.assistant.mobile.market.support.DownloadDialogs;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.Logger;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * “下载管理” Adapter
 * 
 */
public class DownloadExpandableListAdapter extends BaseExpandableListAdapter implements EventCenter.EventListener2{

    // 待下载列表
    List<DownloadTask> downloadingTasks = new ArrayList<DownloadTask>();

    /**
     * One bean per APK found by loadSoftBeans; refreshData clears and refills it, and deleteSoft
     * removes single entries.
     */
    private List<SoftBean> finishedBeans = new ArrayList<SoftBean>();

    /**
     * Log tag used only by the debug line in getChildView.
     */
    String TAG = "DownloadActivity";
    
    Context context;
    /**
     * Holds exactly two titles, so getGroupCount is 2: index 0 is the downloading group and index
     * 1 the finished group.
     */
    private String[] groupTitles;

    /**
     * Set to 1 in the constructor and passed to DownloadFileLocator.getFiles on each refresh.
     */
    private int fileType;

    private int manageTitleResId;

    /**
     * Opaque gray in ARGB, applied to buttons shown in a disabled, busy state.
     */
    private static int grayColor = 0xff999999;
    
    /**
     * Set on each refresh to the number of files getFiles returns, or 0 when it returns null.
     */
    private int cacheFileCount;


    /**
     * Returns the group's title string, not a data object.
     */
    public Object getGroup(int groupPosition) {
        return getGroupTitle(groupPosition);
    }
    
    LayoutInflater inflater;


    /**
     * The filters are created after refreshData has run. No list view is attached until
     * setupListView, so getChildView, which reads the filters, cannot run before they exist.
     */
    public DownloadExpandableListAdapter(Context context) {
        this.context = context;
        groupTitles = new String[] {
                context.getString(R.string.market_download_menu_downloading),
                context.getString(R.string.market_download_menu_finished) };
        fileType = 1;
        manageTitleResId = R.string.market_download_label_manageDownloadApp;
        cacheFileCount = 0;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refreshData();
        
        // Registers for event types 4, 1 and 2. Each of them reaches onEvent, which ignores the
        // type and rebuilds both lists.
        EventCenter.addListener(4, this);
        EventCenter.addListener(1, this);
        EventCenter.addListener(2, this);
        
        checkedDownloads = new AdapterFilter();
        checkedFinished = new AdapterFilter();

    }

    /**
     * Appends to finishedBeans without clearing it, so callers clear it first, as refreshData
     * does.
     */
    private void loadSoftBeans() {
        String appsDir = StorageDir.SOFT.getAppsDir();
        List<File> apks = FileUtils.listFiles(appsDir, new String[]{".apk",".APK"}, null, true);
        for (File file : apks) {
            SoftBean sb = new SoftBean();
            String shortName = file.getName();
            // If the archive cannot be read, packageName stays "" and versionCode stays 0, and
            // these defaults go on to the installed check below.
            PackageInfo pkgInfo = ArchiveInfoProvider.getArchiveInfo(context, file.getAbsolutePath());
            if (pkgInfo != null) {
                sb.packageName = pkgInfo.packageName;
                sb.versionName = pkgInfo.versionName;
                sb.versionCode = pkgInfo.versionCode;
            } 
            sb.installed = AppInstaller.isPackageVersion(context, sb.packageName, sb.versionCode);
            // installedFlags maps a package name to a file path. While the package is marked
            // there, the display name is parsed from that file's name instead of the scanned one.
            if (sb.packageName != null && AppInstaller.installedFlags.containsKey(sb.packageName) ) {
                String installingFile = AppInstaller.installedFlags.get(sb.packageName);
                shortName = new File(installingFile).getName();
            }
            // With no package info, versionName also stays "", so the version label shows an empty
            // value.
            sb.appName = parseSoftName(shortName);
            sb.fileSize = file.length();
            sb.filePath = file.getAbsolutePath();
            finishedBeans.add(sb);
        }
    }


    /**
     * Splits the whole string on "_" and returns the middle part only when there are exactly three
     * parts: "Foo_1.2_3.apk" gives "1.2", while "Foo.apk" or "A_B_C_D.apk" give null. It is called
     * with the path stored in installedFlags, so underscores in directory names change the count.
     */
    private String parseVersion(String shortName) {
        String[] versionNames = shortName.split("_");
        if (versionNames.length == 3) {
            return versionNames[1];
        }
        return null;
    }


    /**
     * An underscore after index 0 keeps the text before the first underscore ("Foo_1.2_3.apk"
     * gives "Foo"). Otherwise the text after the last dot is cut off ("Foo.apk" or "_Foo.apk" keep
     * "Foo" or "_Foo"). A name with neither makes substring throw.
     */
    private String parseSoftName(String shortName) {
        if (shortName.lastIndexOf("_") > 0) {
            return shortName.substring(0, shortName.indexOf("_"));
        } else {
            return shortName.substring(0, shortName.lastIndexOf("."));
        }
    }


    /**
     * Every registered event type causes the same full rebuild.
     */
    @Override
    public void onEvent(int type, EventCenter.Event2 event) {
        refreshData();
    }
    
    /**
     * Rebuilds the finished list from disk, takes the current task list from DownloadMgr by
     * reference, and redraws.
     */
    void refreshData() {
        finishedBeans.clear();
        File[] files = DownloadFileLocator.getFiles(fileType);
        if (files == null) {
            cacheFileCount = 0;
        } else {
            cacheFileCount = files.length;
        }
        downloadingTasks = DownloadMgr.getTasks();
        loadSoftBeans();
        notifyDataSetChanged();
    }

    /**
     * Both groups are expanded up front, matching the two titles. A child tap stores that row's
     * key as the selection: the resId for a download, the appName for a finished file. The redraw
     * then moves the manage menu to that row.
     */
    public void setupListView(ExpandableListView exlv) {
        exlv.setAdapter(this);
        exlv.setGroupIndicator(null);
        exlv.expandGroup(0);
        exlv.expandGroup(1);
        exlv.setAddStatesFromChildren(true);
        exlv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView arg0, View v, 
                    int groupPosition, int childPosition, long id) {
                // Returning false below leaves ExpandableListView's default click handling in
                // place.
                if (groupPosition == 0) {
                    final DownloadTask task = (DownloadTask) getChild(groupPosition, childPosition);
                    if (task == null) {
                        return false;
                    }
                    checkedDownloads.setFilter(task.getResId());
                    notifyDataSetChanged();
                } else {
                    final SoftBean soft = (SoftBean) getChild(groupPosition, childPosition);
                    if (soft == null) {
                        return false;
                    }
                    checkedFinished.setFilter(soft.appName);
                    notifyDataSetChanged();
                }
                return false;
            }

        });
        
    }


    /**
     * Any group other than 0 is read from the finished list, and List.get throws for an
     * out-of-range child.
     */
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            return downloadingTasks.get(childPosition);
        }
        return finishedBeans.get(childPosition);
    }

    
    /**
     * The child id is its position within the group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    
    /**
     * Group 0 counts tasks; any other group counts finished beans.
     */
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0? downloadingTasks.size() : finishedBeans.size();
    }

    
    /**
     * Binds one row. Downloads show progress and state buttons; finished files show version, size
     * and install, run or uninstall buttons. Each branch reuses convertView only if its tag names
     * the same item.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        View view = convertView;
        // Any exception is printed and the view is returned as far as it was bound. It is null if
        // the failure came before inflation.
        try {
            if (groupPosition == 0) { // group 0: 正在下载
                final DownloadTask task = downloadingTasks.get(childPosition);
                Logger.debug(TAG, "getChildView,groupPosition:" + groupPosition + ",childPosition:" + childPosition);
                
                // A recycled view that belonged to a different task is thrown away and a new row
                // is inflated, so a row view and its cached icon loader only ever serve one task.
                if (view == null){
                    view = (LinearLayout) inflater.inflate(R.layout.market_manage_downloading_item, null);
                    
                } else if (view.getTag() == null || !task.getResId().equals(view.getTag())) {
                    view = (LinearLayout) inflater.inflate(R.layout.market_manage_downloading_item, null);
                }
                // The tag records which task owns this view for the reuse check on the next bind.
                view.setTag(task.getResId());

                TextView nameView = (TextView) view.findViewById(R.id.market_download_name);
                final ProgressBar itemProgressBar = (ProgressBar) view
                        .findViewById(R.id.market_download_progress_bar);
                final TextView itemProgressText = (TextView) view
                        .findViewById(R.id.market_download_progress_text);

                final TextView remainTime = (TextView) view
                        .findViewById(R.id.market_download_remaintime_text);

                final TextView itemStateView = (TextView) view.findViewById(R.id.market_download_status);

                // 小提示
                final TextView itemMessageView = (TextView) view.findViewById(R.id.market_download_tip);
                View menuView = view.findViewById(R.id.market_menu);
                
                // 图标
                ViewImageLoader iconLoader;
                // The icon loader is cached on the name view's tag and created once per inflated
                // view. It then loads the icon URL on every bind, so a new view loads it twice.
                if (nameView.getTag() != null) {
                    iconLoader = (ViewImageLoader) nameView.getTag();
                } else {
                    ImageView iconView = (ImageView) view.findViewById(R.id.market_icon);
                    iconLoader = new ViewImageLoader(context, iconView,
                            R.drawable.market_icon_default);
                    iconLoader.loadUrl(context, task.getIcon());
                    nameView.setTag(iconLoader);
                }
                iconLoader.setPlaceholderRes(R.drawable.market_icon_default);
                iconLoader.loadUrl(context, task.getIcon());

                // State is read once for the text branches. The enabled flag and color are reset
                // next because a reused view may still carry the disabled gray look from an
                // earlier bind.
                int state = task.getDownloadState();
                // 状态还原为默认
                itemStateView.setEnabled(true);
                itemStateView.setTextColor(Color.BLACK);

                // 预计时间
                remainTime.setText("");
                // The remaining-time text is shown only in state 2, where it is filled from
                // task.remainTime.
                remainTime.setVisibility(View.INVISIBLE);
                // A finished task hides the progress bar and shows its state text in red. The
                // button reads installing, disabled and gray while the task identifier is in
                // installedFlags, and shows the error label otherwise.
                if (task.isFinished()) {
                    itemMessageView.setVisibility(View.VISIBLE);
                    itemMessageView.setTextColor(Color.RED);
                    itemProgressBar.setVisibility(View.GONE);
                    itemMessageView.setText(DownloadStateText.stateText(context, task.getDownloadState()));
                    // 判断是否正在安装中
                    if (AppInstaller.installedFlags.containsKey(task.getIdentifier())) {
                        itemStateView.setText(R.string.market_common_installing);
                        itemStateView.setEnabled(false);
                        itemStateView.setTextColor(grayColor);
                    } else {
                        itemStateView.setText(R.string.market_download_status_error);
                    }
                } else {
                    itemMessageView.setTextColor(Color.BLACK);
                    itemMessageView.setVisibility(View.VISIBLE);
                    itemProgressBar.setVisibility(View.VISIBLE);
                    // States 9 and 10 disable the state button in gray. States 3 and 2 keep it
                    // active with resume or pause, and any other state shows DownloadStateText
                    // with the message hidden.
                    if (state == 9) {
                        itemStateView.setText(R.string.market_common_upgradeing);
                        itemStateView.setEnabled(false);
                        itemStateView.setTextColor(grayColor);
                    } else if (state == 10) {
                        itemMessageView.setText(R.string.market_common_upgradeing);
                        itemStateView.setText(R.string.market_state_paused);
                        itemStateView.setEnabled(false);
                        itemStateView.setTextColor(grayColor);
                    } else if (state == 3) { // 已暂停
                        itemMessageView.setText(R.string.market_download_tip_pause);
                        itemStateView.setText(R.string.market_download_manage_resume);
                    }  else if (state == 2) { // 下载中
                        itemMessageView.setText(task.speed);
                        remainTime.setText(task.remainTime);
                        remainTime.setVisibility(View.VISIBLE);
                        itemStateView.setText(R.string.market_download_manage_pause);
                    } else {
                        itemMessageView.setVisibility(View.GONE);
                        itemStateView.setText(DownloadStateText.stateText(context, task
                                .getDownloadState()));
                    }
                }

                // The state is read again at click time, so the action follows the current state,
                // not the one at bind: 8 opens the retry dialog, 3, 5 and 6 start the task, 7
                // opens the no-space dialog, and any other state pauses.
                itemStateView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        final int state = task.getDownloadState();
                        if (state == 8) {
                            DownloadDialogs.showRetryDialog(context, task.getResId());
                        } else if (state == 3
                                || state == 6
                                || state == 5) {
                            task.start();
                        } else if (state == 7) {
                            DownloadDialogs.showNoSpaceDialog(context, task.getResId());
                        } else {
                            task.pause();
                        }
                    }
                });
                nameView.setText(task.getResName());
                itemProgressBar.setProgress(task.getProgress());
                // Shows the loaded and total sizes, formatted by Formatter, with the percent. For
                // example, 1 MB of 4 MB at progress 25 reads like "1.00 MB/4.00 MB(25%)".
                String showMsg = Formatter.formatFileSize(context, task.getLoadedSize()) + "/"
                        + Formatter.formatFileSize(context, task.getTotalSize()) + "("
                        + task.getProgress() + "%)";
                itemProgressText.setText(showMsg);

                // A listener is attached on every bind. State 4 triggers a full refreshData, which
                // rescans the finished files as well, while other state changes and each progress
                // tick only redraw.
                task.addListener(new DownloadTaskListener(task) {
                    public void onStateChanged(int state) {
                        if (state == 4) {
                            refreshData();
                        }
                        notifyDataSetChanged();
                    }

                    public void onProgress(int state, long k) {
                        notifyDataSetChanged();
                    }
                }, this);
                
                // 管理菜单
                if (checkedDownloads.matchesFilter(task.getResId())) {
                    // The detail button appears only for smart-type tasks and opens DetailActivity
                    // with the task identifier.
                    menuView.setVisibility(View.VISIBLE);
                    Button delBtn = (Button) menuView.findViewById(R.id.market_app_delete);
                    Button detailBtn = (Button) menuView.findViewById(R.id.market_app_detail);
                    if (!task.isSmartType()) {
                        detailBtn.setVisibility(View.GONE);
                    } else {
                        detailBtn.setVisibility(View.VISIBLE);
                        detailBtn.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View arg0) {
                                //跳转到详情页
                                Intent intent = new Intent(context, DetailActivity.class);
                                intent.putExtra("IDENTIFIER", task.getIdentifier());
                                context.startActivity(intent);
                            }
                        });
                    }
                    
                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Redraws without refreshData, so the row disappears only once the
                            // list held in downloadingTasks, obtained from DownloadMgr, no longer
                            // contains the task.
                            DownloadMgr.cancelTask(task);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    menuView.setVisibility(View.GONE);
                }
            } else { // group 1: 已下载
                // Group 1 branch: one scanned APK file per row.
                final SoftBean soft = finishedBeans.get(childPosition);
                
                // Reuse is keyed by packageName. Beans from unreadable archives all have "", so
                // their views can be reused among each other.
                if (view == null){
                    view = (LinearLayout) inflater.inflate(R.layout.market_download_show_res_item1, null);
                } else if (view.getTag() == null || !soft.packageName.equals(view.getTag())) {
                    view = (LinearLayout) inflater.inflate(R.layout.market_download_show_res_item1, null);
                }
                view.setTag(soft.packageName);

                // A new holder is built on each bind and not stored as the tag, which holds the
                // package name, so it only groups the lookups for this bind.
                final ViewHolder holder = new ViewHolder();

                // 文件
                holder.nameView = (TextView) view.findViewById(R.id.market_name);
                holder.versionView = (TextView) view.findViewById(R.id.market_version);
                holder.sizeView = (TextView) view.findViewById(R.id.market_size);
                holder.tipView = (TextView) view.findViewById(R.id.market_tip);
                // 图标
                holder.iconView = (ImageView) view.findViewById(R.id.market_icon);
                // 按钮
                holder.functionButton = (Button) view.findViewById(R.id.market_function);
                // 管理菜单中
                holder.deleteButton = (Button) view.findViewById(R.id.market_app_delete);
                holder.uninstallButton = (Button) view.findViewById(R.id.market_app_uninstall);
                holder.detailButton = (Button) view.findViewById(R.id.market_app_detail);
                holder.menuView = view.findViewById(R.id.market_menu);

                // 赋值
                holder.childPosition = childPosition;
                // The holder's positions are filled here, starting from their -1 defaults.
                holder.groupPosition = groupPosition;
                holder.nameView.setText(soft.appName);
                // The version text goes through FormatUtils.truncate with a limit of 7.
                holder.versionView.setText(context.getString(R.string.market_common_version) + ":"
                                + FormatUtils.truncate(soft.versionName, 7));
                holder.sizeView.setText(context.getString(R.string.market_common_size) + ":"
                        + Formatter.formatFileSize(context, soft.fileSize));
                // loadSoftBeans sets neither icon nor hasUpdate, so scanned rows get a null
                // drawable and a hidden tip.
                holder.iconView.setImageDrawable(soft.icon);
                if (soft.hasUpdate) {
                    holder.tipView.setVisibility(View.VISIBLE);
                } else {
                    holder.tipView.setVisibility(View.GONE);
                }
                
                /**
                 * 构造卸载按钮
                 */
                if (soft.installed) {
                    // The label reflects whether the package is in AppInstaller's uninstall map,
                    // which shows it as uninstalling and disabled.
                    holder.uninstallButton.setVisibility(View.VISIBLE);
                    if (AppInstaller.getUninstallMap().containsKey(soft.packageName)) {
                        updateUninstallButton(holder.uninstallButton, true);
                    } else {
                        updateUninstallButton(holder.uninstallButton, false);
                    }
                    
                } else {
                    holder.uninstallButton.setVisibility(View.GONE);
                }

                // An installed file turns the function button into a run button that launches the
                // package.
                if (soft.installed) {
                    holder.functionButton.setText(R.string.market_download_run);
                    holder.functionButton.setTextColor(Color.BLACK);
                    holder.functionButton.setEnabled(true);
                    holder.functionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppInstaller.launchApp(context, soft.packageName);
                        }
                    });
                } else {
                    // Not installed: the row shows installing unless both versions are known and
                    // differ. Take a flag path whose name splits as "Foo_1.2_3.apk" into "1.2"
                    // against a bean version "1.3": this is not installing, and the install button
                    // stays enabled. A flag path that does not split into three parts gives null,
                    // which counts as installing.
                    boolean installedFlag = false;
                    if (AppInstaller.installedFlags.containsKey(soft.packageName) ) {
                        String version = AppInstaller.installedFlags.get(soft.packageName);
                        version = parseVersion(version);
                        if (version != null && soft.versionName != null 
                                && !version.equals(soft.versionName)) {
                            installedFlag = false;
                        } else {
                            installedFlag = true;
                        }
                    }
                    if (installedFlag) {
                        holder.functionButton.setText(R.string.market_common_installing);
                        holder.functionButton.setTextColor(grayColor);
                        holder.functionButton.setEnabled(false);
                    } else {
                        // When hasUpdate is set, this button and the menu's delete button swap
                        // roles: this one deletes and the menu one installs.
                        if ( soft.hasUpdate ) {
                            holder.functionButton.setText(R.string.market_donwnload_manage_delete);
                        } else {
                            holder.functionButton.setText(R.string.market_common_buttom_install);
                        }
                        holder.functionButton.setTextColor(Color.BLACK);
                        holder.functionButton.setEnabled(true);
                    }
                    // The handler is attached even while the button is disabled.
                    holder.functionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (soft.hasUpdate ) {
                                confirmDelete(soft);
                            } else {
                                File file = new File(soft.filePath);
                                AppInstaller.installApk(context, file, null);
                            }
                        }
                    });
                } 

                // 管理菜单
                if (checkedFinished.matchesFilter(soft.appName)) {
                    // The menu is keyed by appName, as stored by the child click listener.
                    holder.menuView.setVisibility(View.VISIBLE);
                    if (soft.hasUpdate) {
                        holder.deleteButton.setText(R.string.market_common_buttom_install);
                    } else {
                        holder.deleteButton.setText(R.string.market_donwnload_manage_delete);
                    }
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (soft.hasUpdate ) {
                                File file = new File(soft.filePath);
                                AppInstaller.installApk(context, file, null);
                            } else {
                                confirmDelete(soft);
                            }
                        }
                    });
                    // Both callbacks update only the button that was clicked. After onUninstalled
                    // it stays disabled with the uninstalling label until the row is bound again.
                    holder.uninstallButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            final Button uninstallButton = (Button)view;
                            AppInstaller.confirmUninstall(context, soft.packageName, soft.appName, new AppInstaller.UninstallCallback() {

                                @Override
                                public void onUninstalled(String packageName) { 
                                    updateUninstallButton(uninstallButton, true);
                                }

                                @Override
                                public void onCancelled(String packageName) {
                                    updateUninstallButton(uninstallButton, false);
                                }
                                
                            });
                        }
                    });
                    // The detail button is hidden when hasUpdate is set. Otherwise it opens
                    // DetailActivity with the packageName as IDENTIFIER, where group 0 passes the
                    // task identifier.
                    if (soft.hasUpdate) {
                        holder.detailButton.setVisibility(View.GONE);
                    } else {
                        holder.detailButton.setVisibility(View.VISIBLE);
                        holder.detailButton.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View arg0) {
                                //跳转到详情页
                                Intent intent = new Intent(context, DetailActivity.class);
                                intent.putExtra("IDENTIFIER", soft.packageName);
                                context.startActivity(intent);
                            }
                        });                       
                    }
                } else {
                    holder.menuView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * true sets the uninstalling label and makes the button neither clickable nor enabled; false
     * restores the uninstall label and enables it.
     */
    private void updateUninstallButton(Button uninstallButton, boolean uninstallStatus) {
        if(uninstallStatus) {
            uninstallButton.setText(R.string.market_common_buttom_uninstalling);
        } else {
            uninstallButton.setText(R.string.market_common_buttom_uninstall);
        }
        uninstallButton.setClickable(!uninstallStatus);
        uninstallButton.setEnabled(!uninstallStatus);
    }

    /**
     * Valid only for positions 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
     */
    public String getGroupTitle(int groupPosition) {
        return groupTitles[groupPosition];
    }

    public int getGroupCount() {
        return groupTitles.length;
    }

    /**
     * Casts context to Activity, so the adapter must be built with an Activity, as
     * DownloadActivity does by passing itself.
     */
    private void confirmDelete(final SoftBean soft){
        // Skips the dialog when the activity is already finishing, since its window is going away.
        if (((Activity) context).isFinishing()){
            return;
        }
        // While the package is marked as installing, only an information dialog appears and
        // nothing is deleted.
        if (AppInstaller.installedFlags.containsKey(soft.packageName) ) {
            new CustomDialog.Builder(context)
            .setTitleRes(R.string.market_common_prompt)
            .setMessageRes(R.string.market_manage_delete_installing)
            .setPositiveButton(R.string.market_common_confirm, null)
            .create()
            .show();
        } else {
            new CustomDialog.Builder(context)
            .setTitleRes(R.string.market_common_prompt)
            .setMessageRes(R.string.market_manage_delete_confirm)
            .setPositiveButton(R.string.market_common_confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // Both branches call deleteSoft, passing soft.installed as the second
                    // argument.
                    if (soft.installed) {
                        deleteSoft(soft, true);
                    } else {
                        deleteSoft(soft, false);
                    }
                }

            }).setNegativeButton(R.string.market_common_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }

            })
            .create().show();
        }
    }


    /**
     * Deletes the APK and drops the bean and its cache entry. It then removes a sibling ".npk"
     * file with the same base name, clears the menu selection, redraws, and dispatches event 4
     * with the package name.
     */
    private void deleteSoft(final SoftBean soft, boolean isInstalled){
        String filePath = soft.filePath;
        File file = new File(filePath);
        // The result of delete is ignored; the bean is removed from the list either way.
        file.delete();
        finishedBeans.remove(soft);
        DownloadCache.forget(file);
        try {
            // "/x/Foo_1.2_3.apk" becomes "/x/Foo_1.2_3.npk". A path without a dot makes substring
            // throw, and the empty catch skips this step.
            String npk = filePath.substring(0, filePath.lastIndexOf(".")) + ".npk";
            File f = new File(npk);
            if(f != null && f.exists()) {
                f.delete();
                DownloadCache.forget(f);
            }
        } catch (Exception e1) {
        }
        // The open menu belonged to the deleted row, so the selection is cleared.
        checkedFinished.clearFilter();
        notifyDataSetChanged();
        EventCenter.StatusEvent e = new EventCenter.StatusEvent();
        e.status = soft.packageName;
        // This adapter listens for event 4, so the dispatch leads back to refreshData and a rescan
        // of the directory.
        EventCenter.dispatch(4, e);//通知状态改变
    }


    /**
     * Group headers are plain TextViews, built once and then reused through convertView. Only the
     * arrow, color and text change per bind.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        TextView textView = null;
        if (convertView == null) {
            textView = new TextView(context);
            textView.setCompoundDrawablePadding(15);
            textView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView
                    .setBackgroundResource(R.drawable.market_list_group_background);
            // setPadding takes raw pixels, so the padding is 10 px on each side whatever the
            // screen density.
            int padding = 10;
            textView.setPadding(padding, padding, padding, padding);
            textView.getPaint().setFakeBoldText(true);
        } else {
            textView = (TextView) convertView;
        }
        // The left arrow drawable follows the expanded state.
        if (isExpanded) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.market_expand_open, 0, 0, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.market_expand_close, 0, 0,
                    0);
        }
        String title = getGroupTitle(groupPosition);
        textView.setTextColor(context.getResources().getColor( R.color.market_text_appearance_h1));
        
        // The header appends the group size, for example a title followed by " (3)" for three
        // running tasks.
        String number = "";
        if (groupPosition == 0) {
            number = String.valueOf(downloadingTasks.size());
            textView.setText(title + " (" + number + ")");
            
        } else {
            number = String.valueOf(finishedBeans.size());
            textView.setText(title + " (" + number + ")");
        }

        return textView;
    }

    /**
     * Group ids equal their positions, 0 and 1.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    
    public boolean hasStableIds() {
        return true;
    }

    
    /**
     * Must stay true for child taps, which drive the manage menu, to reach the
     * OnChildClickListener.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * 
     *保存子条目的视图及其位置和组位置的类
     */
    class ViewHolder {
        TextView nameView;
        TextView versionView;
        TextView sizeView;
        TextView tipView;
        ImageView iconView;
        View menuView;
        Button functionButton;
        Button deleteButton;
        Button uninstallButton;
        Button detailButton;
        /**
         * Both positions stay -1 until getChildView fills them.
         */
        int groupPosition = -1;
        int childPosition = -1;
    }

    /**
     * Track which row's manage menu is open: downloads are keyed by resId and finished files by
     * appName. deleteSoft clears checkedFinished.
     */
    AdapterFilter checkedDownloads;
    AdapterFilter checkedFinished;

    
    /**
     * Parceling writes six fields in a fixed order. installed, icon and hasUpdate are not written,
     * so a bean read back has false, null and false for them.
     */
    static class SoftBean implements Parcelable, Serializable {
        public boolean installed = false;
        public String packageName = "";
        String appName = "";
        String versionName = "";
        int versionCode = 0;
        String filePath;
        long fileSize;
        Drawable icon;
        boolean hasUpdate = false;

        /**
         * The write order here must match readSoftBean field for field, or values land in the
         * wrong fields.
         */
        public void writeToParcel(Parcel parcel, int arg1) {
            parcel.writeString(packageName);
            parcel.writeString(appName);
            parcel.writeString(versionName);
            parcel.writeInt(versionCode);
            parcel.writeString(filePath);
            parcel.writeLong(fileSize);
        }
                
        public static final Parcelable.Creator<SoftBean> CREATOR = new Parcelable.Creator<SoftBean>() {
            @Override
            public SoftBean createFromParcel(Parcel source) {
                return readSoftBean(source);
            }
            @Override
            public SoftBean[] newArray(int size) {
                return newSoftBeanArray(size);
            }
            // Reads the fields in the same order writeToParcel writes them.
            public SoftBean readSoftBean(Parcel parcel) {
                SoftBean softBean = new SoftBean();
                softBean.packageName = parcel.readString();
                softBean.appName = parcel.readString();
                softBean.versionName = parcel.readString();
                softBean.versionCode = parcel.readInt();
                softBean.filePath = parcel.readString();
                softBean.fileSize = parcel.readLong();
                return softBean;
            }
            public SoftBean[] newSoftBeanArray(int size) {
                return new SoftBean[size];
            }
        };
        /**
         * Returns 0 because none of the written fields holds a file descriptor.
         */
        @Override
        public int describeContents() {
            return 0;
        }
 
    }

}
