/*
 * Builds a ListView header that holds an auto-scrolling ad banner and fills it from AdvertLoader.
 * createView inflates the banner, binds an AdPager to it and starts loading. When ads arrive, the
 * pager is updated only if the new list differs from the one it shows, and the header is removed
 * from the list if no ads came back. release sets a flag so a late callback is ignored, and
 * releases the pager.
 */
package com.telmemex.assistant.mobile.market.common.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.solvelia.ad.AdvertSDKManager;
import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.support.AdvertLoader;

import java.util.List;

public class AdHeaderView {
	private ListView listView;
	private Context context;
	private AdPager adPager;
	private FrameLayout bannerContainer;
	
	private String sourceId = "";
	private boolean cached = true;
	private boolean released = false;
	
	public AdHeaderView(Context context, ListView listView, String source, boolean cached){
		this.context = context;
		this.listView = listView;
		this.sourceId = source;
		this.cached = cached;
		adPager = new AdPager(context);
	}
	
	public View createView(){
		bannerContainer = (FrameLayout)View.inflate(context, R.layout.market_ad_layout, null);
		adPager.bind(bannerContainer);
		released = false;
		loadAds();
		return bannerContainer;
	}
	
	public void release(){
		released = true;
		adPager.release();
	}
	
	private void loadAds(){
		AdvertLoader.loadAds(context, cached, new AdvertLoader.AdvertCallback() {
			@Override
			public void onAdsLoaded(List<AdvertSDKManager.AdvertInfo> ads) {
			    // The callback can arrive after release, when the pager's ad list has been set to
			    // null, so it returns before touching the pager.
			    if (released) {
			        return;
			    }
			    List<AdvertSDKManager.AdvertInfo> originalAds = adPager.getAds();
			    
			    // Compared with equals, so a reload that returns the same ads does not rebuild the
			    // pager and reset its position.
			    if (ads != null && !ads.equals(originalAds)) {
				    adPager.setAds(ads);
			    }
				
				if(listView != null && bannerContainer != null && (ads == null || ads.isEmpty())){
					listView.removeHeaderView(bannerContainer);
				}
			}
		});
	}

}
