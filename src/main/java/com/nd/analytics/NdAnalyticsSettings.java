package com.nd.analytics;

/**
 * What the app tells the module about itself.
 */
public class NdAnalyticsSettings {
	private int appId;
	private String appKey;
	private String channel;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	/**
	 * A channel given by the app, which takes the place of the manifest's; none by default.
	 */
	public String getChannel() {
		return channel;
	}
}
