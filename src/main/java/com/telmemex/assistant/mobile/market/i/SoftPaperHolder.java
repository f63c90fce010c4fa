/*
 * Binds a style-4 home item, an AppInfoSection, to an article card with a cover image, title and
 * description, plus an optional row for one linked app. The article area routes the section's
 * action on click when an action is given. When the section carries an AppBean, the app row shows
 * its icon, size and name and opens the app's detail page on click. Its ProgressButton is driven
 * through ServerUtil and DownloadHelp and reports the click when it starts a download; without an
 * AppBean the row is removed with GONE.
 */
package com.telmemex.assistant.mobile.market.i;

import android.content.Context;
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
import com.telmemex.assistant.mobile.market.bean.home.AppInfoSection;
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

public class SoftPaperHolder implements ItemListener<ItemWrapper> {

	private View rootView;

	private View containerView;
	private ImageView coverView;
	private ViewImageLoader coverLoader;
	private TextView titleView;
	private TextView descView;

	private View appRootView;
	private ImageView appIconView;
	private ViewImageLoader appIconLoader;
	private TextView appSizeView;
	private TextView appTitleView;
	private ProgressButton stateButton;

	public SoftPaperHolder(View rootView) {
		this.rootView = rootView;

		containerView = rootView.findViewById(R.id.soft_paper_root);
		coverView = (ImageView) rootView.findViewById(R.id.iv_article_icon);
		titleView = (TextView) rootView.findViewById(R.id.tv_article_title);
		descView = (TextView) rootView.findViewById(R.id.tv_article_desc);
		coverLoader = new ViewImageLoader(rootView.getContext(), coverView, R.drawable.market_icon_default);

		appRootView = rootView.findViewById(R.id.soft_root);
		appIconView = (ImageView) rootView.findViewById(R.id.iv_app_icon);
		stateButton = (ProgressButton) rootView.findViewById(R.id.market_state);
		appSizeView = (TextView) rootView.findViewById(R.id.tv_app_size);
		appTitleView = (TextView) rootView.findViewById(R.id.tv_app_title);
		appIconLoader = new ViewImageLoader(rootView.getContext(), appIconView, R.drawable.market_icon_default);
	}

	@Override
	public void onItemChanged(ItemWrapper wrapper, int position, boolean isCache) {
		// Items of other styles return before any view is touched.
		if (wrapper.getStyle() != 4) {
			return;
		}

		AppInfoSection appInfoSection = (AppInfoSection) wrapper.getValue();

		// The context is taken from the row view and reused for both loaders and the initial
		// button state.
		final Context context = rootView.getContext();

		coverLoader.loadSource(context, NetworkImageSource.create(appInfoSection.getImgPath()), !isCache);

		titleView.setText(appInfoSection.getName());
		descView.setText(appInfoSection.getDesc());

		final String action = appInfoSection.getAction();
		// An empty action clears the listener, so a reused card does not keep the click action of
		// an earlier article.
		if (!FormatUtils.isEmpty(action)) {
			containerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionRouter.handleAction(action, null);
				}
			});
		} else {
			containerView.setOnClickListener(null);
		}

		final AppBean appBean = appInfoSection.getAppInfo();
		if (appBean != null) {
			appRootView.setVisibility(View.VISIBLE);

			appIconLoader.loadSource(context, NetworkImageSource.create(appBean.iconUrl), !isCache);
			appSizeView.setText(FormatUtils.formatBytes(appBean.fileSize));
			appTitleView.setText(appBean.name);
			appRootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
					activity.showMessage(activity, 75000001, "SoftPaper");
					DetailActivity.startFromPackage(v.getContext(), appBean.identifier, appBean.sourceId, false, appBean.viewType, appBean.specialType);
				}
			});

			//	设置按钮状态
			ServerUtil.setBtnText(rootView.getContext(), appBean, stateButton);
			// Here the text and progress are set before the button gets its resId tag.
			DownloadHelp.updateProgress(stateButton, appBean, rootView.getContext());

			stateButton.setTag(appBean.resId);
			stateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Context clickContext = v.getContext();

					final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
					activity.showMessage(activity, 75000004, "SoftPaper");

					final CharSequence currentText = ((TextView) v).getText();
					String downloadText = clickContext.getString(R.string.market_common_download);

					// A download file and report are made only when the button reads exactly the
					// localized download text, and the report is queued on
					// ThreadUtils.executeSerial. An exception from buildUploadFile is printed and
					// does not stop the report or the button action.
					if (downloadText.equals(currentText)) {
						try {
							FileUtils.buildUploadFile(appBean);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						ThreadUtils.executeSerial(new Runnable() {
							@Override
							public void run() {
								MarketApi.reportAction(clickContext, UploadRecordReporter.typeTwo, appBean);
							}
						});
					}

					// setBtnAction runs on every click whatever the label, and the progress update
					// then targets the whole card view rather than the button.
					ServerUtil.setBtnAction(clickContext, appBean, stateButton);
					DownloadHelp.updateProgress(rootView, appBean, clickContext);
				}
			});
		} else {
			// GONE removes the app row from the layout; listeners from an earlier bind stay
			// attached but are out of view.
			appRootView.setVisibility(View.GONE);
		}
	}
}
