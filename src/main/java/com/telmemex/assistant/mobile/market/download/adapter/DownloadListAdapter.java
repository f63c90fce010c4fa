/*
 * Shows the download manager list and runs each row's action. Rows come from a DownloadTaskList:
 * types 0 and 1 hold DownloadTask objects under running and finished headers, and type 2 holds
 * recommended AppBean objects. getView inflates one of two layouts per type, caches the views in a
 * ViewHolder, and binds the status label, progress, description and icon. A tap on the status
 * label reaches onItemAction through the holder's position, which pauses, continues, retries or
 * installs a task, or starts a download for a recommendation. Task listeners and edit-mode check
 * boxes redraw the list through notifyDataSetChanged and record choices in the SelectionListener.
 */
package com.telmemex.assistant.mobile.market.download.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.core.AppConstants;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.download.DownloadTask;
import com.telmemex.assistant.mobile.market.download.DownloadTaskListener;
import com.telmemex.assistant.mobile.market.image.FileImageSource;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.AppGlobals;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.util.install.DeviceUtil;
import com.telmemex.assistant.mobile.market.util.net.UrlBuilder;
import com.telmemex.assistant.mobile.market.support.PurchaseHelper;

import java.io.File;

public class DownloadListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * 上下文环境
     */
    private Context context;

    /**
     * Gives the item types, counts, items and header flags for every row; it is reloaded at
     * construction, after a recommendation starts downloading, and when a task reaches state 4.
     */
    private DownloadTaskList dataSource;

    /**
     * When true, getCount passes false to the source, and getView hides the status label and shows
     * a check box; rows only change on their next bind.
     */
    public boolean editMode = false;

    /**
     * Must be set before any row is bound in edit mode, because getView and the check box click
     * call it with no null check.
     */
    public SelectionListener selectionListener;

    public DownloadListAdapter(Context context, DownloadTaskList dataSource) {
        this.context = context;
        this.dataSource = dataSource;
        inflater = LayoutInflater.from(context);
        // Loads the source here so counts and types are ready before the list first calls
        // getCount.
        dataSource.reload();
    }

    @Override
    public int getItemViewType(int position) {
        return dataSource.getItemType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemType returns, since the ListView recycles convertViews per
        // type and getView relies on getting a view of the matching layout.
        return dataSource.getTypeCount();
    }

    @Override
    public int getCount() {
        // The negation of editMode goes to the source, so the source decides how the row count
        // differs between normal and edit mode.
        return dataSource.getCount(!editMode);
    }

    @Override
    public Object getItem(int position) {
        return dataSource.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable across a reload of the source.
        return position;
    }

    // 下载状态：0~2 下载中，3 已暂停，4 已完成，5~8 未下载或失败
    private String statusText(int downloadState) {
        // Any state outside 0 to 8 leaves the label empty.
        String text = "";
        switch (downloadState) {
            case 0:
            case 1:
            case 2:
                text = "暂停";
                break;
            case 3:
                text = "继续";
                break;
            case 4:
                text = "安装";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                text = "下载";
                break;

        }
        return text;
    }

    /**
     * States 0 to 2 (the pause action) get the darker colour, states 3 to 8 get the accent colour,
     * and any other state stays black.
     */
    private int statusColor(int downloadState) {
        int color = Color.BLACK;
        switch (downloadState) {
            case 0:
            case 1:
            case 2:
                color = Color.parseColor("#181818");
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                color = Color.parseColor("#3281ff");
                break;
        }
        return color;
    }

    /**
     * Runs the action for the status label. States 0~2 pause, 3 continues, 4 installs the finished
     * file, and 5~8 retry. A recommendation row (type 2) starts a fresh download.
     */
    private void onItemAction(int position){
        // The row type decides what getItem returns, so the casts below depend on types 0 and 1
        // being tasks and type 2 being an AppBean.
        int viewType = dataSource.getItemType(position);
        if(viewType == 0 || viewType == 1){
            DownloadTask task = (DownloadTask)dataSource.getItem(position);

            if (task.downloadState == 0 || task.downloadState == 1 || task.downloadState == 2) {
                ServerUtil.pauseDownloadTask(AppGlobals.getAppContext(), task);
            } else if (task.downloadState == 3) {
                ServerUtil.continueDownloadTask(AppGlobals.getAppContext(), task);
            } else if (task.downloadState == 4) {
                AppInstaller.installApk(AppGlobals.getAppContext(), new File(task.filePath), null);
            } else if (task.downloadState == 5 || task.downloadState == 6 || task.downloadState == 7 || task.downloadState == 8) {
                // A retry happens only with a network connection; without one, only a short toast
                // is shown and the task is left as it is.
                if (DeviceUtil.isNetworkAvailable(context)) {
                    ServerUtil.continueDownloadTask(AppGlobals.getAppContext(), task);
                } else {
                    Toast.makeText(context, "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (viewType == 2) {
            final AppBean appBean = (AppBean)dataSource.getItem(position);
            // A paid app goes to the billing service and stops there, as its home row does.
            if (!appBean.isDownloadable()) {
                new PurchaseHelper(context).purchase(new UrlBuilder(appBean.downloadUrl), null);
                return;
            }
            ServerUtil.startDownloadTask(AppGlobals.getAppContext(), appBean);
            // The recommendation is removed from the pending list, then the source reloads and
            // notifies, so the new task appears as a running row instead of a recommendation.
            dataSource.removePendingItem(appBean);
            dataSource.reload();
            dataSource.notifyChanged();

            // The message is shown only when the context is that activity type; other hosts get no
            // message.
            if (this.context instanceof NdAnalyticsActivity) {
                ((NdAnalyticsActivity) this.context).showMessage(context, 72000005);
            }
            // Only items with a positive sourceId are reported. A failure to build the upload file
            // is printed and does not stop the typeTwo report that follows.
            if(appBean.sourceId > 0){
                try{
                    FileUtils.buildUploadFile(appBean);
                }catch(Exception e){
                    e.printStackTrace();
                }
                MarketApi.reportAction(AppGlobals.getAppContext(), UploadRecordReporter.typeTwo, appBean);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = null;
        int viewType = dataSource.getItemType(position);
        // A new row is inflated from the layout for its type. Recycled views are of the same type
        // because getItemViewType separates them.
        if (convertView == null) {
            holder = new ViewHolder();

            if (viewType == 0 || viewType == 1) {
                v = inflater.inflate(R.layout.market_download_manager_list_item, null);
            } else {
                v = inflater.inflate(R.layout.market_download_manager_list_item_recommend, null);
            }
            // These lookups are shared by both layouts; the check box is null-checked further down
            // only in the normal-mode branch.
            holder.sectionHeader = (TextView) v.findViewById(R.id.list_view_section_header);

            ImageView iconView = (ImageView) v.findViewById(R.id.list_view_app_icon);
            holder.icon = new ViewImageLoader(AppGlobals.getAppContext(), iconView, R.drawable.market_icon_default);
            holder.appName = (TextView) v.findViewById(R.id.list_view_app_name);

            holder.downloadSize = (TextView) v.findViewById(R.id.download_progress_current_size);
            holder.percent = (TextView) v.findViewById(R.id.download_progress_percent);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.download_progress_bar);

            holder.statusLabel = (TextView) v.findViewById(R.id.list_view_download_status);

            holder.checkBox = (ImageView)v.findViewById(R.id.list_view_check);
            holder.downloadStatus = (TextView) v.findViewById(R.id.list_view_app_download_status);

            holder.downloadCount = (TextView) v.findViewById(R.id.download_app_desc_download_count);
            holder.detailText = (TextView) v.findViewById(R.id.download_app_desc_detail);

            holder.separatorLine = v.findViewById(R.id.seperate_line);

            // The click listener is created once per view and reads the holder's position at click
            // time; since position is rewritten on every bind, a recycled view always acts on its
            // current row.
            final ViewHolder clicked = holder;
            holder.statusLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemAction(clicked.position);
                }
            });

            v.setTag(holder);
        }else{
            v = convertView;
            holder = (ViewHolder)v.getTag();
        }
        // The separator is hidden on the first row only.
        holder.separatorLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.position = position;

        // The header shows the running or finished count for task sections, or a fixed title for
        // recommendations.
        if (dataSource.isHeader(position)) {
            holder.sectionHeader.setVisibility(View.VISIBLE);
            String text = "";
            switch (getItemViewType(position)) {
                case 0:
                    text = "进行中(" + dataSource.getRunningCount() + ")";
                    break;
                case 1:
                    text = "待安装(" + dataSource.getFinishedCount() + ")";
                    break;
                case 2:
                    text = "猜你喜欢";
                    break;

            }
            holder.sectionHeader.setText(text);
        }
        else {
            holder.sectionHeader.setVisibility(View.GONE);
        }

        Object obj = dataSource.getItem(position);
        if (obj != null) {
            /**
             * 下载任务
             */
            if (obj instanceof DownloadTask) {

                final DownloadTask task = (DownloadTask) obj;

                holder.statusLabel.setText(statusText(task.downloadState));
                holder.statusLabel.setTextColor(statusColor(task.downloadState));


                // A finished task hides the size, percentage and progress bar and shows a
                // completed message instead.
                if (task.getDownloadState() == 4) {
                    holder.downloadSize.setVisibility(View.INVISIBLE);
                    holder.percent.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.downloadStatus.setText("已完成下载");

                } else {
                    // Paused tasks (state 3) still show their progress, so they keep their bar at
                    // the last percentage.
                    if (task.downloadState == 0 || task.downloadState == 1 || task.downloadState == 2 || task.downloadState == 3) {
                        holder.downloadSize.setVisibility(View.VISIBLE);
                        holder.percent.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.downloadStatus.setVisibility(View.INVISIBLE);

                        String size = FormatUtils.formatBytes(task.getTotalSize());
                        // With no known content length, the task's total size is shown.
                        // Otherwise the downloaded part is derived from the percentage. For
                        // example, 10,000,000 bytes at 25% gives 2,500,000 shown against the
                        // total, each formatted to one decimal.
                        if (task.getContentLength() > 0) {
                            size = FormatUtils.formatBytes((long) ((float) task.getContentLength() * task.getProgress() / 100f)) + "/" + FormatUtils.formatBytes(task.getContentLength());
                        }

                        // The percentage text and the bar both use getProgress, which is treated
                        // as a value from 0 to 100.
                        String percent = task.getProgress() + "%";
                        holder.downloadSize.setText(size);
                        holder.percent.setText(percent);
                        holder.progressBar.setProgress(task.getProgress());

                    } else if (task.downloadState == 5 || task.downloadState == 6 || task.downloadState == 7 || task.downloadState == 8) {
                        holder.downloadSize.setVisibility(View.INVISIBLE);
                        holder.percent.setVisibility(View.INVISIBLE);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.downloadStatus.setVisibility(View.VISIBLE);
                        holder.downloadStatus.setText("下载失败，请重试");
                    }

                    // For unfinished tasks, a listener is added on each bind. Any state or
                    // progress change redraws the list, and reaching state 4 first reloads the
                    // source so the task moves into the finished section.
                    task.addListener(new DownloadTaskListener(task) {

                        @Override
                        public void onStateChanged(int newState) {
                            if (newState == 4) {
                                dataSource.reload();
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onProgress(int percent, long completed) {
                            notifyDataSetChanged();
                        }
                    }, this);
                }


                holder.appName.setText(task.getResName());

                // Icons with the local file prefix are decoded from disk at 50 by 50; other icons
                // load from the network. An empty URL starts no load.
                String url = task.getIcon();
                if (!FormatUtils.isEmpty(url)) {
                    if (url.startsWith(AppConstants.LOCAL_FILE_PREFIX)) {
                        holder.icon.load(AppGlobals.getAppContext(), new FileImageSource(url, 50, 50));
                    } else {
                        holder.icon.load(AppGlobals.getAppContext(), NetworkImageSource.create(url));
                    }
                }

            }else if(obj instanceof AppBean){

                AppBean appBean = (AppBean)obj;
                holder.appName.setText(appBean.name);
                // When the download count is empty or "0", the file size is shown instead; for
                // example, a count of "120" shows as 120 followed by the downloads suffix.
                if (FormatUtils.isEmpty(appBean.downloadCount) || appBean.downloadCount.equals("0")) {
                    holder.downloadCount.setText(FormatUtils.formatBytes(appBean.fileSize));
                }
                else {
                    holder.downloadCount.setText(appBean.downloadCount + "次下载");
                }
                holder.detailText.setText(appBean.desc);

                holder.icon.load(AppGlobals.getAppContext(), NetworkImageSource.create(appBean.iconUrl));

            }

        }

        // In edit mode, each tap passes the task's resId to select and then sets the check box
        // from isSelected. The box is also set on bind so recycled views show the current choice.
        if (editMode) {
            final DownloadTask task = (DownloadTask) dataSource.getItem(position);
            holder.statusLabel.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            final ViewHolder selected = holder;
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String key = task.getResId();
                    //选中
                    selectionListener.select(key);
                    //状态反转
                    selected.checkBox.setSelected(selectionListener.isSelected(task.getResId()));
                }
            });
            holder.checkBox.setSelected(selectionListener.isSelected(task.getResId()));
        } else {
            holder.statusLabel.setVisibility(View.VISIBLE);
            if (holder.checkBox != null) {
                holder.checkBox.setVisibility(View.INVISIBLE);
            }

        }
        return v;
    }



    /**
     * Tracks edit-mode choices by resource id. The adapter calls select on each check box tap and
     * always rereads isSelected afterwards, so the implementation decides whether a tap toggles.
     */
    public interface SelectionListener {
        /**
         * 选中
         * 
         * @param rid
         */
        void select(String rid);

        /**
         * 是否被选
         * 
         * @param rid
         */
        boolean isSelected(String rid);

    }

    /**
     * Stored as the row view's tag so a recycled view skips the findViewById lookups.
     */
    public final class ViewHolder {

        public ViewImageLoader icon;

        public TextView appName;

        public TextView downloadSize;

        public TextView percent;

        public ProgressBar progressBar;

        public ImageView checkBox;

        public TextView sectionHeader;

        public TextView statusLabel;

        public TextView downloadStatus;
        public TextView downloadCount;

        public TextView detailText;

        public View separatorLine;

        /**
         * Rewritten on every bind, and read by the status label click to find the row to act on.
         */
        public int position;

    }
}
