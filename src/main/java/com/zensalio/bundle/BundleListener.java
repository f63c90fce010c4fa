package com.zensalio.bundle;

import java.util.EventListener;

/**
 * <p>
 * 绑定事件监听器
 */
public interface BundleListener extends EventListener {

	/**
	 * bundle发生变更后，该方法将会被回调
	 * 
	 * @param event
	 */
	void bundleChanged(BundleEvent event);
}
