/*
 * Binds a style-1 home item, a HomePage, to a header with up to five icon entries and a top advert
 * banner. The constructor wraps the five entry views in EntryHolder objects and binds one AdPager
 * to the root view. onItemChanged hides every entry, fills entries from the page's icons in order,
 * and shows or collapses the entry row and the banner depending on whether icons and banners
 * exist. Each entry loads its icon, shows its name, and on click routes its action and sends an
 * analytics message.
 */
package com.telmemex.assistant.mobile.market.i;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.action.ActionRouter;
import com.telmemex.assistant.mobile.market.activity.base.NdAnalyticsActivity;
import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.bean.home.HomePage;
import com.telmemex.assistant.mobile.market.common.ItemListener;
import com.telmemex.assistant.mobile.market.common.ad.AdPager;
import com.telmemex.assistant.mobile.market.image.NetworkImageSource;
import com.telmemex.assistant.mobile.market.image.ViewImageLoader;
import com.telmemex.assistant.mobile.market.util.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

public class EntryGroupHolder implements ItemListener<ItemWrapper> {

	private Context context;

	private View rootView;

	private View entryRootView;
	private View topBannerView;
	private List<EntryHolder> entryHolders;
	private AdPager bannerHelper;  // top banner

	public EntryGroupHolder(View rootView) {
		this.context = context;

		this.rootView = rootView;

		entryRootView = rootView.findViewById(R.id.entry_root);
		topBannerView = rootView.findViewById(R.id.inc_top_banner);

		EntryHolder entryHolder0 = new EntryHolder(rootView.findViewById(R.id.inc_entry_0));
		EntryHolder entryHolder1 = new EntryHolder(rootView.findViewById(R.id.inc_entry_1));
		EntryHolder entryHolder2 = new EntryHolder(rootView.findViewById(R.id.inc_entry_2));
		EntryHolder entryHolder3 = new EntryHolder(rootView.findViewById(R.id.inc_entry_3));
		EntryHolder entryHolder4 = new EntryHolder(rootView.findViewById(R.id.inc_entry_4));

		entryHolders = new ArrayList<EntryHolder>();

		entryHolders.add(entryHolder0);
		entryHolders.add(entryHolder1);
		entryHolders.add(entryHolder2);
		entryHolders.add(entryHolder3);
		entryHolders.add(entryHolder4);

		bannerHelper = new AdPager(rootView.getContext());
		bannerHelper.bind(rootView);
	}

	@Override
	public void onItemChanged(ItemWrapper wrapper, int position, boolean isCache) {
		// Hiding happens before the style check, so an item of any other style leaves all entries
		// hidden.
		hideEntries();

		if (wrapper.getStyle() != 1) {
			return;
		}

		HomePage homePage = (HomePage) wrapper.getValue();
		List<HomePage.IconItem> icons = homePage.getIcons();
		if (icons != null) {
			// For example, three icons fill entries 0 to 2 and entries 3 and 4 stay hidden; seven
			// icons fill all five entries and the extra two are dropped.
			for (int i = 0; i < icons.size(); i++) {
				if (i >= entryHolders.size()) {
					break;
				}
				HomePage.IconItem iconItem = icons.get(i);
				entryHolders.get(i).bind(iconItem, isCache);
			}
		}

		// A null or empty icon list collapses the whole entry row with GONE, while single unused
		// entries stay INVISIBLE and keep their spacing.
		boolean showTop = icons != null && !icons.isEmpty();
		entryRootView.setVisibility(showTop ? View.VISIBLE : View.GONE);

		// With no banners the banner view is hidden without calling setAds, so the pager keeps its
		// earlier adverts out of sight.
		if (homePage.getBanners() == null || homePage.getBanners().isEmpty()) {
			topBannerView.setVisibility(View.GONE);
		} else {
			topBannerView.setVisibility(View.VISIBLE);
			bannerHelper.setAds(homePage.getBanners());
		}
	}

	private void hideEntries() {
		for (EntryHolder entry : entryHolders) {
			entry.setVisible(false);
		}
	}

	private static class EntryHolder {
		private View rootView;
		private ImageView iconView;
		private TextView titleView;
		private ViewImageLoader iconLoader;

		public EntryHolder(View rootView) {
			this.rootView = rootView;
			iconView = (ImageView) rootView.findViewById(R.id.iv_entry_icon);
			titleView = (TextView) rootView.findViewById(R.id.tv_entry_title);
			iconLoader = new ViewImageLoader(rootView.getContext(), iconView, R.drawable.market_icon_default);
		}

		public void setVisible(boolean visible) {
			// INVISIBLE keeps the entry's slot in the row.
			rootView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

		public void bind(final HomePage.IconItem item, boolean isCache) {
			setVisible(true);
			iconLoader.loadSource(rootView.getContext(),
					NetworkImageSource.create(item.getImgPath()), !isCache);
			titleView.setText(item.getName());
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionRouter.handleAction(item.getAction(), null);

					final NdAnalyticsActivity activity = ActivityTracker.getActiveActivity();
					activity.showMessage(activity, 75000005, item.getName());
				}
			});
		}
	}
}
