/*
 * Decodes a local image file, downsampled toward a requested size given in dp, and stores the
 * result in the shared BitmapCache under a key built from the path and the pixel size. The static
 * cache is set on the first load, so getCached misses until one load has run. getFallback always
 * returns null, so callers get no image from this source without a background load.
 */
package com.telmemex.assistant.mobile.market.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telmemex.assistant.mobile.market.R;
import com.telmemex.assistant.mobile.market.util.install.ScreenUtil;

public class FileImageSource implements ImageSource {

	protected String path;

	/**
	 * reqWidth and reqHeight hold pixels once the constructor has run. A nonzero sampleSize
	 * replaces the computed sample factor.
	 */
	protected int reqWidth = 140, reqHeight = 100, sampleSize = 0;

	protected int placeholderRes = R.drawable.market_wallpaper_default;

	protected static BitmapCache cache;

	public FileImageSource(String path, int reqWidth, int reqHeight) {
		this.path = path;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		adjustSize();
	}

	private void adjustSize() {
		reqWidth = ScreenUtil.dpToPxScaled(reqWidth);
		reqHeight = ScreenUtil.dpToPxScaled(reqHeight);
	}

	@Override
	public Bitmap load(Context context) {
		if (cache == null) {
			cache = BitmapCache.getInstance(context);
		}
		Bitmap bm = null;
		if (path != null) {
			bm = decodeFile(context, path);
		}
		if (bm != null) {
			cache.put(getKey(), bm);
		}
		return bm;
	}

	@Override
	public Bitmap getFallback(Context context) {
		return null;
	}

	@Override
	public Bitmap getCached(Context context) {
		if (cache == null) {
			return null;
		}
		return cache.get(getKey());
	}

	public Bitmap decodeFile(Context context, String path) {
		return decodeSampled(context, path);
	}

	private Bitmap decodeSampled(Context context, String path) {
		Bitmap bm = null;
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Calculate inSampleSize
			int heightScale = (int) Math.ceil((float) options.outHeight / reqHeight);
			int widthScale = (int) Math.ceil((float) options.outWidth / reqWidth);
			if (heightScale <= 1 && widthScale <= 1) {
				options.inSampleSize = 1;
			} else {
				if (heightScale > widthScale) {
					options.inSampleSize = heightScale;
				} else {
					options.inSampleSize = widthScale;
				}
			}

			if (sampleSize != 0) {
				options.inSampleSize = sampleSize;
			}

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bm = ImageFileUtil.decodeBitmap(path, options);
		} catch (Exception e) {
			// If decoding throws, the placeholder drawable is decoded instead, and load caches it
			// under this source's key just like a real image.
			bm = BitmapFactory.decodeResource(context.getResources(), placeholderRes);
		}
		return bm;
	}

	@Override
	public String getKey() {
		return path + "_" + reqWidth + "_" + reqHeight;
	}

}
