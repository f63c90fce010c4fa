/*
 * Decides when to show a recommended-app dialog and shows it, using a stored recommendation and a
 * persisted flag. reportInstalledApps fetches the recommendation list in the background and stores
 * it through RecommendDialogDao. checkRecommend later loads the stored app on a background thread
 * and, if the app is complete and due, counts a show and sets the flag. findPendingRecommend reads
 * and clears that flag and returns the app for showRecommendDialog to display, so one due check
 * leads to at most one dialog.
 */
package com.telmemex.assistant.mobile.market.helper;

import android.content.Context;
import android.text.TextUtils;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.api.MarketApi;
import com.telmemex.assistant.mobile.market.bean.AppSummaryBean;
import com.telmemex.assistant.mobile.market.cache.RecommendDialogDao;
import com.telmemex.assistant.mobile.market.common.PageResult;
import com.telmemex.assistant.mobile.market.util.PrefsHelper;
import com.telmemex.assistant.mobile.market.util.ThreadUtils;
import com.telmemex.assistant.mobile.market.util.install.AppInstaller;
import com.telmemex.assistant.mobile.market.widget.RecommendDialog;

import java.util.ArrayList;
import java.util.List;

public class RecommendHelper {

	/**
	 * 检查是否达到下次显示推荐弹框的条件
	 */
	public static void checkRecommend(final Context context) {

		ThreadUtils.executeCached(new Runnable() {

			@Override
			public void run() {
				AppSummaryBean appSummary = RecommendDialogDao.loadRecommendApp(context);

				// A missing or incomplete app clears the flag, so a flag set by an earlier check
				// cannot bring up a stale dialog.
				if (appSummary == null || !isRecommendValid(appSummary)) {
					PrefsHelper.setNeedShowRecommendDlg(context, false);
					return;
				}

				// 判断是否达到下一次弹出提示框的条件
				boolean isDue = isRecommendDue(context, appSummary.identifier);
				if (isDue) {
					// The show count is raised here, when the dialog is scheduled rather than when
					// it is displayed, and it feeds the next isRecommendDue check.
					RecommendDialogDao.incrementShowCount(context, appSummary.identifier);
					PrefsHelper.setNeedShowRecommendDlg(context, true);
				}
			}
		});

	}

	/**
	 * Due while showCount is below 3 (-1 before the first show, then 1 or 2) and installedCount is
	 * 1, 4 or 7, e.g. (4 - 1) % 3 == 0. Above 7,
	 * due only if never shown. installedCount 0 gives (0 - 1) % 3 == -1 in Java, so it is never
	 * due.
	 */
	private static boolean isRecommendDue(Context context, String appId) {
		int showCount = RecommendDialogDao.getShowCount(context, appId);
		int installedCount = PrefsHelper.getAppInstalledCount(context);

		/**
		 * 总共显示3次，第1，第4，第7
		 */
		if (showCount < 3 && installedCount <= 7 && (installedCount == 1 || (installedCount - 1) % 3 == 0)) {
			return true;
		} else if (showCount == 0 && installedCount > 7) {
			return true;
		}
		return false;
	}

	/**
	 * 查找需要显示的推荐弹框
	 */
	public static AppSummaryBean findPendingRecommend(Context context) {
		AppSummaryBean appSummary = RecommendDialogDao.loadRecommendApp(context);
		// The checks short-circuit in order: a null app fails isRecommendValid before
		// isPackageInstalled reads its identifier, and an app that is already installed is not
		// recommended.
		if (!PrefsHelper.isNeedShowRecommendDlg(context) || !isRecommendValid(appSummary)
				|| AppInstaller.isPackageInstalled(context, appSummary.identifier)) {
			PrefsHelper.setNeedShowRecommendDlg(context, false);
			return null;
		}
		// The flag is cleared on success too, so each flag that is set yields one dialog.
		PrefsHelper.setNeedShowRecommendDlg(context, false);

		return appSummary;
	}

	public static boolean isRecommendValid(AppSummaryBean appSummary) {
		if (appSummary == null || TextUtils.isEmpty(appSummary.name)
				|| TextUtils.isEmpty(appSummary.identifier) || TextUtils.isEmpty(appSummary.iconUrl)
				|| TextUtils.isEmpty(appSummary.desc) || TextUtils.isEmpty(appSummary.previewUrl)) {
			return false;
		}

		return true;
	}

	/**
	 * Shows the dialog on the calling thread; context must be an NdAnalyticsActivity, because it
	 * is also cast for the analytics call after show().
	 */
	public static void showRecommendDialog(Context context, AppSummaryBean appSummary) {
		RecommendDialog recommendDlg = new RecommendDialog(context, R.style.Dialog);
		recommendDlg.init(appSummary);
		recommendDlg.show();

		((NdAnalyticsActivity) context).showMessage(context, 63100604, "1301");
	}

	/**
	 * 获取需要推荐的应用，并更新本地记录
	 */
	public static void reportInstalledApps(final Context context) {

		ThreadUtils.executeCached(new Runnable(){

			@Override
			public void run() {
				List appList = new ArrayList();
				PageResult pageResult = MarketApi.getIconRecommend(context);
				// A result with an offset of 0 or less stores an empty list, which replaces the
				// earlier recommendations.
				if(pageResult.offset > 0){
					appList = pageResult.items;
				}

				RecommendDialogDao.updateRecommendList(context, appList);
			}
		});

	}
}
