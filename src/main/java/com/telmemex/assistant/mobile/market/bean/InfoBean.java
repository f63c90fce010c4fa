/*
 * Holds four strings that default to "", so an unset value reads as empty; only name and version
 * have getters.
 */
package com.telmemex.assistant.mobile.market.bean;

public class InfoBean{
	
	private String name = "";
	private String version = "";
	private String url = "";
	private String remark = "";
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getName(){
		return name;
	}

	public String getVersion(){
		return version;
	}
	
}
