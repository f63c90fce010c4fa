/*
 * Specializes the shared recommendation list adapter for the guess-you-like rows. createItemView
 * inflates the row layout, findViews fills a holder that adds a description view, and bindRow
 * casts the row data to AppBean and passes it to bindItem. For apps found in InstalledAppUpdater's
 * map whose savePath is neither empty nor "0", the size line shows the listed size struck through,
 * followed by that savePath value in the upgrade color.
 */
package com.telmemex.assistant.mobile.market.focus;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.ApkBean;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.common.ListKey;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.support.InstalledAppUpdater;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

public class RecommendListAdapter extends
		com.telmemex.assistant.mobile.market.common.RecommendListAdapter {
	/**
	 * findViews always creates this subclass, which keeps the downcast in bindItem valid.
	 */
	class ViewHolder extends
			com.telmemex.assistant.mobile.market.common.RecommendListAdapter.ViewHolder {
		public TextView descView;
	}

	@Override
	protected Object createHolder(View root) {
		return findViews(root);
	}

	@Override
	protected void bindRow(Object tagView, ListKey itemData,
			int position) {
		bindItem((com.telmemex.assistant.mobile.market.common.RecommendListAdapter.ViewHolder) tagView,
				(AppBean) itemData, position);
	}

	public RecommendListAdapter(Context context, ListView owner, String listName) {
		super(context, owner, listName);
	}
	
	@Override
	protected void bindItem(
			com.telmemex.assistant.mobile.market.common.RecommendListAdapter.ViewHolder viewHolder,
			AppBean item, int position) {
		ViewHolder views = (ViewHolder) viewHolder;

		// With showIndex set, names are numbered from 1, so position 0 shows "1. " before the
		// name.
		if (showIndex) {
			viewHolder.nameView.setText((position + 1) + ". " + item.name);
		} else {
			viewHolder.nameView.setText(item.name);
		}
		views.descView.setText(item.explain);
		// 设置版本号，大小，下载量
		viewHolder.versionSizeView.setText(context.getString(
				R.string.market_soft_size_number, item.size, item.downloadCount));
		// Looked up by identifier; apps not in the installed map keep the plain size line set
		// above.
		if (InstalledAppUpdater.getInstalledApps()
				.containsKey(item.identifier)) {
			ApkBean app = InstalledAppUpdater.getInstalledApps().get(
					item.identifier);
			if (!TextUtils.isEmpty(app.savePath)) {
				if (!"0".equals(app.savePath)) {
					// Joins the listed size and savePath with two spaces, so "5M" and "3M" give
					// "5M  3M", and formats the result into the same string as the plain line.
					String version = item.size + "  " + app.savePath;
					String display = context.getString(
							R.string.market_soft_size_number, version,
							item.downloadCount);
					// If "5M  3M" starts at offset b, the strike covers b to b+2 ("5M"), the two
					// spaces are skipped, and the color covers b+4 to b+6 ("3M").
					int begin = display.indexOf(version);
					int endStrike = begin + item.size.length();
					int endBlue = begin + version.length();
					SpannableStringBuilder style = new SpannableStringBuilder(
							display);
					// 删除线
					style.setSpan(new StrikethroughSpan(), begin, endStrike,
							Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					// 绿色字体
					style.setSpan(new ForegroundColorSpan(ProgressButton.SMART_UPGRADE_COLOR),
							endStrike + 2, endBlue,
							Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					viewHolder.versionSizeView.setText(style);
				}
			}
		}

		viewHolder.stateButton.resetButton();
	}

	@Override
	protected View createItemView() {
		View convertView = View.inflate(context,
				R.layout.market_focus_guessyoulike_item, null);
		return convertView;
	}

	@Override
	protected com.telmemex.assistant.mobile.market.common.RecommendListAdapter.ViewHolder findViews(
			View rootView) {
		ViewHolder holder = new ViewHolder();
		ImageView imageView = (ImageView) rootView
				.findViewById(R.id.market_icon);
		// The icon loads through ViewImageLoader, with market_icon_default passed as the default
		// image.
		holder.icon = new ViewImageLoader(context, imageView,
				R.drawable.market_icon_default);
		holder.nameView = (TextView) rootView.findViewById(R.id.market_name);
		holder.versionSizeView = (TextView) rootView
				.findViewById(R.id.market_version_size_number);
		holder.stateButton = (ProgressButton) rootView
				.findViewById(R.id.market_state);
		holder.descView = (TextView) rootView
				.findViewById(R.id.market_recommed_desc);
		return holder;

	}
}
