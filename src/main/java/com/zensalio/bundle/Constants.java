package com.zensalio.bundle;

/**
 * 
 * <p>
 * Bundle MANIFEST.MF属性定义接口，提供通用的属性key
 * </p>
 * 
 */
public interface Constants {
	
	/**
	 * Manifest header identifying the package name of this Bundle.
	 */
	public static final java.lang.String BUNDLE_PACKAGE_NAME = "Bundle-Package-Name";
	
	/**
	 * Manifest header identifying the class loading path.
	 */
	public static final java.lang.String BUNDLE_CLASSPATH = "Bundle-ClassPath";

	/**
	 * Manifest header identifying the version name of this Bundle.
	 */
	public static final java.lang.String BUNDLE_VERSION = "Bundle-Version";

	/**
	 * Manifest header identifying the version code of this Bundle.
	 */
	
	public static final java.lang.String BUNDLE_VERSION_CODE = "Bundle-Version-Code";

	/**
	 * Manifest header identifying the bundle's activator.
	 */
	public static final java.lang.String BUNDLE_ACTIVATOR = "Bundle-Activator";

	/**
	 * Manifest header identifying the bundle's name.
	 * <p>
	 * The human readable name of this bundle.
	 */
	public static final java.lang.String BUNDLE_NAME = "Bundle-Name";

	/**
	 * Manifest header identifying the bundle's id name.
	 */
	public static final java.lang.String BUNDLE_ID = "Bundle-Id";

	/**
	 * Manifest header identifying the description of this bundle.
	 */
	public static final java.lang.String BUNDLE_DESCRIPTION = "Bundle-Description";

}
