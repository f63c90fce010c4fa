/*
 * Holds the details of one installed package for the uninstall list. Setters fill it in, and it
 * sorts so that the most recently updated apps come first. The uninstall screen also uses the
 * system flag as the row's checkbox state, both when drawing the row and when toggling it.
 */
package com.telmemex.assistant.mobile.market.uninstall;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable{
	private Drawable icon;
	private String label;
	private String versionName;
	/**
	 * This is the size of the package's source file in bytes, as set by the loader.
	 */
	private int size;
	private boolean selected = false;
	//是否忽略，系统应用为true
	private boolean ignored = false;
	//相应应用的packagename
	private String packageName,sourceDir;
	private long firstInstallTime;
	// 最后一次更新时间
	private long lastUpdateTime;
	//列表中的勾选状态
	private boolean system;

	@Override
	public int compareTo(Object another) {
		AppInfo info = (AppInfo) another;
		return compareByLastUpdate(info);
	}
	
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isIgnored() {
		return ignored;
	}
	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}
	
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}
	
	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}
	
	public long getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	
	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public int compareByLastUpdate(AppInfo another) {
		// The times are subtracted as longs so that the sign stays correct for millisecond
		// timestamps. If this app was updated at 100 and another at 200, the result is 1, so this
		// app sorts after the newer one.
		long diff = another.getLastUpdateTime() - getLastUpdateTime();
		if(diff>0){
			return 1;
		}else if(diff==0){
			return 0;
		}else{
			return -1;
		}
	}
	
}
