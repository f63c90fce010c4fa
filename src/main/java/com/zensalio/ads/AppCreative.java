/*
 * Describes an app item by its app ID, package name and version code.
 */
package com.zensalio.ads;

public interface AppCreative {
	public String getAppID();
	public String getPackageName();
	public int getVersionCode();
}
