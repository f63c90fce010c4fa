package com.zensalio.ads.banner;

/**
 * Size of a banner, in dp.
 */
public class AdSize {
	public final int width;
	public final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
