package com.zensalio.bundle;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.Dictionary;

import javax.security.cert.X509Certificate;

/**
 * <p>
 * 捆绑软件定义了bundle的所有配置,服务,状态。 bundle 的基本标识id(bundleId)，这里为apk的包名
 * 版本信息，可以通过META-INF/MANIFEST.MF文件进行定义 bundle有它独自的数字资产.
 * </p>
 * 
 * <p>
 * Bundle 有生命周期,定义了以下状态常量 {@link #UNINSTALLED}, {@link #INSTALLED},
 * {@link #RESOLVED}, 当Bundle被启动时BundleActivator里的start方法会被回调;当Bundle被暂停时 BundleActivator里的
 * stop方法会被回调..
 * 
 */
public interface Bundle {

	/**
	 * framework still not start up
	 */
	public static final int STARTING = 0x00000008;

	/**
	 * framework be stopping
	 */
	public static final int STOPPING = 0x00000010; /* stoppping */

	/**
	 * framework be already activing
	 */
	public static final int ACTIVE = 0x00000020; /* active */

	/**
	 * The bundle is uninstalled and may not be used.
	 * <p>
	 * The value of <tt>UNINSTALLED</tt> is 0x00000001.
	 * 
	 * @see #getState
	 */
	public static final int UNINSTALLED = 0x00000001;

	/**
	 * The bundle is installed but not yet resolved.
	 * <p>
	 * The value of <tt>INSTALLED</tt> is 0x00000002.
	 * 
	 * @see #getState
	 * @see BundleEvent
	 */
	public static final int INSTALLED = 0x00000002;

	/**
	 * The bundle is resolved and is able to be started.
	 * <p>
	 * The value of <tt>RESOLVED</tt> is 0x00000004.
	 * 
	 * @see #getState
	 * @see BundleEvent
	 */
	public static final int RESOLVED = 0x00000004;

	/**
	 * Get a resource's URL under this bundle by the name of resource.
	 * 
	 * @param name
	 *            the name of the resource
	 * @return the resource's URL under this bundle
	 * 
	 */
	public URL getResource(String name);

	/**
	 * Get every service that has been registered in this bundle.
	 * 
	 * @return service instance collection.
	 */
	public ServiceReference<?>[] getRegisteredServices();

	/**
	 * 当前bundle的BundleContext上下文
	 * 
	 * @return BundleContext
	 */
	public BundleContext getBundleContext();

	/**
	 * 每个Bundle对象的唯一标识，这里分配为apk的包名
	 * 
	 * @return bundle id
	 */
	public String getPackageName();

	/**
	 * 获取Bundle的versionCode
	 * 
	 * @return Bundle versionCode
	 */
	public int getVersionCode();
	
	/**
	 * 获取Bundle最后一次更新时，上一个版本的versionCode
	 * 
	 * @return the previous versionCode of the Bundle
	 */
	public int getPreviousVersionCode();

	/**
	 * 启动bundle
	 * 
	 * @throws BundleException
	 */
	public void start() throws BundleException;

	/**
	 * 停止bundle
	 */
	public void stop();

	/**
	 * @return bundle安装状态
	 * @see #UNINSTALLED , #INSTALLED , #RESOLVED , #STARTING , #STOPPING ,
	 *      #ACTIVE
	 */
	public int getState();

	/**
	 * 更新当前bundle
	 * 
	 * @throws BundleException
	 *             if the update fails
	 */
	public void update() throws BundleException;

	/**
	 * 卸载当前bundle
	 */
	public void uninstall();

	/**
	 * 获取当前bundle的证书
	 * 
	 * @return bundle certigicate
	 */
	public X509Certificate getCertigicate();

	/**
	 * 获取当前Bundle的Activity
	 * 
	 * @return Bundle activity
	 */
	public String getBundleActivity();

	/**
	 * 获取当前Bundle的Service
	 * 
	 * @return Bundle service
	 */
	public String getBundleService();

	/**
	 * 获取当前Bundle的Receiver
	 * 
	 * @return Bundle receiver
	 */
	public String getBundleReceiver();

	/**
	 * 获取当前Bundle图片
	 * 
	 * @return 获取当前Bundle图片
	 */
	public Bitmap getBundle_icon();

	/**
	 * 获取当前 Header
	 * 
	 * @return 获取当前 Header
	 */
	public Dictionary getHeaders();

	/**
	 * 获取当前packageInfo，获取当前Bundle 的PackageInfo对象
	 * 
	 * @return packageInfo，获取当前Bundle 的PackageInfo对象
	 */
	public PackageInfo getPackageInfo();

}
