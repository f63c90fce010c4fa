package com.zensalio.bundle;

import android.content.Context;

import java.util.Dictionary;

/**
 * 绑定上下文（BundleContext）。
 * BundleContext为当前bundle提供以下功能支持： <br>
 * <ul>
 * <li>注册服务(registering services)</li>
 * <li>认识其他的bundle</li>
 * <li>添加bundle监听事件</li>
 * <li>读取当前的bundle</li>
 * </ul>
 * 
 */

public interface BundleContext {
	
	/**
	 * 根据参数bundleName获取指定Bundle
	 * @param bundleName
	 * @return
	 */
	public  Bundle getBundle(String bundleName) ;
	
	/**
	 * 获取所有Bundle对象
	 * @return Bundle[ ]
	 */
	public  Bundle[] getBundles();
	
	/**
	 * 
	 * @return  apk 上下文
	 */
	public Context getAndroidContext();
	
	/**
	 * 根据classname获取注册的service
	 * @param clazz
	 * @return
	 */
	public ServiceReference getServiceReference(String clazz);
	
	/**
	 * 取消对服务的引用使用
	 * @param reference
	 * @return
	 */
	public boolean ungetService(ServiceReference reference);
	
	/**
	 * 获取属性
	 * @param kv
	 * @return key对应的值
	 */
	public String getProperty(String kv);
	
	/**
	 * 安装bundle
	 * @param location
	 * @param classloader
	 * @return
	 */
	public Bundle installBundle(String location,String classloader);
	
	/**
	 * 获取当前Bundle 对象
	 * @return 
	 */
	public Bundle getBundle();
	
	/**
	 * 添加bundle事件监听
	 * @param listener
	 */
	public void addBundleListener(BundleListener listener);
	
	/**
	 * 移除bundle事件监听
	 * @param listener
	 */
	public void removeBundleListener(BundleListener listener);
	
	/**
	 * 注册Service
	 * @param clazz
	 * @param service
	 * @param properties
	 * @return
	 */
	public ServiceReference<?> registerService(String clazz, Object service, Dictionary<String, ?> properties);
	/**
	 * 添加Serivce监听
	 * @param listener
	 */
	public void addServiceListener(ServiceListener listener);
	
	/**
	 * 移除Serivce监听
	 * @param listener
	 */
	public void removeServiceListener(ServiceListener listener);
	
	/**
	 * 添加  FrameworkListener 监听事件
	 * @param listener
	 */
	public void addFrameworkListener(FrameworkListener listener);
	
	/**
	 * 移除  FrameworkListener 监听事件
	 * @param listener
	 */
	public void removeFrameworkListener(FrameworkListener listener);
	
}
