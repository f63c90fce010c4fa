package com.telmemex.assistant.mobile.market.bean;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class BannerItem {
	/** 图片描述 */
	public String title = null;
	/** 图片链接 */
	public String imageUrl = null;
	public String linkUrl = null;
	
	public Bitmap image = null;
	/** 图片位置 */
	public int position = 0;
	
	@Override
	public boolean equals(Object o){
		// Equal only when both linkUrls are non-null and match. Images are not compared.
		if(o instanceof BannerItem){
			BannerItem bannerItem = (BannerItem)o;
			return bannerItem.linkUrl != null && bannerItem.linkUrl.equals(linkUrl);
		}else{
			return false;
		}
	}
	
	/**
	 * Only imageUrl and linkUrl are read. Missing keys give "".
	 */
	public void parseJson(JSONObject json) {
		imageUrl = json.optString("ImgUrl");
		linkUrl = json.optString("LinkUrl");
	}
}
