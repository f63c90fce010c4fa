package com.zensalio.bundle;

import java.util.EventListener;

/**
 * 
 * <p>
 * FrameworkEvent 监听器
 */
public interface FrameworkListener extends EventListener {

	/**
	 * 当FrameworkEvent 事件产生的时候，该方法会被回调
	 * 
	 * @param event
	 *            FrameworkEvent
	 */
	public void frameworkEvent(FrameworkEvent event);
}
