package com.zensalio.bundle.apkplug.launch;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zensalio.bundle.Bundle;
import com.zensalio.bundle.BundleContext;
import com.zensalio.bundle.BundleException;

import java.util.List;

/**
 * 
 * <p>
 * <code>Framework</code>提供一个对已安装的<code>Bundles</code>进行一系列管理的机制（包括安装，启动，停止，更新，卸载等操作）.
 * </p>
 * 
 * <p>
 * 框架还定义了一个系统级的附属<code>Bundle</code>，即宿主程序所在Bundle，可以通过{@link #getSystemBundle}方法获得
 * </p>
 * 
 */
public interface FrameworkInstance extends Bundle {

	/**
	 * 框架码
	 */
	public static final String FRAME_CODE = "1";

	/**
	 * 关闭Framework
	 */
	public void shutdown();

	/**
	 * 获取最新的Framework状态
	 * 
	 * @return The requested state of the framework.
	 */
	public int getFrameworkStatus();

	/**
	 * 获取框架上下文
	 * 
	 * @return the system bundle context.
	 */
	public BundleContext getSystemBundleContext();
	
	
	/**
	 * 获取宿主程序所在Bundle
	 * 
	 * @return 	Bundle.
	 */
	public Bundle getSystemBundle();

	/**
	 * scanInfo is a raw List, so the compiler does not check its element type, and the annotation
	 * hides that warning. Callers must also handle InterruptedException from start.
	 */
	@SuppressWarnings("rawtypes")
	public void start(List scanInfo, Context mcontext, DisplayMetrics dm,
			boolean isDebug) throws BundleException, InterruptedException;
	public void  setMetrics(DisplayMetrics dm);
}
