package com.zensalio.bundle;

import java.util.EventListener;

/**
 * <p>
 * 用于监听ServiceEvent,如果想监听Services事件，可以通过{@link BundleContext#addServiceListener}方法
 * 
 */
public interface ServiceListener extends EventListener {

	/**
	 * <p>
	 * Services事件产生之后，该方法将被调用
	 * </p>
	 * 
	 * @param event
	 *            thrown的事件.
	 */
	public void serviceChanged(ServiceEvent event);
}
