package com.telmemex.assistant.mobile.market.support;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telmemex.assistant.mobile.market.R;

/**
 * Badges of app rows and detail pages. markType is the server's comma list of marks, in which
 * mark 1 means an official app.
 */
public class BadgeHelper {
	private static final String OFFICIAL = "1";

	public static boolean containsOfficialFlag(String markType) {
		if (TextUtils.isEmpty(markType)) {
			return false;
		}
		for (String mark : markType.split(",")) {
			if (OFFICIAL.equals(mark.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the official badge for an official app and hides the view otherwise.
	 */
	public static void setBadgeByFlag(ImageView view, String markType) {
		if (view == null) {
			return;
		}
		if (containsOfficialFlag(markType)) {
			view.setImageResource(R.drawable.market_ic_app_offical);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
