/*
 * Binds a style-3 home item, an AppSection, to a card with a title, a "more" link and four fixed
 * app slots. The constructor wraps the four included slot views in AlbumAppHolder objects and
 * keeps them in order in appHolders. Each onItemChanged hides every slot and then binds the
 * section's first apps to the first slots, so a reused card never shows apps from an earlier
 * section. Each slot shows its icon, name and size, opens the detail page on click, and drives a
 * ProgressButton through ServerUtil and DownloadHelp, reporting the click when it starts a
 * download.
 */
package com.telmemex.assistant.mobile.market.i;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.action.ActionRouter;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.bean.home.AppSection;
import com.telmemex.assistant.mobile.market.common.ItemListener;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.detail.DetailActivity;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;
import com.telmemex.assistant.mobile.market.util.FileUtils;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.util.ArrayList;
import java.util.List;

public class AlbumHolder implements ItemListener<ItemWrapper> {

    private TextView titleView;
    private TextView moreView;
    private List<AlbumAppHolder> appHolders;

    public AlbumHolder(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.tv_album_title);
        moreView = (TextView) rootView.findViewById(R.id.tv_more);

        AlbumAppHolder appHolder0 = new AlbumAppHolder(rootView.findViewById(R.id.inc_app_0));
        AlbumAppHolder appHolder1 = new AlbumAppHolder(rootView.findViewById(R.id.inc_app_1));
        AlbumAppHolder appHolder2 = new AlbumAppHolder(rootView.findViewById(R.id.inc_app_2));
        AlbumAppHolder appHolder3 = new AlbumAppHolder(rootView.findViewById(R.id.inc_app_3));

        appHolders = new ArrayList<>();
        appHolders.add(appHolder0);
        appHolders.add(appHolder1);
        appHolders.add(appHolder2);
        appHolders.add(appHolder3);
    }

    @Override
    public void onItemChanged(ItemWrapper wrapper, int position, boolean isCache) {
        // Items of any other style are ignored and leave the card's earlier content in place,
        // because the slots are only hidden after this check.
        if (wrapper.getStyle() != 3) {
            return;
        }

        // Make sure all apps are hidden, then show what we need later.
        hideAllApps();

        final AppSection section = (AppSection) wrapper.getValue();
        titleView.setText(section.getName());
        final String imgPath = section.getImgPath();
        boolean hasImg = !TextUtils.isEmpty(imgPath);

        // INVISIBLE keeps the link's space in the layout; the listener is set either way and hands
        // imgPath to ActionRouter as the action.
        moreView.setVisibility(hasImg ? View.VISIBLE : View.INVISIBLE);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionRouter.handleAction(imgPath, 12);

                final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
                activity.showMessage(activity, 75000002, section.getName());
            }
        });

        List<AppBean> apps = section.getApps();
        // For example, six apps fill slots 0 to 3 and the rest are dropped; two apps fill slots 0
        // and 1, while slots 2 and 3 stay hidden from hideAllApps.
        for (int i = 0; i < apps.size(); i++) {
            // Limit number of app items to predefined count.
            if (i >= appHolders.size()) {
                break;
            }
            AppBean app = apps.get(i);
            appHolders.get(i).bind(app, isCache);
        }
    }

    private void hideAllApps() {
        for (AlbumAppHolder appHolder : appHolders) {
            appHolder.setVisible(false);
        }
    }

    /**
     * Holds the views of one app slot, found once in the constructor and rebound on each bind
     * call, with one icon loader per slot that falls back to a default drawable.
     */
    private static class AlbumAppHolder {

        private View rootView;
        private ImageView iconView;
        private TextView nameView;
        private TextView sizeView;
        private ProgressButton stateButton;
        private ViewImageLoader iconLoader;

        public AlbumAppHolder(View rootView) {
            this.rootView = rootView;
            iconView = (ImageView) rootView.findViewById(R.id.iv_app_icon);
            nameView = (TextView) rootView.findViewById(R.id.tv_app_name);
            sizeView = (TextView) rootView.findViewById(R.id.tv_app_size);
            stateButton = (ProgressButton) rootView.findViewById(R.id.market_state);
            iconLoader = new ViewImageLoader(rootView.getContext(), iconView, R.drawable.market_icon_default);
        }

        private void setVisible(boolean visible) {
            // Uses INVISIBLE rather than GONE, so a hidden slot keeps its place in the row.
            rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        private void bind(final AppBean appBean, boolean isCache) {
            setVisible(true);
            // The last argument is true only when the item data did not come from the cache.
            iconLoader.loadSource(rootView.getContext(), NetworkImageSource.create(appBean.iconUrl), !isCache);
            nameView.setText(appBean.name);
            sizeView.setText(FormatUtils.formatBytes(appBean.fileSize));
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
                    activity.showMessage(activity, 75000003, "Album");
                    DetailActivity.startFromPackage(v.getContext(), appBean.identifier, appBean.sourceId, true, appBean.viewType, appBean.specialType);
                }
            });

            // The button is tagged with the app's resId before its text and progress are set from
            // the app.
            stateButton.setTag(appBean.resId);

            ServerUtil.setBtnText(rootView.getContext(), appBean, stateButton);
            DownloadHelp.updateProgress(stateButton, appBean, rootView.getContext());

            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context clickContext = v.getContext();

                    final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
                    activity.showMessage(activity, 75000004, "Album");

                    final CharSequence currentText = ((TextView) v).getText();
                    String downloadText = clickContext.getString(R.string.market_common_download);

                    // A download file and report are made only when the button reads exactly the
                    // localized download text. Any exception from buildUploadFile is printed, and
                    // the report and the button action still go ahead.
                    if (downloadText.equals(currentText)) {
                        try {
                            FileUtils.buildUploadFile(appBean);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The report is handed to ThreadUtils.executeSerial, so the network call
                        // stays off the click handler.
                        ThreadUtils.executeSerial(new Runnable() {
                            @Override
                            public void run() {
                                MarketApi.reportAction(clickContext, UploadRecordReporter.typeTwo, appBean);
                            }
                        });
                    }

                    // setBtnAction runs on every click whatever the label, and the progress update
                    // then targets the whole slot view, not just the button.
                    ServerUtil.setBtnAction(clickContext, appBean, stateButton);
                    DownloadHelp.updateProgress(rootView, appBean, clickContext);

                }
            });
        }
    }
}
