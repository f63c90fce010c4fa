/*
 * Shows up to three other apps tied to the current app's package and lets the user open one of
 * them or a full list. The constructor binds the more button and starts loadDeveloperApps on a
 * cached thread. That thread queries MarketApi, removes installed packages, and sends 600 with the
 * remaining items or 601 to handler. handler then fills the three slots or hides the block. The
 * apps placed in slots go to reportUnUploaded on a serial thread, which records each identifier
 * once and reports them only while isAppStore is true. The loader thread sets isAppStore, which is
 * also passed on to RecommendActivity and DetailActivity.
 */
package com.telmemex.assistant.mobile.market.detail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.AppBean2;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.common.UiHelper;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.core.UploadRecordReporter;
import com.telmemex.assistant.mobile.market.support.BadgeHelper;
import com.telmemex.assistant.mobile.market.support.DownloadDialogs;
import com.telmemex.assistant.mobile.market.support.PackageFilter;
import com.telmemex.assistant.mobile.market.util.AsyncImageLoader;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

import java.util.ArrayList;
import java.util.List;

public class DeveloperAppsSection {

	private Context context;

	LayoutInflater inflater;
	
	private AppBean2 appInfo;
	
	private View rootView;

	private View moreButton;

	public Handler parentHandler;

	private GameDetailView presenter;

	public DeveloperAppsSection(GameDetailView parent, NdAnalyticsActivity context, View contentView, AppBean2 appInfo2) {
		
		presenter = parent;
		this.context = context;
		rootView = contentView;
		this.appInfo = appInfo2;
		// presenter's handler is read here, and its helper is used later by addAppItem for icon
		// loading.
		this.parentHandler = presenter.handler;
		
		inflater = LayoutInflater.from(this.context);
		
		bindViews();
		// Field initializers, including handler, run before this constructor body, so handler
		// exists by the time the loader thread sends to it.
		loadDeveloperApps(appInfo.getPackageName());
		
	}
	
	private void bindViews() {
		
		moreButton = rootView.findViewById(R.id.market_detail_develpoer_more);
		moreButton.setOnClickListener(moreClickListener);

	}

	private OnClickListener moreClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.market_detail_develpoer_more:
				openRecommendPage();
				break;
			}
		}
	};

	/**
	 * isAppStore stays at its default true until the loader thread has picked a source.
	 */
	protected void openRecommendPage() {
		Intent intent = new Intent(context, RecommendActivity.class);
		intent.putExtra("identifier", appInfo.getPackageName());
		intent.putExtra("TITLE", appInfo.author);
		intent.putExtra("ISAPPSTORE", isAppStore);
		context.startActivity(intent);
	}

	/**
	 * Bound to the Looper of the constructing thread. 600 fills the slots and 601 hides the whole
	 * titled block.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 600:
				showDeveloperApps(msg);
				break;
			case 601:
				if (rootView != null)
					rootView.findViewById(R.id.market_detail_develpoer_app_title_all).setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * unUploadedIds is never cleared, so each identifier is queued for reporting at most once per
	 * section instance. unUploadedPositions is emptied after every report pass.
	 */
	private List<Integer> unUploadedPositions = new ArrayList<Integer>();
	private List<String> unUploadedIds = new ArrayList<String>();
	
	/**
	 * Takes the first three items whose identifier differs from the current app's; j is stepped
	 * back for a skipped item. For example, [A, current, B, C, D] yields A, B, C. An empty result
	 * hides the block title.
	 */
	protected void showDeveloperApps(Message msg) {

		@SuppressWarnings("unchecked")
		final List<AppBean> otherApps = (List<AppBean>) msg.obj;
		
		final List<AppBean> otherApps2 = new ArrayList<AppBean>();
		
		// remove the item of current app

		int i = 0;
		int j = 0;
		for (; j < 3 && i < otherApps.size(); i++, j++) {
			AppBean app = otherApps.get(i);
			if (app.identifier.equals(appInfo.identifier)){
				j--;
				continue;
			}
			otherApps2.add(app);
		}
		int count = otherApps2.size();
		
		if (count > 0) {
			LinearLayout container = (LinearLayout)rootView.findViewById(R.id.market_detail_develpoer_app_1);
			addAppItem(otherApps2.get(0), container);
		} else {
			rootView.findViewById(R.id.market_detail_develpoer_app_title_all).setVisibility(View.GONE);
		}
		if (count > 1) {
			LinearLayout container = (LinearLayout)rootView.findViewById(R.id.market_detail_develpoer_app_2);
			addAppItem(otherApps2.get(1), container);
		}
		if (count > 2) {
			LinearLayout container = (LinearLayout)rootView.findViewById(R.id.market_detail_develpoer_app_3);
			addAppItem(otherApps2.get(2), container);
		}
		
		if(count > 0){
			ThreadUtils.executeSerial(new Runnable() {

				@Override
				public void run() {
					// Positions 0 to count - 1 of otherApps2 are exactly the apps just placed in
					// the slots.
					reportUnUploaded(0,count - 1, otherApps2, isAppStore);					
				}
			});
		}
	}
	
	/**
	 * The icon is set at once when loadImage returns a drawable; otherwise the callback sets it.
	 * The callback checks the URL against appBean.iconUrl before using the image.
	 */
	private void addAppItem(final AppBean appBean, LinearLayout layout) {
		
		layout.removeAllViews();
		
		final View view = inflater.inflate(R.layout.market_app_item, null);

		final ImageView icon = (ImageView) view.findViewById(R.id.market_icon);
		Drawable drawable = presenter.helper.loadImage(appBean.iconUrl, new AsyncImageLoader.ImageLoadCallback() {
			@Override
			public void imageLoaded(Drawable drawable, String imageUrl) {
				if (imageUrl.equals(appBean.iconUrl))
					icon.setImageDrawable(drawable);
			}
		});
		if (drawable != null)
			icon.setImageDrawable(drawable);
		
		ImageView icon_type = (ImageView) view.findViewById(R.id.market_app_type);
		TextView number = (TextView) view.findViewById(R.id.market_number);
		TextView name = (TextView) view.findViewById(R.id.market_name);
		LinearLayout starLayout = (LinearLayout) view.findViewById(R.id.market_star);
		TextView downloadcount_size = (TextView) view.findViewById(R.id.market_downloadcount_size);
		final ProgressButton downloadButton = (ProgressButton) view.findViewById(R.id.market_state);

		name.setText(appBean.name);
		number.setText(context.getString(R.string.market_soft_download_num, appBean.downloadCount));
		// The button is relabeled, and both the button and the row open the app's detail page
		// rather than starting a download.
		downloadButton.setText("查看");

		BadgeHelper.setBadgeByFlag(icon_type, appBean.markType);

		DownloadDialogs.bindSizeText(context, appBean, downloadcount_size, 12);
		
		UiHelper.hideLayout(context, starLayout, appBean.star,
				R.drawable.market_star_choose, R.drawable.market_star_unchoose);
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppDetail(appBean);
			}
		});

		downloadButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				openAppDetail(appBean);
			}
			
		});
		
		layout.addView(view);
	}

	/**
	 * Any exception while starting the detail screen is printed and swallowed.
	 */
	private void openAppDetail(AppBean appBeanTmp) {
		try {
			DetailActivity.startFromPackage(context, appBeanTmp.identifier, appBeanTmp.sourceId, isAppStore, appBeanTmp.viewType, appBeanTmp.specialType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The query uses appInfo.identifier. Source -2 is used when DetailActivity.appSource is
	 * GAME_CENTER and -1 otherwise, and isAppStore is set to match before the request.
	 */
	protected void loadDeveloperApps(final String packageName) {
		
		ThreadUtils.executeCached(new Runnable() {
			
			@Override
			public void run() {
				final PageResult result;
				if ("GAME_CENTER".equals(DetailActivity.appSource)) {
					isAppStore = false;
					result = MarketApi.getAppsByPackage(context, appInfo.identifier, -2);
				}
				else {
					isAppStore = true;
					result = MarketApi.getAppsByPackage(context, appInfo.identifier, -1);
				}
				
				// A null result or a missing or empty item list sends 601 and hides the block.
				if (result == null || result.items == null || result.items.size() == 0) {
					handler.sendEmptyMessage(601);
					return;
				}

				PackageFilter.removeInstalled(context, result.items);
				
				// If removeInstalled empties the list, 601 hides the block.
				if (result.items != null && result.items.size() > 0) {
					Message msg = new Message();
					msg.what = 600;
					msg.obj = result.items;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(601);
				}

			}
		});

	}

	private boolean isAppStore = true;
	
	/**
	 * Walks positions first to last and queues each position whose identifier is not yet in
	 * unUploadedIds. It then keeps the queued apps whose resId is not "0", reports them only when
	 * isAppStore is true, and clears the positions either way. For example, a first call with A,
	 * B, C reports three apps, and a repeat call reports none. An exception is printed and leaves
	 * the lists as they were at that point.
	 */
	private void reportUnUploaded(final int firstVisiblePosition, final int lastVisiblePosition, List<AppBean> items, boolean isAppStore) {
		try {
			
			// 记录未上报的位置
			for (int index = firstVisiblePosition; index <= lastVisiblePosition; index++) {
				AppBean item = items.get(index);
				String identifier = item.identifier;
				if (unUploadedIds.size() > 0) {
					boolean exists = false;
					for (int i = 0; i < unUploadedIds.size(); i++) {
						String curId = unUploadedIds.get(i);
						if (identifier.equals(curId)) {
							exists = true;
						}
					}
					if (exists == false) {
						unUploadedPositions.add(index);
						unUploadedIds.add(identifier);
					}
				} else {
					unUploadedPositions.add(index);
					unUploadedIds.add(identifier);
				}
			}
			List<AppBean> appInfos = new ArrayList<AppBean>();
			// 有需要上报的数据
			Log.e("====", "====unUploadedPos：" + unUploadedPositions.toString());
			for (int index = 0; index < unUploadedPositions.size(); index++) {
				AppBean info = items.get(unUploadedPositions.get(index));
				if (info != null && !"0".equals(info.resId)) {
					appInfos.add(info);
				}
			}
			if (appInfos.size() > 0 && isAppStore) {
				MarketApi.reportActions(context, UploadRecordReporter.typeOne, appInfos);
				appInfos.clear();
			}
			unUploadedPositions.clear();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
