package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap 源
 * <P>
 * 封装图片加载过程
 * </P>
 *
 */
public interface ImageSource {

	/**
	 * get a 'good' key for a image
	 */
	String getKey();

	/**
	 * 加载bitmap
	 */
	Bitmap load(Context context);

	/**
	 * 读取缓存
	 * @return 未找到时返回null
	 */
	Bitmap getCached(Context context);

	/**
	 * 失败时显示的图片
	 */
	Bitmap getFallback(Context context);
}
