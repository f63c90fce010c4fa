package com.zensalio.ads;

import android.content.Context;
import android.view.View;

import com.zensalio.ads.banner.AdListener;
import com.zensalio.ads.banner.AdSize;
import com.zensalio.ads.banner.BosAd;
import com.zensalio.bundle.ServiceReference;
import com.zensalio.bundle.apkplug.launch.FrameworkInstance;

/**
 * Facade over the BosAd banner service. Unlike ZensaLioAdHelper, it logs nothing when the lookup
 * fails.
 */
public class ZensaLioBosAd {
	private static FrameworkInstance frameworkInstance;

	private static BosAd getBosAd() {
		if (frameworkInstance != null) {
			ServiceReference serviceReference = frameworkInstance
					.getBundleContext().getServiceReference(BosAd.class.getName());
			if (serviceReference != null) {
				BosAd adHelper = (BosAd) serviceReference
						.getObject();
				if (adHelper != null) {
					return adHelper;
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 初始化SDK<br>
	 *
	 * @param context  应用的 Context<br>
	 * @param userID   用户 ID<br>
	 * @param appID    应用标识ID<br>
	 * @param appKey   应用验证密钥Key<br>
	 * @param mode     应用工作模式，非 {@link BosAd#MODE_ONLINE} 时以调试方式启动框架<br>
	 */
	public static void init(final Context context, final String userID, final String appID,
							final String appKey, final int mode) {
		// Every mode except MODE_ONLINE, including unknown values, starts the framework in debug
		// mode. The flag only matters if this call performs the first start.
		frameworkInstance = FrameworkAdsManager.getFrameworkInstanceAndStart(context, !(BosAd.MODE_ONLINE == mode));

		BosAd bosAd = getBosAd();
		if (bosAd != null) {
			bosAd.init(context, userID, appID, appKey, mode);
		}

	}

	/**
	 * 设置广告状态监听<br>
	 * @param slotId 广告位id
	 * @param listener 广告状态监听<br>
	 */

	public static void setAdListener(final int slotId, final AdListener listener) {
		// The listener is silently dropped if init has not found the service.
		BosAd bosAd = getBosAd();
		if (bosAd != null) {
			bosAd.setAdListener(slotId, listener);
		}
	}

	/**
	 * 生成广告View<br>
	 * @param context activity context<br>
	 * @param slotId 广告位id
	 * @param bosAdSize 广告尺寸<br>
	 * @return	广告View，服务不可用时返回null<br>
	 */
	public static View createBanner(final Context context, final int slotId, AdSize bosAdSize) {
		// Callers must check for null; no view is created when the service is unavailable.
		BosAd bosAd = getBosAd();
		if (bosAd != null) {
			return bosAd.createBanner(context,slotId,bosAdSize);
		} else {
			return null;
		}
	}
}
