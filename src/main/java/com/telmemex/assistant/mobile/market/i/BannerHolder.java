/*
 * Hands the adverts of a style-2 item, an AdvertGroup, to an AdPager that the constructor binds to
 * the row view; items of other styles are ignored, and the pager keeps its previous adverts.
 */
package com.telmemex.assistant.mobile.market.i;

import android.view.View;

import com.telmemex.assistant.mobile.market.bean.ItemWrapper;
import com.telmemex.assistant.mobile.market.bean.home.AdvertGroup;
import com.telmemex.assistant.mobile.market.common.ItemListener;
import com.telmemex.assistant.mobile.market.common.ad.AdPager;

public class BannerHolder implements ItemListener<ItemWrapper> {

	private View rootView;
	private AdPager bannerHelper;

	public BannerHolder(View rootView) {
		this.rootView = rootView;
		bannerHelper = new AdPager(rootView.getContext());
		bannerHelper.bind(rootView);
	}

	@Override
	public void onItemChanged(ItemWrapper wrapper, int position, boolean isCache) {
		if (wrapper.getStyle() != 2) {
			return;
		}

		AdvertGroup advertGroup = (AdvertGroup) wrapper.getValue();
		bannerHelper.setAds(advertGroup.getAdverts());
	}
}
