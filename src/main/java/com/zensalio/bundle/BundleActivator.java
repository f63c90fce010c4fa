package com.zensalio.bundle;

/**
 * <p>
 * 该接口定义了<code>Bundle</code>的启动时生命周期内的初始化动作，即{@link #start},以及对相关资源容量销毁的回收操作，即
 * {@link #stop}；
 * </p>
 * 
 */
public interface BundleActivator {

	/**
	 * <p>
	 * 启动Bundle，成功启动后Bundle处于可用状态；（启动时生命周期内的初始化动作）
	 * </p>
	 * 
	 * @param context
	 *            - 该apk的上下文
	 */
	public void start(BundleContext context);

	/**
	 * <p>
	 * 停止<code>Bundle</code>，通过BundleActivator
	 * 的stop()来销毁相关对象资源；
	 * </p>
	 * 
	 * @param context
	 *            - 该apk的上下文
	 */
	public void stop(BundleContext context);
}
