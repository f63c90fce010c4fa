/*
 * Holds the views of one app row and fills them from the AppBean inside an ItemWrapper. The
 * constructor looks up the views once. onItemChanged sets the icon, name, description, download
 * count and size, and sets the state button from either the live or the cached download state. It
 * then asks an optional ItemVisibilityRule whether to show the gift icon and the divider for that
 * row.
 */
package com.telmemex.assistant.mobile.market.i;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.hilauncherdev.webconnect.downloadmanage.model.DownloadHelp;
import com.nd.hilauncherdev.webconnect.downloadmanage.model.ServerUtil;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.bean.AppBean;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.common.ItemListener;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.FormatUtils;
import com.telmemex.assistant.mobile.market.widget.ProgressButton;

public class AppItemHolder implements ItemListener<ItemWrapper> {

	private View rootView;

	private ImageView iconView;
	private TextView nameView;

	private TextView descView;
	private TextView sizeView;

	private ImageView giftView;
	private View dividerView;

	private ProgressButton stateButton;

	private ViewImageLoader iconLoader;

	private ItemVisibilityRule listener;

	public AppItemHolder(View rootView, ItemVisibilityRule listener) {
		// A null rootView leaves every field null, so onItemChanged must not be called on such a
		// holder.
		if (rootView == null) {
			return;
		}
		this.rootView = rootView;
		this.listener = listener;
		Context context = rootView.getContext();

		iconView = (ImageView) rootView.findViewById(R.id.market_icon);
		iconLoader = new ViewImageLoader(context, iconView, R.drawable.market_icon_default);

		nameView = (TextView) rootView.findViewById(R.id.market_name);

		giftView = (ImageView) rootView.findViewById(R.id.market_gift_hasGift);
		dividerView = rootView.findViewById(R.id.v_divider);

		descView = (TextView) rootView.findViewById(R.id.market_desc);
		sizeView = (TextView) rootView.findViewById(R.id.market_downloadcount_size);


		stateButton = (ProgressButton) rootView.findViewById(R.id.market_state);
	}

	public ProgressButton getStateButton() {
		return stateButton;
	}

	@Override
	public void onItemChanged(ItemWrapper wrapper, final int position, boolean isCache) {
		if (wrapper == null) {
			return;
		}

		AppBean app = (AppBean) wrapper.getValue();
		if (app == null) {
			return;
		}

		Context context = iconView.getContext();

		// A new loader replaces the one built in the constructor on every bind.
		iconLoader = new ViewImageLoader(context, iconView, R.drawable.market_icon_default);
		iconLoader.loadSource(context, NetworkImageSource.create(app.iconUrl), !isCache);
		descView.setText(app.desc);

		// Joins the formatted download-count string and the formatted byte size with a single
		// space.
		final String sizeText = context.getString(R.string.market_soft_download_num,
				app.downloadCount) + " " + FormatUtils.formatBytes(app.fileSize);
		sizeView.setText(sizeText);

		nameView.setText(app.name);

		stateButton.setTag(app.resId);

		if (stateButton.getText().toString().equals(context.getResources().getString(R.string.market_common_smart_upgrade))) {
			// Set Button Text to "Update"
			stateButton.setText(R.string.market_soft_update_tip);
		}

		// Cached data reads the button text and progress through setBtnText and updateProgress;
		// fresh data resets the button first and takes its text through setBtnTextFromCache.
		if (isCache) {
			ServerUtil.setBtnText(context, app, stateButton);
			DownloadHelp.updateProgress(stateButton, app, context);
		} else {
			stateButton.resetButton();
			ServerUtil.setBtnTextFromCache(context, app, stateButton);
		}

		ItemVisibilityRule listener = getListener();
		// Without a rule, the gift icon and the divider keep whatever visibility they had before.
		if (listener != null) {
			giftView.setVisibility(listener.shouldShowGift(app) ? View.VISIBLE : View.INVISIBLE);
			dividerView.setVisibility(listener.shouldShowDivider(position) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public ItemVisibilityRule getListener() {
		return listener;
	}

	/**
	 * Lets the owner of the list decide the divider for each row position and the gift icon for
	 * each app.
	 */
	public interface ItemVisibilityRule {

		boolean shouldShowDivider(int position);

		boolean shouldShowGift(AppBean appBean);
	}
}
