/*
 * Mutable record with public fields describing one bundle archive and its metadata.
 */
package com.zensalio.bsf.entity;

public class BundleData {
	public String bundleActivator;
	public String bundleName;
	public int bundleVersion;
	public String filePath;
	public boolean isValid;
	public String packageName;
	public String sdkName;
}
