package com.zensalio.ads.banner;

/**
 * 广告状态回调接口<br>
 */
public interface AdListener {
	/**
	 * 获取广告数据成功
	 */
	public void onAdLoaded();
	/**
	 * 广告被点击
	 */
	
	public void onAdClicked();
	/**
	 * 获取广告数据失败
	 */
	public void onAdFailed(String errorMsg);
}
