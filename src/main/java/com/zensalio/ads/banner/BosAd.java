package com.zensalio.ads.banner;

import android.content.Context;
import android.view.View;

/**
 * Banner service contract, looked up by its class name in the framework.
 */
public interface BosAd {

	/**
	 * Only MODE_ONLINE is distinguished by ZensaLioBosAd.init. Both debug modes start the
	 * framework in debug mode.
	 */
	public final static int MODE_DEBUG_PRIVATE = 1; // 内部调试模式
	public final static int MODE_DEBUG_PUBLIC = 2;  // 外部调试模式
	public final static int MODE_ONLINE = 3;  // 在线模式

	/**
	 * 初始化SDK<br>
	 *
	 * @param context  应用的 Context<br>
	 * @param userID   用户 ID<br>
	 * @param appID    应用标识ID<br>
	 * @param appKey   应用验证密钥Key<br>
	 * @param mode     应用工作模式<br>
	 */
    public void init(final Context context, final String userID, final String appID,
						  final String appKey, final int mode);

	/**
	 * 生成广告View<br>
	 * @param context activity context<br>
	 * @param slotId 广告位id
	 * @param bosAdSize 广告尺寸<br>
	 * @return	广告View<br>
	 */
    public View createBanner(Context context, int slotId, AdSize bosAdSize);
	
	/**
	 * 设置广告状态监听<br>
	 * @param slotId 广告位id
	 * @param listener 广告状态监听<br>
	 */
    public void setAdListener(int slotId, AdListener listener);

}
