package com.zensalio.ads.flow;

/**
 * What the flow ad service tells about a package's download.
 */
public class FlowAdInfo {
	public String downloadID;
	public String downloadUrl;
	public String packageName;
}
